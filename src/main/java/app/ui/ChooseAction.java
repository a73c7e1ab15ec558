/*
 * Button action for one ChooserDialog choice. It stores the entry's key as the dialog's selection
 * and then confirms the dialog.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class ChooseAction extends AbstractAction {

	private ChooserDialog chooser;
	private Map.Entry entry;

	ChooseAction(ChooserDialog chooser, String text, Icon icon, Map.Entry entry) {
		// Only the icon is passed, so the button shows no text.
		super(null, icon);
		this.chooser = chooser;
		this.entry = entry;
	}

	public final void actionPerformed(ActionEvent ev) {
		chooser.selected = (String) entry.getKey();
		chooser.confirm();
	}
}
