package app.ui;

import com.jalrerio.knxview.config.AppInfo;
import com.jgoodies.forms.factories.ButtonBarFactory;

import app.gui.Dialogs;
import app.common.Icons;
import app.config.AppConfig;
import app.export.Strings;
import app.html.HtmlPanes;
import app.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public final class AboutDialog extends BaseDialog {
	
	/**
	 * Parses one feature line. Surrounding whitespace is trimmed, a leading '-' means remove, and
	 * anything from the first '=' on is dropped. So "-features.sharedVars=1" removes
	 * features.sharedVars, while "features.sharedVars" sets it to "1". Returns false only for a
	 * blank line, and showFeatureFileDialog counts only the true results.
	 */
	static boolean applyFeatureLine(String featureLine) {
		if(!Strings.isBlank((featureLine = featureLine.trim()))) {
			boolean remove = (featureLine.charAt(0) == '-');
			if(remove) {
				featureLine = featureLine.substring(1);
			}
			int eqIndex = featureLine.indexOf('=');
			if(eqIndex != -1) {
				featureLine = featureLine.substring(0, eqIndex);
			}
			AppConfig.setProperty(featureLine, remove ? null : "1");
			return true;
		}
		return false;
	}	

	public AboutDialog(JFrame owner) {
		super(owner, Messages.get("aboutDialog.title"));
		JButton acceptButton = new JButton(Messages.get("dialog.accept"));
		acceptButton.addActionListener(acceptAction);
		JLabel logoLabel = new JLabel(Icons.logo);
		JEditorPane infoLabel = HtmlPanes.create(
				"<html>" +
					"<b>" + AppInfo.name + " " + AppInfo.version + "</b>" +
					"<br>" +
					Messages.get("app.description") +
					"<br>" +
					"<br>" +
					"<b><a href=\"#\">www.vendor.example</a></b>" +
					"<br>" +
					"<br>" +
					"<br>" +
					Messages.format("app.copyright", AppInfo.copyright) +
					"<br>" +
					"<br>" + 
					"<br>" + 
					"<small>" + Messages.format("app.date", AppInfo.buildDate) + "</small>" +
					"<br>" +
				"</html>");
		infoLabel.addHyperlinkListener(new AboutLinkListener(this));
		infoLabel.setBackground(Color.white);
		infoLabel.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		infoPanel.setBackground(Color.white);
		infoPanel.add(logoLabel, BorderLayout.WEST);
		infoPanel.add(infoLabel, BorderLayout.EAST);
		infoPanel.add(new JSeparator(), BorderLayout.SOUTH);
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(acceptButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(infoPanel, BorderLayout.NORTH);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		// Keystrokes
		Action featureDialogAction = new FeatureDialogAction(this);
		Action featureFileAction = new FeatureFileAction(this, owner);
		// Both bindings live in the root pane's WHEN_IN_FOCUSED_WINDOW map, so they fire from
		// whichever component in the dialog has focus; the strings link each keystroke to its
		// action in the action map below.
		KeyStroke featureKS = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
		KeyStroke featureFileKS = KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(featureKS, "featureDialog");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(featureFileKS, "featureFileDialog");
		getRootPane().getActionMap().put("featureDialog", featureDialogAction);
		getRootPane().getActionMap().put("featureFileDialog", featureFileAction);
		bindEscapeKey();
		getContentPane().add(mainPanel);
		// Sized and centred here, so a plain setVisible(true) shows the dialog correctly.
		pack();
		setLocationRelativeTo(owner);
	}

	void showFeatureDialog() {
		String feature;
		// A null result means the prompt was cancelled, and nothing changes.
		if((feature = JOptionPane.showInputDialog(
				this,
				Messages.get("aboutDialog.featureName"),
				Messages.get("aboutDialog.features"),
				JOptionPane.QUESTION_MESSAGE)) != null) {
			applyFeatureLine(feature);
		}
	}

	void showFeatureFileDialog(JFrame owner) {
		File file;
		if((file = Dialogs.chooseFile(owner, Dialogs.OPEN, "features")) != null) {
			// Checked first so that a missing file gets its own warning rather than the generic
			// I/O message.
			if(!file.exists()) {
				Dialogs.showWarning(owner, Messages.get("aboutDialog.featureFile.fileNotFound"));
				return;
			}
			BufferedReader reader = null;
			try {
				int applied = 0;
				// Lines are decoded as ISO-8859-1, with one feature per line.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "iso-8859-1"));
				String line;
				while((line = reader.readLine()) != null) {
					if(applyFeatureLine(line))
						applied++;
				}
				// Reports how many non-blank lines were applied. On an IOException no summary is
				// shown, but lines read before the failure stay applied.
				Dialogs.showInfo(owner, Messages.format("aboutDialog.featureFile.summary", new Integer(applied)));
			} catch(IOException ioe) {
				Dialogs.showWarning(owner, Messages.get("aboutDialog.featureFile.ioError"));
			} finally {
				if(reader != null) {
					try {
						// A failure while closing is ignored, because the features have already
						// been applied by this point.
						reader.close();
					} catch(IOException ioe) {}
				}
			}
		}
	}

}
