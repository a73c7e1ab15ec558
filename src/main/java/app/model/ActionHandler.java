package app.model;

import java.util.Collection;

import com.jalrerio.knxview.config.model.params.Parameter;

/**
 * Filters the option nodes of a parameter whose template names this handler.
 */
public interface ActionHandler {

	Collection filterNodes(Parameter requestor, Collection nodes);
}
