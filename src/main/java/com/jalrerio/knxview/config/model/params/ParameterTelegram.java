package com.jalrerio.knxview.config.model.params;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.editor.EditorTypes;
import app.model.NodeTemplate;
import app.project.ConfigNode;

/**
 * A telegram value for the node's dpt, with the editor that its dpt and format call for.
 */
public class ParameterTelegram extends Parameter {

	private int editorType = EditorTypes.NONE;
	private boolean editorTypeSet;

	public ParameterTelegram(ConfigNode node, NodeTemplate.ParamDef def) {
		super(node, def);
	}

	// PERCENT maps 0..100, ANGLE maps 0..360 onto 0..255, NONE is none.
	public int getEditorType() {
		if (!editorTypeSet) {
			setEditorType((String) getNode().getValue("dpt"), (String) getNode().getValue("format"));
		}
		return editorType;
	}

	public void setEditorType(String dpt, String format) {
		editorType = EditorTypes.findEditorType(dpt, format, true).intValue();
		editorTypeSet = true;
	}

	/**
	 * The value in the class the node's dpt takes: DPT1-3 an Integer, DPT4 and DPT16 a String,
	 * DPT10 and DPT11 a Date (HH:mm:ss, dd/MM/yyyy), others a Number. Text is read in that form;
	 * text that doesn't read gives 0 or the earliest time or date.
	 */
	public Object getValue() {
		Object value = super.getValue();
		String dpt = (String) getNode().getValue("dpt");
		if (dpt == null || value == null && !"DPT10".equals(dpt) && !"DPT11".equals(dpt)) {
			return value;
		}
		String text = (value == null) ? "" : value.toString();
		if ("DPT4".equals(dpt) || "DPT16".equals(dpt)) {
			return text;
		}
		if ("DPT10".equals(dpt) || "DPT11".equals(dpt)) {
			if (value instanceof Date) {
				return value;
			}
			boolean time = "DPT10".equals(dpt);
			DateFormat format = new SimpleDateFormat(time ? "HH:mm:ss" : "dd/MM/yyyy");
			try {
				return format.parse(text);
			} catch (ParseException e) {
				try {
					return format.parse(time ? "00:00:00" : "01/01/2000");
				} catch (ParseException never) {
					return null;
				}
			}
		}
		if (value instanceof Number) {
			return value;
		}
		if (value instanceof Boolean) {
			return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		}
		return toNumber(text);
	}

	static Number toNumber(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text.trim());
			} catch (NumberFormatException e2) {
				return Integer.valueOf(0);
			}
		}
	}
}
