/*
 * Binds speaker rows from a Cursor into a sticky-header list and handles taps on each row and on
 * its favorite icon. Every binding method first moves the shared cursor to its position, so
 * getView, getHeaderView and getHeaderId each read the row they last moved to; getCount also moves
 * it, to row 0. Headers group rows by the speaking-now flag when sortBy is 2, or by the first
 * character of the groupBy column otherwise, and are blank when showHeader is false. Two shared
 * click listeners read each row's speaker ID and favorite flag from view tags set in getView, then
 * either open the detail screen or toggle the favorite and ask the owning fragment to refresh.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.facebook.R;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class SpeakerStickyHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private LayoutInflater inflater;
	private Context context;
	private Cursor cursor;
	private StringBuilder builder;
	private int groupBy;
	private String imageUrl;
	private AlphabetIndexer alphaIndexer;
	private boolean showHeader = false;
	private SpeakerListFragment fragment;
	private int featureID;
	private int sortBy;

	/**
	 * Sets only the inflater; the cursor stays null, so getCount reports 0 rows until changeCursor
	 * supplies one.
	 */
	public SpeakerStickyHeaderAdapter(Context context, Cursor cursor) {

		inflater = LayoutInflater.from(context);
	}

	SpeakerStickyHeaderAdapter(Context context,
			SpeakerListFragment fragment, Cursor cursor, String imageUrl,
			boolean showHeader, int featureID) {
		this.fragment = fragment;
		this.context = context;
		this.showHeader = showHeader;
		this.imageUrl = imageUrl;
		this.cursor = cursor;
		this.featureID = featureID;
		inflater = LayoutInflater.from(context);
		builder = new StringBuilder(imageUrl);
		// Sections are '#' followed by A to Z, and the indexer maps each one to a cursor position
		// using the column passed here; it keeps the groupBy value it had at this moment, since
		// setGroupBy does not rebuild it.
		alphaIndexer = new AlphabetIndexer(cursor, groupBy,
				"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	/**
	 * Section lookups go straight to the indexer; for example, section 1 ('A') gives the first row
	 * at or after the A entries.
	 */
	public int getPositionForSection(int p) {
		return alphaIndexer.getPositionForSection(p);
	}

	public int getSectionForPosition(int p) {
		return alphaIndexer.getSectionForPosition(p);
	}

	public Object[] getSections() {
		return alphaIndexer.getSections();
	}

	/**
	 * Shows the copied characters, or hides the view when the column was empty or null (sizeCopied
	 * 0), so GONE leaves no blank line in the row.
	 */
	private void setViewValue(CharArrayBuffer nameBuffer, CustomTextView name) {
		if (nameBuffer.sizeCopied > 0) {
			name.setVisibility(View.VISIBLE);
			name.setText(nameBuffer.data, 0, nameBuffer.sizeCopied);
		} else
			name.setVisibility(View.GONE);
	}

	/**
	 * Changes the column read for header ids and header text only; the alphaIndexer keeps the
	 * column it was built with.
	 */
	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	/**
	 * Holds the row views and reusable buffers for the cursor strings.
	 */
	class ViewHolder {
		CustomTextView name;
		CustomTextView job_title;
		CustomTextView company_name;
		CustomTextView speaking, label;
		ImageView ivFavorited;
		CustomTextView featured;
		NetworkImageView person_image;
		/**
		 * Each buffer is reused for every row this holder binds, so copyStringToBuffer overwrites
		 * the previous row's characters and sizeCopied instead of allocating a new String.
		 */
		CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		CharArrayBuffer companyBuffer = new CharArrayBuffer(128);
		CharArrayBuffer jobTitleBuffer = new CharArrayBuffer(128);
		CharArrayBuffer imageBuffer = new CharArrayBuffer(128);
		LinearLayout contentLayout;
		RelativeLayout rootLayout;

	}

	/**
	 * moveToFirst fails on an empty cursor, so a null cursor and an empty cursor both give 0 rows;
	 * as a side effect the cursor is left on row 0.
	 */
	public int getCount() {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				return cursor.getCount();
			}
		}
		return 0;
	}

	/**
	 * Items are identified only by their position; row data is read from the cursor in getView.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder vHolder = null;
		// getCount() leaves the cursor on the first row, so move it to this row first
		cursor.moveToPosition(position);

		// A new row is inflated and its child views are cached in a ViewHolder tag; recycled rows
		// reuse that holder, so findViewById runs once per row view.
		if (convertView == null) {

			vHolder = new ViewHolder();
			view = inflater.inflate(com.ralnevel.android.eventedge.mic2015.R.layout.speakers_listitem2, null);
			vHolder.name = (CustomTextView) view.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.txt_name);
			vHolder.job_title = (CustomTextView) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.txt_subTitle);
			vHolder.company_name = (CustomTextView) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.txt_email);
			vHolder.speaking = (CustomTextView) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.iv_speaking);
			vHolder.featured = (CustomTextView) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.img_featured);
			vHolder.person_image = (NetworkImageView) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.iv_userPic);
			vHolder.ivFavorited = (ImageView) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.ivFavorite);
			vHolder.person_image
					.setDefaultImageResId(com.ralnevel.android.eventedge.mic2015.R.drawable.default_people);
			vHolder.contentLayout = (LinearLayout) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.contentlayout);
			vHolder.rootLayout = (RelativeLayout) view
					.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.RelativeLayout1);

			view.setTag(vHolder);
		} else {
			view = convertView;
			vHolder = (ViewHolder) view.getTag();
		}

		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_NAME,
				vHolder.nameBuffer);
		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_JOB,
				vHolder.jobTitleBuffer);
		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_COMPANY,
				vHolder.companyBuffer);
		setViewValue(vHolder.nameBuffer, vHolder.name);
		setViewValue(vHolder.jobTitleBuffer, vHolder.job_title);
		setViewValue(vHolder.companyBuffer, vHolder.company_name);

		// The speaking-now badge needs both the row flag equal to 1 and the app-wide
		// hideHappeningNow switch turned off.
		if (cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW) == 1
				&& !EventEdgeApplication.hideHappeningNow)
			vHolder.speaking.setVisibility(View.VISIBLE);
		else
			vHolder.speaking.setVisibility(View.GONE);

		cursor.copyStringToBuffer(SpeakerListFragment.INDEX_IAMGE,
				vHolder.imageBuffer);
		// The image column holds a path that is appended to the imageUrl prefix; for example,
		// prefix P and value a.jpg load Pa.jpg. A null URL clears the image left over from a
		// recycled row.
		if (vHolder.imageBuffer.sizeCopied > 0) {
			builder = new StringBuilder(imageUrl).append(
					vHolder.imageBuffer.data, 0, vHolder.imageBuffer.sizeCopied);
			vHolder.person_image.setImageUrl(builder.toString(),
					EventEdgeApplication.mImageLoader);
		} else {
			vHolder.person_image.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}

		if (cursor.getInt(SpeakerListFragment.INDEX_FAVORITED) == 1) {
			vHolder.ivFavorited.setImageResource(com.ralnevel.android.eventedge.mic2015.R.drawable.ic_action_favorite_on);
		} else {
			vHolder.ivFavorited.setImageResource(com.ralnevel.android.eventedge.mic2015.R.drawable.ic_action_favorite_off);
		}

		// Only a featured value of Y or y shows the featured label.
		if (cursor.getString(SpeakerListFragment.INDEX_FEATURED)
				.equalsIgnoreCase("Y")) {
			vHolder.featured.setVisibility(View.VISIBLE);
		} else {
			vHolder.featured.setVisibility(View.GONE);
		}

		// The listeners are shared by every row, so the speaker ID and the current favorite flag
		// (as text) travel in view tags for the click handlers to read back.
		vHolder.ivFavorited.setTag(R.id.homeAsUp,
				cursor.getString(SpeakerListFragment.INDEX_ID));
		vHolder.ivFavorited.setTag(com.ralnevel.android.eventedge.mic2015.R.id.key_tag_actionId,
				cursor.getString(SpeakerListFragment.INDEX_FAVORITED));
		vHolder.ivFavorited.setOnClickListener(onFavoriteClickListener);

		vHolder.rootLayout.setTag(R.id.homeAsUp,
				cursor.getString(SpeakerListFragment.INDEX_ID));
		vHolder.rootLayout.setOnClickListener(onLayoutClickLisener);

		return view;
	}

	/**
	 * Header data
	 */

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder = null;
		View view = null;
		// With headers off, each position gets a plain GONE view, and getHeaderId returns 0 for
		// every row, so all rows fall in one hidden group.
		if (!showHeader) {
			view = new View(context);
			view.setVisibility(View.GONE);
			return view;
		}

		cursor.moveToPosition(position);

		if (convertView == null) {
			holder = new HeaderViewHolder();
			view = inflater.inflate(com.ralnevel.android.eventedge.mic2015.R.layout.header_speaker, parent,
					false);
			holder.text = (TextView) view.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.txtLabel);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HeaderViewHolder) view.getTag();
		}
		// With sortBy 2, the two groups are labelled by the speaking-now flag. Any other value
		// shows this row's full groupBy text, even though getHeaderId groups only by its first
		// character.
		if (sortBy == 2) {
			if (cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW) == 1) {
				holder.text.setText(com.ralnevel.android.eventedge.mic2015.R.string.speakers_header_speaking_now);
			} else {
				holder.text.setText(com.ralnevel.android.eventedge.mic2015.R.string.speakers_header_not_speaking_now);
			}
		} else {
			// header text is the value of the grouping column
			String headerText = cursor.getString(groupBy);
			holder.text.setText(headerText);
		}

		return view;
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Consecutive rows with the same id share one header. Example: with sortBy not 2, a groupBy
	 * value of Smith gives id 83 (the char code of S), and an empty or null value gives 0. With
	 * sortBy 2, the id is the speaking-now flag.
	 */
	@Override
	public long getHeaderId(int position) {
		if (!showHeader) {
			return 0;
		}
		long id = 0;
		cursor.moveToPosition(position);
		if (sortBy == 2) {
			id = cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW);
		} else {
			// group by the first character of the grouping column
			String tmp = cursor.getString(groupBy);
			if (!TextUtils.isEmpty(tmp)) {
				id = tmp.charAt(0);
			}
		}
		return id;
	}

	/**
	 * Only swaps the reference and redraws; the old cursor is not closed here and the alphaIndexer
	 * is not rebuilt.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	/**
	 * A value of 2 switches header ids and text to the speaking-now flag; any other value uses the
	 * groupBy column.
	 */
	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	private View.OnClickListener onLayoutClickLisener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A negative ID opens nothing. Otherwise the detail screen is started through the
			// fragment, so its result returns to the fragment under REQUEST_DETAIL.
			String tag = (String) v.getTag(R.id.homeAsUp);
			long id = Long.parseLong(tag);
			if (id >= 0)
				fragment.startActivityForResult(
						SpeakerDetailActivity.getIntent(context, id), SpeakerListFragment.REQUEST_DETAIL);
		}
	};

	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			try {
				String tag = (String) v.getTag(R.id.homeAsUp);
				String actionId = (String) v.getTag(com.ralnevel.android.eventedge.mic2015.R.id.key_tag_actionId);
				// actionId is the flag stored at bind time, so a tap toggles it: "0" marks the
				// speaker as favorite locally and posts 1, while any other number unmarks it and
				// posts 0.
				long id = Long.parseLong(tag);
				if (id >= 0) {
					CommonsDAO.updateFavorites(tag, String.valueOf(featureID),
							"0".equals(actionId));
					AccountsAPI.postFavorite(context, String.valueOf(featureID),
							tag, Integer.parseInt(actionId) == 0 ? 1 : 0,
							"favorite");
					// The reload rebinds the rows so the tags carry the new flag; without it the
					// next tap would read the old flag and repeat the same action.
					fragment.updateFragment();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	};
}
