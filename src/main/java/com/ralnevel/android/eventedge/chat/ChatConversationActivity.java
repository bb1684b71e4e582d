/*
 * Shows a one-to-one chat thread with a single attendee, read from the local chat_conversations
 * table through a cursor loader and drawn in a RecyclerView by MyChatAdapter. Sending inserts a
 * row with status "P" and starts SendChatTask, which posts pending rows oldest first and then
 * updates or deletes each row. When the task finishes it sends a SYNC_CHAT local broadcast; the
 * receiver marks the loader's content as changed, and the list reloads. A Timer repeats the send
 * and enqueues SyncChatService every 30 seconds. The overflow popup either toggles the block
 * permission through SetPermission or opens the system contact editor. onLoadFinished fills the
 * column-index fields that the adapter reads, and the sendChatTask field lets only one sender run
 * at a time.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Activity for displaying chat with other attendee
 */
public class ChatConversationActivity extends BaseActivity implements RemoteBitmapCallback, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * When true in the extras, "RESULT_OK" is set as the activity result.
	 */
	public static final String	ARG_RESULT_OK_ON_LOAD	= "arg_result_ok_on_load";

	/**
	 * Column indexes cached from the latest non-empty cursor in onLoadFinished. They are static,
	 * so they are shared across instances, and both MyChatAdapter and CommentViewBinder read them.
	 */
	private static int		   INDEX_PROFILR_ID;
	private static int		   INDEX_MSG;
	private static int		   INDEX_SENT_AT;
	/**
	 * Column names looked up in the conversation cursor. SENT_AT maps to "modified", the same
	 * column that sendChatsync fills with the server time.
	 */
	private static final String ID						= "_id";
	private static final String PROFILR_ID				= "profile_id";
	private static final String MSG					    = "msg";
	private static final String SENT_AT					= "modified";
	private static final String READ					= "read";
	private static final String IMAGE					= "picture";
	private static int		   INDEX_IAMGE;
	/**
	 * Index of the "status" column, where "P" marks a message that is still pending. Unlike the
	 * indexes above, this field is per instance.
	 */
	private int		   INDEX_STATUS;
	/**
	 * Both the initial delay and the period of the scheduleSync timer, in milliseconds (30000 ms =
	 * 30 s).
	 */
	private static final long	 DELAY						= 30000;

	private String			  title;
	/**
	 * True when the attendee is blocked for permission type "3". It disables the send button,
	 * chooses the popup's first label, and is flipped by SetPermission after the server confirms.
	 */
	private boolean			 attendeesBlock				= false;
	private String			  attendeeID;
	private RecyclerView listView;
	private ImageView		   btnGo;
	private CustomEditText	  addChatText;
	private ProfileVO		   profileVO;
	private PopupWindow		 popupWindow;
	private LinearLayout		errorView;
	private final static int	LOADER_ID				   = 1;
	private ProgressDialog	  progress;
	private Timer			   timer						= null;
	private View				view;
	/**
	 * Created lazily on the first onLoadFinished, so it stays null until the loader has delivered
	 * once.
	 */
	private MyChatAdapter myChatAdapter;

	/**
	 * The running sender, or null when none is running. SendChatTask clears it in its own finally
	 * block, and sendChatToServerIfAny checks it before starting another.
	 */
	private SendChatTask		sendChatTask;
	
	/**
	 * Set true when each SendChatTask run starts and false when a failed pending row is deleted.
	 * It is written on the background thread and passed to setCursor on the UI thread to choose
	 * between a single-item refresh and a full refresh.
	 */
	private boolean onArrivalOfNewChat;

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ralnevel.android.eventedge.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: handledIntentExtras sets attendeeID and init inflates the layout, and
		// findAllviews needs both before it reads the profile and starts the loader.
		super.onCreate(savedInstanceState);
		setHomeButton();
		setBackButton();
		handledIntentExtras();
		init();
		findAllviews();
		setListeners();
		scheduleSync();
	}

	/**
	 * Registered in onResume and unregistered in onPause. Each SYNC_CHAT broadcast makes the
	 * loader reload and sets RESULT_OK so the caller knows the chat changed. The catch also covers
	 * a loader that does not exist yet.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				getSupportLoaderManager().getLoader(LOADER_ID).onContentChanged();
				ChatConversationActivity.this.setResult(RESULT_OK);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Cancels any earlier timer first, so only one periodic job ever runs. The task body runs on
	 * the Timer's own thread, not the UI thread.
	 */
	private void scheduleSync() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				sendChatToServerIfAny();
				SyncChatService.enqueueWork(ChatConversationActivity.this,
						new Intent(ChatConversationActivity.this, SyncChatService.class));
			}
		}, DELAY, DELAY);
	}

	private void init() {
		// Because a root is passed, inflate attaches chat_list to the middle container and returns
		// that container; later lookups search inside it.
		view = inflater.inflate(R.layout.chat_list, getMiddleContent());
		errorView = (LinearLayout) view.findViewById(R.id.chatErrorView);
		initEmptyView();

	}

	/**
	 * The "attendeeId" extra is needed whenever extras exist: Integer.parseInt throws on a missing
	 * or non-numeric id. The notification id is the attendee id as a number, so "42" cancels
	 * notification 42 for this conversation.
	 */
	private void handledIntentExtras() {
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			attendeeID = extra.getString("attendeeId");
			// The overflow action button is set up only when the activity was started with extras.
			setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
			if (extra.getBoolean(ARG_RESULT_OK_ON_LOAD, false)) {
				setResult(RESULT_OK);
			}
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.parseInt(attendeeID));
		}
	}

	/**
	 * Uses feature id 28, the same id that setModuleNameByFeature uses below, to look up the
	 * empty-state text, with no_entries as the fallback.
	 */
	private void initEmptyView() {
		((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_chat_indicator);
		((TextView) errorView.findViewById(R.id.txt_err)).setText(CommonsDAO.getModuleEmptyText(28,
				getString(R.string.no_entries)));

	}

    /**
     * Besides finding views, this checks the block state and the chat-disabled preference, picks
     * the title from the profile, and finally starts the loader.
     */
    private void findAllviews() {
		btnGo = (ImageView) view.findViewById(R.id.btnGo);
		 btnGo.setImageDrawable(new PressedEffectStateListDrawable(ContextCompat.getDrawable(this,
                 R.drawable.send_icon), Color.GRAY));
		
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (RecyclerView) view.findViewById(R.id.listView);
		listView.setHasFixedSize(true);

		// use a linear layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(mLayoutManager);
		
		addChatText = (CustomEditText) view.findViewById(R.id.editComment);
		addChatText.setHint(R.string.hint_write_comment);
		// Permission type "3" is the same value that SetPermission sends when toggling a block.
		attendeesBlock = ProfileListsDAO.checkAttendeeBlocked(attendeeID, "3");
		// finish() does not return from this method, so the rest of the setup still runs before
		// the activity closes.
		if (SharedPreferenceUtil.getBoolean("block_chat", false)) {
			Toast.makeText(this, getString(R.string.hide_chat_permision_by_me), Toast.LENGTH_SHORT).show();
			finish();
		}

		title = getString(R.string.alert_title_add_to_contact);
		// A connection status of "C" loads the profile with the flag true; any other status, or
		// none, loads it with false.
		String connStatus = ProfileListsDAO.getConnectionStatus(attendeeID);
		if (!TextUtils.isEmpty(connStatus) && connStatus.equals("C")) {
			profileVO = ProfileDAO.getProfile(attendeeID, true);
		}
		else {
			profileVO = ProfileDAO.getProfile(attendeeID, false);
		}
		// The title is the first and last name joined and trimmed, so "Ana" plus "" gives "Ana".
		// With no profile, or with both names empty, the feature 28 name is used.
		if (profileVO != null && (!TextUtils.isEmpty(profileVO.getFirstName()) || !TextUtils.isEmpty(profileVO.getLastName()))) {
			setModuleName((profileVO.getFirstName() + " " + profileVO.getLastName()).trim());
		}
		else {
			setModuleNameByFeature(28);
		}
		load();
	}
	
	/**
	 * Logs the send event and stores the message locally in every case. When offline it only shows
	 * a warning, and the pending row waits for the timer or onResume to retry it.
	 */
	public void sendChatsync(String msg){
		
		AnalyticsUtil.logEvent("ChatMsgNum");
		FlurryAgent.logEvent("ChatMsgNum");
		if (!NetworkUtil.isOnline(this)) {
			showMessage(this, getString(R.string.err_msg_no_internet));
		}
		addChatText.setText("");
		SQLiteCursorLoader loader = (SQLiteCursorLoader) getSupportLoaderManager().<Cursor>getLoader(LOADER_ID);
		ContentValues values = new ContentValues();
		// status "P" marks the row as pending. l_ts, the local time in milliseconds as a string,
		// is the key SendChatTask uses to order rows and to update or delete this one.
		values.put("pk_chat_id", "0");
		values.put("from_profile_id", EventEdgeApplication.PROFILE_ID);
		values.put("to_profile_id", attendeeID);
		values.put("fk_event_id", EventEdgeApplication.EVENT_ID);
		values.put("msg", msg);
		values.put("status", "P");
		values.put("modified", ScheduleDAO.getServerCurrentTime());
		values.put("l_ts", "" + System.currentTimeMillis());
		loader.insert("chat_conversations", null, values);
		// Scrolls to the old item count, which is one past the last loaded row, before the reload
		// adds the new message.
		listView.smoothScrollToPosition(myChatAdapter.getItemCount());
		sendChatToServerIfAny();
	}

	/**
	 * Starts a sender for this attendee when none is running. Otherwise it clears the running
	 * task's done flag so its loop makes another pass and picks up the row just inserted.
	 */
	private void sendChatToServerIfAny() {
		if (sendChatTask == null) {
			sendChatTask = new SendChatTask();
			sendChatTask.execute(attendeeID);
		}
		else {
			sendChatTask.setDone(false);
		}
	}

	/**
	 * The enabled state mirrors attendeesBlock at creation; SetPermission re-syncs it after each
	 * toggle.
	 */
	private void setListeners() {
		if (attendeesBlock) {
			btnGo.setEnabled(false);
		}
		else {
			btnGo.setEnabled(true);
		}

		btnGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input gets an inline error instead of being sent; otherwise the
				// trimmed text is sent and any earlier error is cleared.
				if (TextUtils.isEmpty(addChatText.getText().toString().trim())) {
					addChatText.setError(getString(R.string.error_enter_comment));
					addChatText.requestFocus();
				}
				else {
					if (addChatText.getError() != null) {
						addChatText.setError(null);
					}
					sendChatsync(addChatText.getText().toString().trim());
				}
			}
		});
	}

	
	/**
	 * Jumps without animation to the last row. It is skipped while the adapter is missing or
	 * empty, where the target index would be -1.
	 */
	private void goToLast() {
		if (myChatAdapter != null && myChatAdapter != null && myChatAdapter.getItemCount() > 0) {
			listView.scrollToPosition(myChatAdapter.getItemCount() - 1);
		}
	}

	/**
	 * Each time the screen leaves the foreground, the conversation is marked read, the keyboard is
	 * hidden (any failure is ignored), and the broadcast receiver registered in onResume is
	 * removed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ChatDAO.markChatAsRead(attendeeID);
		try {
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(addChatText.getWindowToken(), 0);
		}
		catch (Exception e) {
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Pairs with onPause. It also retries any pending messages whenever the screen returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
		sendChatToServerIfAny();
	}

	/**
	 * Uses initLoader the first time and restartLoader afterwards; forceLoad makes the query run
	 * at once.
	 */
	protected void load() {
		try {
			Loader<Cursor> loader = getSupportLoaderManager().<Cursor>getLoader(LOADER_ID);
			if (loader == null) {
				getSupportLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
			}
			else {
				getSupportLoaderManager().restartLoader(LOADER_ID, null, this).forceLoad();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ChatDAO.getChatConversationsList(this, attendeeID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		listView.setVisibility(View.VISIBLE);
		if (myChatAdapter == null) {
			initAdapter();
		}
		if (cursor != null && cursor.moveToFirst()) {
			listView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			cursor.getColumnIndex(ID);
			INDEX_MSG = cursor.getColumnIndex(MSG);
			INDEX_SENT_AT = cursor.getColumnIndex(SENT_AT);
			INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
			INDEX_PROFILR_ID = cursor.getColumnIndex(PROFILR_ID);
			INDEX_STATUS = cursor.getColumnIndex("status");
		}
		else {
			listView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
		
		myChatAdapter.setCursor(cursor, onArrivalOfNewChat);
		goToLast();
		
	}
	
	private void initAdapter(){
		myChatAdapter = new MyChatAdapter(this);
		listView.setAdapter(myChatAdapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		myChatAdapter.setCursor(null, false);
	}

	@Override
	public void onRightActionButton1Click() {
		initPopUpWindow();
		popupWindow.showAsDropDown(getRightActionBtn1());
	}

	/**
	 * A single dialog is reused across calls; only its message changes.
	 */
	private void showProgress(final String message) {

		if (progress == null) {
			progress = new ProgressDialog(this);
		}

		progress.setMessage(message);
		progress.setCanceledOnTouchOutside(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				progress.cancel();
			}
		});
		progress.show();
	}

	private void stopProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Stops the periodic send-and-sync job so it does not outlive the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null)
			try {
				timer.cancel();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Cancel does nothing; Yes calls addContact. The title was set in findAllviews.
	 */
	public void showContactDialog() {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(getString(R.string.alert_message_add_to_contact))
				.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						addContact();
					}
				}).show();
	}

	/**
	 * Opens the system insert-or-edit contact screen. Without a profile the form is blank;
	 * otherwise it is prefilled with the name, up to three phones (field type "3") and up to three
	 * emails (field type "2").
	 */
	public void addContact() {
		FlurryAgent.logEvent("AttendeeAddedToAddressBookNum");
		AnalyticsUtil.logEvent("AttendeeAddedToAddressBookNum");
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		if (profileVO == null) {
			startActivity(intent);
			return;
		}
		intent.putExtra(ContactsContract.Intents.Insert.NAME, profileVO.getFirstName() + " " + profileVO.getLastName());
		ArrayList<ProfileContactVO> contactsList = profileVO.getContactsList();

		String[] phoneKey = { Intents.Insert.PHONE, Intents.Insert.SECONDARY_PHONE, Intents.Insert.TERTIARY_PHONE };
		String[] phoneTypeKey = { Intents.Insert.PHONE_TYPE, Intents.Insert.SECONDARY_PHONE_TYPE,
				Intents.Insert.TERTIARY_PHONE_TYPE };

		String[] emailKey = { Intents.Insert.EMAIL, Intents.Insert.SECONDARY_EMAIL, Intents.Insert.TERTIARY_EMAIL };
		String[] emailTypeKey = { Intents.Insert.EMAIL_TYPE, Intents.Insert.SECONDARY_EMAIL_TYPE,
				Intents.Insert.TERTIARY_EMAIL_TYPE };

		String[] type_array = getResources().getStringArray(R.array.type_choice);
		String[] value_array = getResources().getStringArray(R.array.value_choice);

		if (contactsList != null && contactsList.size() > 0) {
			int index = 0;
			for (int i = 0; i < contactsList.size(); i++) {
				ProfileContactVO contactVO = contactsList.get(i);
				// A failure on one contact, such as a null field type, is logged and only that
				// contact is skipped.
				try {
					if (contactVO.getFk_field_type_id().equals("3")) {
						intent.putExtra(phoneKey[index], contactVO.getValue());

						// The label comes from matching the contact type case-insensitively
						// against value_array and taking type_array at the same position; with no
						// match, no type extra is added.
						for (int x = 0; x < value_array.length; x++) {
							if (value_array[x].equalsIgnoreCase(contactVO.getContact_type())) {
								intent.putExtra(phoneTypeKey[index], type_array[x]);
								break;
							}
						}
						// The slot index stops at 2, so with four phones the fourth value
						// overwrites the third slot.
						if (index < phoneKey.length - 1) {
							index++;
						}

					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (contactsList != null && contactsList.size() > 0) {
			int index = 0;
			for (int i = 0; i < contactsList.size(); i++) {
				ProfileContactVO contactVO = contactsList.get(i);
				try {
					if (contactVO.getFk_field_type_id().equals("2")) {
						intent.putExtra(emailKey[index], contactVO.getValue());

						for (int x = 0; x < value_array.length; x++) {
							if (value_array[x].equalsIgnoreCase(contactVO.getContact_type())) {
								intent.putExtra(emailTypeKey[index], type_array[x]);
								break;
							}
						}
						if (index < emailKey.length - 1) {
							index++;
						}
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		startActivity(intent);
	}

	/**
	 * Two options: the first blocks or unblocks, the second adds the attendee to contacts. The
	 * popup is focusable and half the screen width.
	 */
	private void initPopUpWindow() {
		View popupView = inflater.inflate(R.layout.cityguide_category_list_popup, null);
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.cg_popup_holo_light));
		ListView categoryList = (ListView) popupView.findViewById(R.id.categoryList);

		String[] optionBlock = { getString(R.string.option_block), getString(R.string.option_contact) };
		String[] optionUnBlock = { getString(R.string.option_unblock), getString(R.string.option_contact) };

		ItemAdapter Adapter = new ItemAdapter();

		if (!attendeesBlock) {
			Adapter.setList(optionBlock);
		}
		else {
			Adapter.setList(optionUnBlock);
		}
		categoryList.setAdapter(Adapter);

		categoryList.setOnItemClickListener(popUpItemClickListener);

		categoryList.setCacheColorHint(0);

		categoryList.measure(0, 0);
		popupWindow.setWidth(DeviceUtil.getScreenWidth(this) / 2);
		popupWindow.setContentView(popupView);
	}

	/**
	 * Position 0 shows progress and toggles the block for permission type 3; any other position
	 * opens the add-contact dialog.
	 */
	private AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (popupWindow != null) {
				popupWindow.dismiss();
			}

			if (position == 0) {
				showProgress(getString(R.string.setting_progress_dialog_msg));
				new SetPermission().execute(attendeeID, String.valueOf(3));
			}
			else {
				showContactDialog();
			}
		}
	};

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	/**
	 * Binds one chat row for a SimpleCursorAdapter using the same rules as MyChatAdapter. It
	 * returns true for each view it handles and false to leave other views to the adapter's
	 * default binding.
	 */
	private class CommentViewBinder implements SimpleCursorAdapter.ViewBinder {
		private String imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
		private final SimpleDateFormat dateFormatter, displayDateFormat;
		private int offWhite;
		/**
		 * Stays -1 when the profile id does not parse as a number, so rows are then compared
		 * against -1.
		 */
		private long currentUserId = -1;

		CommentViewBinder(Context context) {
			try {
				currentUserId = Long.parseLong(EventEdgeApplication.PROFILE_ID);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// White at 0x66 alpha (about 40%), used for the user's own messages that are still
			// pending.
			offWhite = GraphicsUtil.parseColor("#66FFFFFF");
			dateFormatter = DateUtil.getDbDateParserForServerTime();
			displayDateFormat = DateUtil.getMessageDisplayFormat(context);
		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			if (view.getId() == R.id.txtDescription) {
				String msg = cursor.getString(INDEX_MSG);
				TextView description = (TextView) view;
				description.setText(msg);

				if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
					description.setTextColor(Color.BLACK);
				}
				else if ("P".equals(cursor.getString(INDEX_STATUS))) {
					description.setTextColor(offWhite);
				}
				else {
					description.setTextColor(Color.WHITE);
				}

				return true;
			}
			else if (view.getId() == R.id.txtTime) {
				view.setVisibility(View.VISIBLE);
				try {
					// If the time cannot be parsed, the catch below leaves the time text empty.
					Date date = dateFormatter.parse(cursor.getString(INDEX_SENT_AT));
					TextView description1 = (TextView) view;
					description1.setText(displayDateFormat.format(date));

					if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
						description1.setTextColor(Color.BLACK);
					}
					else if ("P".equals(cursor.getString(INDEX_STATUS))) {
						description1.setTextColor(offWhite);
					}
					else {
						description1.setTextColor(Color.WHITE);
					}
				}
				catch (Exception e) {
					((TextView) view).setText("");
				}
				return true;
			}
			else if (view.getId() == R.id.commentProfileIconLeft) {
				RoundedImageView commentIcon = (RoundedImageView) view;
				commentIcon.setDefaultImageResId(R.drawable.default_people);
				if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
					String imagePath = cursor.getString(INDEX_IAMGE);
					if (!TextUtils.isEmpty(imagePath)) {

						commentIcon.setImageUrl(imageUrl + imagePath, EventEdgeApplication.mImageLoader);
					}
					else {
						commentIcon.setImageUrl(null, EventEdgeApplication.mImageLoader);
					}
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			else if (view.getId() == R.id.commentProfileIconRight) {
				RoundedImageView commentIcon = (RoundedImageView) view;
				commentIcon.setDefaultImageResId(R.drawable.default_people);
				if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
					String imagePath = cursor.getString(INDEX_IAMGE);
					if (!TextUtils.isEmpty(imagePath)) {

						commentIcon.setImageUrl(imageUrl + imagePath, EventEdgeApplication.mImageLoader);
					}
					else {
						commentIcon.setImageUrl(null, EventEdgeApplication.mImageLoader);
					}
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				return true;
			}

			else if (view.getId() == R.id.layoutCommentText) {

				// The user's own bubble is blue and right-aligned, and the other party's is gray
				// and left-aligned. Setting the opposite rule to 0 removes the alignment a reused
				// view may still carry.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
					view.setBackgroundResource(R.drawable.chat_bubble_blue);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					view.setLayoutParams(params);
				}
				else {
					view.setBackgroundResource(R.drawable.chat_bubble_gray);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					view.setLayoutParams(params);
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * A string list for the popup menu. setList must run before the adapter is attached, because
	 * getCount reads the array directly.
	 */
	private class ItemAdapter extends BaseAdapter {

		String[] list;

		@Override
		public int getCount() {
			return list.length;
		}

		public void setList(String[] options) {
			this.list = options;
		}

		@Override
		public String getItem(int position) {
			return list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String item = getItem(position);
			View view = convertView;
			ViewHolder holder;

			// Inflates and tags a holder only for a new row view; recycled views reuse the holder
			// from their tag.
			if (view == null) {

				holder = new ViewHolder();
				view = inflater.inflate(R.layout.cityguide_category_list_popup_item, null);

				holder.txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);

				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			holder.txtCategoryName.setText(item);

			return view;
		}

		private class ViewHolder {
			ImageView ivCategoryIcon;
			TextView txtCategoryName;
		}
	}

	/**
	 * params[0] is the attendee id and params[1] the permission type. The request asks for the
	 * opposite of the current block state, and block records that target state, 1 meaning blocked.
	 */
	private class SetPermission extends AsyncTask<String, Void, JSONObject> {

		private int block = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = AccountsAPI.setPermission(params[0], params[1], !attendeesBlock);
			block = attendeesBlock ? 0 : 1;
			// On code 200 with a permission id in the reply, the local profile permission is
			// updated to the new state.
			if (jsonObject.optInt("code") == 200) {
				if (jsonObject.has("acnt_profile_permission_id")) {
					ProfileDAO.updateProfilePermision(jsonObject.optString("acnt_profile_permission_id"),
							EventEdgeApplication.PROFILE_ID, params[0], 3, block);

				}
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// attendeesBlock flips only on code 200; any other code shows a snackbar. The send
			// button is re-synced either way.
			int status = result.optInt("code");
			stopProgress();

			if (status == 200) {
				attendeesBlock = block == 1 ? true : false;

			}
			else {
				ErrorsDAO.showSnackbarError(ChatConversationActivity.this, getMiddleContent(), result);
			}

			btnGo.setEnabled(!attendeesBlock);

		}
	}

	public static class MyViewHolder extends RecyclerView.ViewHolder {
		private RoundedImageView profileIconLeft;
		private RoundedImageView profileIconRight;
		private LinearLayout layoutCommentText;
		private CustomTextView	txtDescription;
		private CustomTextView txtTime;

		public MyViewHolder(View view) {
			super(view);
			profileIconLeft = (RoundedImageView) view.findViewById(R.id.commentProfileIconLeft);
			profileIconRight = (RoundedImageView) view.findViewById(R.id.commentProfileIconRight);
			layoutCommentText = (LinearLayout) view.findViewById(R.id.layoutCommentText);
			txtDescription = (CustomTextView) view.findViewById(R.id.txtDescription);
			txtTime = (CustomTextView) view.findViewById(R.id.txtTime);
		}

	}

	/**
	 * A cursor-backed RecyclerView adapter. It reads the outer class's column-index fields, so it
	 * depends on onLoadFinished having set them.
	 */
	private class MyChatAdapter extends RecyclerView.Adapter<MyViewHolder> {
		private String imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
		private final SimpleDateFormat dateFormatter, displayDateFormat;
		private int offWhite;
		private long currentUserId = -1;
		private LayoutInflater inflater;
		private Cursor cursor;
		public MyChatAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			try {
				currentUserId = Long.parseLong(EventEdgeApplication.PROFILE_ID);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			offWhite = GraphicsUtil.parseColor("#66FFFFFF");
			dateFormatter = DateUtil.getDbDateParserForServerTime();
			displayDateFormat = DateUtil.getMessageDisplayFormat(context);
		}
		
		/**
		 * When a send pass is running and the row count has not changed, only the last item is
		 * refreshed, for example a pending message turning sent and changing color. Any other case
		 * refreshes the whole list.
		 */
		public void setCursor(Cursor cursor, boolean onArrivalOfNewChat) {
			int oldCount = getItemCount();
			this.cursor = cursor;
			if(onArrivalOfNewChat && getItemCount() == oldCount) {
				notifyItemChanged(getItemCount() - 1);
			} else {
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getItemCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.chat_box_list_item, null);
			return new MyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			// Moves the shared cursor to the row being bound before reading any column.
			cursor.moveToPosition(position);
			// The message and time are set in one try: a time that cannot be parsed leaves the
			// message in place and clears the time.
			try {
				String msg = cursor.getString(INDEX_MSG);
				holder.txtDescription.setText(msg);
				Date date = dateFormatter.parse(cursor.getString(INDEX_SENT_AT));
				holder.txtTime.setText(displayDateFormat.format(date));
			}
			catch (Exception e) {
				holder.txtTime.setText("");
			}

			// Text colors: the other person's messages are black, the user's pending ones are
			// semi-transparent white, and the user's sent ones are white.
			if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
				holder.txtDescription.setTextColor(Color.BLACK);
				holder.txtTime.setTextColor(Color.BLACK);
			}
			else if ("P".equals(cursor.getString(INDEX_STATUS))) {
				holder.txtDescription.setTextColor(offWhite);
				holder.txtTime.setTextColor(offWhite);
			}
			else {
				holder.txtDescription.setTextColor(Color.WHITE);
				holder.txtTime.setTextColor(Color.WHITE);
			}
			
			// Only the other person's avatar shows on the left, and only the user's own on the
			// right; an empty path loads the default_people image.
			holder.profileIconLeft.setDefaultImageResId(R.drawable.default_people);
			if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
				String imagePath = cursor.getString(INDEX_IAMGE);
				if (!TextUtils.isEmpty(imagePath)) {

					holder.profileIconLeft.setImageUrl(imageUrl + imagePath, EventEdgeApplication.mImageLoader);
				}
				else {
					holder.profileIconLeft.setImageUrl(null, EventEdgeApplication.mImageLoader);
				}
				holder.profileIconLeft.setVisibility(View.VISIBLE);
			}
			else {
				holder.profileIconLeft.setVisibility(View.GONE);
			}
			
			holder.profileIconRight.setDefaultImageResId(R.drawable.default_people);
			if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
				String imagePath = cursor.getString(INDEX_IAMGE);
				if (!TextUtils.isEmpty(imagePath)) {

					holder.profileIconRight.setImageUrl(imageUrl + imagePath, EventEdgeApplication.mImageLoader);
				}
				else {
					holder.profileIconRight.setImageUrl(null, EventEdgeApplication.mImageLoader);
				}
				holder.profileIconRight.setVisibility(View.VISIBLE);
			}
			else {
				holder.profileIconRight.setVisibility(View.GONE);
			}
			
			
			// The opposite alignment rule is cleared because recycled holders keep the layout
			// params from their last bind.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.layoutCommentText.getLayoutParams();
			if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
				holder.layoutCommentText.setBackgroundResource(R.drawable.chat_bubble_blue);				
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				holder.layoutCommentText.setLayoutParams(params);
			}
			else {
				holder.layoutCommentText.setBackgroundResource(R.drawable.chat_bubble_gray);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				holder.layoutCommentText.setLayoutParams(params);
			}
			
		}

	}

	/**
	 * Posts pending messages one at a time until none are left or the server returns -1. The query
	 * is not filtered by attendee, so rows from every conversation are sent; currentAttendee only
	 * decides whether progress is published.
	 */
	private class SendChatTask extends AsyncTask<String, Integer, Void> {
		private JSONObject response;
		private String currentAttendee;

		/**
		 * Set when no pending row is found, which ends the loop. sendChatToServerIfAny resets it
		 * to false to force another pass.
		 */
		private boolean done = false;

		void setDone(boolean done) {
			this.done = done;
		}

		@Override
		protected Void doInBackground(String... params) {
			SQLiteDatabase database = null;
			Cursor cursor = null;

			onArrivalOfNewChat = true;
			currentAttendee = params[0];
			try {
				database = DatabaseUtil.getDatabaseInstance();
				// Sends pending messages one by one, oldest first, until none are left
				while (true) {
					// LIMIT 1 ordered by l_ts always picks the oldest pending row, and the query
					// is re-run after each row is handled.
					cursor = database.rawQuery("SELECT * FROM chat_conversations WHERE status ='P' ORDER BY  l_ts LIMIT 1", null);
					try {
						if (cursor != null && cursor.moveToFirst()) {
							String fromProfileId = cursor.getString(cursor.getColumnIndex("from_profile_id"));
							String toProfileId = cursor.getString(cursor.getColumnIndex("to_profile_id"));
							String msg = cursor.getString(cursor.getColumnIndex("msg"));
							String l_ts = cursor.getString(cursor.getColumnIndex("l_ts"));

							JSONObject result = AccountsAPI.sendChat(fromProfileId, toProfileId, msg);

							int code = result.optInt("code");

							// Codes 200, 406 and 2031 are stored through updateConversations using
							// the row's l_ts.
							if (code == 200
									|| code == 406
									|| code == 2031) {
								ChatDAO.updateConversations(result, l_ts);
								if (currentAttendee.equals(toProfileId)) {
									publishProgress(1);
								}
							}
							else {
								// Code -1 stops the loop and leaves the row pending, so a later
								// timer tick or onResume retries it.
								if (code == -1) {
									break;
								}
								else {
									// Other codes store the reply so onProgressUpdate can show it,
									// but only when the row belongs to this conversation.
									if (currentAttendee.equals(toProfileId)) {
										response = result;
										publishProgress(-1);
									}
								}
								// The failed row is deleted so the loop does not retry it, and the
								// flag forces a full list refresh.
								try {
									database.delete("chat_conversations", "l_ts=?",
											new String[] { l_ts });
									onArrivalOfNewChat = false;
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						else {
							done = true;
						}
					}
					finally {
						DatabaseUtil.closeResource(null, cursor);
					}
					if (done)
						break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Cleared even after an exception, so the next sendChatToServerIfAny call can
				// start a fresh task.
				sendChatTask = null;
				DatabaseUtil.closeResource(null, cursor);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Triggers this activity's receiver, which reloads the list to show the updated
			// statuses.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
					new Intent("com.ralnevel.android.eventedge.SYNC_CHAT"));
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only -1 shows an error, using the reply saved in response; value 1 needs no handling
			// here.
			if (values != null && values.length > 0 && values[0] == -1) {
				if (response != null) {
					ErrorsDAO.showSnackbarError(ChatConversationActivity.this, listView, response);
				}
			}
		}
	}
}
