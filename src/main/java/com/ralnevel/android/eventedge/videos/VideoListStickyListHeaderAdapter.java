/*
 * Turns a database cursor of videos into list rows and sticky section headers. Every row, header
 * or id call first moves the one shared cursor to the requested position and then reads columns
 * from it, so the cursor position changes on each call and is only valid until the next one.
 * groupBy holds the column index read for header text and ids, and sortBy picks between text
 * headers and plain dividers; set both before the list asks for headers. changeCursor swaps the
 * data and refreshes the list.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class VideoListStickyListHeaderAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	class ViewHolder {
		NetworkImageView video_screen;
		CustomTextView video_title;
		CustomTextView created;
	}

	class HeaderViewHolder {
		TextView textHeader;
		View divider;
	}

	private LayoutInflater inflater;
	private int groupBy, sortBy;
	private String imageUrl;
	private Cursor cursor;
	/**
	 * Both formatters are built once and reused on every row, turning a stored server time into
	 * display text.
	 */
	private final SimpleDateFormat dbDateFormatter, dislayFormatter;
	private Context context;

	VideoListStickyListHeaderAdapter(Context context, Cursor cursor,
			String imageUrl) {
		super();
		this.imageUrl = imageUrl;
		this.cursor = cursor;
		this.context = context;
		inflater = LayoutInflater.from(context);
		dbDateFormatter = DateUtil.getDbDateParserForServerTime();
		dislayFormatter = DateUtil.getDisplayDateFormat();
	}

	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	@Override
	public int getCount() {
		// moveToFirst fails on an empty cursor, so an empty result counts as 0 rows, as does a
		// null cursor.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// The item is just its position; the row data is read from the cursor instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 when the cursor is null or the position is out of range; otherwise the row's
		// "_id" column.
		if (cursor != null && cursor.moveToPosition(position)) {
			return cursor.getLong(cursor.getColumnIndex("_id"));
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made, but when a recycled view arrives it is replaced by the holder
		// stored in that view's tag.
		ViewHolder holder = new ViewHolder();
		cursor.moveToPosition(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_listitem, null);
			holder.video_screen = (NetworkImageView) convertView
					.findViewById(R.id.iv_screen);
			holder.video_title = (CustomTextView) convertView
					.findViewById(R.id.txt_title);
			holder.created = (CustomTextView) convertView
					.findViewById(R.id.txt_date);
			holder.video_screen
					.setDefaultImageResId(R.drawable.video_default_small);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String image = cursor.getString(VideoListFragment.COLUMN_IMAGE);
		if (!TextUtils.isEmpty(image)) {
				// The stored image name is appended to the base URL given to the constructor, e.g.
				// "base/" plus "a.jpg" gives "base/a.jpg".
				holder.video_screen.setImageUrl(imageUrl + image,
						EventEdgeApplication.mImageLoader);
				holder.video_screen
				.setDefaultImageResId(R.drawable.video_default_small);
		} else {
			// Passing a null URL clears any image left from a recycled row.
			holder.video_screen.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}

		String title = cursor.getString(VideoListFragment.COLUMN_TITLE);
		if (!TextUtils.isEmpty(title)) {
			holder.video_title.setVisibility(View.VISIBLE);
			holder.video_title.setText(title);
		} else {
			holder.video_title.setVisibility(View.GONE);
		}
		String date = cursor.getString(VideoListFragment.COLUMN_CREATED);
		if (date != null) {
			try {
				// If parsing fails, date keeps the raw stored string, and that raw text is still
				// shown below.
				date = dislayFormatter.format(dbDateFormatter.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.created.setVisibility(View.VISIBLE);
			// The formatted date is inserted into the addedon string resource.
			holder.created.setText(context.getString(R.string.addedon, date));
		} else {
			holder.created.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder = new HeaderViewHolder();
		cursor.moveToPosition(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.header_materials, null);
			holder.textHeader = (TextView) convertView
					.findViewById(R.id.textHeader);
			holder.divider = convertView.findViewById(R.id.divider);
			holder.textHeader.setBackgroundColor(ThemeUtil.getInstance()
					.getControllerColor());
			holder.textHeader.setTextColor(Color.WHITE);
			// Alpha 200 of 255 makes the header background partly see-through.
			holder.textHeader.getBackground().setAlpha(200);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// sort mode 2 groups the list under a text header per topic
		if (sortBy == 2) {
			holder.divider.setVisibility(View.GONE);
			holder.textHeader.setVisibility(View.VISIBLE);
			String headerValue = cursor.getString(groupBy);
			if (!TextUtils.isEmpty(headerValue)) {
				// A header value equal to this marker string is shown as "Other" rather than as
				// itself.
				if (headerValue.equals("ZZ!@")) {
					holder.textHeader.setText("Other");
				} else
					holder.textHeader.setText(cursor.getString(groupBy));
			} else {
				// A null or empty group value gives a blank header.
				holder.textHeader.setText("");
			}
		} else {
			// In any other sort mode the header shows only a divider line, with no text.
			holder.divider.setVisibility(View.VISIBLE);
			holder.textHeader.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		cursor.moveToPosition(position);
		String headerValue = cursor.getString(groupBy);
		// Rows with a null or empty group value all share header id 0.
		if (TextUtils.isEmpty(headerValue)) {
			return 0;
		}
		if (sortBy == 2) {
			// In mode 2 rows with the same group string share one header, keyed by its hash.
			return headerValue.hashCode();
		} else
			return headerValue.charAt(0);
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

}
