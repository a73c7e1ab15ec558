package app.html;

import javax.swing.JEditorPane;

/**
 * Read-only panes showing HTML text.
 */
public final class HtmlPanes {

	private HtmlPanes() {
	}

	// A pane that shows the HTML text and cannot be edited; its links report to hyperlink listeners.
	public static JEditorPane create(String html) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		pane.setOpaque(false);
		// No caret: the text is only read, and links answer the mouse.
		pane.setFocusable(false);
		return pane;
	}
}
