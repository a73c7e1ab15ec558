/*
 * Copies the changed parameter's string value into its node's name, so the node's displayed name
 * follows the parameter.
 */
package app.config;

import app.model.ParameterListener;
import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

final class NodeNameListener extends ParameterListener {

    NodeNameListener(ProjectController controller) {}

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode node = param.getNode();

        node.setName((String) param.getValue());
    }
}
