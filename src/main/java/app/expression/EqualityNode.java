/*
 * Compares two sub-expressions with AddressTree.equalValues, either for equality or for
 * inequality.
 */
package app.expression;

/**
 * An equality/inequality expression.
 */
public final class EqualityNode implements Expression {

	private Expression left;
	private Expression right;
	private boolean equal;

	public EqualityNode(Expression left, Expression right, boolean equal) {
		this.left = left;
		this.right = right;
		this.equal = equal;
	}

	public final Object evaluate(EvalContext context) {
		final Object left = this.left.evaluate(context);
		final Object right = this.right.evaluate(context);
		// When equal is false, this comparison negates the result of equalValues.
		return this.equal == AddressTree.equalValues(left, right);
	}

	@Override
	public final String toString() {
		return "(" + this.left + (this.equal ? "==" : "!=") + this.right + ")";
	}

}
