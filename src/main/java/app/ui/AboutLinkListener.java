package app.ui;

import app.gui.Dialogs;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;

/**
 * Opens the web site named by the about dialog's link in the browser. Where no browser can be
 * started, the address is shown instead.
 */
final class AboutLinkListener implements HyperlinkListener {

	private AboutDialog dialog;

	AboutLinkListener(AboutDialog dialog) {
		this.dialog = dialog;
	}

	public final void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;
		String site = null;
		try {
			// The link's href is "#"; the address is the link's own text.
			Element link = e.getSourceElement();
			site = link.getDocument().getText(link.getStartOffset(), link.getEndOffset() - link.getStartOffset()).trim();
			Desktop.getDesktop().browse(new URI("http://" + site));
		} catch (Exception ex) {
			Dialogs.showInfo(dialog, site);
		}
	}

}
