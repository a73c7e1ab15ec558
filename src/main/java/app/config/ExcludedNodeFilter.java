package app.config;

import com.jalrerio.knxview.config.model.params.Parameter;
import app.model.ActionHandler;

import java.util.ArrayList;
import java.util.Collection;

final class ExcludedNodeFilter implements ActionHandler {
	private ProjectController context;

	ExcludedNodeFilter(ProjectController context) {
		this.context = context;
	}

	/**
	 * Removes the excluded nodes from the given collection.
	 *
	 * @param requestor The parameter that made the request (ignored)
	 * @return A collection of nodes without excluded ones
	 */
	@SuppressWarnings("unchecked")
	public Collection filterNodes(Parameter requestor, Collection argument) {
		Collection result = new ArrayList(argument);
		result.removeAll(context.projectModel.getMapNodes());
		return result;
	}
}
