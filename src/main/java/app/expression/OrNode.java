/*
 * Evaluates both sides through toBoolean, and Java's || skips the right side when the left one is
 * true.
 */
package app.expression;

/**
 * A boolean OR expression.
 */
public final class OrNode implements Expression {

	private Expression left;
	private Expression right;

	public OrNode(Expression left, Expression right) {
		this.left = left;
		this.right = right;
	}

	public final Object evaluate(EvalContext context) {
		return AddressTree.toBoolean(this.left.evaluate(context)) || AddressTree.toBoolean(this.right.evaluate(context));
	}

	@Override
	public final String toString() {
		return "(" + this.left + "||" + this.right + ")";
	}

}
