package app.ui;

import app.gui.Dialogs;
import app.i18n.Messages;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URLEncoder;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows the licence text's link to request a key, carrying the system id: a mailto link opens a
 * mail with the id as its body, any other link opens in the browser. Where neither can be started,
 * the id is put on the clipboard and the link is shown.
 */
final class LicenseLinkListener implements HyperlinkListener {

	private LicenseDialog dialog;
	private String systemId;

	LicenseLinkListener(LicenseDialog dialog, String systemId) {
		this.dialog = dialog;
		this.systemId = systemId;
	}

	public final void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;
		String target = e.getDescription();
		try {
			if (target.startsWith("mailto:"))
				Desktop.getDesktop().mail(new URI(target + "?body=" + URLEncoder.encode(systemId, "UTF-8")));
			else
				Desktop.getDesktop().browse(new URI(target));
		} catch (Exception ex) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(systemId), null);
			Dialogs.showInfo(dialog, Messages.format("license.link.fallback", target));
		}
	}

}
