package app.project;

import com.jalrerio.knxview.config.model.params.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.ProjectController;

/**
 * In memory store for variables that triggers refresh of dependent UI parameters.
 */
public final class VariableStore {

	// Root node passed to bindings, and the variable slots.
	private ConfigNode root;
	private Map slots;

	// Create and remember the root.
	public VariableStore(ConfigNode root) {
		this.root = root;
		slots = new HashMap();
	}
	
	// Retrieves a value from its slot.
	public final Object getValue(String name) {
		VariableSlot slot = (VariableSlot)slots.get(name);
		// An unknown name reads as null, the same as a slot holding null.
		if (slot == null) {
			return null;
		}
		return slot.value;
	}
	
	// Stores a new value in its slot.
	public final void setValue(String name, Object value) {
		// This fires the bindings on every call, even when the value is unchanged.
		VariableSlot slot = getOrCreateSlot(name);
		slot.value = value;
		fireBindings(name, slot);
	}

	// Causes the specified variable to refresh its dependent controls.
	public final void notifyChanged(String name) {
		VariableSlot slot = (VariableSlot)slots.get(name);
		// Unlike setValue, this never creates a slot, so notifying a name that was never set or
		// bound does nothing.
		if (slot != null) {
			fireBindings(name, slot);
		}
	}
	
	// Retrieve slot by name.
	private VariableSlot getOrCreateSlot(String name) {
		VariableSlot slot = (VariableSlot)slots.get(name);
		if (slot == null) {
			// Create and store a new slot.
			slot = new VariableSlot();
			slots.put(name, slot);
		}
		return slot;
	}

	// Fire variable bindings.
	private void fireBindings(String name, VariableSlot slot) {
		// Get the reference node for comparison.
		ProjectController project = ProjectController.getInstance();
		// Parameters on the controller's tree root are always fired, although the root has no
		// parent.
		ConfigNode ref = project.getProjectModel().getRoot();

		// Check for the existence of listeners.
		if (slot.listeners != null) {
			// Avoid concurrent delete while iterating, by copying the list.
			List bindings = new ArrayList(slot.listeners);
			
			// Use a set to collect all dependent nodes.
			Set dependentNodes = new LinkedHashSet();
			for (Iterator iter = bindings.iterator(); iter.hasNext(); ) {
				VariableBinding binding = (VariableBinding)iter.next();
				
				// Find the node of the bound parameter.
				ConfigNode node = binding.param.getNode();
				if (node != ref) {
					// Check that the parent is not null.
					ConfigNode parent = node.getParent();
					// A binding whose node no longer has a parent is dropped and not fired;
					// bindings on a DatapointNode are kept even without a parent.
					if (parent == null && !(node instanceof DatapointNode)) {
						// Remove the binding otherwise.
						slot.listeners.remove(binding);
						continue;
					}
				}
				
				// Fire the binding.
				binding.param.notifyVariableChange(root, name, binding.key);
				
				// Remember node for refresh.
				dependentNodes.add(node);
			}
			
			// Force all collected nodes to refresh their displays.
			for (Iterator iter = dependentNodes.iterator(); iter.hasNext(); ) {
				// Refresh the dependent node.
				ConfigNode node = (ConfigNode)iter.next();
				// Each node is refreshed once, after all bindings have fired, in the order it was
				// first reached.
				node.refreshDisplay();
			}
		}
	}

	// Binds a parameter to the specified variable.
	public final void addBinding(String name, Parameter param, String key) {
		VariableSlot slot = getOrCreateSlot(name);
		if (slot.listeners == null) {
			// Listeners of a single variable are always called in the order they register.
			slot.listeners = new LinkedHashSet();
		}
		slot.listeners.add(new VariableBinding(key, param));
	}
	
	// Clears all variables.
	public final void clearAll() {
		// This removes every binding as well as the values.
		slots.clear();
	}

}
