/*
 * Base listener whose enabled state follows the controller: it is enabled only while the
 * controller's suppressCount is zero.
 */
package app.config;

import app.model.ParameterListener;

abstract class ContextAction extends ParameterListener {
	private ProjectController context;

	private ContextAction(ProjectController context, byte tag) {
		this.context = context;
	}

	@Override
	public final boolean isEnabled() {
		return (context.suppressCount == 0);
	}

	ContextAction(ProjectController context) {
		this(context, (byte) 0);
	}
}
