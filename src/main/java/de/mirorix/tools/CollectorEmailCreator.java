package de.mirorix.tools;

import android.content.Intent;
import android.os.Bundle;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;

/**
 * The raffle mail of the altitude collector: the fields of the form page
 * (altitude_collector_sendmail.html) and the mail made from them.
 */
public class CollectorEmailCreator {

	public static final String KEY_NAME = "name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_ADDRESS = "address";

	/** Maps each result extra to the id of the form field it is read from. */
	public static Bundle createWebExtractionBundle() {
		Bundle keys = new Bundle();
		keys.putString(KEY_NAME, "name");
		keys.putString(KEY_EMAIL, "email");
		keys.putString(KEY_ADDRESS, "address");
		return keys;
	}

	/** A mail to the raffle's address with the form's entries and the collected meters. */
	public static Intent createAltitudeCollectorMailIntent(Intent form, int collectedMeters) {
		String name = form != null ? form.getStringExtra(KEY_NAME) : null;
		String email = form != null ? form.getStringExtra(KEY_EMAIL) : null;
		String address = form != null ? form.getStringExtra(KEY_ADDRESS) : null;

		StringBuilder body = new StringBuilder();
		body.append(MyApplication.getStringValue(R.string.Gesammelte_Hoehenmeter_)).append(' ').append(collectedMeters).append(" m\n\n");
		body.append(MyApplication.getStringValue(R.string.Name_)).append(' ').append(name != null ? name : "").append('\n');
		body.append(MyApplication.getStringValue(R.string.E_Mail_)).append(' ').append(email != null ? email : "").append('\n');
		body.append(MyApplication.getStringValue(R.string.Adresse_)).append(' ').append(address != null ? address : "").append('\n');

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { MyApplication.getStringValue(R.string.altitude_collector_recipient) });
		intent.putExtra(Intent.EXTRA_SUBJECT, AppProperties.getAltitudeCollectorSubject());
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		return intent;
	}
}
