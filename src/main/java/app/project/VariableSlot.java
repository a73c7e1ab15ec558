/*
 * Holds one named variable's value and the parameter bindings that VariableStore refreshes when it
 * changes.
 */
package app.project;

import java.util.Set;

// Variable structure.
final class VariableSlot {
	public Object value;
	/**
	 * Stays null until the first binding is added, then keeps bindings in the order they were
	 * added.
	 */
	public Set listeners;
}
