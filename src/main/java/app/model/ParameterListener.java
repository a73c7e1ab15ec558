package app.model;

import com.jalrerio.knxview.config.model.params.Parameter;

/**
 * Called after a change the user makes to a parameter whose template names this listener's event.
 */
public abstract class ParameterListener {

	// A disabled listener is skipped by the parameter.
	public boolean isEnabled() {
		return true;
	}

	public abstract void onValueChanged(Parameter p);
}
