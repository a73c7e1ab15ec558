/*
 * Adds, renames or removes the "sectionId.input" child for one input channel when that channel's
 * type parameter changes. The channel number comes from the parameter id, and the children are
 * expected to be ordered by their "channel" value. Under that order, one scan finds either the
 * existing node or the position where a new one keeps the order.
 */
package app.config;

import app.i18n.Messages;
import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;

import java.util.Enumeration;

final class InputChannelListener extends ContextAction {
    private ProjectController controller;

    InputChannelListener(ProjectController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onValueChanged(Parameter param) {
        ConfigNode parent = param.getNode();

        String paramId = param.getId();
        // Only the final character of the id is used, so the id must end in a digit from 0 to 9;
        // an id ending in '3' gives channel 3.
        int channel = paramId.charAt(paramId.length() - 1) - '0';

        int index = 0;
        ConfigNode inputNode = null;
        Enumeration nodes = parent.children();

        // The scan stops at the first child with a higher channel, which leaves index at the
        // insertion point; with children for channels 0, 2 and 5, channel 3 gets index 2.
        while (nodes.hasMoreElements()) {
            ConfigNode child = (ConfigNode) nodes.nextElement();
            int ch = Integer.parseInt((String) child.getValue("channel"));
            if (ch == channel) {
                inputNode = child;
                break;
            } else if (ch > channel) {
                break;
            }
            index++;
        }

        // The value "none" means the channel has no input node, so any existing node is removed.
        if ("none".equals((String) param.getValue())) {
            controller.projectModel.removeNode(inputNode);
        } else {
            if (inputNode == null) {
                inputNode = controller.configModel.createNode("sectionId.input");
                inputNode.setValue("channel", Integer.toString(channel));
                controller.projectModel.insertNode(parent, inputNode, index);
            }

            // The shown number is channel + 1, so channel 0 is named as input 1, followed by the
            // localized label of the chosen type.
            Object[] params = new Object[] { Integer.valueOf(channel + 1), Messages.get("sectionId.input." + param.
                    getValue()) };

            inputNode.setName(Messages.format("sectionId.input", params));
            inputNode.setValue("type", param.getValue());
        }

        // updateNtc runs in both branches, including after the node has been removed.
        controller.projectModel.updateNtc(inputNode, param);
    }
}
