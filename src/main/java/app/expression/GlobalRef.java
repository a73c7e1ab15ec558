package app.expression;

/**
 * A reference to the symbol of a global variable.
 */
public final class GlobalRef implements Expression {

	private String name;

	public GlobalRef(String name) {
		this.name = name;
	}

	/**
	 * Looked up through the context on every evaluation, so nothing is cached here.
	 */
	public final Object evaluate(EvalContext context) {
		return context.evaluateGlobal(this.name);
	}

	@Override
	public final String toString() {
		return "@global:" + this.name;
	}

}
