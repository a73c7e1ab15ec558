/*
 * Checks how ExpressionParser parses and evaluates text: operator precedence, ternary grouping,
 * the ! and != tokens, keywords, and refusal of malformed input. Plain words evaluate to
 * themselves as strings, and they count as false in a boolean place.
 */
package app.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.project.ConfigNode;

public class ExpressionParserTest {

	// Parses and evaluates without a node: %name reads null, $name reads null.
	private static Object eval(String text) {
		return new ExpressionParser().parse(text).evaluate(new EvalContext((ConfigNode) null));
	}

	/**
	 * Passes only on IllegalArgumentException. Any other exception escapes and fails the test as
	 * an error.
	 */
	private static void assertRefused(String text) {
		try {
			new ExpressionParser().parse(text);
			fail("parsed: " + text);
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void andBindsTighterThanOrAndNotTighterThanRelations() {
		assertEquals(Boolean.TRUE, eval("true or false and false"));
		assertEquals(Boolean.FALSE, eval("!false and false"));
		// (!a) == b: !"a" is true, which equals "TRUE" but not "b".
		assertEquals(Boolean.TRUE, eval("!a == TRUE"));
		assertEquals(Boolean.FALSE, eval("!(a == a)"));
		// Relations group left: (2 lt 10) == true.
		assertEquals(Boolean.TRUE, eval("2 lt 10 == true"));
		assertEquals(Boolean.FALSE, eval("10 le 2"));
	}

	@Test
	public void ternaryTakesTheWholeOrChainAndNestsOnTheRight() {
		// Neither word is true, so the whole chain "a or b" is false and d is chosen. The
		// condition is the full or-chain, not just b.
		assertEquals("d", eval("a or b ? c : d"));
		assertEquals("c", eval("a or true ? c : d"));
		// Groups as false ? a : (true ? b : c).
		assertEquals("b", eval("false ? a : true ? b : c"));
		// The middle branch nests: true ? (false ? p : q) : r gives q.
		assertEquals("q", eval("true ? false ? p : q : r"));
		// %missing reads null with no node, so the comparison is true.
		assertEquals("x", eval("(%missing == null) ? x : y"));
	}

	@Test
	public void notEqualIsOneTokenAndLoneBangNegates() {
		assertEquals(Boolean.TRUE, eval("a!=b"));
		assertEquals(Boolean.FALSE, eval("a != a"));
		assertEquals(Boolean.FALSE, eval("null != null"));
		assertEquals(Boolean.TRUE, eval("!null"));
		assertEquals(Boolean.TRUE, eval("!!true"));
		// A ! standing between two operands is neither a negation nor part of !=.
		assertRefused("a ! b");
	}

	@Test
	public void keywordsAreWholeLowerCaseWords() {
		assertEquals(Boolean.TRUE, eval("true"));
		assertNull(eval("null"));
		// Only whole lower-case words are keywords, so "AND" stays text and "android" is not split
		// at "and".
		assertEquals("AND", eval("AND"));
		assertEquals("android", eval("android"));
		// A signed number stays its text.
		assertEquals("-1.5", eval("-1.5"));
	}

	@Test
	public void malformedInputIsRefused() {
		// Null or blank text gives a null expression rather than an exception.
		assertNull(new ExpressionParser().parse(null));
		assertNull(new ExpressionParser().parse("   "));
		assertRefused("(a");
		assertRefused("a b");
		assertRefused("a ? b");
		assertRefused("@local:x");
		assertRefused("$");
		assertRefused("a ==");
		assertRefused("a and");
	}
}
