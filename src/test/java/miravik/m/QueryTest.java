/*
 * Checks Query.match against one PageInfo, analysed once from trout.html, with query forms built
 * by SearchJobTest.form. matches puts query=trout first and appends the rule parameters, so each
 * repeated word or count name adds another rule row.
 */
package miravik.m;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import miravik.StandIn;
import miravik.a.PageAnalyzer;
import miravik.a.PageInfo;

/**
 * The rules of the query form against trout.html, where the analyzer counts trout 6 times, river
 * 3, rainbow once and salmon never.
 */
public class QueryTest {
	static PageInfo trout;

	@BeforeClass
	public static void analyse() throws Exception {
		StandIn.start();
		PageAnalyzer analyzer = new PageAnalyzer();
		analyzer.processPage(new URL(SearchJobTest.TROUT), null, null);
		trout = analyzer.getPageInfo();
	}

	/** compare: 1 more than, 0 exactly, -1 less than; condition 2 inverts the rule. */
	static boolean matches(String... rules) throws Exception {
		// Two extra slots hold the query pair, so matches("word", "trout", "count", "5") becomes
		// query, trout, word, trout, count, 5.
		String[] form = new String[rules.length + 2];
		form[0] = "query";
		form[1] = "trout";
		System.arraycopy(rules, 0, form, 2, rules.length);
		return Query.create(SearchJobTest.form(form)).match(trout);
	}

	@Test
	public void compareAndConditionChooseTheTest() throws Exception {
		// Without compare the rule is "more than": trout counts 6, so count 5 passes and count 6
		// fails.
		assertTrue(matches("word", "trout", "count", "5"));
		assertFalse(matches("word", "trout", "count", "6"));
		assertTrue(matches("word", "trout", "compare", "0", "count", "6"));
		assertFalse(matches("word", "trout", "compare", "-1", "count", "6"));
		assertTrue(matches("word", "rainbow", "compare", "-1", "count", "2"));
		// Condition 2 inverts the rule: salmon counts 0, so "more than 0" fails and the inverted
		// rule passes.
		assertTrue(matches("word", "salmon", "condition", "2", "count", "0"));
		assertFalse(matches("word", "trout", "condition", "2", "count", "0"));
	}

	@Test
	public void allRulesNeedEveryWordOfEveryRow() throws Exception {
		// Every word of a row must pass: trout 6 and river 3 both exceed 2, but salmon 0 does not
		// exceed 0.
		assertTrue(matches("word", "trout river", "count", "2"));
		assertFalse(matches("word", "trout salmon", "count", "0"));
		assertTrue(matches("word", "trout", "count", "5", "word", "rainbow", "count", "0"));
		assertFalse(matches("word", "trout", "count", "5", "word", "rainbow", "count", "1"));
	}

	@Test
	public void anyRulesNeedOneWordAndNoFailedAllRule() throws Exception {
		// One word of an any row is enough: rainbow's 1 exceeds 0 even though salmon's 0 does not.
		assertTrue(matches("word-any", "salmon rainbow", "count-any", "0"));
		assertFalse(matches("word-any", "salmon pike", "count-any", "0"));
		// A failed all rule rejects the page even when the any rule passes.
		assertFalse(matches("word", "salmon", "count", "0", "word-any", "trout", "count-any", "0"));
		assertFalse(matches("word", "trout", "count", "0", "word-any", "salmon pike", "count-any", "0"));
		assertTrue(matches("word", "trout", "count", "0", "word-any", "salmon rainbow", "count-any", "0"));
	}

	@Test
	public void noRuleAcceptsEveryPage() throws Exception {
		assertTrue(matches());
	}
}
