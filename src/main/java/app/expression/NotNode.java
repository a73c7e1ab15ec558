package app.expression;

/**
 * A boolean NOT expression.
 */
public final class NotNode implements Expression {

	private Expression expression;

	public NotNode(Expression expression) {
		this.expression = expression;
	}

	/**
	 * The operand converts to a boolean as AndNode and OrNode convert theirs, so null gives true.
	 */
	public final Object evaluate(EvalContext context) {
		return !AddressTree.toBoolean(this.expression.evaluate(context));
	}

	@Override
	public final String toString() {
		return "!" + this.expression;
	}

}
