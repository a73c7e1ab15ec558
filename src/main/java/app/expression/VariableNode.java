package app.expression;

/**
 * A reference to the symbol of a variable.
 */
public final class VariableNode implements Expression {

	private String name;

	public VariableNode(String name) {
		this.name = name;
	}

	/**
	 * Goes through resolveSymbol, not lookupValue, on every evaluation.
	 */
	public final Object evaluate(EvalContext context) {
		return context.resolveSymbol(this.name);
	}

	@Override
	public final String toString() {
		return "$" + this.name;
	}

}
