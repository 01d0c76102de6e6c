/*
 * Stand-in for the web that the search reaches (this machine has no internet): an HTTP proxy that
 * serves the pages of the corpus folder (corpus/<host>/<path>) and answers the result pages of the
 * search engines that miravik.r reads (www.google.com, search.yahoo.com, search.live.com and
 * <region>.craigslist.org) by searching that corpus, in the markup that their recognition patterns
 * read. Start: java stubs/web/standin/WebStandIn.java PORT [CORPUS], then start the program with
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a loopback HTTP proxy that chooses its answer from each request's host and path. Search
 * requests to the four engine hosts go through find, which walks the corpus and keeps pages that
 * contain every query word. The matching engine formatter then shows a slice of ten hits, or a
 * hundred for craigslist, starting at the zero-based offset taken from that engine's paging
 * parameter. Any other request is served from the corpus file at host plus path, or answered 404
 * when there is no such file. Requests run on a pool of sixteen threads.
 */
public class WebStandIn {
	private final Path corpus;

	WebStandIn(Path corpus) {
		this.corpus = corpus;
	}

	public static HttpServer start(int port, Path corpus) throws IOException {
		WebStandIn web = new WebStandIn(corpus);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				web.handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newFixedThreadPool(16));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/web/corpus"));
		System.out.println("Web stand-in on localhost:" + args[0]);
	}

	void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		Map<String, String> q = params(uri.getRawQuery());
		System.err.println("stand-in: GET http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		if (host.equals("www.google.com") && path.equals("/search"))
			send(exchange, google(find(q.get("q"), null), offset(q.get("start"), 0)));
		else if (host.equals("search.yahoo.com") && path.equals("/search"))
			send(exchange, yahoo(find(q.get("p"), null), offset(q.get("b"), 1)));
		else if (host.equals("search.live.com") && path.equals("/results.aspx"))
			send(exchange, msn(find(q.get("q"), null), offset(q.get("first"), 1)));
		else if (host.endsWith(".craigslist.org") && path.startsWith("/search/"))
			send(exchange, craigslist(find(q.get("query"), host + "/" + path.substring("/search/".length()) + "/"),
					offset(q.get("s"), 0)));
		else {
			Path file = corpus.resolve(host + (path.endsWith("/") ? path + "index.html" : path));
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
			send(exchange, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	/** The zero-based offset of a parameter that counts from base; 0 where absent. */
	static int offset(String value, int base) {
		return value == null ? 0 : Integer.parseInt(value) - base;
	}

	static void send(HttpExchange exchange, String html) throws IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** A page of the corpus that a search lists. */
	static class Hit {
		String url, title, text;
	}

	/**
	 * The corpus pages that hold every word of the query, by URL. Where prefix ("host/area/")
	 * is given only the pages under it; otherwise the pages of all hosts but the craigslist ones.
	 */
	List<Hit> find(String query, String prefix) throws IOException {
		String[] words = query == null ? new String[0] : query.toLowerCase().split("[^\\p{L}\\p{N}]+");
		List<Hit> hits = new ArrayList<>();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(corpus)) {
			// Hits come out in sorted file-path order and are not ranked, unlike a real search
			// engine, which orders its results by relevance.
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			String name = corpus.relativize(file).toString().replace('\\', '/');
			if (prefix != null ? !name.startsWith(prefix) : name.contains(".craigslist.org/"))
				continue;
			String html = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			String text = html.replaceAll("(?s)<title>.*?</title>", " ").replaceAll("<[^>]*>", " ")
					.replaceAll("\\s+", " ").trim();
			List<String> pageWords = Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+"));
			if (words.length == 0 || !Arrays.stream(words).allMatch(w -> w.isEmpty() || pageWords.contains(w)))
				continue;
			Hit hit = new Hit();
			hit.url = "http://" + name.replaceAll("index\\.html$", "");
			hit.title = html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
			hit.text = text.length() > 120 ? text.substring(0, 120) : text;
			hits.add(hit);
		}
		return hits;
	}

	static List<Hit> chunk(List<Hit> hits, int offset, int size) {
		return hits.subList(Math.min(Math.max(offset, 0), hits.size()), Math.min(Math.max(offset, 0) + size, hits.size()));
	}

	static String google(List<Hit> hits, int offset) {
		List<Hit> shown = chunk(hits, offset, 10);
		StringBuilder sb = new StringBuilder("<html><body><p>&nbsp;Results <b>" + (offset + 1) + "</b> - <b>"
				+ (offset + shown.size()) + "</b> of about <b>" + hits.size() + "</b></p><ol>");
		for (Hit h : shown)
			sb.append("<li><h3><a href=\"" + h.url + "\">" + h.title + "</a></h3><p class=\"g\"><a href=\"" + h.url
					+ "\">" + h.text + "</a></p></li>");
		return sb.append("</ol></body></html>").toString();
	}

	static String yahoo(List<Hit> hits, int offset) {
		List<Hit> shown = chunk(hits, offset, 10);
		StringBuilder sb = new StringBuilder("<html><body><div><p><span>" + (offset + 1) + " - "
				+ (offset + shown.size()) + " of " + hits.size() + " results</span></p></div>");
		for (Hit h : shown)
			sb.append("<div><div><h3><a href=\"" + h.url + "\">" + h.title + "</a></h3></div></div><ul><li><div>"
					+ "<a class=\"yschttl\" href=\"" + h.url + "\">" + h.title + "</a>" + h.text + "</div></li></ul>");
		return sb.append("</body></html>").toString();
	}

	static String msn(List<Hit> hits, int offset) {
		List<Hit> shown = chunk(hits, offset, 10);
		StringBuilder sb = new StringBuilder("<html><body><h1>Web<span>" + (offset + 1) + "-" + (offset + shown.size())
				+ " of " + hits.size() + "</span></h1><ul>");
		for (Hit h : shown)
			sb.append("<li><h3><a href=\"" + h.url + "\">" + h.title + "</a></h3><p>" + h.text + "</p></li>");
		return sb.append("</ul></body></html>").toString();
	}

	static String craigslist(List<Hit> hits, int offset) {
		List<Hit> shown = chunk(hits, offset, 100);
		StringBuilder sb = new StringBuilder("<html><body><p><i>search</i> <b>Found: " + hits.size()
				+ " items</b></p>");
		for (Hit h : shown)
			sb.append("<p>Dec 12 - <a href=\"" + h.url.substring(h.url.indexOf('/', "http://".length())) + "\">"
					+ h.title + "</a></p>");
		return sb.append("</body></html>").toString();
	}
}
