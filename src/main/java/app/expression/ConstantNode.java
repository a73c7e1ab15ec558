/*
 * Holds a fixed value that evaluate returns whatever the context is.
 */
package app.expression;

/**
 * A constant value on an expression.
 */
public final class ConstantNode implements Expression {

	/**
	 * ExpressionParser returns these shared instances for the null, true and false keywords.
	 */
	public static final Expression NULL_VALUE = new ConstantNode(null);
	public static final Expression TRUE_VALUE = new ConstantNode(Boolean.valueOf(true));
	public static final Expression FALSE_VALUE = new ConstantNode(Boolean.valueOf(false));

	private Object value;

	public ConstantNode(Object value) {
		this.value = value;
	}

	public final Object evaluate(EvalContext context) {
		return this.value;
	}

	@Override
	public final String toString() {
		return this.value == null ? "null" : this.value.toString();
	}

}
