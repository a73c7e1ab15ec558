package app.config;

import com.jalrerio.knxview.config.model.params.Parameter;
import logging.AppLog;

final class ApplyPlatformAction extends ContextAction {
	private ProjectController context;

	ApplyPlatformAction(ProjectController context) {
		super(context);
		this.context = context;
	}

	@Override
	public final void parameterChanged(Parameter source) {
		// While the controller is updating, the change is applied without asking; otherwise it
		// needs confirmation or is reverted.
		if (context.isUpdating() || ProjectController.confirmPlatformChange(this.context, null)) {
			AppLog.log("Updating platform display");
			context.treeManager.updatePlatform();
		} else {
			// change not confirmed, so undo it
			source.revert();
		}
	}
}
