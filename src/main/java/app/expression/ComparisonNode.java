/*
 * Evaluates both sides and applies a relation operator through AddressTree.compare.
 */
package app.expression;

/**
 * An expression that compares two sub-expressions using a relation operator.
 */
public final class ComparisonNode implements Expression {

	private Expression left;
	private Expression right;
	private ComparisonOp op;

	public ComparisonNode(Expression left, Expression right, ComparisonOp op) {
		this.left = left;
		this.right = right;
		this.op = op;
	}

	public final Object evaluate(EvalContext context) {
		// Both sides are always evaluated, and compare then returns false if either result is
		// null.
		final Object left = this.left.evaluate(context);
		final Object right = this.right.evaluate(context);
		return AddressTree.compare(left, right, this.op);
	}

	@Override
	public final String toString() {
		final StringBuilder builder = new StringBuilder().append("(").append(this.left).append(" ");
		// Prints the keyword form that ExpressionParser reads back.
		switch (this.op) {
		case GE:
			builder.append("ge");
			break;
		case GT:
			builder.append("gt");
			break;
		case LE:
			builder.append("le");
			break;
		case LT:
			builder.append("lt");
			break;
		default:
			builder.append("??");
			break;
		}
		return builder.append(" ").append(this.right).append(")").toString();
	}

}
