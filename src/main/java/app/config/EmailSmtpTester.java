/*
 * Sends a test email with the SMTP settings held in one config node. It reads host, port, auth,
 * credentials, encryption and addresses, maps encryption to a mailer security mode and configures
 * a Mailer. It also builds a localized summary of those settings. Sending is left to an
 * SmtpTestTask given the mailer, addresses, summary and owner window, and started before the
 * method returns.
 */
package app.config;

import app.project.ConfigNode;
import app.i18n.Messages;
import smtp.Mailer;
import ssl.SslSocketFactory;
import app.gui.MainWindow;

final class EmailSmtpTester {

	private ConfigNode node;
	MainWindow owner;

	public EmailSmtpTester(ConfigNode node, MainWindow owner) {
		this.node = node;
		this.owner = owner;
	}

	public final void sendTestEmail() {
		// get the data
		String smtpHost = (String) node.getValue("smtpHost");
		// The port may be stored as any Number type; it is narrowed to int here.
		int smtpPort = ((Number) node.getValue("smtpPort")).intValue();
		Boolean smtpAuth = (Boolean) node.getValue("smtpAuth");
		String smtpUsername = (String) node.getValue("smtpUsername");
		String smtpPassword = (String) node.getValue("smtpPassword");
		String smtpEncryption = (String) node.getValue("smtpEncryption");
		String from = (String) node.getValue("emailFrom");
		String to = (String) node.getValue("emailTo");

		// security settings: 0 = none, 1 = SSL, 2 = STARTTLS
		int smtpSecurityMode = 0;
		// Any encryption value other than these three leaves the mode at 0.
		if ("none".equals(smtpEncryption)) {
			smtpSecurityMode = 0;
		} else if ("ssl".equals(smtpEncryption)) {
			smtpSecurityMode = 1;
		} else if ("starttls".equals(smtpEncryption)) {
			smtpSecurityMode = 2;
		}

		// configure the mailer
		Mailer mailer = new Mailer();
		mailer.setSocketFactory(new SslSocketFactory());
		mailer.setDebug(true);
		mailer.setHost(smtpHost);
		mailer.setPort(smtpPort);
		mailer.setSecurityMode(smtpSecurityMode);
		if (smtpAuth) {
			// Credentials go to the mailer only when auth is on; the summary lists the username
			// but never the password.
			mailer.setCredentials(smtpUsername, smtpPassword);
		}

		// build up the email
		StringBuffer msg = new StringBuffer();
		msg.append(Messages.get("email.smtp.test.msgHeader") + "\n\n");
		msg.append(Messages.get("email.smtp.host") + ": " + smtpHost + "\n");
		msg.append(Messages.get("email.smtp.port") + ": " + smtpPort + "\n");
		msg.append(Messages.get("email.smtp.auth") + ": " + Messages.get(smtpAuth ? "general.yes" : "general.no") + "\n");
		if (smtpAuth) {
			msg.append(Messages.get("email.smtp.username") + ": " + smtpUsername + "\n");
		}
		// The label key is built from the raw setting, e.g. "ssl" gives
		// "email.smtp.encryption.ssl".
		msg.append(Messages.get("email.smtp.encryption") + ": " + Messages.get("email.smtp.encryption." + smtpEncryption) + "\n\n");
		msg.append(Messages.get("email.smtp.test.msgFooter") + "\n");

		// send it
		SmtpTestTask worker = new SmtpTestTask(this, owner, Messages.get("email.smtp.test.worker.title"), Messages.get("email.smtp.test.worker.text"), mailer, from, to, msg.toString());
		worker.start();
	}
}
