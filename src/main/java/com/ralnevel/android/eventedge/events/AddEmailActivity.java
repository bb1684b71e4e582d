/*
 * Runs a two-step form. The first submit asks the server to add the typed address; after a 200 the
 * address is locked and a PIN field appears. The second submit sends the address and PIN for
 * verification and closes with RESULT_OK on 200. The pinSent flag carries the step between clicks
 * and the background task, which reads it to choose the server call.
 */
package com.ralnevel.android.eventedge.events;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;

import org.json.JSONObject;

/**
 * Adds another e-mail address to the app account: the server mails a PIN, which confirms it.
 */
public class AddEmailActivity extends AppCompatActivity implements View.OnClickListener {

	private EditText editEmail, editPin;
	private Button btnSubmit;
	/**
	 * False until the add call returns 200, and never reset afterwards.
	 */
	private boolean pinSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_email);
		editEmail = (EditText) findViewById(R.id.addEmailAddress);
		editPin = (EditText) findViewById(R.id.addEmailPin);
		btnSubmit = (Button) findViewById(R.id.addEmailSubmit);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String email = editEmail.getText().toString().trim();
		// Checked on both steps; after the first step the field is disabled, so the same address
		// goes out with the PIN.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			editEmail.setError(getString(R.string.add_email_invalid));
			return;
		}
		String pin = editPin.getText().toString().trim();
		if (pinSent && TextUtils.isEmpty(pin)) {
			editPin.setError(getString(R.string.add_email_pin_hint));
			return;
		}
		// Stays disabled until the reply arrives, so a second tap cannot start a parallel request.
		btnSubmit.setEnabled(false);
		new EmailTask().execute(email, pin);
	}

	private class EmailTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// Reads pinSent when the task runs; on the first step the PIN, possibly empty, is
			// ignored.
			return pinSent ? AccountsAPI.verifyNewEmailByPin(params[0], params[1]) : AccountsAPI.addEmail(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Skips all view updates if the screen is closing when the reply arrives.
			if (isFinishing()) {
				return;
			}
			btnSubmit.setEnabled(true);
			int code = result.optInt("code");
			if (code == 200) {
				if (pinSent) {
					setResult(RESULT_OK);
					finish();
				} else {
					pinSent = true;
					editEmail.setEnabled(false);
					editPin.setVisibility(View.VISIBLE);
					btnSubmit.setText(R.string.add_email_verify);
				}
			} else if (code == -1) {
				CommonUtil.showOKAlert(AddEmailActivity.this, R.string.signup_no_network);
			} else {
				ErrorsDAO.showResponseError(AddEmailActivity.this, result, getString(R.string.add_email_title));
			}
		}
	}
}
