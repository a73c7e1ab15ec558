package app.config;

import app.project.ConfigNode;
import i18n.Messages;
import smtp.Mailer;
import ssl.SslSocketFactory;
import ui.MainWindow;

final class EmailSmtpTester {

	private ConfigNode node;
	MainWindow owner;

	public EmailSmtpTester(ConfigNode node, MainWindow owner) {
		this.node = node;
		this.owner = owner;
	}

	public final void sendTestEmail() {
		// get the data
		String smtpHost = (String) node.getParameterValue("smtpHost");
		// A missing port is null and fails here, before anything is sent.
		int smtpPort = ((Number) node.getParameterValue("smtpPort")).intValue();
		Boolean smtpAuth = (Boolean) node.getParameterValue("smtpAuth");
		String smtpUsername = (String) node.getParameterValue("smtpUsername");
		String smtpPassword = (String) node.getParameterValue("smtpPassword");
		String smtpEncryption = (String) node.getParameterValue("smtpEncryption");
		String from = (String) node.getParameterValue("emailFrom");
		String to = (String) node.getParameterValue("emailTo");

		// security settings: 0 = none, 1 = SSL, 2 = STARTTLS
		int smtpSecurityMode = 0;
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
		// Unboxing, so a null smtpAuth throws here.
		if (smtpAuth) {
			mailer.setCredentials(smtpUsername, smtpPassword);
		}

		// build up the email
		StringBuffer msg = new StringBuffer();
		msg.append(Messages.getString("email.smtp.test.msgHeader") + "\n\n");
		msg.append(Messages.getString("email.smtp.host") + ": " + smtpHost + "\n");
		msg.append(Messages.getString("email.smtp.port") + ": " + smtpPort + "\n");
		msg.append(Messages.getString("email.smtp.auth") + ": " + Messages.getString(smtpAuth ? "general.yes" : "general.no") + "\n");
		if (smtpAuth) {
			msg.append(Messages.getString("email.smtp.username") + ": " + smtpUsername + "\n");
		}
		// The label is looked up from the raw encryption value, so every value needs a matching
		// message key.
		msg.append(Messages.getString("email.smtp.encryption") + ": " + Messages.getString("email.smtp.encryption." + smtpEncryption) + "\n\n");
		msg.append(Messages.getString("email.smtp.test.msgFooter") + "\n");

		// send it
		SmtpTestTask worker = new SmtpTestTask(this, owner, Messages.getString("email.smtp.test.worker.title"), Messages.getString("email.smtp.test.worker.text"), mailer, from, to, msg.toString());
		worker.start();
	}
}
