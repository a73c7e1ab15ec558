/*
 * Pushes the datapoint node's current "dpt" and "format" values into every telegram parameter of
 * the node, so each one switches to the matching editor.
 */
package app.config;

import app.model.ParameterListener;
import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.model.params.ParameterTelegram;

final class TelegramEditorListener extends ParameterListener {
    TelegramEditorListener(ProjectController controller) {}

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode dptNode = param.getNode();

        String dptId = (String) dptNode.getValue("dpt");
        String format = (String) dptNode.getValue("format");

        // The node is iterated over its parameters; only those whose type is "telegram" are cast
        // and updated.
        for (Parameter p : dptNode) {
            if (p.getType().equals("telegram"))
                ((ParameterTelegram) p).setEditorType(dptId, format);
        }
    }
}
