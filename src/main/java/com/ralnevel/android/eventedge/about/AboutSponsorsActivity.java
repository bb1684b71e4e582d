/*
 * Shows the sponsors of one feature as a list grouped under sticky category headers, with an
 * empty-state view when there are none. onCreate reads the feature id from the intent, loads the
 * sponsors once through AboutSponsorsDAO and hands them to the inner adapter. The adapter and the
 * click listener both read the shared list field by position, so that list must be set before the
 * adapter is attached. Tapping a sponsor opens SponsorFragmentDialog when it has a phone, email or
 * website, and otherwise shows a short toast.
 */
package com.ralnevel.android.eventedge.about;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AboutSponsorsActivity extends BaseActivity {
	public static final String ARG_HOME_BUTTON = "arg_home_button";
	private LayoutInflater inflater;
	private View view;
	/**
	 * Used when the intent has no "extra_feature_id" extra. It decides which sponsors are loaded,
	 * the module name and the empty-state text.
	 */
	private int featureId = 3;
	/**
	 * Never null once onCreate has run, because a null result from the DAO is replaced with an
	 * empty list. The adapter's count and item lookups depend on that.
	 */
	private ArrayList<SponsorVO> list = null;
	private LinearLayout errorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.about_sponsor_list, getMiddleContent());
		Bundle b = getIntent().getExtras();
		// With no extras, or with the flag missing or false, the screen gets a back button rather
		// than a home button.
		if (b != null && b.getBoolean(ARG_HOME_BUTTON))
			setHomeButton();
		else
			setBackButton();
		if (b != null && b.containsKey("extra_feature_id")) {
			featureId = b.getInt("extra_feature_id", 3);
		}
		// The DAO returns null both when there are no rows and when the query fails, so the next
		// line covers both cases.
		list = AboutSponsorsDAO.getSponsorsList(featureId);
		if (list == null)
			list = new ArrayList<SponsorVO>(0);
		ImageAdapter adapter = new ImageAdapter();
		setModuleNameByFeature(featureId);
		startFlipping();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("feature_id", String.valueOf(featureId));
		FlurryAgent.logEvent("SponsorNum", parameters);
		AnalyticsUtil.logEvent("SponsorNum", parameters);
		StickyListHeadersListView listView = (StickyListHeadersListView) view
				.findViewById(R.id.sponsor_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setSelector(new ColorDrawable(0));
		// Must run before the emptiness check below, because it is what assigns errorView; calling
		// it later would throw a NullPointerException at errorView.setVisibility.
		setEmptyView();
		if(list.size() == 0){
			listView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the empty-state layout inside the inflated content and fills in its image and its
	 * module-specific message, with R.string.no_entries passed to CommonsDAO as the fallback text.
	 */
	private void setEmptyView() {
		errorView = (LinearLayout) view.findViewById(R.id.listview_empty);
		((ImageView)errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_sponsor_indicator);
		((TextView)  errorView.findViewById(R.id.txt_err))
				.setText(CommonsDAO.getModuleEmptyText(featureId,
						getString(R.string.no_entries)));
	}

	/**
	 * Supplies rows and sticky headers from the activity's list. Rows with equal getHeaderId
	 * values are drawn under one header, so grouping depends on the DAO already returning sponsors
	 * ordered by category.
	 */
	private class ImageAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		private String imageUrl = "";

		/**
		 * Only the file name stored for each sponsor is appended to this base URL in getView.
		 */
		public ImageAdapter() {
			imageUrl = UrlUtil.EE_BASE_URL
					+ getString(R.string.sponsorsimageurl);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			try {
				// A sponsor id that is null or not numeric makes parseLong throw, and the row id
				// becomes 0.
				return Long.parseLong(list.get(position).getSponsorID());
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This holder is discarded when a recycled view already carries one in its tag.
			ViewHolder holder = new ViewHolder();

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.about_sponsor_listitem,
						null);
				holder.sponsorLogo = (NetworkImageView) convertView
						.findViewById(R.id.iv_sponserLogo);
				holder.sponsorLabel = (TextView) convertView
						.findViewById(R.id.txtSponserLabel);
				holder.sponsorText = (TextView) convertView
						.findViewById(R.id.txtSponsorText);
				// NetworkImageView shows this drawable until a remote logo loads, and also when
				// the URL is null.
				holder.sponsorLogo
						.setDefaultImageResId(R.drawable.speakerstandard);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			SponsorVO item = list.get(position);
			if(!TextUtils.isEmpty(item.getSponsorImage())) {
				holder.sponsorLogo.setImageUrl(
						imageUrl + item.getSponsorImage(),
						EventEdgeApplication.mImageLoader);
			}
			else
				holder.sponsorLogo.setImageUrl(null, EventEdgeApplication.mImageLoader);
			if (TextUtils.isEmpty(item.getLabel()))
				holder.sponsorLabel.setText("");
			else
				holder.sponsorLabel.setText(item.getLabel());
			String sponsorText = item.getSponsorText();
			holder.sponsorText.setText(sponsorText);
			// Hiding the empty description keeps it from taking space in the row.
			if (TextUtils.isEmpty(sponsorText))
				holder.sponsorText.setVisibility(View.GONE);
			else
				holder.sponsorText.setVisibility(View.VISIBLE);

			return convertView;
		}

		class ViewHolder {
			private NetworkImageView sponsorLogo;
			private TextView sponsorLabel;
			private TextView sponsorText;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_speaker, null);
				holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
				convertView.setTag(holder);
			} else
				holder = (HeaderViewHolder) convertView.getTag();
			String header = list.get(position).getHeader();
			// Placeholder category name used for sponsors without a category
			if ("ZZZ9-$".equals(header))
				header = getString(R.string.UnAssignedHeaderTitle);
			holder.text.setText(header);
			convertView.setBackgroundColor(GraphicsUtil.parseColor("#DDF5F5F5"));
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Each distinct header string gets its own id, for example all rows headed "Gold"
			// share "Gold".hashCode(). An empty or null header falls back to the hash of the
			// unassigned title.
			return TextUtils.isEmpty(list.get(position).getHeader()) ? getString(R.string.UnAssignedHeaderTitle).hashCode() : list
					.get(position).getHeader().hashCode();
		}

		class HeaderViewHolder {
			TextView text;
		}

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SponsorVO item = list.get(position);
			// The toast appears only when all three contact fields are empty; any one of them is
			// enough to open the dialog.
			if (TextUtils.isEmpty(item.getSponsorPhone())
					&& TextUtils.isEmpty(item.getSponsorEmail())
					&& TextUtils.isEmpty(item.getSponsorWebsite()))
				Toast.makeText(AboutSponsorsActivity.this,
						getString(R.string.noinfo), Toast.LENGTH_SHORT).show();
			else {
				SponsorFragmentDialog.show(AboutSponsorsActivity.this, item);
			}
		}
	};

	/**
	 * The four action-button callbacks do nothing on this screen.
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
