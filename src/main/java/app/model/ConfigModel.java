package app.model;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.project.ConfigNode;
import app.project.DataSize;
import app.project.DatapointNode;
import app.project.FlagType;

/**
 * The project model read from model.xml: one template per node type id, and the listeners and
 * handlers that the templates name by event and filter.
 */
public class ConfigModel {

	private Map templates = new HashMap();
	private Map datapointTemplates = new HashMap();
	private Map listeners = new HashMap();
	private Map handlers = new HashMap();

	// Parses the resource once, found on the class path.
	public ConfigModel(String resourceName) {
		try (InputStream in = ConfigModel.class.getClassLoader().getResourceAsStream(resourceName)) {
			if (in == null) {
				throw new IllegalArgumentException("Missing model " + resourceName);
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			NodeList nodes = root.getElementsByTagName("node");
			// Templates first, so that sections can name types defined later.
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				templates.put(e.getAttribute("id"), new NodeTemplate(this, e.getAttribute("id")));
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				readNode((Element) nodes.item(i));
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable model " + resourceName, e);
		}
	}

	private void readNode(Element e) {
		NodeTemplate template = (NodeTemplate) templates.get(e.getAttribute("id"));
		template.setListType(attribute(e, "list"));
		if (attribute(e, "max") != null) {
			template.setMax(Integer.parseInt(e.getAttribute("max")));
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element c = (Element) n;
			if ("param".equals(c.getTagName())) {
				template.getParams().add(new NodeTemplate.ParamDef(c.getAttribute("id"), c.getAttribute("type"),
						attribute(c, "default"), attribute(c, "visible"), attribute(c, "options"), attribute(c, "event"),
						attribute(c, "filter"), attribute(c, "min"), attribute(c, "max"), null));
			} else if ("section".equals(c.getTagName())) {
				NodeTemplate section = lookupTemplate(c.getAttribute("type"));
				if (section == null) {
					throw new IllegalArgumentException("Unknown section " + c.getAttribute("type"));
				}
				template.getChildDefs().add(new NodeTemplate.ChildDef(section, false, attribute(c, "visible"), null));
			} else if ("datapoint".equals(c.getTagName())) {
				NodeTemplate datapoint = new NodeTemplate(this, c.getAttribute("id"));
				datapoint.setFlags(c.getAttribute("flags"));
				// The size and the flags are the datapoint node's parameters.
				// The size is a DataSize code, or an expression giving a code or a dpt.
				String size = c.getAttribute("size");
				boolean fixed = !NodeTemplate.isExpression(size);
				datapoint.getParams().add(new NodeTemplate.ParamDef("size", "size", null, null, fixed ? null : size, null,
						null, null, null, fixed ? DataSize.fromCode(size) : null));
				for (FlagType flag : FlagType.all()) {
					datapoint.getParams().add(new NodeTemplate.ParamDef(flag.key, "hidden", null, null, null, null,
							null, null, null, Boolean.FALSE));
				}
				if (!datapointTemplates.containsKey(datapoint.getTypeId())) {
					datapointTemplates.put(datapoint.getTypeId(), datapoint);
				}
				template.getChildDefs().add(new NodeTemplate.ChildDef(datapoint, true, attribute(c, "visible"),
						attribute(c, "repeat")));
			}
		}
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	// Builds a node of the type, with its parameters, sub-sections and datapoints.
	public ConfigNode createNode(String typeId) {
		NodeTemplate template = lookupTemplate(typeId);
		if (template == null) {
			throw new IllegalArgumentException("Unknown node type " + typeId);
		}
		if (template.getFlags() != null) {
			return new DatapointNode(template);
		}
		return new ConfigNode(template);
	}

	// The template of a node type or of a datapoint id, or null.
	public NodeTemplate lookupTemplate(String typeId) {
		NodeTemplate template = (NodeTemplate) templates.get(typeId);
		return template != null ? template : (NodeTemplate) datapointTemplates.get(typeId);
	}

	public void addListener(String event, ParameterListener l) {
		listeners.put(event, l);
	}

	public ParameterListener getListener(String event) {
		return (ParameterListener) listeners.get(event);
	}

	public void addActionHandler(String name, ActionHandler h) {
		handlers.put(name, h);
	}

	public ActionHandler getActionHandler(String name) {
		return (ActionHandler) handlers.get(name);
	}
}
