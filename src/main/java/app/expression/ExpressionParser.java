package app.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Grammar and parser for the expressions evaluations.
 * 
 * <pre>
 * expression :=
 * 		disjunction [ '?' expression ':' expression ] (associativity on the right)
 * disjunction :=
 * 		conjunction { 'or' conjunction }
 * conjunction :=
 * 		relation { 'and' relation }
 * relation :=
 * 		unary { ( '==' | '!=' | 'ge' | 'gt' | 'le' | 'lt' ) unary }
 * unary :=
 * 		'!' unary
 * 		or
 * 		'(' expression ')'
 * 		or
 * 		'$' identifier
 * 		or
 * 		'%' identifier
 * 		or
 * 		'@' 'global' ':' identifier
 * 		or
 * 		token
 * </pre>
 */
public final class ExpressionParser {

	// Keywords
	public static final int TOKEN_EOI = 256;
	/**
	 * Token codes start at 256, so they never clash with single characters, which nextToken
	 * returns as their own char code.
	 */
	public static final int TOKEN_ID = 257;
	public static final int TOKEN_AND = 258;
	public static final int TOKEN_OR = 259;
	public static final int TOKEN_EQ = 260;
	public static final int TOKEN_NEQ = 261;
	public static final int TOKEN_NULL = 262;
	public static final int TOKEN_TRUE = 263;
	public static final int TOKEN_FALSE = 264;
	public static final int TOKEN_GLOBAL = 266;
	public static final int TOKEN_GE = 270;
	public static final int TOKEN_GT = 271;
	public static final int TOKEN_LE = 272;
	public static final int TOKEN_LT = 273;

	/**
	 * Matched only against whole identifiers and case-sensitively, so "AND" is an identifier.
	 */
	private static final Map keywords = new HashMap();
	static {
		// Boolean
		keywords.put("and", new Integer(ExpressionParser.TOKEN_AND));
		keywords.put("or", new Integer(ExpressionParser.TOKEN_OR));
		// Literals
		keywords.put("null", new Integer(ExpressionParser.TOKEN_NULL));
		keywords.put("true", new Integer(ExpressionParser.TOKEN_TRUE));
		keywords.put("false", new Integer(ExpressionParser.TOKEN_FALSE));
		// Type of references
		keywords.put("global", new Integer(ExpressionParser.TOKEN_GLOBAL));
		// Comparison
		keywords.put("ge", new Integer(ExpressionParser.TOKEN_GE));
		keywords.put("gt", new Integer(ExpressionParser.TOKEN_GT));
		keywords.put("le", new Integer(ExpressionParser.TOKEN_LE));
		keywords.put("lt", new Integer(ExpressionParser.TOKEN_LT));
	}

	/**
	 * Keyed by boxed token. The literal keywords map to shared constant nodes.
	 */
	private static final Map literalNodes = new HashMap();
	static {
		literalNodes.put(new Integer(ExpressionParser.TOKEN_NULL), ConstantNode.NULL_VALUE);
		literalNodes.put(new Integer(ExpressionParser.TOKEN_TRUE), ConstantNode.TRUE_VALUE);
		literalNodes.put(new Integer(ExpressionParser.TOKEN_FALSE), ConstantNode.FALSE_VALUE);
	}

	// Parser state
	private String input;
	private int position;
	private int length;
	private int pushedToken = -1;
	private String tokenText;

	/**
	 * Parser state lives in fields, so an instance handles one parse at a time. Null, empty or
	 * blank input gives null, and trailing tokens are an error.
	 */
	public final Expression parse(String input) {
		if (input == null) {
			return null;
		}
		this.position = 0;
		this.input = input;
		this.length = input.length();
		this.pushedToken = -1;
		this.tokenText = null;

		if (this.accept(ExpressionParser.TOKEN_EOI)) {
			return null;
		}
		final Expression exp = this.parseOr();
		this.expect(ExpressionParser.TOKEN_EOI);
		return exp;
	}

