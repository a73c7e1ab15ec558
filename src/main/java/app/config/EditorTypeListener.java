/*
 * Recomputes a datapoint node's "editorType" from its "dpt" and "format" values each time the
 * bound parameter changes.
 */
package app.config;

import app.editor.EditorTypes;
import app.model.ParameterListener;
import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

final class EditorTypeListener extends ParameterListener {
    EditorTypeListener(ProjectController controller) {}

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode dptNode = param.getNode();

        Integer editorType = EditorTypes.findEditorType((String) dptNode.getValue("dpt"),
                                                        (String) dptNode.getValue("format"),
                                                        true);

        // A null result from EditorTypes leaves the previously stored editor type in place.
        if (editorType != null)
            dptNode.setValue("editorType", editorType);
    }
}
