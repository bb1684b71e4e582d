/*
 * Lets the user pick the tweet text size and sign in to or out of Twitter. The radio group writes
 * the chosen size to shared preferences, where TwitterUtil reads it. The account button either
 * logs out at once or starts TwitterAuthActivity for a result. Any change sets RESULT_OK, so the
 * calling screen knows to refresh.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

/**
 * Twitter settings: tweet text size and signing in or out.
 */
public class SettingActivity extends BaseActivity {

	private static final int REQ_LOGIN = 10;
	/**
	 * Index-aligned with TwitterUtil.TEXT_SIZES: small, medium and large map to 12, 14 and 18.
	 */
	private static final int[] SIZE_BUTTONS = {R.id.twitterSizeSmall, R.id.twitterSizeMedium, R.id.twitterSizeLarge};

	private Button btnAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.activity_twitter_setting, getMiddleContent());
		setModuleName(R.string.menu_settings);
		setBackButton();
		RadioGroup sizes = (RadioGroup) view.findViewById(R.id.twitterTextSize);
		float current = TwitterUtil.getDefaultTextSize();
		// Checks the button whose size equals the stored size; a stored value not in the list
		// leaves no button checked.
		for (int i = 0; i < SIZE_BUTTONS.length; i++) {
			if (TwitterUtil.TEXT_SIZES[i] == current) {
				sizes.check(SIZE_BUTTONS[i]);
			}
		}
		// The listener is attached after the initial check, so showing the stored size does not
		// write preferences or set a result.
		sizes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < SIZE_BUTTONS.length; i++) {
					if (SIZE_BUTTONS[i] == checkedId) {
						// Stores the size at the button's index; for example, Large checked saves
						// 18.
						SharedPreferenceUtil.putValue(TwitterUtil.KEY_TEXT_SIZE, TwitterUtil.TEXT_SIZES[i]);
						SharedPreferenceUtil.save();
						setResult(RESULT_OK);
					}
				}
			}
		});
		btnAccount = (Button) view.findViewById(R.id.twitterAccount);
		btnAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles: when signed in, a tap logs out at once; otherwise it starts
				// the sign-in screen and waits for its result.
				if (TwitterAuthActivity.isLoggedIn()) {
					TwitterAuthActivity.logoutTwitter(SettingActivity.this);
					setResult(RESULT_OK);
					updateAccountButton();
				} else {
					startActivityForResult(new Intent(SettingActivity.this, TwitterAuthActivity.class), REQ_LOGIN);
				}
			}
		});
		updateAccountButton();
	}

	private void updateAccountButton() {
		btnAccount.setText(TwitterAuthActivity.isLoggedIn() ? R.string.twitter_setting_sign_out : R.string.twitter_setting_sign_in);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful sign-in sets RESULT_OK, but the button label is refreshed whatever the
		// result.
		if (requestCode == REQ_LOGIN && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
		updateAccountButton();
	}

	@Override
	public void onLeftActionButton1Click() {
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}
}
