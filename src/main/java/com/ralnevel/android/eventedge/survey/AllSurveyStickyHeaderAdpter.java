/*
 * Binds survey rows from a Cursor into a sticky-header list, showing each survey's title, a
 * completed badge, and either its completion date or its closing date. Column indexes are looked
 * up by name only in changeCursor, so that method must receive a cursor before rows are bound; the
 * constructor stores the cursor without resolving them, leaving every index at 0. Each bind and
 * header call first moves the shared cursor to its position. When sortBy is 2, rows are grouped by
 * category id with the group_by text as the header; otherwise every row shares one header id.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class AllSurveyStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * These column names are resolved to indexes in changeCursor; a name missing from the cursor
	 * gives index -1.
	 */
	final String LABEL2 = "subtitle";
	final String LABEL1 = "survey_title";
	final String STAR_OR_COMPLETE = "is_attended";
	final String GROUP_BY = "group_by";
	// Coloumn Index
	private int columnLabel1;
	private int columnLabel2;
	private int columnCompleted;
	private int columnGroupBy;
	private int columnCategoryId;
	private int columnCompletedOn;
	private int columnHasConnection;
	private int columnEndTime;
	// Variable
	private Context context;
	private Cursor cursor;
	private LayoutInflater inflater;
	private boolean showHeader;
	private int sortBy;
	/**
	 * Completed-on values are parsed with the server-time parser and end times with the event-time
	 * parser; both are shown through the same short display format.
	 */
	private final SimpleDateFormat serverDateParser;
	private final SimpleDateFormat dislayFormatter;
	private final SimpleDateFormat eventDateParser;

	AllSurveyStickyHeaderAdpter(Context context, Cursor cursor, int sortBy) {
		this.cursor = cursor;
		this.sortBy = sortBy;
		this.context = context;
		inflater = LayoutInflater.from(context);

		serverDateParser = DateUtil.getDbDateParserForServerTime();
		dislayFormatter = DateUtil.getDisplayShortDateFormat();
		eventDateParser = DateUtil.getDbDateParserForEventTime();
	}

	// Holder
	class ViewHolder {
		CustomTextView title;
		CustomTextView label2;
		CustomTextView statOrCompleted;

	}

	/**
	 * @param showHeader
	 *            the showHeader to set
	 */
	void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	/**
	 * @param sortBy
	 *            the sortBy to set
	 */
	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	@Override
	public int getCount() {

		// A null cursor and an empty cursor both give 0 rows; a non-empty cursor is left on row 0.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		}
		return 0;
	}

	/**
	 * Resolves every column index by name each time a cursor arrives, so a new query with its
	 * columns in a different order still binds correctly. A null cursor keeps the old indexes and
	 * yields 0 rows.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		if (this.cursor != null) {
			this.columnLabel1 = this.cursor.getColumnIndex(LABEL1);
			this.columnLabel2 = this.cursor.getColumnIndex(LABEL2);
			this.columnCompleted = this.cursor.getColumnIndex(STAR_OR_COMPLETE);
			this.columnGroupBy = this.cursor.getColumnIndex(GROUP_BY);
			this.columnCategoryId = this.cursor
					.getColumnIndex("other_category_id");
			this.columnCompletedOn = this.cursor
					.getColumnIndex("complete_on");
			this.columnHasConnection = this.cursor
					.getColumnIndex("has_connection");
			this.columnEndTime = this.cursor.getColumnIndex("end_time");
		}
		notifyDataSetChanged();

	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	/**
	 * @return the cursor
	 */
	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Uses column 0 of the row as the id when the cursor can reach the position, otherwise the
	 * position itself; for example, an empty cursor gives id 5 for position 5.
	 */
	@Override
	public long getItemId(int position) {
		long id;

		if (cursor != null && cursor.moveToPosition(position)) {
			id = cursor.getLong(0);
		} else
			id = position;
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		cursor.moveToPosition(position);
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.survey_listitem, null);
			holder.title = (CustomTextView) convertView
					.findViewById(R.id.txt_title);
			holder.label2 = (CustomTextView) convertView
					.findViewById(R.id.txt_label2);
			holder.statOrCompleted = (CustomTextView) convertView
					.findViewById(R.id.iv_survey);
			
			// The badge text and color are the same for every row, so they are set once, when the
			// row view is inflated.
			holder.statOrCompleted.setText(R.string.indicator_completed);
			holder.statOrCompleted.setBackgroundColor(ContextCompat.getColor(context,R.color.color_my_schedule));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// An empty or null title or subtitle hides its view rather than leaving a blank line.
		String label1 = cursor.getString(columnLabel1);

		if (!TextUtils.isEmpty(label1)) {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(label1);
		} else
			holder.title.setVisibility(View.GONE);
		String label2 = cursor.getString(columnLabel2);
		if (!TextUtils.isEmpty(label2)) {
			holder.label2.setVisibility(View.VISIBLE);
			holder.label2.setText(label2);
		} else
			holder.label2.setVisibility(View.GONE);

		// Completed means is_attended is 1 and has_connection is 0. Both branches below replace
		// label2, so the subtitle bound above stays only if parsing a date throws.
		int statOrCompleted = cursor.getInt(columnCompleted);
		try {
			if (statOrCompleted == 1
					&& cursor.getInt(columnHasConnection) == 0) {
				holder.statOrCompleted.setVisibility(View.VISIBLE);
				String completedOn = cursor.getString(columnCompletedOn);
				if (!TextUtils.isEmpty(completedOn)) {
					// If parse throws here, the rest of the try is skipped, leaving the badge
					// visible and label2 as bound above.
					holder.label2.setText(context.getString(
							R.string.completedon, this.dislayFormatter
									.format(this.serverDateParser
											.parse(completedOn))));
					holder.label2.setVisibility(View.VISIBLE);
				} else {
					
					holder.label2.setText("");
					holder.label2.setVisibility(View.GONE);
				}

			} else {
				holder.statOrCompleted.setVisibility(View.GONE);

				String endTime = cursor.getString(columnEndTime);
				// An empty end time, or one equal to EMPTY_DATE_STR, hides label2; any other value
				// is parsed and shown as the closing date.
				if (TextUtils.isEmpty(endTime)
						|| endTime.equals(Constants.EMPTY_DATE_STR)) {
					holder.label2.setText("");
					holder.label2.setVisibility(View.GONE);
				} else {

					holder.label2
							.setText(context
									.getString(
											R.string.survey_closes_on,
											this.dislayFormatter
													.format(this.eventDateParser
															.parse(endTime))));
					holder.label2.setVisibility(View.VISIBLE);
				}

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder = null;
		cursor.moveToPosition(position);
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			holder.relativeLayout1 = (RelativeLayout) convertView
					.findViewById(R.id.RelativeLayout1);
			holder.headerShadowTop = convertView
					.findViewById(R.id.headerShadowTop);
			holder.headerShadowDown = convertView
					.findViewById(R.id.headerShadowDown);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Under sortBy 2 an empty group name reads Other; for other sort orders an empty name
		// leaves the header text as it was.
		String name = cursor.getString(columnGroupBy);
		if (TextUtils.isEmpty(name)) {
			if (sortBy == 2) {
				holder.text.setText("Other");
			}
		} else {
			holder.text.setText(name);
		}
		// Turning headers off hides every part of the header view but still returns it, so the
		// list keeps the same grouping.
		if (!showHeader) {
			holder.relativeLayout1.setVisibility(View.GONE);
			holder.text.setVisibility(View.GONE);
			holder.headerShadowTop.setVisibility(View.GONE);
			holder.headerShadowDown.setVisibility(View.GONE);
		} else {
			holder.relativeLayout1.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.VISIBLE);
			holder.headerShadowTop.setVisibility(View.VISIBLE);
			holder.headerShadowDown.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row shares the id Integer.MAX_VALUE, forming one group, unless sortBy is 2, which
		// groups consecutive rows by their other_category_id value.
		long id = Integer.MAX_VALUE;
		cursor.moveToPosition(position);

		if (sortBy == 2) {
			id = cursor.getInt(columnCategoryId);
		}
		return id;
	}

	class HeaderViewHolder {
		TextView text;
		RelativeLayout relativeLayout1;
		View headerShadowTop;
		View headerShadowDown;

	}

}
