package com.jalrerio.knxview.config.model.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.expression.AddressTree;
import app.expression.EvalContext;
import app.expression.Expression;
import app.geom.Polygon;
import app.i18n.Messages;
import app.model.ActionHandler;
import app.model.NodeTemplate;
import app.model.ParameterListener;
import app.project.ConfigNode;
import app.project.DataSize;

/**
 * A node's parameter, built from its template: a value, the old value for revert, and the
 * visibility and options that model.xml gives as expressions.
 */
public class Parameter {

	// Keys of the bindings an evaluation makes, telling notifyVariableChange what to redo.
	public static final String VISIBLE = "visible";
	public static final String OPTIONS = "options";

	private ConfigNode node;
	private NodeTemplate.ParamDef def;
	private ConfigNode target;
	private Object value;
	private Object oldValue;

	public Parameter(ConfigNode node, NodeTemplate.ParamDef def) {
		this.node = node;
		this.def = def;
		this.value = initialValue();
		this.oldValue = value;
	}

	/**
	 * A condition of target's fixed children: re-evaluating it lets target show or hide them.
	 */
	public Parameter(ConfigNode node, ConfigNode target) {
		this.node = node;
		this.target = target;
	}

	// Builds the parameter class for the template's type.
	public static Parameter create(ConfigNode node, NodeTemplate.ParamDef def) {
		if ("telegram".equals(def.type)) {
			return new ParameterTelegram(node, def);
		}
		if ("scene".equals(def.type)) {
			return new ParameterScene(node, def);
		}
		return new Parameter(node, def);
	}

	protected Object initialValue() {
		if (def.initial != null) {
			return def.initial;
		}
		if ("boolean".equals(def.type)) {
			return Boolean.valueOf(def.defaultValue);
		}
		if ("polygon".equals(def.type)) {
			return new Polygon();
		}
		if ("number".equals(def.type)) {
			return toInteger(def.defaultValue);
		}
		if ("nodeRef".equals(def.type)) {
			List options = getOptions();
			return options.isEmpty() ? null : options.get(0);
		}
		return def.defaultValue;
	}

	public String getId() {
		return def == null ? null : def.id;
	}

	public ConfigNode getNode() {
		return node;
	}

	public String getType() {
		return def == null ? "hidden" : def.type;
	}

	// The template's attributes (min, max, ...) for the editors.
	public NodeTemplate.ParamDef getDefinition() {
		return def;
	}

	public Object getValue() {
		if ("size".equals(getType()) && def.optionsExpression != null) {
			return toSize(def.optionsExpression.evaluate(new EvalContext(this, "size")));
		}
		return value;
	}

	// A datapoint's size given as a DataSize code or as the dpt whose size it takes.
	private static DataSize toSize(Object v) {
		String code = String.valueOf(v);
		String[] dpts = { "DPT1", "1b", "DPT2", "2b", "DPT3", "4b", "DPT4", "1B", "DPT5", "1B", "DPT6", "1B",
				"DPT7", "2B", "DPT8", "2B", "DPT9", "2B", "DPT10", "3B", "DPT11", "3B", "DPT12", "4B", "DPT13", "4B",
				"DPT14", "4B", "DPT16", "14B" };
		for (int i = 0; i < dpts.length; i += 2) {
			if (dpts[i].equals(code)) {
				code = dpts[i + 1];
			}
		}
		return DataSize.fromCode(code);
	}

	// A user's change: remembered for revert, dependants updated, the event fired.
	public void setValue(Object v) {
		oldValue = value;
		setValue(v, true, true);
	}

	public void setValue(Object v, boolean notify, boolean fire) {
		value = "number".equals(getType()) ? toInteger(v)
				: "boolean".equals(getType()) && v instanceof String ? Boolean.valueOf((String) v) : v;
		if (notify) {
			node.variableChanged(getId());
		}
		if (fire && def.event != null) {
			ParameterListener listener = node.getNodeTemplate().getModel().getListener(def.event);
			if (listener != null && listener.isEnabled()) {
				listener.onValueChanged(this);
			}
		}
		node.refreshDisplay();
	}

	// A number is an Integer; text that is no integer stays as it is.
	private static Object toInteger(Object v) {
		if (v instanceof String) {
			try {
				return Integer.valueOf(((String) v).trim());
			} catch (NumberFormatException e) {
				return v;
			}
		}
		return v;
	}

	// The template's bounds of a number, or null.
	public Integer getMin() {
		return def == null || def.min == null ? null : Integer.valueOf(def.min);
	}

	public Integer getMax() {
		return def == null || def.max == null ? null : Integer.valueOf(def.max);
	}

	// Back to the value before the last change, firing nothing.
	public void revert() {
		setValue(oldValue, true, false);
	}

	/**
	 * A choice gives its option values, a node reference its nodes, passed through the template's
	 * filter.
	 */
	public List getOptions() {
		if (def == null || def.options == null) {
			return Collections.EMPTY_LIST;
		}
		Object options = def.optionsExpression != null
				? def.optionsExpression.evaluate(new EvalContext(this, OPTIONS))
				: def.options;
		List list;
		if (options instanceof Collection) {
			list = new ArrayList((Collection) options);
		} else if (options == null) {
			list = new ArrayList();
		} else {
			list = new ArrayList();
			for (String option : Arrays.asList(options.toString().split(","))) {
				list.add(option.trim());
			}
		}
		if (def.filter != null) {
			ActionHandler handler = node.getNodeTemplate().getModel().getActionHandler(def.filter);
			if (handler != null) {
				list = new ArrayList(handler.filterNodes(this, list));
			}
		}
		return list;
	}

	public boolean isVisible() {
		if (def == null || "hidden".equals(def.type) || "size".equals(def.type)) {
			return false;
		}
		return def.visible == null || AddressTree.toBoolean(def.visible.evaluate(new EvalContext(this, VISIBLE)));
	}

	// The text of the bundle key "<nodeTypeId>.<paramId>".
	public String getLabel() {
		return Messages.get(node.getTypeId() + "." + getId());
	}

	/**
	 * A variable this parameter depends on changed. A condition lets its node show or hide its
	 * children; a node reference whose node left the options takes the first option.
	 */
	public void notifyVariableChange(ConfigNode root, String name, String key) {
		if (target != null) {
			target.refreshChildren();
		} else if (OPTIONS.equals(key) && "nodeRef".equals(def.type)) {
			List options = getOptions();
			if (!options.contains(value)) {
				setValue(options.isEmpty() ? null : options.get(0), true, false);
			}
		}
	}

	public String toString() {
		return getId() + "=" + value;
	}
}
