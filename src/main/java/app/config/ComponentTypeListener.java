/*
 * Keeps the children of a component node in step with the layout id held by the changed parameter.
 * The id "hvac" replaces all children with one "componentId.hvac" node. Any other non-null id
 * looks up a child count in ProjectController.layoutSizes, then removes surplus children or
 * appends "componentId.undefined" nodes until the count matches.
 */
package app.config;

import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

final class ComponentTypeListener extends ContextAction {
    private ProjectController controller;

    ComponentTypeListener(ProjectController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode node = param.getNode();

        String id = (String) param.getValue();

        // The hvac case clears every child before adding its single node, so a node never holds a
        // mix of hvac and layout children.
        if ("hvac".equals(id)) {
            node.clearChildren();
            ConfigNode child = controller.configModel.createNode("componentId.hvac");
            controller.projectModel.insertNode(node, child, node.getChildCount());
            return;
        }

        if (id != null) {
            // The id must be a key of layoutSizes, because its Integer value is cast and unboxed
            // directly; for example "2x3" gives 6 and "undefined" gives 0.
            int newCount = ((Integer) ProjectController.layoutSizes.get(id)).intValue();

            int oldCount = node.getChildCount();
            // A lone hvac child is dropped first and counted as zero, so switching from hvac to
            // "2x2" appends four fresh undefined children.
            if (oldCount == 1 && node.getChildAt(0).getTypeId().equals("componentId.hvac")) {
                node.clearChildren();
                oldCount = 0;
            }

            // Removal always takes index newCount because later children shift down after each
            // removal; with 6 old children and a new count of 4, index 4 is removed twice.
            for (int i = newCount; i < oldCount; i++)
                controller.projectModel.removeNode(node.getChildAt(newCount));

            for (int i = 0; i < newCount - oldCount; i++) {
                ConfigNode child = controller.configModel.createNode("componentId.undefined");

                controller.projectModel.insertNode(node, child, node.getChildCount());
            }
        }
    }
}