	private Expression parseOr() {
		Expression expression = this.parseAnd();
		while (this.accept(ExpressionParser.TOKEN_OR)) {
			final Expression right = this.parseAnd();
			expression = new OrNode(expression, right);
		}
		// The condition is the whole or-chain, so "a or b ? c : d" tests (a or b). The branches
		// recurse, so "a ? b : c ? d : e" nests on the right.
		if (this.accept('?')) {
			final Expression middle = this.parseOr();
			this.expect(':');
			final Expression right = this.parseOr();
			expression = new TernaryNode(expression, middle, right);
		}
		return expression;
	}

	private Expression parseAnd() {
		Expression expression = this.parseEquality();
		while (this.accept(ExpressionParser.TOKEN_AND)) {
			final Expression right = this.parseEquality();
			expression = new AndNode(expression, right);
		}
		return expression;
	}

	/**
	 * All relation operators share one precedence and group left: "a == b lt c" is ((a == b) lt
	 * c).
	 */
	private Expression parseEquality() {
		Expression left = this.parseUnary();
		boolean exit = false;
		while (!exit) {
			final int token = this.nextToken();
			switch (token) {
			case TOKEN_EQ:
				left = new EqualityNode(left, this.parseUnary(), true);
				continue;
			case TOKEN_NEQ:
				left = new EqualityNode(left, this.parseUnary(), false);
				continue;
			case TOKEN_GE:
			case TOKEN_GT:
			case TOKEN_LE:
			case TOKEN_LT:
				final Expression right = this.parseUnary();
				ComparisonOp op;
				switch (token) {
				case TOKEN_GE:
					op = ComparisonOp.GE;
					break;
				case TOKEN_GT:
					op = ComparisonOp.GT;
					break;
				case TOKEN_LE:
					op = ComparisonOp.LE;
					break;
				case TOKEN_LT:
					op = ComparisonOp.LT;
					break;
				default:
					op = null;
					break;
				}
				left = new ComparisonNode(left, right, op);
				continue;
			default:
				this.pushBack(token);
				exit = true;
			}
		}
		return left;
	}

	private Expression parseUnary() {
		// '!' binds tighter than any relation: "!a == b" is ((!a) == b).
		if (this.accept('!')) {
			return new NotNode(this.parseUnary());
		}
		final int token = this.nextToken();
		Expression expression;
		switch (token) {
		case '$':
			this.expect(ExpressionParser.TOKEN_ID);
			expression = new VariableNode(this.tokenText);
			break;
		case '%':
			this.expect(ExpressionParser.TOKEN_ID);
			expression = new PercentRef(this.tokenText);
			break;
		case '(':
			expression = this.parseOr();
			this.expect(')');
			break;
		case '@':
			final int referenceType = this.nextToken();
			if (referenceType != ExpressionParser.TOKEN_GLOBAL) {
				throw this.error("Sintax error: invalid token " + ExpressionParser.tokenName(referenceType));
			}
			this.expect(':');
			this.expect(ExpressionParser.TOKEN_ID);
			expression = new GlobalRef(this.tokenText);
			break;
		default:
			// Literal keywords return shared nodes. An identifier, numbers included, becomes a
			// constant holding its text as a String; any other token is an error.
			final Expression special = (Expression) ExpressionParser.literalNodes.get(token);
			if (special != null) {
				return special;
			}
			if (token != ExpressionParser.TOKEN_ID) {
				throw this.error("Sintax error: invalid token " + ExpressionParser.tokenName(token));
			}
			expression = new ConstantNode(this.tokenText);
			break;
		}
		return expression;
	}

