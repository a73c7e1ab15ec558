package com.jalrerio.knxview.config.model.params;

import java.util.List;

/**
 * A node that lists the other ends of its links (a datapoint its addresses, an address its
 * datapoints).
 */
public interface EntryHolder {

	// The live list of linked nodes.
	List getEntries();

	// Undoes the link with the given node at both ends.
	void removeFrom(Linkable child);

	// The class of the linked nodes.
	Class getChildClass();
}
