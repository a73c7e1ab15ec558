package app.expression;

/**
 * A conditional expression: the condition picks which branch is evaluated.
 */
public final class TernaryNode implements Expression {

	private Expression condition;
	private Expression whenTrue;
	private Expression whenFalse;

	public TernaryNode(Expression condition, Expression whenTrue, Expression whenFalse) {
		this.condition = condition;
		this.whenTrue = whenTrue;
		this.whenFalse = whenFalse;
	}

	/**
	 * Only the picked branch is evaluated.
	 */
	public final Object evaluate(EvalContext context) {
		if (AddressTree.toBoolean(this.condition.evaluate(context))) {
			return this.whenTrue.evaluate(context);
		}
		return this.whenFalse.evaluate(context);
	}

	@Override
	public final String toString() {
		return "(" + this.condition + "?" + this.whenTrue + ":" + this.whenFalse + ")";
	}

}
