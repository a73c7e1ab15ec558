package app.project;

import com.jalrerio.knxview.config.model.params.Parameter;

/**
 * A parameter bound to a variable, with the key of what it re-evaluates when the variable changes.
 * Two bindings of the same parameter and key are equal, so a store keeps one.
 */
public final class VariableBinding {
	public final String key;
	public final Parameter param;

	public VariableBinding(String key, Parameter param) {
		this.key = key;
		this.param = param;
	}

	public boolean equals(Object o) {
		if (!(o instanceof VariableBinding)) {
			return false;
		}
		VariableBinding b = (VariableBinding) o;
		return param == b.param && (key == null ? b.key == null : key.equals(b.key));
	}

	public int hashCode() {
		return System.identityHashCode(param) * 31 + (key == null ? 0 : key.hashCode());
	}
}
