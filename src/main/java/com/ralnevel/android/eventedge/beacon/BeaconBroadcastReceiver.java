/*
 * Handles the beacon message broadcast for one activity. onReceive shows the text in an alert
 * titled with feature 40's module name and stamps the message with the server time on the message
 * board. It then queues a read receipt for the message's connection id.
 */
package com.ralnevel.android.eventedge.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;

/**
 * Beacon messages (feature 40) while an activity is in front: shows the message, makes it
 * visible on the message board and tells the server it was received.
 */
public class BeaconBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_BEACON_MESSAGE = "com.ralnevel.android.eventedge.beacon.BEACON_MESSAGE";
	/**
	 * Shared filter to register instances with; it matches only ACTION_BEACON_MESSAGE.
	 */
	public static IntentFilter intentFilter = new IntentFilter(ACTION_BEACON_MESSAGE);

	private final BaseActivity activity;

	public BeaconBroadcastReceiver(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String messageId = intent.getStringExtra("message_id");
		String message = intent.getStringExtra("message");
		// Nothing happens for an empty message or a finishing activity, since a dialog cannot be
		// shown on an activity that is going away.
		if (TextUtils.isEmpty(message) || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(CommonsDAO.getModuleNameByFeature(40)).setMessage(message)
				.setPositiveButton(R.string.alert_btn_ok, null).show();
		// Runs after the dialog is shown. messageId and connection_id are passed on exactly as
		// read from the intent, and either may be null.
		MsgBoardDAO.updateGeofecneMessage(messageId, ScheduleDAO.getServerCurrentTime());
		AccountsAPI.addMessageReadRequestToQueue(context, intent.getStringExtra("connection_id"));
	}
}
