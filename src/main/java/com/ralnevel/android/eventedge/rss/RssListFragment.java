/*
 * Lists the stored RSS feeds with a thumbnail and a name, and opens RssDetailFragment for a tapped
 * feed, passing its rssID and rssLink as arguments. It must be attached to RssListActivity, whose
 * action buttons it switches between list and detail states. On load it reads the feeds from
 * RssDAO: a single feed is opened at once instead of listed, while none or several fill
 * MainItemAdapter. Detail fragments replace this one in the shared container and go on the back
 * stack.
 */
package com.ralnevel.android.eventedge.rss;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

public class RssListFragment extends BaseCustomListFragment {
	/**
	 * Set in onAttach. Any other host activity fails the cast with ClassCastException.
	 */
	private RssListActivity rssListMainActivity;
	private ArrayList<RssMainVO> list;
	private MainItemAdapter mainAdapter;
	private LayoutInflater inflater;
	private String rssLink = "";
	private String rssID = "";
	private Drawable defaultDrawable;
	private static boolean trackRss = true;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		rssListMainActivity = (RssListActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
		setUI();
		data(0);
	}

	private void initUI() {
		inflater = LayoutInflater.from(getActivity());
		defaultDrawable = getResources().getDrawable(
				R.drawable.ic_rss_default_icon);
		mainAdapter = new MainItemAdapter();
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(17, this.getString(R.string.no_entries)), R.drawable.blank_rss_indicator);
	}

	private void setUI() {
		getListView().setDivider(
				getResources().getDrawable(R.drawable.greyline));
		setListAdapter(mainAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Shows progress and switches the host to its detail buttons before the detail replaces
		// this list.
		setListShown(false);
		rssListMainActivity.setButtons(true);

		// position indexes list, which is the same object the adapter shows.
		rssID = list.get(position).getRss_id();
		rssLink = list.get(position).getRss_link();

		Bundle detailData = new Bundle();
		detailData.putString("rssID", rssID);
		detailData.putString("rssLink", rssLink);
		invokeRssDetailFragment(detailData);
	}

	private void data(final int category_position) {
		// This runs on the main thread and reads RssDAO synchronously.
		setListShown(false);
		rssListMainActivity.setButtons(false);
		list = RssDAO.getRssMainList();
		if (list != null && list.size() > 0) {
			// With one feed the detail is pushed at once and this adapter is left unfilled.
			if (list.size() == 1) {
				rssID = list.get(0).getRss_id();
				rssLink = list.get(0).getRss_link();
				Bundle detailData = new Bundle();
				detailData.putString("rssID", rssID);
				detailData.putString("rssLink", rssLink);
				invokeRssDetailFragment(detailData);

			} else {
				mainAdapter.setList(list);
				mainAdapter.notifyDataSetChanged();
			}
		} else {
			// A null list clears the adapter's rows, so the empty view is shown.
			mainAdapter.setList(list);
			mainAdapter.notifyDataSetChanged();
		}
		setListShown(true);
	}

	/**
	 * This method is used to invoke the fragment for RSS Feeds details.
	 */
	private void invokeRssDetailFragment(Bundle bundle) {
		RssDetailFragment feedsFragment = new RssDetailFragment();
		feedsFragment.setArguments(bundle);

		// Uses the host's fragment manager because the detail takes this fragment's place in
		// R.id.rsslistcontent.
		FragmentManager fragMgr = getActivity().getSupportFragmentManager();
		FragmentTransaction fragTxn = fragMgr.beginTransaction();
		// The back-stack entry lets back return to this list from the detail.
		fragTxn.addToBackStack(null);
		fragTxn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragTxn.replace(R.id.rsslistcontent, feedsFragment, RssDetailFragment.TAG);
		fragTxn.commit();
	}

	private class MainItemAdapter extends BaseAdapter {

		private ArrayList<RssMainVO> list = new ArrayList<RssMainVO>();

		/**
		 * Keeps a reference to the given list rather than copying it; null empties the current
		 * list instead.
		 */
		public void setList(ArrayList<RssMainVO> list_data) {
			if (list_data != null)
				this.list = list_data;
			else
				list.clear();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			RssMainVO item_data = (RssMainVO) getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rssmain_listitem, null);
				holder.iv_image = (ImageView) convertView
						.findViewById(R.id.img_rss);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txt_title);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// The thumbnail URL is the base URL plus the thumb path plus the feed's image name, or
			// just the two prefixes when the name is null. defaultDrawable is passed along with
			// it.
			EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
					+ UrlUtil.RSS_THUMB_URL
					+ (item_data.getRss_image() != null ? item_data
							.getRss_image() : ""), holder.iv_image,
					defaultDrawable);
			holder.txtName.setText(item_data.getFeed_name());

			return convertView;
		}

		private class ViewHolder {
			ImageView iv_image;
			TextView txtName;
		}
	}

}
