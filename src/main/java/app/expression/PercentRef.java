package app.expression;

/**
 * A reference to a parameter of the same node.
 */
public final class PercentRef implements Expression {

	private String name;

	public PercentRef(String name) {
		this.name = name;
	}

	/**
	 * Read through lookupValue on every evaluation, which binds the asking parameter to the value.
	 */
	public final Object evaluate(EvalContext context) {
		return context.lookupValue(this.name);
	}

	@Override
	public final String toString() {
		return "%" + this.name;
	}

}
