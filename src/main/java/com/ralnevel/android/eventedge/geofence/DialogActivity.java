/*
 * Hosts a single alert showing the intent's "agendatitle" text under the app name, and finishes
 * the activity whenever the dialog goes away, whether by OK, back or any button. A non-empty
 * "scheduleid" adds a See details button that opens that session's details screen.
 */
package com.ralnevel.android.eventedge.geofence;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;

/**
 * Shows a reminder / geofence message ("agendatitle") over the running app; with "scheduleid" it can open the session
 */
public class DialogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String scheduleId = getIntent().getStringExtra("scheduleid");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.application_name)
				.setMessage(getIntent().getStringExtra("agendatitle"))
				.setPositiveButton(R.string.alert_btn_ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
		// A missing or empty scheduleid shows only the OK button.
		if (!TextUtils.isEmpty(scheduleId)) {
			builder.setNegativeButton(R.string.see_details, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dialog buttons dismiss the dialog after their click, so the listener above
					// finishes this activity once the details screen has been started.
					startActivity(ScheduleDetailsActivity.getIntent(DialogActivity.this, scheduleId, true));
				}
			});
		}
		builder.show();
	}
}
