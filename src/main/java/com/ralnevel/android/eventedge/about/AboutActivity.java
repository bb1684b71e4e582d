/*
 * Shows the About module. onCreate takes the feature id from the starting intent (18 by default),
 * loads the rows once from AboutSponsorsDAO and shows them in a ListView added to the base layout.
 * Tapping a row routes by its section id: the three special sections open their own screens, and
 * any other id opens the generic detail view for that feature and section. The adapter reads the
 * same list, so adapter positions match the positions onItemClick receives.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

/**
 * The About module (feature 18): the event's about sections with their icons, then the sponsors, help and app guide
 * entries that AboutSponsorsDAO.getList adds where the event shows them.
 */
public class AboutActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ArrayList<AboutVO> list;
	/**
	 * Kept as a field because onItemClick passes it on to ModuleUtil.openDetail.
	 */
	private int featureId = 18;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeButton();
		featureId = getIntent().getIntExtra("extra_feature_id", 18);
		setModuleNameByFeature(featureId);
		// Loaded only here, so the rows do not change while the screen is open.
		list = AboutSponsorsDAO.getList(this);
		ListView listView = new ListView(this);
		getMiddleContent().addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setAdapter(new AboutAdapter());
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AboutVO about = list.get(position);
		switch (about.getAbout_section_id()) {
		case AboutSponsorsDAO.SECTION_SPONSOR:
			startActivity(new Intent(this, AboutSponsorsActivity.class));
			break;
		case AboutSponsorsDAO.SECTION_HELP:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case AboutSponsorsDAO.SECTION_ABOUT_COACHMARK:
			startActivity(new Intent(this, CoachMarkActivity.class));
			break;
		default:
			// Covers ordinary about sections; for example, feature 18 with section id 5 opens that
			// section's detail.
			ModuleUtil.openDetail(this, featureId, about.getAbout_section_id());
			break;
		}
	}

	private class AboutAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AboutVO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The section id doubles as the row id.
			return list.get(position).getAbout_section_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view below is set each time to avoid showing a previous
			// row's content.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.about_sponsor_listitem, parent, false);
			}
			AboutVO about = list.get(position);
			NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.iv_sponserLogo);
			// The bundled icon shows while the image loads, and it stays when the URL is null,
			// which happens when the row has no image_url.
			icon.setDefaultImageResId(about.getIcon_image());
			icon.setImageUrl(TextUtils.isEmpty(about.getImage_url()) ? null
					: UrlUtil.EE_BASE_URL + getString(R.string.iconimageurl) + about.getImage_url(), EventEdgeApplication.mImageLoader);
			((TextView) convertView.findViewById(R.id.txtSponserLabel)).setText(about.getAbout_title());
			// The second text line is hidden for every about row.
			convertView.findViewById(R.id.txtSponsorText).setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * The base activity's action buttons do nothing on this screen.
	 */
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
