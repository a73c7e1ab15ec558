package com.jalrerio.knxview.config.model.params;

/**
 * One end of a link between a group address and a datapoint.
 */
public interface Linkable {

	// Redraws this end after its links changed.
	void refreshDisplay();
}
