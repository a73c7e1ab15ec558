/*
 * Stores the door phone type in a project variable. If a different non-null type was stored before
 * and phones exist, the user must confirm first. Refusing reverts the parameter and keeps the old
 * variable, and accepting clears the phone list. A first value, when nothing was stored before, is
 * stored without asking.
 */
package app.config;

import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;
import app.i18n.Messages;
import app.model.ParameterListener;
import app.gui.Dialogs;

final class DoorPhoneTypeAction extends ParameterListener {
	private ProjectController context;

	DoorPhoneTypeAction(ProjectController context) {
		this.context = context;
	}

	@Override
	public final void onValueChanged(Parameter source) {
		Object newValue = source.getValue();
		Object oldValue = context.projectModel.getVariable("doorPhoneType");
		if((newValue != null) && (oldValue != null) && (!newValue.equals(oldValue))) {
			ConfigNode phoneList = context.projectModel.getRoot().getSectionMap().get("sectionId.doorPhone");
			if (phoneList.getChildCount() > 0) {
				if (!Dialogs.confirm(context.mainWindow, Messages.get("doorPhone.typeChange.confirmation"))) {
					source.revert();
					return;
				}
				phoneList.clearChildren();
			}
		}
		context.projectModel.setVariable("doorPhoneType", newValue);
	}
}
