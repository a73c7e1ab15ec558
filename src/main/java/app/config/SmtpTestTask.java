/*
 * Sends one test email through a given Mailer as a background task and reports the outcome in a
 * dialog. work performs the send and only records a localized error text when something fails.
 * finish shows a success message when no error was recorded and the stored error otherwise, with
 * the tester's owner as the dialog parent.
 */
package app.config;

import app.gui.Dialogs;
import app.i18n.Messages;
import app.task.BackgroundTask;
import smtp.Mailer;
import smtp.SmtpException;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.swing.JFrame;

final class SmtpTestTask extends BackgroundTask {
    /**
     * Stays null on success; it is set only by the catch blocks in work.
     */
    private String errorMessage = null;
    private Mailer mailer;
    private String sender;
    private String recipient;
    private String body;
    private EmailSmtpTester owner;

    SmtpTestTask(EmailSmtpTester tester, JFrame frame, String title, String message, Mailer mailer,
                 String fromAddress, String toAddress, String body) {
        super(frame, title, message);
        this.owner = tester;
        this.mailer = mailer;
        this.sender = fromAddress;
        this.recipient = toAddress;
        this.body = body;
    }

    @Override
    protected final void work() {
        try {
            mailer.send(sender, recipient, Messages.get("email.smtp.test.subject"), body);
        } catch (SmtpException ex) {
            errorMessage = Messages.get("email.smtp.test.failure.smtp") + "\n\n" + ex.getMessage();
        } catch (UnknownHostException ex) {
            errorMessage = Messages.get("email.smtp.test.failure.unknownHostException");
        } catch (ConnectException ex) {
            errorMessage = Messages.get("email.smtp.test.failure.connectException");
        } catch (Exception ex) {
            errorMessage = Messages.get("email.smtp.test.failure");
        }
    }

    @Override
    protected final void finish() {
        if (errorMessage == null)
            Dialogs.showInfo(owner.owner, Messages.get("email.smtp.test.success"));
        else
            Dialogs.showError(owner.owner, errorMessage);
    }
}
