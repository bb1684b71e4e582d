/*
 * Binds each row of a notification Cursor to a swipeable RecyclerView row, choosing the layout by
 * the row's integer type: types 1 and 3 show a connection row with accept and decline controls,
 * type 2 shows a chat row with an unread badge, and any other type shows plain title and subtitle
 * text. swapCursor resolves column indexes by name and refreshes the list, so it sets the indexes
 * binding relies on. Accept and decline taps read position and id tags stored on a parent view
 * during binding and pass them to the fragment's closeOpenedCell with true or false. The swipe
 * listener and closeOpenedCell share openedLayout, which tracks at most one open row.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.SwipeLayout;

class NotificationAdapter extends
        RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
	/**
	 * The id is always read from the first column because this index is final; the other indexes
	 * are defaults that swapCursor overwrites with getColumnIndex results, which are -1 for a
	 * column the cursor lacks.
	 */
	private final int COLUMN_INDEX_ID = 0;
	protected int COLUMN_INDEX_ACTION_ID = 3;
	private int COLUMN_INDEX_MAIN_TITLE = 1;
	private int COLUMN_INDEX_SUB_TITLE = 2;
	static int COLUMN_INDEX_TYPE = 4;
	static int COLUMN_MSG_COUNT = 7;
	private int COLUMN_INDEX_EXTRA_1 = 5;
	private int COLUMN_INDEX_EXTRA_2 = 6;
	/**
	 * Has no default, so it is 0 until swapCursor assigns it.
	 */
	private int COLUMN_INDEX_ICON;
	
	/**
	 * Built once from the base URL and the profile image path; onBindViewHolder appends each row's
	 * icon name to it by string concatenation.
	 */
	private Object profileImageUrl;

	private Cursor cursor;
	private NotificationFragment fragment;
	private LayoutInflater inflater;

	private Context context;
	
	private Drawable chatDrawable = null;
	private Drawable connectDrawable = null;
	private int previewMsgColor;
	/**
	 * The single row left swiped open: set when a swipe ends, reset and cleared when a different
	 * row starts swiping or closeOpenedCell runs; null when none is open.
	 */
	private SwipeLayout openedLayout;

	NotificationAdapter(Context context, Cursor cursor,
			NotificationFragment fragment) {
		inflater = LayoutInflater.from(context);
		this.cursor = cursor;
		this.fragment = fragment;
		this.context = context;
		profileImageUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.profile_image_path);
		chatDrawable = ContextCompat.getDrawable(context, R.drawable.notification_chat);
		connectDrawable = ContextCompat.getDrawable(context, R.drawable.notification_connection);
		previewMsgColor = ContextCompat.getColor(context, R.color.listitem2);
	}

	/**
	 * Animates the remembered row closed and forgets it; with no open row it does nothing, so
	 * repeated calls are harmless.
	 */
	public void closeOpenedCell() {
		if (openedLayout != null) {
			openedLayout.animateReset();
			openedLayout = null;
		}
	}

	/**
	 * Reads the key_tag_position and key_tag_id tags from the clicked view's direct parent, as
	 * placed by onBindViewHolder, and passes true to mark a confirm.
	 */
	private View.OnClickListener confirmOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewGroup parent = (ViewGroup) v.getParent();
			fragment.closeOpenedCell((Integer) parent
					.getTag(R.id.key_tag_position),
					(String) parent.getTag(R.id.key_tag_id), true);
		}
	};

	/**
	 * Same tag lookup as the confirm listener, but passes false to mark a decline.
	 */
	private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewGroup parent = (ViewGroup) v.getParent();
			fragment.closeOpenedCell((Integer) parent
					.getTag(R.id.key_tag_position),
					(String) parent.getTag(R.id.key_tag_id), false);
		}
	};

	private View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		}
	};

	private SwipeLayout.OnSwipeListener swipeListener = new SwipeLayout.OnSwipeListener() {

		@Override
		public void onLeftStickyEdge(SwipeLayout layout, boolean clamped) {
		}

		@Override
		public void onRightStickyEdge(SwipeLayout layout, boolean clamped) {

		}

		@Override
		public void onSwipeClampReached(SwipeLayout layout, boolean left) {
			layout.setClickable(true);
		}

		@Override
		public void onItemClick(SwipeLayout layout) {
			// only rows tagged with their position are clickable
			if (layout.getTag() == null)
				return;
			// Types 1 and 2 store their adapter position here during binding; type 3 and other
			// types store null, so their row taps are ignored.
			int position = (Integer) (layout.getTag());
				fragment.onItemClicked(position);
		}

		@Override
		public void onBeginSwipe(SwipeLayout layout, boolean moveToRight) {
			// close any other row that is still swiped open
			if (openedLayout != null && openedLayout != layout) {
				openedLayout.animateReset();
				openedLayout = null;
			}
		}

		@Override
		public void onSwipeEnd(SwipeLayout layout) {
			// Remembering the layout lets the next onBeginSwipe on another row, or
			// closeOpenedCell, slide it back.
			openedLayout = layout;
		}
	};

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_notification_listitem, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
	
		// Holders are recycled, so the swipe offset and the icon are reset first; the
		// default_people image stays when a row has no icon URL.
		viewHolder.swipeLayout.animateReset();
		viewHolder.ivNotificationIcon.setDefaultImageResId(R.drawable.default_people);
		viewHolder.ivNotificationIcon.setImageResource(R.drawable.default_people);
		// Must run before any cursor read; position stays below getCount() because getItemCount
		// reports the cursor's row count.
		cursor.moveToPosition(position);
		
		int type = cursor.getInt(COLUMN_INDEX_TYPE);
		String id = cursor.getString(COLUMN_INDEX_ID);
		viewHolder.itemView.setTag(R.id.key_tag_type, type);
		viewHolder.itemView.setTag(R.id.key_tag_id, id);
		// Only the type 2 branch sets this; it later drives the badge and subtitle color.
		int unReadCnt = 0;
		if (type == 1) { // new contact added 
			viewHolder.swipeLayout.setTag(position);
			viewHolder.swipeLayout.setSwipeEnabled(false);
			
            String mainTitle = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
            // A null title becomes empty so its length can bound the bold span.
            if(mainTitle == null){
            	mainTitle = "";
            }
            SpannableString sText = new SpannableString(
    				context.getString(R.string.notification_new_contact,
    						mainTitle));
    		// Bolds the first mainTitle.length() characters of the formatted text; with a
    		// five-character title, characters 0 to 4 are bold.
    		sText.setSpan(new StyleSpan(Typeface.BOLD), 0, mainTitle.length(), 0);
			viewHolder.txtTitle.setText (sText);
			
			String icon = cursor.getString(COLUMN_INDEX_ICON);
			
			viewHolder.ivNotificationIcon.setVisibility(View.VISIBLE);
			// A null or empty icon keeps the placeholder set at the start of the bind.
			if (!TextUtils.isEmpty(icon)) {
				viewHolder.ivNotificationIcon.setImageUrl(profileImageUrl + icon, EventEdgeApplication.mImageLoader);
			}
			viewHolder.imgNotificationType.setVisibility(View.VISIBLE);
			viewHolder.imgNotificationType.setImageDrawable(connectDrawable);
			
			viewHolder.subTitle.setText(cursor
							.getString(COLUMN_INDEX_SUB_TITLE));
			
			viewHolder.lytConnect.setVisibility(View.VISIBLE);
			
            
		} else if (type == 3) { // team join request
			// A null tag makes row taps ignored for join requests, while the accept and decline
			// controls still work through their own tags.
			viewHolder.swipeLayout.setTag(null);
			viewHolder.swipeLayout.setSwipeEnabled(false);
			viewHolder.imgNotificationType.setVisibility(View.VISIBLE);
			viewHolder.imgNotificationType.setImageDrawable(connectDrawable);
            
            
            String mainTitle = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
            if(mainTitle == null){
            	mainTitle = "";
            }
            // Read from the "title" column and used as the second format argument after the main
            // title.
            String extra = cursor.getString(COLUMN_INDEX_EXTRA_1);
            SpannableString sText = new SpannableString(
    				context.getString(R.string.notification_team_join_request,
    						mainTitle, extra));
    		sText.setSpan(new StyleSpan(Typeface.BOLD), 0, mainTitle.length(), 0);
            viewHolder.txtTitle.setText(sText);
			
			
			String icon = cursor.getString(COLUMN_INDEX_ICON);
			
			viewHolder.ivNotificationIcon.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(icon)) {
				viewHolder.ivNotificationIcon.setImageUrl(profileImageUrl + icon, EventEdgeApplication.mImageLoader);
				
			}
			viewHolder.subTitle.setText(cursor
					.getString(COLUMN_INDEX_SUB_TITLE));
			
			viewHolder.lytConnect.setVisibility(View.VISIBLE);
			
					
		}  else if (type == 2) { // new chat messages
			viewHolder.swipeLayout.setTag(position);
			viewHolder.swipeLayout.setSwipeEnabled(false);
			viewHolder.imgNotificationType.setVisibility(View.VISIBLE);
			viewHolder.imgNotificationType.setImageDrawable(chatDrawable);
			
			String icon = cursor.getString(COLUMN_INDEX_ICON);
			
			viewHolder.ivNotificationIcon.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(icon)) {
				viewHolder.ivNotificationIcon.setImageUrl(profileImageUrl + icon, EventEdgeApplication.mImageLoader);
			}
			// A positive count bolds both the sender and the message preview; with a count of 3
			// the badge later shows "3" and the subtitle turns dark gray.
			unReadCnt = cursor.getInt(COLUMN_MSG_COUNT);
			if (unReadCnt > 0) {
				String from = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
				String extraMsg = cursor.getString(COLUMN_INDEX_EXTRA_1);
				// TextUtils.isEmpty covers null, so the span length below is never taken from
				// null.
				if (TextUtils.isEmpty(from))
					from = "";
				SpannableString sText = new SpannableString(from);
				sText.setSpan(new StyleSpan(Typeface.BOLD), 0, from.length(), 0);
				viewHolder.txtTitle.setText(sText);
				if (TextUtils.isEmpty(extraMsg))
					extraMsg = "";
				sText = new SpannableString(extraMsg);
				sText.setSpan(new StyleSpan(Typeface.BOLD), 0, extraMsg.length(), 0);
				viewHolder.subTitle.setText(sText);
			} else {
				// With no unread messages the same columns are shown as plain, unbolded text.
				viewHolder.txtTitle.setText(cursor
						.getString(COLUMN_INDEX_MAIN_TITLE));
				viewHolder.subTitle.setText(cursor
						.getString(COLUMN_INDEX_EXTRA_1));
				
			}
			
			viewHolder.lytConnect.setVisibility(View.GONE);
			
		} else {
			// Any other type shows only text: both icons and the connect layout are hidden.
			viewHolder.swipeLayout.setTag(null);
			viewHolder.imgNotificationType.setVisibility(View.GONE);
			viewHolder.txtTitle.setText(cursor.getString(COLUMN_INDEX_MAIN_TITLE));
			viewHolder.ivNotificationIcon.setVisibility(View.GONE);
			viewHolder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
			viewHolder.lytConnect.setVisibility(View.GONE);
		}
		

		// Position, id and action id are stored for every type on imgCancel's parent and on
		// txtConfirmRight's grandparent, where the shared click listeners look them up.
		ViewGroup parent = null;
		parent = (ViewGroup) viewHolder.imgCancel.getParent();
		parent.setTag(R.id.key_tag_position, position);
		parent.setTag(R.id.key_tag_id, id);
		parent.setTag(R.id.key_tag_actionId,
				cursor.getString(COLUMN_INDEX_ACTION_ID));
		parent = (ViewGroup) viewHolder.txtConfirmRight.getParent().getParent();
		parent.setTag(R.id.key_tag_position, position);
		parent.setTag(R.id.key_tag_id, id);
		parent.setTag(R.id.key_tag_actionId,
				cursor.getString(COLUMN_INDEX_ACTION_ID));

		// Accept and decline labels appear only for connection types 1 and 3.
		if (type == 1|| type == 3) {
			viewHolder.txtConfirmLeft.setVisibility(View.VISIBLE);
			viewHolder.txtDeclineLeft.setVisibility(View.VISIBLE);
			viewHolder.txtConfirmRight.setVisibility(View.VISIBLE);
			viewHolder.txtDeclineRight.setVisibility(View.VISIBLE);
		} else {
			viewHolder.txtConfirmLeft.setVisibility(View.GONE);
			viewHolder.txtDeclineLeft.setVisibility(View.GONE);
			viewHolder.txtConfirmRight.setVisibility(View.GONE);
			viewHolder.txtDeclineRight.setVisibility(View.GONE);
		}
		
		
		// Hiding msgCount's parent removes the whole badge, not just its number.
		if (unReadCnt > 0) {
			((View) viewHolder.msgCount.getParent()).setVisibility(View.VISIBLE);
			viewHolder.msgCount.setText(String.valueOf(unReadCnt));
			viewHolder.subTitle.setTextColor(Color.DKGRAY);
		} else {
			((View) viewHolder.msgCount.getParent()).setVisibility(View.GONE);
			viewHolder.subTitle.setTextColor(previewMsgColor);
		}

		// An empty subtitle, including one set from a null column value, is hidden.
		if (viewHolder.subTitle.getText().length() == 0) {
			viewHolder.subTitle.setVisibility(View.GONE);
		} else {
			viewHolder.subTitle.setVisibility(View.VISIBLE);
		}
		
		// One listener instance serves every row; each tap identifies its row only through the
		// tags set above.
		viewHolder.txtConfirmLeft.setOnClickListener(confirmOnClickListener);
		viewHolder.txtDeclineLeft.setOnClickListener(cancelOnClickListener);

		viewHolder.txtConfirmRight.setOnClickListener(confirmOnClickListener);
		viewHolder.txtDeclineRight.setOnClickListener(cancelOnClickListener);

		viewHolder.swipeLayout.setOnClickListener(onItemClick);
		viewHolder.swipeLayout.setOnSwipeListener(swipeListener);
		
		viewHolder.imgCancel.setOnClickListener(cancelOnClickListener);
		viewHolder.imgConnect.setOnClickListener(confirmOnClickListener);
	}

	/**
	 * Looks up every child view once per inflated row so each bind reuses the references.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView txtTitle;

		RoundedImageView ivNotificationIcon;

		ImageView imgNotificationType;

		TextView subTitle;

		CustomTextView txtConfirmLeft;

		CustomTextView txtDeclineLeft;

		CustomTextView txtConfirmRight;

		CustomTextView txtDeclineRight;

		TextView msgCount;

		LinearLayout backRight;

		SwipeLayout swipeLayout;
        
		LinearLayout lytConnect;
		
		ImageView imgCancel;
		ImageView imgConnect;
		
		public ViewHolder(View itemView) {
			super(itemView);
			txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
			ivNotificationIcon = (RoundedImageView) itemView.findViewById(R.id.ivNotificationIcon);
			imgNotificationType = (ImageView) itemView.findViewById(R.id.imgNotificationType);
			subTitle = (TextView) itemView.findViewById(R.id.txtSubTitle);
			txtConfirmLeft = (CustomTextView) itemView.findViewById(R.id.txtAcceptLeft);
			txtDeclineLeft = (CustomTextView) itemView.findViewById(R.id.txtDeclineLeft);
			txtConfirmRight = (CustomTextView) itemView.findViewById(R.id.txtAcceptRight);
			txtDeclineRight = (CustomTextView) itemView.findViewById(R.id.txtDeclineRight);
			msgCount = (TextView) itemView.findViewById(R.id.txt_msg_count);
			backRight = (LinearLayout) itemView.findViewById(R.id.backRight);
			swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
			lytConnect = (LinearLayout) itemView.findViewById(R.id.lytrightConnect);
			imgCancel  = (ImageView) itemView.findViewById(R.id.imgCancel);
			imgConnect  = (ImageView) itemView.findViewById(R.id.imgConnect);
		}
		
	}

	@Override
	public int getItemCount() {
		// A null cursor reports zero rows, so the list stays empty until swapCursor supplies data.
		if (cursor != null) {
			return cursor.getCount();
		}
		return 0;
	}

	/**
	 * Replaces the cursor without closing the previous one, re-resolves indexes by column name,
	 * and rebinds every row; a null cursor keeps the old indexes and empties the list.
	 */
	void swapCursor(Cursor c) {
		cursor = c;
		if (cursor != null) {
			COLUMN_INDEX_MAIN_TITLE = cursor
					.getColumnIndex("main_title");
			COLUMN_INDEX_SUB_TITLE = cursor
					.getColumnIndex("sub_title");
			COLUMN_INDEX_ACTION_ID = cursor
					.getColumnIndex("action_id");
			COLUMN_INDEX_TYPE = cursor
					.getColumnIndex("type");
			COLUMN_INDEX_ICON = cursor
					.getColumnIndex("icon");
			// The "title" column supplies the join request's second argument and the chat message
			// preview.
			COLUMN_INDEX_EXTRA_1 = cursor
					.getColumnIndex("title");
			COLUMN_INDEX_EXTRA_2 = cursor
					.getColumnIndex("title2");
			COLUMN_MSG_COUNT = cursor
					.getColumnIndex("msg_count");
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns whatever cursor was last supplied, possibly null.
	 */
	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * The id is the row's position, not the value of the id column.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
