/*
 * Modal picker that shows one icon button per ChooserData entry in a grid. Clicking a button
 * stores that entry's key and closes the dialog. Escape closes it and leaves getSelected null.
 */
package app.ui;

import app.common.ChooserData;
import app.i18n.Messages;

import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class ChooserDialog extends BaseDialog {
	
	String selected = null;

	public ChooserDialog(JFrame owner, ChooserData chooserData) {
		super(owner, Messages.get("chooser.dialog.title"));
		bindEscapeKey();
		setResizable(false);
		// Zero rows lets the grid add as many rows as the fixed column count needs; buttons follow
		// the map's iteration order.
		JPanel panel = new JPanel(new GridLayout(0, chooserData.getColumns(), 5, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 16, 4));
		Insets imageLabelMargins = new Insets(4, 8, 4, 8);
		Map<String, Icon> icons = chooserData.getEntries();
		for(Map.Entry<String, Icon> entry : icons.entrySet()) {
			JButton button = new JButton(new ChooseAction(this, null, entry.getValue(), entry));
			button.setMargin(imageLabelMargins);
			panel.add(button);
		}
		getContentPane().add(panel);
	}
	
	public final String getSelected() {
		return selected;
	}
	
}
