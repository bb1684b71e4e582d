/*
 * Binds schedule cursor columns to the views of a list row. It formats the start and end times and
 * colours the track. It chooses the second label, sets the my-schedule icon with a one-shot
 * animation, and sets the happening-now and featured markers. The location, on-schedule and
 * start-time column indexes must be set through the setters before binding. It returns true for
 * views it handles and false to let SimpleCursorAdapter bind the rest itself.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class ListViewBinder implements SimpleCursorAdapter.ViewBinder
{
	/**
	 * When set to a row's id (cursor column 0), the next bind of that row's icon plays a scale
	 * animation once and then resets the value to -1.
	 */
	int agendaId=-1;
	private boolean isItAllPage;
	private int sortMode;
	private int columnLocation;
	private int columnOnSchedule;
	private int columnStartTime;
	private Context context;
	private int agendaTitleTopPadding;
	public int status;

	private final SimpleDateFormat dateFormater;
	private final SimpleDateFormat displayFormat;

	ListViewBinder(boolean isItAllPage, int sortMode, Context context) {
		super();
		this.isItAllPage = isItAllPage;
		this.sortMode = sortMode;
		this.context = context;
		this.agendaTitleTopPadding = (int) context.getResources().getDimension(R.dimen.schedule_title_padding_wihtout_happeningow);
		dateFormater =DateUtil.getDbDateParserForEventTime();
		displayFormat =DateUtil.getDisplayDateFormatEventTimeZone();
	}

	void setColumnLocation(int columnLocation) {
		this.columnLocation = columnLocation;
	}
	void setColumnOnSchedule(int columnOnSchedule) {
		this.columnOnSchedule = columnOnSchedule;
	}

	void setColumnStartTime(int columnStartTime) {
		this.columnStartTime = columnStartTime;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Returning true on a closed cursor stops the adapter from binding the view itself.
		if(cursor.isClosed())
			return true;
		if (view.getId()==R.id.start_date) {
			String time = cursor.getString(columnIndex);
			try{
				// On a parse failure the text is not set, so the view keeps its previous text.
				time=DateUtil.getTimeDate(ScheduleDateUtil.getDBDate(time));
				((TextView) view).setText(time.toLowerCase());
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		} else if (view.getId()==R.id.end_date) {
			String time = cursor.getString(columnIndex);
			try{
				time=DateUtil.getTimeDate(ScheduleDateUtil.getDBDate(time));
				((TextView) view).setText(time.toLowerCase());
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		} else if (view.getId()==R.id.img_track) {
			int color = GraphicsUtil.parseColor(cursor.getString(columnIndex), "#999999");
			view.setBackgroundColor(color);
			return true;
		}else if(view.getId()==R.id.txt_label2){
			if(isItAllPage) {
				((TextView) view).setText("");
				return true;
			}
			String value;
			// A sortMode of 0 shows the location. Any other value shows the start time, reparsed
			// from the database format into the display format. If parsing fails, the raw string
			// is shown.
			if (sortMode==0) {
				value = cursor.getString(columnLocation);
				((TextView) view).setText(value);
			} else {
				value = cursor.getString(columnStartTime);
				try {
					value = displayFormat.format(dateFormater.parse(value));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			((TextView) view).setText(value);
			return true;
		}else if(view.getId()==R.id.img_mysc){
			// feature 2: my schedule
			if(CommonsDAO.hasFeature(2)) {
				int userAgendaId = cursor.getInt(columnOnSchedule);
				// A value of 1 means the item is on the user's schedule. Any other value hides the
				// icon, with a scale-down animation if this is the row that was just toggled.
				if (userAgendaId == 1) {
					if (agendaId==cursor.getInt(0)) {
						view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_up));
						agendaId=-1;
					}
					view.setVisibility(View.VISIBLE);
				} else {
					if (agendaId==cursor.getInt(0)) {
						view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_down));
						agendaId=-1;
					}
					view.setVisibility(View.GONE);
				}
			} else
				view.setVisibility(View.GONE);
			return true;
		}else if(view.getId()==R.id.img_ishappening){
			// The title padding depends on the icon. It is 0 when the indicator shows and
			// agendaTitleTopPadding otherwise, so the parent row must contain txt_label1.
			if(cursor.getInt(columnIndex) == 1 && !EventEdgeApplication.hideHappeningNow) {
				view.setVisibility(View.VISIBLE);
				((ViewGroup)view.getParent()).findViewById(R.id.txt_label1).setPadding(0,0,0,0);
			} else {
				view.setVisibility(View.GONE);
				((ViewGroup)view.getParent()).findViewById(R.id.txt_label1).setPadding(0,agendaTitleTopPadding,0,0);
			}
			return true;
		}else if (view.getId() == R.id.img_featured) {
			if(cursor.getString(columnIndex).equalsIgnoreCase("Y"))
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
			return true;
		}
		// Any other view is left to SimpleCursorAdapter's default binding.
		return false;
	}
}
