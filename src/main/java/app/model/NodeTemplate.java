package app.model;

import java.util.ArrayList;
import java.util.List;

import app.expression.Expression;
import app.expression.ExpressionParser;

/**
 * One node type's template, read from model.xml: its parameters, its fixed sub-sections and its
 * datapoints. A datapoint's own template carries its size and default flags.
 */
public class NodeTemplate {

	/**
	 * One parameter of the template, with its attributes as model.xml gives them.
	 */
	public static final class ParamDef {
		public final String id;
		public final String type;
		public final String defaultValue;
		public final String options;
		public final String event;
		public final String filter;
		public final String min;
		public final String max;
		// An initial value that is not a literal (a datapoint's size).
		public final Object initial;
		public final Expression visible;
		public final Expression optionsExpression;

		public ParamDef(String id, String type, String defaultValue, String visible, String options,
				String event, String filter, String min, String max, Object initial) {
			this.id = id;
			this.type = type;
			this.defaultValue = defaultValue;
			this.options = options;
			this.event = event;
			this.filter = filter;
			this.min = min;
			this.max = max;
			this.initial = initial;
			this.visible = parse(visible);
			// Options that start like an expression are evaluated, the others are a literal list.
			this.optionsExpression = (options != null && isExpression(options)) ? parse(options) : null;
		}
	}

	/**
	 * A fixed child: a sub-section (template is the section's) or a datapoint (template is the
	 * datapoint's), shown while its condition holds, repeated as often as repeat says.
	 */
	public static final class ChildDef {
		public final NodeTemplate template;
		public final boolean datapoint;
		public final Expression visible;
		public final Expression repeat;

		public ChildDef(NodeTemplate template, boolean datapoint, String visible, String repeat) {
			this.template = template;
			this.datapoint = datapoint;
			this.visible = parse(visible);
			this.repeat = parse(repeat);
		}
	}

	private ConfigModel model;
	private String typeId;
	private String listType;
	private String flags;
	private int max = -1;
	private List params = new ArrayList();
	private List childDefs = new ArrayList();

	public NodeTemplate(ConfigModel model, String typeId) {
		this.model = model;
		this.typeId = typeId;
	}

	public String getTypeId() {
		return typeId;
	}

	// The default flags of a datapoint, as FlagType symbols.
	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	// The type id of the children a list section holds, or null.
	public String getListType() {
		return listType;
	}

	public void setListType(String listType) {
		this.listType = listType;
	}

	// The template of the children a list section holds, or null.
	public NodeTemplate getListTemplate() {
		return listType == null ? null : model.lookupTemplate(listType);
	}

	// The most children model.xml allows this list, or -1.
	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public ConfigModel getModel() {
		return model;
	}

	public List getParams() {
		return params;
	}

	public List getChildDefs() {
		return childDefs;
	}

	public String toString() {
		return typeId;
	}

	static boolean isExpression(String text) {
		String t = text.trim();
		return t.startsWith("@") || t.startsWith("%") || t.startsWith("$") || t.startsWith("(") || t.startsWith("!")
				|| t.indexOf('?') >= 0;
	}

	static Expression parse(String text) {
		return text == null ? null : new ExpressionParser().parse(text);
	}
}
