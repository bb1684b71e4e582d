/*
 * Shows a help form with name, email, phone and description fields, prefills the contact fields
 * from stored preferences, and sends the form off the UI thread. onCreate wires the views and one
 * shared TextWatcher that enables Reset only while any field has non-blank text. Submit runs
 * isValid and then DoSubmit. DoSubmit copies the field values in onPreExecute and posts them in
 * doInBackground. On a 200 code it saves the contact fields under the same eventId and closes the
 * screen. Reset opens a yes/no dialog, and its positive callback clears the form.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONObject;

/**
 * Help screen activity.
 * 
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener,
		ISimpleDialogListener {

	private EditText editName, editEmail, editPhone, editDesc;
	private SwitchCompat chkIncludeInfo;
	private ActionProcessButton btnSubmit, btnReset;
	/**
	 * Scope key for the preferences. It is "-1" for the Pre login type and the current event id
	 * otherwise. The prefill in onCreate and the save in DoSubmit both use it, so they read and
	 * write the same entries.
	 */
	private String eventId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.help_form,
				getMiddleContent());

		setBackButton();

		setModuleName(R.string.about_help_title);

		editName = (EditText) v.findViewById(R.id.editName);
		editEmail = (EditText) v.findViewById(R.id.editEmail);
		editPhone = (EditText) v.findViewById(R.id.editPhone);
		editDesc = (EditText) v.findViewById(R.id.editDescription);
		btnSubmit = (ActionProcessButton) v.findViewById(R.id.buttonSubmit);
		btnReset = (ActionProcessButton) v.findViewById(R.id.buttonReset);

		btnSubmit.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
		btnReset.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
		chkIncludeInfo = (SwitchCompat) v.findViewById(R.id.chAttachLog);

		// One watcher on all four fields rechecks every field on each change, not only the field
		// being edited.
		editDesc.addTextChangedListener(watcher);
		editEmail.addTextChangedListener(watcher);
		editName.addTextChangedListener(watcher);
		editPhone.addTextChangedListener(watcher);

		editEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editPhone.setInputType(InputType.TYPE_CLASS_PHONE);

		editDesc.setMaxLines(10);

		editDesc.setSingleLine(false);

		btnSubmit.setOnClickListener(this);
		btnReset.setOnClickListener(this);

		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
			eventId = "-1";
		} else {
			eventId = EventEdgeApplication.EVENT_ID;
		}

		/**
		 * to get the profile information.
		 */
		String email = null, name = null, phone = null;
		// With a profile id, the prefill needs a non-null profile object. If getProfileForHelp
		// returns null, email, name and phone all stay null when passed to setText.
		if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
			JSONObject obj = ProfileDAO.getProfileForHelp();
			if (obj != null) {
				// Email uses the help-specific saved value first, then the general "user_email"
				// preference for this event. Name and phone fall back to the profile JSON, where
				// optString yields "" when the key is absent.
				email = EventPreferenceUtil.getString("help_user_email",
						eventId, EventPreferenceUtil.getString("user_email",
								eventId));
				name = EventPreferenceUtil.getString("help_user_name", eventId,
						obj.optString("name"));
				phone = EventPreferenceUtil.getString("help_user_phone",
						eventId, obj.optString("phone"));
			}
		} else {

			/**
			 * checking event preference data.
			 */
			email = EventPreferenceUtil.getString("help_user_email", eventId,
					EventPreferenceUtil.getString("user_email", eventId));
			// Without a profile there is nothing to fall back on, so name and phone default to
			// empty strings.
			name = EventPreferenceUtil.getString("help_user_name", eventId, "");
			phone = EventPreferenceUtil.getString("help_user_phone", eventId,
					"");
		}
		// setText fires the watcher, so Reset is already enabled if any prefilled value is
		// non-blank.
		editName.setText(name);
		editPhone.setText(phone);
		editEmail.setText(email);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Invalid input only sets an error on the matching TextInputLayout, and no request is
		// started.
		if (v.getId() == R.id.buttonSubmit) {
			if (isValid())
				new DoSubmit(this).execute();
		} else if (v.getId() == R.id.buttonReset) {

			// Nothing is cleared here; clearing waits until the user confirms through
			// onPositiveButtonClicked.
			SimpleDialogFragment
					.createBuilder(this, getSupportFragmentManager())
					.setTitle(R.string.Warning)
					.setMessage(R.string.msg_reset_data)
					.setPositiveButtonText(R.string.alert_btn_yes)
					.setNegativeButtonText(R.string.alert_btn_no).show();

		}
	}

	/**
	 * Each setText fires the watcher, so Reset ends up disabled once all fields are empty.
	 */
	private void clearData() {
		editName.setText("");
		editEmail.setText("");
		editPhone.setText("");
		editDesc.setText("");
		chkIncludeInfo.setChecked(false);

	}

	/**
	 * Checks run in order: name, empty email, email format, description. Each check stops at its
	 * first failure, so one call sets at most one error. Phone is never checked, so it is
	 * optional.
	 */
	private boolean isValid() {
		String name = editName.getText().toString().trim();
		String email = editEmail.getText().toString().trim();
		String desc = editDesc.getText().toString().trim();

		if (TextUtils.isEmpty(name)) {
			TextInputLayout namError = (TextInputLayout) findViewById(R.id.inputName);
			namError.setError(getString(R.string.err_name_empty));
			return false;
		}
		if (TextUtils.isEmpty(email)) {
			TextInputLayout emailError = (TextInputLayout) findViewById(R.id.inputEmail);
			emailError.setError(getString(R.string.err_email_empty));
			return false;
		}

		if (!CommonUtil.isEmailValid(email)) {
			TextInputLayout emailError = (TextInputLayout) findViewById(R.id.inputEmail);
			emailError.setError(getString(R.string.err_msg_email_invalid));
			return false;
		}

		if (TextUtils.isEmpty(desc)) {
			TextInputLayout descError = (TextInputLayout) findViewById(R.id.inputDescription);
			descError.setError(getString(R.string.err_desc_empty));
			return false;
		}

		return true;
	}

	private class DoSubmit extends AsyncTask<Void, Void, JSONObject> {
		String name, email, phone, desc;
		private boolean infoCheck;
		private Context context;

		DoSubmit(Context c) {
			context = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress 50 puts the button in its working state. Reset is disabled so the form
			// cannot be cleared while the request runs.
			btnSubmit.setProgress(50);
			btnReset.setEnabled(false);
			// Field values are read here on the UI thread, because doInBackground must not touch
			// views. The same copy is what gets saved on success.
			name = editName.getText().toString().trim();
			email = editEmail.getText().toString().trim();
			phone = editPhone.getText().toString().trim();
			desc = editDesc.getText().toString().trim();
			infoCheck = chkIncludeInfo.isChecked();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return AccountsAPI.postHelp(context, name, email, phone, desc,
					getString(R.string.application_name), infoCheck);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			btnReset.setEnabled(true);
			// Only code 200 counts as success. The submitted name, email and phone are saved under
			// eventId, so the next visit prefills them. Then the button shows 100 and the activity
			// finishes 800 ms later.
			if (jsonObject.optInt("code") == 200) {
				EventPreferenceUtil.savePreference("help_user_email", email,
						eventId);
				EventPreferenceUtil.savePreference("help_user_name", name,
						eventId);
				EventPreferenceUtil.savePreference("help_user_phone", phone,
						eventId);
				btnSubmit.setProgress(100);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 800);
			} else {
				// For any other code, progress goes back to 0 so Submit can be tapped again, and
				// the error is shown as a snackbar over the content area.
				btnSubmit.setProgress(0);
				ErrorsDAO.showSnackbarError(HelpActivity.this,
						getMiddleContent(), jsonObject);
			}
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Example: name "  " and every other field empty gives trimmed lengths of 0, so Reset
			// is disabled. Typing "5" in phone enables it.
			if (editDesc.getText().toString().trim().length() <= 0
					&& editEmail.getText().toString().trim().length() <= 0
					&& editName.getText().toString().trim().length() <= 0
					&& editPhone.getText().toString().trim().length() <= 0) {
				btnReset.setEnabled(false);
			} else {
				btnReset.setEnabled(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Clears the form whatever the requestCode is.
		clearData();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}
}
