package app.task;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import logging.Log;

/**
 * Runs work() on a worker thread while a modal dialog with a progress bar is shown, then closes
 * the dialog and runs finish() on the Swing thread. The bar runs without an end until progress()
 * is first called.
 */
public abstract class BackgroundTask implements ProgressListener {

	private JDialog dialog;
	private JProgressBar progressBar;

	public BackgroundTask(JFrame owner, String title, String message) {
		dialog = new JDialog(owner, title, true);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setSize(Math.max(dialog.getWidth(), 320), dialog.getHeight());
		dialog.setLocationRelativeTo(owner);
	}

	/**
	 * Runs off the Swing thread. An exception it throws is logged, and finish() still runs.
	 */
	protected abstract void work() throws Exception;

	/**
	 * Runs on the Swing thread once work() has returned.
	 */
	protected abstract void finish();

	/**
	 * Returns once finish() has run. Called off the Swing thread, it waits for it there.
	 */
	public void start() {
		if (!EventQueue.isDispatchThread()) {
			try {
				EventQueue.invokeAndWait(this::start);
			} catch (Exception ex) {
				Log.logThrowable(ex);
			}
			return;
		}
		Thread worker = new Thread(() -> {
			try {
				work();
			} catch (Exception ex) {
				Log.logThrowable(ex);
			}
			EventQueue.invokeLater(() -> {
				dialog.dispose();
				finish();
			});
		}, "BackgroundTask");
		worker.setDaemon(true);
		worker.start();
		// The end of work() is handled on this thread, so it cannot come before the dialog is
		// shown: the modal loop dispatches it, and setVisible returns after finish().
		dialog.setVisible(true);
	}

	/**
	 * Moves the bar; may be called from work().
	 */
	@Override
	public void progress(final long done, final long total) {
		EventQueue.invokeLater(() -> {
			progressBar.setIndeterminate(false);
			progressBar.setMaximum(1000);
			progressBar.setValue(total > 0 ? (int) (done * 1000 / total) : 0);
		});
	}
}
