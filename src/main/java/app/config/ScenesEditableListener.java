/*
 * Copies the scenes node's "editable" flag into the project variable "scenes.editable" when the
 * bound parameter changes. It reads the flag from the node, not from the changed parameter, and a
 * null flag leaves the variable as it was.
 */
package app.config;

import app.model.ParameterListener;
import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

final class ScenesEditableListener extends ParameterListener {
    private ProjectController controller;

    ScenesEditableListener(ProjectController controller) {
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode scenesNode = param.getNode();

        Boolean editable = (Boolean) scenesNode.getValue("editable");
        if (editable != null)
            controller.projectModel.setVariable("scenes.editable", editable);
    }
}
