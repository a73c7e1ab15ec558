package app.expression;

/**
 * A parsed expression, evaluated against a context.
 */
public interface Expression {

	Object evaluate(EvalContext context);

}
