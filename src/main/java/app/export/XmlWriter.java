package app.export;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes XML elements one per line, indented by a tab per level. closeElement closes the element
 * opened last.
 */
public final class XmlWriter {

	private final Writer out;
	private final List open = new ArrayList();

	public XmlWriter(Writer out) {
		this.out = out;
	}

	// Opens an element that holds other elements.
	public void openElement(String name) throws IOException {
		indent();
		out.write("<" + name + ">\n");
		open.add(name);
	}

	// Writes an element holding the text, escaped; a null or empty text gives an empty element.
	public void writeElement(String name, String text) throws IOException {
		indent();
		if (text == null || text.length() == 0) {
			out.write("<" + name + "/>\n");
		} else {
			out.write("<" + name + ">" + escape(text) + "</" + name + ">\n");
		}
	}

	// Closes the element opened last.
	public void closeElement() throws IOException {
		String name = (String) open.remove(open.size() - 1);
		indent();
		out.write("</" + name + ">\n");
	}

	private void indent() throws IOException {
		for (int i = 0; i < open.size(); i++) {
			out.write('\t');
		}
	}

	// Replaces the characters XML gives a meaning to by their entities.
	static String escape(String text) {
		StringBuffer b = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\r': b.append("&#13;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
