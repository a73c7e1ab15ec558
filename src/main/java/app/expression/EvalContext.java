package app.expression;

import com.jalrerio.knxview.config.model.params.Parameter;

import app.config.ProjectController;
import app.project.ConfigNode;
import app.project.ProjectModel;

/**
 * Built either from a parameter with a scope or from a fallback ConfigNode, and each constructor
 * sets only its own fields.
 */
public class EvalContext {

	private Parameter parameter;
	private String scope;
	private ConfigNode fallbackNode;

	/**
	 * Returns the value of an expression variable: null without a parameter, the
	 * instance id for "instanceId", otherwise "$"+name.
	 */
	public Object resolveSymbol(String name) {
		if (this.parameter == null) {
			return null;
		}
		if (name.equals("instanceId")) {
			return this.parameter.getNode().getInstanceId();
		}
		return "$" + name;
	}

	/**
	 * Looks for a variable given its name. Returns null if no binding exists for
	 * that name.
	 */
	public Object lookupValue(String name) {
		// A parameter wins over the fallback, and bindVariable runs before each read. With neither
		// set the result is null.
		if (this.parameter != null) {
			final ConfigNode node = this.parameter.getNode();
			node.bindVariable(name, this.parameter, this.scope);
			return node.getVariable(name);
		}
		if (this.fallbackNode != null) {
			return this.fallbackNode.getVariable(name);
		}
		return null;
	}

	/**
	 * Looks for a global variable.
	 */
	public Object evaluateGlobal(String name) {
		// Runs even with no parameter, passing null to the project model.
		final ProjectModel model = ProjectController.getInstance().getProjectModel();
		return model.bindVariable(name, this.parameter, this.scope);
	}

	public EvalContext(Parameter parameter, String scope) {
		this.parameter = parameter;
		this.scope = scope;
	}

	/**
	 * Leaves parameter null, so resolveSymbol returns null for every name in contexts built this way.
	 */
	public EvalContext(ConfigNode node) {
		this.fallbackNode = node;
	}

}
