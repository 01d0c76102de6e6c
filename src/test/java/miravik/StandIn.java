package miravik;

import java.io.IOException;
import java.nio.file.Paths;

import standin.WebStandIn;

/**
 * Starts the web stand-in of stubs/web once for the test JVM and points the JVM's HTTP proxy at
 * it, as the README's start does with -Dhttp.proxyHost and -Dhttp.proxyPort.
 */
public class StandIn {
	private static boolean started;

	/**
	 * Synchronized, so test classes starting in parallel still bind one server.
	 */
	public static synchronized void start() throws IOException {
		if (started)
			return;
		// Port 0 takes any free port; the proxy properties then name the bound one.
		int port = WebStandIn.start(0, Paths.get("stubs/web/corpus")).getAddress().getPort();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
		started = true;
	}
}
