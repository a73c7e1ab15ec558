/*
 * Applies the platform chosen in a parameter to the project model, and reverts the parameter when
 * the id is unknown or the user declines. Outside an update, confirmPlatformChange shows the
 * warnings the model reports for the new platform and asks for confirmation. When it is given a
 * null platform, it checks the model's global warnings instead.
 */
package app.config;

import app.gui.Dialogs;
import app.i18n.Messages;
import logging.Log;
import app.model.ParameterListener;
import app.platform.Platform;
import com.jalrerio.knxview.config.model.params.Parameter;

import java.util.Iterator;
import java.util.List;

final class PlatformChangeListener extends ParameterListener {
    private ProjectController controller;

    PlatformChangeListener(ProjectController controller) {
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(Parameter parameter) {
        // suppressCount is raised for the whole change and lowered again at the end, so the two
        // steps stay paired around it.
        controller.suppressCount++;

        Platform platform = Platform.byId((String) parameter.getValue());
        // While the controller is refreshing or opening a project, the change is applied without
        // asking, so loading a saved platform raises no dialog.
        if (platform != null && (controller.isUpdating() || confirmPlatformChange(controller, platform))) {
            Log.info("Changing to platform " + platform);
            controller.projectModel.setPlatform(platform);
        } else {
            parameter.revert();
        }

        controller.suppressCount--;
    }

    static boolean confirmPlatformChange(ProjectController controller, Platform platform) {
        List warnings = platform != null
                ? controller.projectModel.collectPlatformWarnings(platform)
                : controller.projectModel.collectGlobalWarnings();

        // Each warning is added as its own "\n- " line after the confirmation text; an empty list
        // returns true without showing a dialog.
        if (!warnings.isEmpty()) {
            StringBuffer text = new StringBuffer();
            for (Iterator it = warnings.iterator(); it.hasNext();)
                text.append("\n- ").append((String) it.next());
            return Dialogs.confirm(controller.mainWindow, Messages.get("general.platform.confirmation") + text);
        }

        return true;
    }
}