	/**
	 * Retrieves the next token to parse.
	 */
	private int nextToken() {
		// Check if there is some token pushed back
		if (this.pushedToken != -1) {
			final int token = this.pushedToken;
			this.pushedToken = -1;
			return token;
		}
		// Skip spaces
		char c;
		// readChar gives 0 at the end, so a NUL in the input also ends it.
		while ((c = this.readChar()) != 0) {
			if (!Character.isWhitespace(c)) {
				break;
			}
		}
		switch (c) {
		case 0:
			return ExpressionParser.TOKEN_EOI;
		// A lone '=' or '!' comes back as that char. "!=" is taken as one token, so "!=a" is never
		// a negation.
		case '=':
			return this.matchTwo(c, '=', ExpressionParser.TOKEN_EQ);
		case '!':
			return this.matchTwo(c, '=', ExpressionParser.TOKEN_NEQ);
		}
		if (isIdentifierChar(c)) {
			// Read identifiers
			final StringBuffer buffer = new StringBuffer();
			buffer.append(c);
			c = this.readChar();
			while (isIdentifierChar(c)) {
				buffer.append(c);
				c = this.readChar();
			}
			this.unread();
			this.tokenText = buffer.toString();

			// Look for keyword
			final Integer keyword = (Integer) ExpressionParser.keywords.get(this.tokenText);
			if (keyword != null) {
				return keyword.intValue();
			}
			return ExpressionParser.TOKEN_ID;
		}
		// Try single chars
		return c;
	}

	/**
	 * Check if a character is valid for an identifier
	 */
	private static boolean isIdentifierChar(char c) {
		// Digits, '.', '_' and '-' count, so "-1.5" and "a-b" are each a single identifier.
		return (c != 0 && (Character.isLetterOrDigit(c) || c == '.' || c == '_')) || c == '-';
	}

	/**
	 * Tries to match a two-character token. If the token is found all is ok, but
	 * if it's not the second character is unread leaving the first as the token
	 * result.
	 */
	private int matchTwo(char firstChar, char secondChar, int twoCharToken) {
		final char c = this.readChar();
		if (c == secondChar) {
			return twoCharToken;
		} else {
			this.unread();
			return firstChar;
		}
	}

	/**
	 * Expect a given token or throws an error if the token is not the expected
	 * one.
	 */
	private int expect(int token) {
		final int found = this.nextToken();
		if (found != token) {
			throw this.error("Expected " + ExpressionParser.tokenName(token) + " instead of " + ExpressionParser.tokenName(found));
		}
		return found;
	}

	/**
	 * Get the printable name of a token.
	 */
	private static String tokenName(int token) {
		switch (token) {
		case TOKEN_EOI:
			return "<eoi>";
		case TOKEN_ID:
			return "<id>";
		case TOKEN_AND:
			return "and";
		case TOKEN_OR:
			return "or";
		case TOKEN_EQ:
			return "==";
		case TOKEN_NEQ:
			return "!=";
		case TOKEN_NULL:
			return "null";
		case TOKEN_TRUE:
			return "true";
		case TOKEN_FALSE:
			return "false";
		case TOKEN_GLOBAL:
			return "global";
		case TOKEN_GE:
			return "ge";
		case TOKEN_GT:
			return "gt";
		case TOKEN_LE:
			return "le";
		case TOKEN_LT:
			return "lt";
		default:
			// Assume a single char
			return String.valueOf((char) token);
		}
	}

	/**
	 * If the next token is the given one it is consumed and the method returns
	 * true; otherwise it is pushed back and the method returns false.
	 */
	private boolean accept(int token) {
		final int found = this.nextToken();
		if (found != token) {
			this.pushBack(found);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Push back a token leaving it put back for the next nextToken method call
	 */
	private void pushBack(int token) {
		// There is only one slot: pushing twice without a nextToken in between throws.
		if (this.pushedToken != -1) {
			throw new IllegalStateException("There is already a reserved token");
		}
		this.pushedToken = token;
	}

	/**
	 * Returns the next character on the input. Returns 0 if there are no more
	 * characters to read
	 */
	private char readChar() {
		// Advances even past the end, so every read, including the 0, can be undone by unread.
		final char c = this.position < this.length ? this.input.charAt(this.position) : 0;
		this.position++;
		return c;
	}

	/**
	 * Unread one character.
	 */
	private void unread() {
		this.position--;
		if (this.position < 0) {
			throw new IllegalStateException("No input read");
		}
	}

	/**
	 * Creates a new exception with the parsing position as a prefix of the error
	 * message
	 */
	private IllegalArgumentException error(String msg) {
		// The position is just past the last character read, lookahead included.
		return new IllegalArgumentException("(" + this.position + ") " + msg);
	}

}
