package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;

/**
 * "menu://collector" lets the user send own contents (texts, photos) by mail to the feedback
 * recipient, under the content collector subject.
 */
public class ContentCollectorUri extends NavigationUri {

	public ContentCollectorUri() {
		super("menu://collector");
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { MyApplication.getStringValue(R.string.feedback_recipient) });
		intent.putExtra(Intent.EXTRA_SUBJECT, AppProperties.getContentCollectorSubject());
		intent.setType("message/rfc822");
		return intent;
	}
}
