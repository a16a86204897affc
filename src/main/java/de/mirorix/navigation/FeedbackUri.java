/*
 * Builds an ACTION_SEND email intent to the configured feedback recipient. The subject comes from
 * the resource, or else from the "Feedback_fuer_" string followed by the app name. The body
 * contains device information from the API user-agent value.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;

public final class FeedbackUri extends NavigationUri {

	public FeedbackUri() {
		super("menu://feedback");
	}

	@Override
	public Intent createIntent(Activity activity, String headerText, String uri) {
		String emailRecipient = MyApplication.getStringValue(R.string.feedback_recipient);
		String emailSubject = null;
		// The subject resource may be missing. The exception is swallowed, and the fallback below
		// applies.
		try {
			emailSubject = MyApplication.getStringValue(R.string.feedback_subject);
		} catch (Resources.NotFoundException e) {
			// lets keep default subject
		}
		// A missing or empty subject is replaced by the concatenation of the Feedback_fuer_ string
		// and app_name.
		if (emailSubject == null || emailSubject.equals("")) {
			emailSubject = MyApplication.getStringValue(R.string.Feedback_fuer_)
					.concat(MyApplication.getStringValue(R.string.app_name));
		}
		// Two blank lines come first, leaving room for the user's text above the
		// device-information header.
		String emailStart = "\n\nGer\u00e4teinformationen:\n";
		String emailEnd = "\n";

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailRecipient });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				emailStart.concat(OAApiV1.instance(activity).getUserAgentHeaderValue().concat(emailEnd)));
		// The message/rfc822 type narrows the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");

		return emailIntent;
	}

}
