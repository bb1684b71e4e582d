/*
 * Shows one attendee passed as a serialized extra: name, a "designation, company" line and a
 * profile picture. Below it, a PodListFragment lists the pod sessions for that profile id.
 * setShadow lets the list toggle a shadow view under the header. The four action-button callbacks
 * do nothing.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

/**
 * An attendee (extra "arg_attendee_detail") and the pod sessions he is seated at
 */
public class AttendeePodDetailActivity extends BaseActivity {

	private View shadow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModuleNameByFeature(44);
		setBackButton();
		View view = inflater.inflate(R.layout.attendee_pod_detail_activity, getMiddleContent());
		shadow = view.findViewById(R.id.shadow);
		// The extra is required, because the lines below dereference it without a null check.
		PodDetailsListFragment.PodAttendeeVO attendee = (PodDetailsListFragment.PodAttendeeVO) getIntent()
				.getSerializableExtra("arg_attendee_detail");
		((TextView) view.findViewById(R.id.txt_name)).setText(attendee.name);
		((TextView) view.findViewById(R.id.txt_title)).setText(getSubTitle(attendee));
		NetworkImageView picture = (NetworkImageView) view.findViewById(R.id.iv_Pic);
		picture.setDefaultImageResId(R.drawable.speakerstandard);
		// Without a picture name the view keeps the default image set just above.
		if (!TextUtils.isEmpty(attendee.picture)) {
			picture.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + attendee.picture,
					EventEdgeApplication.mImageLoader);
		}
		// The list fragment is added only on first creation. After recreation the fragment manager
		// restores it, so adding it again would duplicate it.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString(PodListActivity.ARG_ATTENDEE_ID, attendee.profileId);
			PodListFragment pods = new PodListFragment();
			pods.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.podSessions, pods, PodListFragment.TAG).commit();
		}
	}

	// "designation, company" as far as known
	static String getSubTitle(PodDetailsListFragment.PodAttendeeVO attendee) {
		// TextUtils.isEmpty treats null as empty. For example, designation "CTO" with an empty
		// company gives "CTO", and when both are empty the company value itself is returned.
		if (TextUtils.isEmpty(attendee.designation))
			return attendee.company;
		if (TextUtils.isEmpty(attendee.company))
			return attendee.designation;
		return attendee.designation + ", " + attendee.company;
	}

	// shadow under the attendee header while the list is scrolled
	public void setShadow(boolean show) {
		// shadow is assigned in onCreate, so this must not be called before then.
		shadow.setVisibility(show ? View.VISIBLE : View.GONE);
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
