package app.expression;

/**
 * Operators used for comparisons.
 */
public enum ComparisonOp {

	GE, GT, LE, LT;

	/**
	 * Returns a copy of the values.
	 */
	public static ComparisonOp[] copyValues() {
		return ComparisonOp.values().clone();
	}

}
