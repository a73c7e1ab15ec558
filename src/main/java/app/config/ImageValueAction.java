/*
 * Copies an image parameter's value onto its node's view: the view gets the entry's image, or null
 * when the entry is null, so the shown image follows each change.
 */
package app.config;

import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.util.ImageEntry;
import app.model.ParameterListener;

import java.awt.image.BufferedImage;

final class ImageValueAction extends ParameterListener {

	private ProjectController context;

	ImageValueAction(ProjectController context) {
		this.context = context;
	}

	@Override
	public final void onValueChanged(Parameter source) {
		ConfigNode node = source.getNode();
		ImageEntry value = (ImageEntry) source.getValue();
		BufferedImage image = (value == null) ? null : value.getImage();
		context.viewManager.getView(node).setImage(image);
	}
}
