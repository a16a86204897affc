/*
 * Form screen that creates a current condition. onCreate wires four text fields and the send
 * button. On a first start without a login it opens CommunityActivity for a result, and any failed
 * or cancelled login ends this screen. Sending builds a Condition, checks it locally and hands it
 * to CommunityRequestTask, whose outcome comes back through onMessageOccurred.
 */
package de.mirorix.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ApiRequestTask;

import java.util.Date;

/**
 * Creates a current condition, for the object of the extra RELATED_OBJECT or on its own. Needs a
 * logged-in user; ends with RESULT_OK once the condition is sent.
 */
public class ConditionActivity extends ActionBarActivity implements ApiRequestTask.IMessageListener {

	public static final String RELATED_OBJECT_KEY = "RELATED_OBJECT";

	private static final int REQUEST_CODE_LOGIN = 17;

	private EditText mTitleEdit;
	private EditText mTextEdit;
	private EditText mWeatherEdit;
	private EditText mRiskEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condition_activity);
		setActionBarTitle(R.string.Aktuelle_Bedingung_anlegen);

		mTitleEdit = (EditText) findViewById(R.id.condition_title_edit);
		mTextEdit = (EditText) findViewById(R.id.condition_text_edit);
		mWeatherEdit = (EditText) findViewById(R.id.condition_weather_edit);
		mRiskEdit = (EditText) findViewById(R.id.condition_risk_edit);
		findViewById(R.id.condition_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCondition();
			}
		});

		// The saved-state check keeps a recreated screen, e.g. after rotation, from opening the
		// login a second time.
		if (savedInstanceState == null && !UserData.userLoggedIn()) {
			startActivityForResult(new Intent(this, CommunityActivity.class), REQUEST_CODE_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result but RESULT_OK, the back key included, closes the form.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK) {
			finish();
		}
	}

	private void sendCondition() {
		Condition condition = new Condition();
		condition.setTitle(mTitleEdit.getText().toString().trim());
		condition.setText(mTextEdit.getText().toString().trim());
		condition.setWeatherDescription(mWeatherEdit.getText().toString().trim());
		condition.setRiskDescription(mRiskEdit.getText().toString().trim());
		// The inspection day is the moment of sending in milliseconds; EntityFactory formats it as
		// local date and time.
		condition.setDayOfInspection(new Date().getTime());
		// This is null when the extra is missing, and the condition then stands on its own.
		condition.setRelatedObjectId(getIntent().getStringExtra(RELATED_OBJECT_KEY));

		// Title and text are checked before any network call; weather and risk may stay empty.
		if (!condition.hasContent()) {
			onMessageOccurred(CommunityMessage.CONDITION_MISSING_DATA);
		} else {
			CommunityRequestTask task = new CommunityRequestTask(this, new CommunityApi(this), this);
			task.enableProgressDialog(R.string.Wird_gesendet____);
			task.sendCondition(condition);
		}
	}

	@Override
	public void onMessageOccurred(ApiRequestTask.IMessage message) {
		if (message == CommunityMessage.CONDITION_SUCCESS) {
			// Without a loaded profile there is no user object whose count could be raised.
			if (UserData.userDataLoaded()) {
				UserData.getUser().increaseConditionCount();
			}
			Toast.makeText(this, message.getResourceIdentifier(), Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		} else {
			// Every other message, NOT_LOGGED_IN and NO_NETWORK included, shows in a dialog and
			// leaves the form open with its input.
			createAndShowDialog(message.getResourceIdentifier());
		}
	}
}
