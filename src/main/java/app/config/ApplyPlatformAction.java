/*
 * Handles a platform parameter change. While the controller is updating, no confirmation is asked,
 * since the || short-circuits; otherwise the user must confirm. A confirmed change clears page
 * backgrounds, and a refused change reverts the parameter.
 */
package app.config;

import com.jalrerio.knxview.config.model.params.Parameter;
import logging.Log;

final class ApplyPlatformAction extends ContextAction {
	private ProjectController context;

	ApplyPlatformAction(ProjectController context) {
		super(context);
		this.context = context;
	}

	@Override
	public final void onValueChanged(Parameter source) {
		if (context.isUpdating() || PlatformChangeListener.confirmPlatformChange(this.context, null)) {
			Log.info("Updating platform display");
			context.projectModel.clearPageBackgrounds();
		} else {
			// change not confirmed, so undo it
			source.revert();
		}
	}
}
