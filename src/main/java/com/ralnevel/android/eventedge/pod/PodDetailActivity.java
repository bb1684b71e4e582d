/*
 * Displays a pod passed as a serialized PodVO extra: session title, date, location, a label and
 * the table number. Below them it embeds a PodDetailsListFragment bound to the pod's table id,
 * which lists who is seated there.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.EventSettings;

import java.io.Serializable;

/**
 * A pod (extra "arg_pod_detail"): its session, place, table and the attendees seated at the table
 */
public class PodDetailActivity extends BaseActivity {

	/**
	 * Serializable so it can travel as an intent extra. The caller fills all fields, and tableId
	 * selects the attendees shown.
	 */
	public static class PodVO implements Serializable {
		private static final long serialVersionUID = 1L;
		public String title;
		public String locaiton;
		public String table;
		public String date;
		public String tableId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModuleNameByFeature(44);
		setBackButton();
		View view = inflater.inflate(R.layout.pod_detail_activity, getMiddleContent());
		// The extra is required, because the fields are read below without a null check.
		PodVO pod = (PodVO) getIntent().getSerializableExtra("arg_pod_detail");
		((TextView) view.findViewById(R.id.podScheduleTitle)).setText(pod.title);
		((TextView) view.findViewById(R.id.podScheduleTime)).setText(pod.date);
		((TextView) view.findViewById(R.id.podScheduleLocationName)).setText(pod.locaiton);
		((TextView) view.findViewById(R.id.textPodLabel)).setText(
				EventSettings.getString("pod_title", EventEdgeApplication.EVENT_ID));
		((TextView) view.findViewById(R.id.podTableNumber)).setText(pod.table);
		// The attendee fragment is added only on first creation. After recreation the fragment
		// manager restores it together with its arguments.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString(PodDetailsListFragment.ARG_TABLE_ID, pod.tableId);
			PodDetailsListFragment attendees = new PodDetailsListFragment();
			attendees.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.podAttendees, attendees).commit();
		}
	}

	@Override
	public void onLeftActionButton1Click() {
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
