package com.jalrerio.knxview.config.model.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ProjectController;
import app.editor.EditorTypes;
import app.model.NodeTemplate;
import app.project.ConfigNode;

/**
 * A scene's definition: for each scene object of the global sceneObjs, whether the scene includes
 * it and the value it sets. Its value is the map of those settings by scene object.
 */
public class ParameterScene extends Parameter {

	public ParameterScene(ConfigNode node, NodeTemplate.ParamDef def) {
		super(node, def);
	}

	protected Object initialValue() {
		return new HashMap();
	}

	// The scene objects, in tree order.
	private List sceneObjs() {
		List list = (List) ProjectController.getInstance().getProjectModel().bindVariable("sceneObjs", this, OPTIONS);
		return list == null ? new ArrayList() : list;
	}

	private ConfigNode sceneObj(int i) {
		return (ConfigNode) sceneObjs().get(i);
	}

	private Object[] entry(int i) {
		Map map = (Map) super.getValue();
		Object[] entry = (Object[]) map.get(sceneObj(i));
		if (entry == null) {
			entry = new Object[] { Boolean.FALSE, "0" };
			map.put(sceneObj(i), entry);
		}
		return entry;
	}

	public int getSize() {
		return sceneObjs().size();
	}

	public boolean isIncludedInScene(int i) {
		return ((Boolean) entry(i)[0]).booleanValue();
	}

	public void setIncludedInScene(int i, boolean included) {
		entry(i)[0] = Boolean.valueOf(included);
	}

	// The value the scene sets on object i, as a Number.
	public Object getInitialValue(int i) {
		return ParameterTelegram.toNumber(String.valueOf(entry(i)[1]));
	}

	public void setInitialValue(int i, String value) {
		entry(i)[1] = value;
	}

	// The position of object i among the scene objects, as the writer numbers them.
	public int getObjInstanceIndex(int i) {
		return sceneObj(i).getNumber() - 1;
	}

	// The editor type object i's dpt and format call for (its editorType), -1 for none.
	public int getEditorType(int i) {
		Object type = sceneObj(i).getValue("editorType");
		return (type instanceof Integer) ? ((Integer) type).intValue() : EditorTypes.NONE;
	}
}
