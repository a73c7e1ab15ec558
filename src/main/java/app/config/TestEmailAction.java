/*
 * Any change to the bound parameter sends a test email using the email section under the project
 * root, owned by the main window; the parameter's own value is not read.
 */
package app.config;

import app.project.ConfigNode;
import com.jalrerio.knxview.config.model.params.Parameter;
import app.model.ParameterListener;

final class TestEmailAction extends ParameterListener {
	private ProjectController context;

	TestEmailAction(ProjectController context) {
		this.context = context;
	}

	@Override
	public final void onValueChanged(Parameter source) {
		ConfigNode emailSection = context.projectModel.getRoot().getSectionMap().get("sectionId.email");
		EmailSmtpTester tester = new EmailSmtpTester(emailSection, context.mainWindow);
		tester.sendTestEmail();
	}
}
