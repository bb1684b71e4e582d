/*
 * Binds rows of a survey cursor into a sticky-header list, grouping rows under headers by module.
 * Each row shows a title, a second line that depends on the feature, and a completed badge.
 * changeCursor swaps in the cursor and resolves every column index by name, so it must be called
 * with a non-null cursor before rows are bound; the constructor stores the cursor without
 * resolving columns. getView, getHeaderView and getHeaderId each move the shared cursor to the
 * requested row before reading it.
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
import android.widget.TextView;

import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.ui.CustomTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class SubSurveyStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context context;
	private Cursor cursor;
	private LayoutInflater inflater;
	private int colTitle, colSubTitle, colMainFeatureId, colModuleId, colSubTitle2, colHeader, colIsAttended;
	private boolean showHeader;
	private final boolean interactive;
	
	SubSurveyStickyHeaderAdpter(Context context, Cursor c) {
		cursor = c;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		// Evaluated once per adapter; it decides which subtitle column feature 8 rows show.
		interactive = ExhibitorDAO.isExhibitorWithMap();
	}

	void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	@Override
	public int getCount() {
		// moveToFirst returns false for an empty cursor, so a null cursor and an empty cursor both
		// report zero rows.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		if (this.cursor != null) {
			colTitle = this.cursor.getColumnIndex("title");
			colSubTitle = this.cursor.getColumnIndex("sub_title");
			colSubTitle2 = this.cursor.getColumnIndex("sub_title_2");
			colMainFeatureId = this.cursor.getColumnIndex("main_feature_id");
			colModuleId = this.cursor.getColumnIndex("moduleId");
			colHeader = this.cursor.getColumnIndex("header");
			colIsAttended = this.cursor.getColumnIndex("is_attended");
			notifyDataSetChanged();
		} 
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		if (cursor != null && cursor.moveToPosition(position)) {
			// The first column is used as the row id; without a cursor or a valid row, the
			// position itself is returned.
			return cursor.getLong(0);
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.survey_listitem, null);
			holder.title = (CustomTextView) convertView.findViewById(R.id.txt_title);
			holder.label2 = (CustomTextView) convertView.findViewById(R.id.txt_label2);
			holder.statOrCompleted = (CustomTextView) convertView.findViewById(R.id.iv_survey);
			// The badge text and colour never change, so they are set only when a row view is
			// first inflated; later binds only toggle its visibility.
			holder.statOrCompleted.setText(R.string.indicator_completed);
			holder.statOrCompleted
					.setBackgroundColor(ContextCompat
							.getColor(context, R.color.color_my_schedule));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String title = cursor.getString(colTitle);
		if (!TextUtils.isEmpty(title)) {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(title);
		} else {
			// INVISIBLE rather than GONE keeps the space the title occupies.
			holder.title.setVisibility(View.INVISIBLE);
		}
		
		int featureID = cursor.getInt(colMainFeatureId);
		String subTitle = cursor.getString(colSubTitle);
		String subTitle2 = cursor.getString(colSubTitle2);
		// The second line depends on main_feature_id; for any other value, label2 is not set here
		// and keeps its current text.
		switch (featureID) {
		case 1:
			String str = ScheduleDAO.getDisplayTime(context, subTitle, subTitle2);
			holder.label2.setText(str);
			break;
		case 4:
			holder.label2.setText(subTitle);
			// The separator is added only when both parts are present, so "Room 1" and "Floor 2"
			// give "Room 1, Floor 2", while a missing part leaves just the other one.
			if (!TextUtils.isEmpty(subTitle) && !TextUtils.isEmpty(subTitle2)) {
				holder.label2.append(", ");
			}
			holder.label2.append(subTitle2);
			break;
		case 8:
			str = interactive ? subTitle2 : subTitle;
			if (!TextUtils.isEmpty(str)) {
				// replace removes every hyphen in the string, not only the trailing one: "Hall A -
				// B -" becomes "Hall A  B ".
				if(str.trim().endsWith("-"))
					str = str.replace("-", "");
				holder.label2.setText(str);
			} else {
				holder.label2.setText(null);
			}
			break;
		}
		
		// Whichever branch ran, an empty second line is hidden with GONE so the row collapses.
		if (TextUtils.isEmpty(holder.label2.getText())) {
			holder.label2.setVisibility(View.GONE);
		} else {
			holder.label2.setVisibility(View.VISIBLE);
		}
		
		int isAttended = cursor.getInt(colIsAttended);
		holder.statOrCompleted.setVisibility(isAttended == 1 ? View.VISIBLE : View.GONE);
		
		return convertView;
	}

	class ViewHolder {
		CustomTextView title, label2;
		CustomTextView statOrCompleted;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		HeaderViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			viewHolder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}
		viewHolder.text.setText(cursor.getString(colHeader));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		cursor.moveToPosition(position);
		// Rows sharing the same moduleId get the same header id, so consecutive rows of one module
		// sit under one sticky header showing that row's header column.
		return cursor.getInt(colModuleId);
	}

	class HeaderViewHolder {
		TextView text;
	}
}
