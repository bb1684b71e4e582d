/*
 * Turns a database cursor of members into a list with sticky headers. Each row shows the member's
 * name parts, job, company, photo and a check mark, and each header shows the value of the column
 * chosen by setGroupBy. Each position-based method moves the one shared cursor to its position
 * before reading, so no method depends on where an earlier call left the cursor. A row is checked
 * when its id is in the added or selected lists, which callers set before the list is drawn.
 * changeCursor swaps the data and redraws the list.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SelectedStickyHeaderAdpter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private LayoutInflater inflater;
	private Context context;
	private Cursor cursor = null;
	/**
	 * Column index in the cursor that labels each header and feeds getHeaderId; it stays 0 until
	 * setGroupBy is called.
	 */
	private int groupBy;
	/**
	 * Holds the base URL followed by the current row's image path; only the part after
	 * baseUrlLength is rewritten for each row.
	 */
	private StringBuilder imageUrl;
	private int baseUrlLength = 0;
	/**
	 * Ids of members whose rows show the check icon; getView compares them with getItemId.
	 */
	private ArrayList<Integer> selectedMembers;
	/**
	 * When true, getView hides the check icon and resets the background, whatever the membership
	 * lists say.
	 */
	private boolean isFromUserGroup = false;
	/**
	 * Ids of members that get both the check icon and the highlighted background; this list is
	 * checked before selectedMembers.
	 */
	private ArrayList<Integer> addedMembers;

	public SelectedStickyHeaderAdpter(Context context, Cursor cursor) {
		inflater = LayoutInflater.from(context);
	}

	public SelectedStickyHeaderAdpter(Context context, Cursor cursor,
			int sortBy, String imageBaseUrl) {
		this.context = context;
		this.cursor = cursor;
		this.imageUrl = new StringBuilder(imageBaseUrl);
		this.baseUrlLength = imageBaseUrl.length();
		inflater = LayoutInflater.from(context);
	}

	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	@Override
	public int getCount() {
		// moveToFirst returns false on an empty cursor, so an empty cursor and a null cursor both
		// report zero rows.
		if (this.cursor != null && this.cursor.moveToFirst()) {
			return this.cursor.getCount();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		this.cursor.moveToPosition(position);
		return this.cursor;
	}

	@Override
	public long getItemId(int position) {
		if (this.cursor == null) {
			return position;
		}
		this.cursor.moveToPosition(position);
		// This member id is what the selected and added lists are matched against in getView.
		return this.cursor.getLong(SelectedMemberListFragment.INDEX_ID);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		cursor.moveToPosition(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.member_listitem_new, null);
			holder.salutation = (CustomTextView) convertView
					.findViewById(R.id.txt_salutation);
			holder.first_name = (CustomTextView) convertView
					.findViewById(R.id.txt_fname);
			holder.last_name = (CustomTextView) convertView
					.findViewById(R.id.txt_lname);
			holder.job_title = (CustomTextView) convertView
					.findViewById(R.id.txt_subTitle);
			holder.company_name = (CustomTextView) convertView
					.findViewById(R.id.txt_email);
			holder.label = (CustomTextView) convertView
					.findViewById(R.id.txt_label);
			holder.person_image = (RoundedImageView) convertView
					.findViewById(R.id.iv_userPic);
			holder.person_image.setDefaultImageResId(R.drawable.default_people);
			holder.iv_fav = (ImageView) convertView.findViewById(R.id.iv_fav);
			holder.RelativeLayout1 = (View) convertView
					.findViewById(R.id.RelativeLayout1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each text column is copied into the holder's reusable char buffer instead of a new
		// String; a column that copies zero characters hides its view with GONE, so it takes no
		// space.
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_SALUTATION,
				holder.salutationBuffer);
		if (holder.salutationBuffer.sizeCopied > 0) {
			holder.salutation.setVisibility(View.VISIBLE);
			holder.salutation.setText(holder.salutationBuffer.data, 0,
					holder.salutationBuffer.sizeCopied);
		} else {
			holder.salutation.setVisibility(View.GONE);
		}

		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_FNAME,
				holder.firstNameBuffer);
		if (holder.firstNameBuffer.sizeCopied > 0) {
			holder.first_name.setVisibility(View.VISIBLE);
			holder.first_name.setText(holder.firstNameBuffer.data, 0,
					holder.firstNameBuffer.sizeCopied);
		} else
			holder.first_name.setVisibility(View.GONE);

		// The last name gets the nickname in parentheses when the nickname column is non-empty, so
		// "Smith" and "Bob" give "Smith (Bob)".
		holder.ln = cursor.getString(SelectedMemberListFragment.INDEX_LNAME);
		if (cursor.getString(SelectedMemberListFragment.INDEX_NICK_NAME)
				.length() > 0)
			holder.ln = holder.ln
					+ " ("
					+ cursor.getString(SelectedMemberListFragment.INDEX_NICK_NAME)
					+ ")";
		if (holder.ln.length() > 0) {
			holder.last_name.setVisibility(View.VISIBLE);
			holder.last_name.setText(holder.ln);
		} else
			holder.last_name.setVisibility(View.GONE);

		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_TYPE,
				holder.jobBuffer);
		if (holder.jobBuffer.sizeCopied > 0) {
			holder.job_title.setVisibility(View.VISIBLE);
			holder.job_title.setText(holder.jobBuffer.data, 0,
					holder.jobBuffer.sizeCopied);
		} else
			holder.job_title.setVisibility(View.GONE);

		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_COMPANY,
				holder.companyBuffer);
		// Unlike the other fields, an empty company is made INVISIBLE, so it still keeps its space
		// in the row layout.
		if (holder.companyBuffer.sizeCopied > 0) {
			holder.company_name.setVisibility(View.VISIBLE);
			holder.company_name.setText(holder.companyBuffer.data, 0,
					holder.companyBuffer.sizeCopied);
		} else
			holder.company_name.setVisibility(View.INVISIBLE);

		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_IAMGE,
				holder.profileBuffer);
		if (holder.profileBuffer.sizeCopied > 0) {
			// Cuts the builder back to the base URL before appending: a base of length 20 plus a
			// 15-char path gives 35 chars, and the next row starts again from 20.
			imageUrl.delete(this.baseUrlLength, imageUrl.length());
			imageUrl.append(holder.profileBuffer.data, 0,
					holder.profileBuffer.sizeCopied);
			holder.person_image.setImageUrl(imageUrl.toString(),
					EventEdgeApplication.mImageLoader);
		} else {
			// A row with no image path gets a null URL, so a recycled row does not keep the
			// previous member's URL.
			holder.person_image.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}

		// Added members win: they get the check icon and the selected background. Otherwise the
		// background is reset and the icon follows selectedMembers. The (int) cast narrows the
		// long id so contains compares it with Integer values.
		if (addedMembers != null && addedMembers.contains((int) getItemId(position))) {
			holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector_selected);
		} else {
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector);
			if (selectedMembers != null
					&& this.selectedMembers.contains((int) getItemId(position))) {
				holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			} else {
				holder.iv_fav.setImageResource(R.drawable.ic_circle_uncheck);
			}
		}
		// Runs after the membership logic so that it overrides both the icon and the background.
		if (isFromUserGroup) {
			holder.iv_fav.setVisibility(View.GONE);
			holder.RelativeLayout1
					.setBackgroundResource(R.drawable.custom_list_selector);
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		cursor.moveToPosition(position);
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		

		// String.valueOf turns a null column into the text "null" instead of throwing.
		String headerTitle = String.valueOf(cursor.getString(groupBy));
		// This literal column value is shown as the localized unassigned title instead of its raw
		// text.
		if ("ZZZ9-$".equals(headerTitle))
			headerTitle = context.getString(R.string.UnAssignedHeaderTitle);
		holder.text.setText(headerTitle);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		if (cursor == null) {
			return 0;
		}
		cursor.moveToPosition(position);
		String value = cursor.getString(
				groupBy);
		// Rows with equal group values share a hash and so share one header; null and empty values
		// all map to 0.
		if (!TextUtils.isEmpty(value)) {
			return value.hashCode();
		}
		return 0;
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Only the reference is replaced here. notifyDataSetChanged makes the list ask getCount again
	 * and rebind its rows.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	class ViewHolder {

		CustomTextView salutation;
		CustomTextView first_name;
		CustomTextView last_name;
		CustomTextView job_title;
		CustomTextView company_name;
		CustomTextView label;
		RoundedImageView person_image;
		ImageView iv_fav;
		View RelativeLayout1;
		/**
		 * These sizes are only starting capacities; copyStringToBuffer grows the array when a
		 * value is longer.
		 */
		CharArrayBuffer jobBuffer = new CharArrayBuffer(128);
		CharArrayBuffer firstNameBuffer = new CharArrayBuffer(128);
		/**
		 * Holds the last name plus any nickname for the row being bound.
		 */
		String ln = new String();
		CharArrayBuffer companyBuffer = new CharArrayBuffer(128);
		CharArrayBuffer profileBuffer = new CharArrayBuffer(100);
		CharArrayBuffer salutationBuffer = new CharArrayBuffer(100);

	}

	public void setSortBy(int sortBy) {

	}

	/**
	 * The list is kept by reference, so later changes by the caller appear on the next redraw.
	 */
	public void setSelectedMembers(ArrayList<Integer> selectedMembers) {
		this.selectedMembers = selectedMembers;
	}

	public void setAddedMembers(ArrayList<Integer> addedMembers) {
		this.addedMembers = addedMembers;
	}

	public void isFromUserGroup(boolean isFromUserGroup) {
		this.isFromUserGroup = isFromUserGroup;
	}

}
