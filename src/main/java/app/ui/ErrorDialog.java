package app.ui;

import com.jgoodies.forms.factories.ButtonBarFactory;

import app.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modal error message that can be closed only after a wait of the given number of seconds; the
 * accept button counts them down. The licence check shows it after a refused key.
 */
public final class ErrorDialog extends JDialog {

	private JButton acceptButton;
	private Timer timer;
	private int remaining;

	public ErrorDialog(JFrame owner, String title, String message, int seconds) {
		super(owner, title, true);
		remaining = seconds;
		JLabel messageLabel = new JLabel(message, UIManager.getIcon("OptionPane.errorIcon"), JLabel.LEFT);
		messageLabel.setIconTextGap(12);
		acceptButton = new JButton();
		acceptButton.addActionListener(new ErrorDialogAcceptListener(this));
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(acceptButton);
		// Layout
		JRootPane rootPane = getRootPane();
		rootPane.setLayout(new BorderLayout(0, 20));
		rootPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootPane.add(messageLabel, BorderLayout.CENTER);
		rootPane.add(buttonPanel, BorderLayout.SOUTH);
		rootPane.setDefaultButton(acceptButton);
		// Closing the window goes through close(), which waits for the count to run out.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowCloseAdapter(this));
		// Ticks once a second until the count reaches zero.
		timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remaining--;
				updateButton();
			}
		});
		updateButton();
		setResizable(false);
	}

	/**
	 * The button stays disabled and shows the seconds left while the count runs.
	 */
	private void updateButton() {
		if (remaining > 0) {
			acceptButton.setText(Messages.get("dialog.accept") + " (" + remaining + ")");
			acceptButton.setEnabled(false);
		} else {
			timer.stop();
			acceptButton.setText(Messages.get("dialog.accept"));
			acceptButton.setEnabled(true);
		}
	}

	/**
	 * Blocks until the dialog is closed, then disposes it.
	 */
	public void showModal() {
		pack();
		setLocationRelativeTo(getOwner());
		if (remaining > 0)
			timer.start();
		setVisible(true);
		timer.stop();
		dispose();
	}

	/**
	 * The accept button.
	 */
	public void handleAction() {
		close();
	}

	/**
	 * Hides the dialog once the count has run out; before that nothing happens.
	 */
	public void close() {
		if (remaining <= 0)
			setVisible(false);
	}

}
