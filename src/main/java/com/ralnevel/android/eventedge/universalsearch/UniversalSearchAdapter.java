/*
 * Binds rows of a search-result cursor to list items that are grouped under sticky section
 * headers. Each getView or header call first moves the shared cursor to the requested position,
 * then reads columns by the fragment's fixed indexes or by column name. The row's module id picks
 * the subtitle format and the description source. It also picks which image view is shown and
 * which URL path prefix is used. Rows whose module id matches form one header section, and
 * changeCursor swaps in new results and redraws the list.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UniversalSearchAdapter extends BaseAdapter implements RemoteBitmapCallback, StickyListHeadersAdapter {
	private Cursor cursor;
	private Context context;
	private LayoutInflater inflater;
	private final SimpleDateFormat dbDateFormatter;
	private final SimpleDateFormat dislayFormatter;
	/**
	 * Read once when the adapter is built, so a later change in the exhibitor map setting shows
	 * only in a new adapter.
	 */
	boolean interactive = ExhibitorDAO.isExhibitorWithMap();

	public UniversalSearchAdapter(Context context, Cursor cursor) {
		this.cursor = cursor;
		this.context = context;
		inflater = LayoutInflater.from(context);
		dbDateFormatter = DateUtil.getDbDateParserForServerTime();
		dislayFormatter = DateUtil.getDisplayDateFormat();
	}

	static class ViewHolder {
		RoundedImageView imgUserPic;
		NetworkImageView imgOtherPic;
		CustomTextView txtTitle, txtSubTitle, txtDescription;
	}
	
	private void setTitle(CustomTextView titleView, Cursor cursor, int index) {
		String title = cursor.getString(index);
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}

	/**
	 * A null image column hides both views. Module ids 26 or 4 use the rounded user view, and
	 * every other id uses the plain network view. The unused view is always set GONE because
	 * recycled rows may still show it.
	 */
	private void setImage(ViewHolder holder, Cursor cursor, int index) {

		if (cursor.isNull(index)) {
			holder.imgOtherPic.setVisibility(View.GONE);
			holder.imgUserPic.setVisibility(View.GONE);
		} else {
			int moduleId = cursor.getInt(UniversalSearchListFragment.COLUMN_MODULE_ID);
			if (DashBoardActivity.checkExtraModule(moduleId, 26) || DashBoardActivity.checkExtraModule(moduleId, 4)) {
				holder.imgUserPic.setVisibility(View.VISIBLE);
				holder.imgOtherPic.setVisibility(View.GONE);
				holder.imgUserPic.setImageUrl(getImageURL(moduleId, cursor.getString(index)), EventEdgeApplication.mImageLoader);
			} else {
				holder.imgOtherPic.setVisibility(View.VISIBLE);
				holder.imgUserPic.setVisibility(View.GONE);
				holder.imgOtherPic.setImageUrl(getImageURL(moduleId, cursor.getString(index)), EventEdgeApplication.mImageLoader);
			}
		}
	}

	/**
	 * Joins the base URL, a path chosen from the module id and the image name. When no module
	 * check matches, the name is appended directly to the base URL.
	 */
	private String getImageURL(int moduleId, String url) {
		StringBuffer sb = new StringBuffer(UrlUtil.EE_BASE_URL);
		if (DashBoardActivity.checkExtraModule(moduleId, 4)) {
			sb.append(context.getResources().getString(R.string.speaker_base_image_url));
		} else if (DashBoardActivity.checkExtraModule(moduleId, 26)) {
			sb.append(context.getResources().getString(R.string.profile_image_path));
		} else if (DashBoardActivity.checkExtraModule(moduleId, 8)) {
			sb.append(context.getResources().getString(R.string.exhibitor_image_url));
		} else if (DashBoardActivity.checkExtraModule(moduleId, 6)) {
			sb.append(context.getResources().getString(R.string.video_image_url));
		} else if (DashBoardActivity.checkExtraModule(moduleId, 24)) {
			sb.append(context.getResources().getString(R.string.iconimageurl));
		} else if (DashBoardActivity.checkExtraModule(moduleId, 18)) {
			sb.append(context.getResources().getString(R.string.iconimageurl));
		}

		sb.append(url);
		return sb.toString();
	}

	@Override
	public void onImageDownload(int position) {
		// Redraws every visible row once any image finishes downloading.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty cursor, because moveToFirst fails when there are no rows.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than row data; callers read values through the
		// cursor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		if (cursor != null && cursor.moveToPosition(position)) {
			return cursor.getLong(cursor.getColumnIndex("_id"));
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Every column read below depends on this move, and the cursor's position is shared with
		// getHeaderView and getHeaderId.
		cursor.moveToPosition(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.universal_search_listitem, null);
			holder.imgUserPic = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
			holder.imgOtherPic = (NetworkImageView) convertView.findViewById(R.id.iv_otherPic);
			holder.txtTitle = (CustomTextView) convertView.findViewById(R.id.txtTitle);
			holder.txtSubTitle = (CustomTextView) convertView.findViewById(R.id.txtSubTitle);
			holder.txtDescription = (CustomTextView) convertView.findViewById(R.id.txtDescription);
			holder.imgUserPic.setDefaultImageResId(R.drawable.default_people);
			holder.imgOtherPic.setDefaultImageResId(R.drawable.shape_flat_gray_light);
			convertView.setTag(holder);
		} else {
			holder = ((ViewHolder) convertView.getTag());
		}
		setTitle(holder.txtTitle, cursor, UniversalSearchListFragment.COLUMN_TITLE);

		// Read by column name here, while setImage and getHeaderId read the module id by the
		// fragment's column index.
		int moduleId = cursor.getInt(cursor.getColumnIndex("main_feature_id"));
		String subTitle = cursor.getString(UniversalSearchListFragment.COLUMN_SUBTITLE);
		if (!TextUtils.isEmpty(subTitle)) {
			holder.txtSubTitle.setVisibility(View.VISIBLE);
			// For module id 1 the subtitle becomes a start and end time range, but only when the
			// subtitle column itself is non-empty.
			if (moduleId != 1) {
				holder.txtSubTitle.setText(subTitle);
			} else {
				holder.txtSubTitle.setText(ScheduleDAO.getDisplayTime(context, cursor.getString(cursor.getColumnIndex("start_time")), cursor.getString(cursor.getColumnIndex("end_time"))));
			}
		} else {
			holder.txtSubTitle.setVisibility(View.GONE);
		}

		String description = cursor.getString(UniversalSearchListFragment.COLUMN_DESCRIPTION);
		switch (moduleId) {
		// The description is replaced by a formatted "added on" date. It stays hidden when
		// `created` is empty or fails to parse.
		case 6:
			String created = cursor.getString(cursor.getColumnIndex("created"));
			holder.txtDescription.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(created)) {
				try {
					holder.txtDescription.setText(context.getString(R.string.addedon, dislayFormatter.format(dbDateFormatter.parse(created))));
					holder.txtDescription.setVisibility(View.VISIBLE);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;
		case 8:
			if (interactive) {
				String exhibitorLocation = cursor.getString(UniversalSearchListFragment.COLUMN_EXHIBITOR_LOCATION_MAP);
				if (exhibitorLocation != null && exhibitorLocation.length() > 0) {
					if (exhibitorLocation.trim().endsWith("-")) {
						// `replace` removes every hyphen, not just the trailing one, so "B-12-"
						// becomes "B12".
						exhibitorLocation = exhibitorLocation.replace("-", "");
					}
					holder.txtDescription.setText(exhibitorLocation);
					holder.txtDescription.setVisibility(View.VISIBLE);
				} else {
					holder.txtDescription.setVisibility(View.GONE);
				}
			} else {
				description = cursor.getString(UniversalSearchListFragment.COLUMN_DESCRIPTION);
				if (description != null && description.length() > 0) {
					if (description.trim().endsWith("-")) {
						description = description.replace("-", "");
					}
					holder.txtDescription.setText(description);
					holder.txtDescription.setVisibility(View.VISIBLE);
				} else {
					// Fall back to the exhibitor location when there is no description
					String exhibitorLocation = cursor.getString(UniversalSearchListFragment.COLUMN_EXHIBITOR_LOCATION);
					if (exhibitorLocation != null && exhibitorLocation.length() > 0) {
						holder.txtDescription.setText(exhibitorLocation);
						holder.txtDescription.setVisibility(View.VISIBLE);
					} else {
						holder.txtDescription.setVisibility(View.GONE);
					}
				}
			}
			break;
		default:
			if (!TextUtils.isEmpty(description)) {
				holder.txtDescription.setVisibility(View.VISIBLE);
				holder.txtDescription.setText(description);
			} else {
				holder.txtDescription.setVisibility(View.GONE);
			}
			break;
		}
		// Runs last, after the text fields, and reads the module id by column index.
		setImage(holder, cursor, UniversalSearchListFragment.COLUMN_IMAGE_NAME);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		// Moves the shared cursor, so any later cursor read must reposition it first.
		cursor.moveToPosition(position);
		if(convertView == null){
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.txtHeader = (CustomTextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		}else{
			holder = ((HeaderViewHolder) convertView.getTag());
		}
		holder.txtHeader.setText(cursor.getString(headerColumnIndex));
		return convertView;
	}

	/**
	 * StickyListHeaders groups rows by this value, so a module's rows share one header only when
	 * they are next to each other in the cursor.
	 */
	@Override
	public long getHeaderId(int position) {
		cursor.moveToPosition(position);
		return cursor.getInt(headerIdIndex);
	}

	static class HeaderViewHolder {
		CustomTextView txtHeader;
	}

	private int headerColumnIndex = UniversalSearchListFragment.COLUMN_HEADER;
	private int headerIdIndex = UniversalSearchListFragment.COLUMN_MODULE_ID;

	/**
	 * Does not close the previous cursor, so the caller stays responsible for it.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}

}
