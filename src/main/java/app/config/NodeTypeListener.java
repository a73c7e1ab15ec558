package app.config;

import app.model.ParameterListener;
import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

final class NodeTypeListener extends ParameterListener {
    private ProjectController controller;

    NodeTypeListener(ProjectController controller) {
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode node = param.getNode();

        String id = (String) param.getValue();
        // Only an actual change of type acts. A new node of the chosen type replaces the old node
        // in the tree, takes over its name and is passed to addNode.
        if (id != null && !id.equals(node.getTypeId())) {
            ConfigNode newNode = controller.configModel.createNode(id);

            controller.projectModel.replaceNode(node, newNode);

            Parameter typeParam = newNode.getParameter("type");
            typeParam.setValue(id, true, false);

            newNode.setValue("name", node.getValue("name"));

            controller.addNode(newNode);
        }
    }
}
