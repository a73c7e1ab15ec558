/*
 * Keeps the number of "sectionId.roomThermostat" children equal to the count the changed parameter
 * asks for. Surplus children are removed from the end, and missing ones are appended.
 */
package app.config;

import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

final class ThermostatCountListener extends ContextAction {
    private ProjectController controller;

    ThermostatCountListener(ProjectController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(Parameter param) {
        String id = param.getId();
        ConfigNode node = param.getNode();

        int nodeCount = node.getChildCount();
        int thermoCount;

        // The "roomThermostats" parameter gives the count as a numeric string, and a null value
        // changes nothing. Any other parameter id is read as a Boolean, which gives a count of 1
        // or 0.
        if ("roomThermostats".equals(id)) {
            String roomThermos = (String) param.getValue();
            if (roomThermos == null)
                return;
            thermoCount = Integer.parseInt(roomThermos);
        } else {
            boolean enabled = ((Boolean) param.getValue()).booleanValue();
            thermoCount = enabled ? 1 : 0;
        }

        // Removal always takes index thermoCount because later children shift down; with 3
        // children and a count of 1, index 1 is removed twice.
        for (int i = thermoCount; i < nodeCount; i++)
            controller.projectModel.removeNode(node.getChildAt(thermoCount));

        for (int i = 0; i < thermoCount - nodeCount; i++) {
            ConfigNode child = controller.configModel.createNode("sectionId.roomThermostat");
            controller.projectModel.insertNode(node, child, node.getChildCount());
        }
    }
}
