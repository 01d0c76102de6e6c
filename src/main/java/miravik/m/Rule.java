package miravik.m;

import miravik.a.PageInfo;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.aldan3.servlet.BasePageService;

/**
 * Rule is the filter line. idx is not stored in rule but rule order. It can
 * be changed or reordered after creation.
 * 
 *  
 */
public class Rule {
	public static String WORD = "word", CONDITION = "condition", COUNT = "count", COMPARE = "compare";

	protected String[] words;
	protected Pattern pattern;
	protected boolean inclusive;
	protected short count;
	protected int condition;

	protected boolean any;

	public static Rule create(BasePageService ps, int idx) {
		return create(ps, idx, false);
	}

	public static Rule create(BasePageService ps, int idx, boolean any) {
		// Returns null when no word parameter exists at idx. Query.create uses this to end its
		// loop.
		if (ps.getStringParameterValue(Rule.WORD + (any ? "-any" : ""), null, idx) == null)
			return null;

		Rule rl = new Rule();
		rl.fillRule(ps, idx, any);

		return rl;
	}

	public void fillRule(BasePageService ps, int idx, boolean any) {
		String sfx = any ? "-any" : "";
		this.any = any;
		// Words are split on single spaces, so two spaces in a row give an empty word.
		this.words = ps.getStringParameterValue(Rule.WORD + sfx, "", idx).toLowerCase().split(" "); 
		// Only the value 2 makes the rule exclusive, which inverts the result at the end.
		this.inclusive = 2 != ps.getIntParameterValue(Rule.CONDITION + sfx, 1, idx);

		this.count = (short)ps.getIntParameterValue(Rule.COUNT + sfx, 1, idx);
		// 0 tests equal, 1 tests more than and -1 tests less than. Any other value leaves rc at
		// its start value: false for "any", true for "all".
		this.condition = ps.getIntParameterValue(Rule.COMPARE + sfx, 1, idx);
	}

	public boolean match(PageInfo criteria) {
		boolean rc;

		// In "any" mode the first word that meets the count decides the result. Otherwise the
		// first word that fails decides it.
		if (any) {
			rc = false;
			for (String word: words) {
				switch (condition) {
					case 0 : rc = criteria.wasMet(word) == count; break; // check for equals
					case 1 : rc = criteria.wasMet(word) > count; break; // check if more than count
					case -1 : rc = criteria.wasMet(word) < count; break; // check if less than count
				}
				if (rc)
					break;
			}
		}
		else {
			rc = true;
			for (String word: words) {
				switch (condition) {
					case 0 : rc &= criteria.wasMet(word) == count; break; // check for equals
					case 1 : rc &= criteria.wasMet(word) > count; break; // check if more than count
					case -1 : rc &= criteria.wasMet(word) < count; break; // check if less than count
				}

				if (!rc)
					break;
			}
		}

		return this.inclusive ? rc : !rc;
	}

	public void write() {
	}

	public void read() {
	}

	public String toString() {
		return "rule: " + (any ? "any" : "all") + " of " + Arrays.toString(words) + (inclusive ? " has " : " doesn't have ") + (condition == 0 ? "=" : condition < 0 ? "<" : ">") + count;
	}
}
