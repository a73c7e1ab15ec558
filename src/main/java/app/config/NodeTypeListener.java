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
        // Only an actual change of type acts. A new node of the chosen type takes over the binding
        // and name of the old node and is passed to addNode; the old node is not removed here.
        if (id != null && !id.equals(node.getTypeId())) {
            ConfigNode wrapper = controller.configModel.createNode(id);

            controller.treeManager.matchesBinding(node, wrapper);

            Parameter wrapparm = wrapper.getParameter("type");
            wrapparm.setValue(id, true, false);

            wrapper.setValue("name", node.getValue("name"));

            controller.addNode(wrapper);
        }
    }
}
