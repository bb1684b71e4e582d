/*
 * Full-screen editor for one session's note. The note loads in a GetNote task; until that
 * finishes, saveNote does nothing, so an empty editor cannot overwrite a stored note. A
 * TextWatcher sets a dirty flag, and a Timer thread saves the note on a fixed schedule when the
 * flag is set, then briefly shows an "auto-saved" label through the main-thread handler. Back and
 * both exit buttons save and finish. Share saves first and then offers all notes or this note
 * through an ACTION_SEND chooser.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduleNotesActivity extends BaseActivity {

	private View				view;
	private LayoutInflater		inflater;
	private EditText			etNote;
	private TextView			txtTitle;
	private String				scheduleID;
	private View				textNoteAutoSaved;
	private Timer				timer;
	private boolean				textChanged;
	/**
	 * Volatile because it is written on the main thread after loading and read on the Timer thread
	 * in saveNote.
	 */
	private volatile boolean	noteLoaded;

	protected TextWatcher	watcher	= new TextWatcher() {

										@Override
										public void onTextChanged(CharSequence s, int start,
												int before, int count) {
										}

										@Override
										public void beforeTextChanged(CharSequence s, int start,
												int count, int after) {
										}

										@Override
										public void afterTextChanged(Editable editable) {
											// The watcher is attached only after the loaded text
											// is set, so filling in the stored note does not mark
											// the text as dirty.
											textChanged = true;
										}
									};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.schedule_detail_note, getMiddleContent());

		setModuleName(R.string.module_agenda_notes_title);

		startFlipping();
		setLeftActionBtn1Resource(R.attr.back, false, true);
		setRightActionBtn2Resource(R.attr.share, true, true);

		txtTitle = (TextView) view.findViewById(R.id.txt_title);
		etNote = (EditText) view.findViewById(R.id.et_notes);
		etNote.setHint(R.string.hint_notes_for_activity);
		textNoteAutoSaved = view.findViewById(R.id.textNoteAutoSaved);
		textNoteAutoSaved.setVisibility(View.INVISIBLE);

		view.findViewById(R.id.viewShadow).setVisibility(View.VISIBLE);

		scheduleID = getIntent().getStringExtra("scheduleid");

		setValues();

		showKeyboard();

		// Periodically auto-save the note when it has been edited
		timer = new Timer();
		// The task runs on the Timer's own thread: first after 1000 ms, then every 5000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (textChanged) {
					// The flag is cleared before saving, so edits made while a save runs trigger
					// another save on the next tick.
					textChanged = false;
					saveNote();
					// Message 10 shows the label on the main thread; the delayed runnable fades it
					// out 2000 ms later.
					handler.sendEmptyMessage(10);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							textNoteAutoSaved.startAnimation(AnimationUtils
									.loadAnimation(ScheduleNotesActivity.this, R.anim.fade_out));
							textNoteAutoSaved.setVisibility(View.INVISIBLE);
						}
					}, 2000);
				}

			}
		}, 1000, 5000);

	}

	/**
	 * Created during field initialisation, so it is bound to the main thread's looper, and view
	 * changes from the Timer thread go through it.
	 */
	private Handler	handler	= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if (msg.what == 10) {
										textNoteAutoSaved.setVisibility(View.VISIBLE);
										textNoteAutoSaved.startAnimation(AnimationUtils
												.loadAnimation(ScheduleNotesActivity.this,
														R.anim.fade));
									}
								}
							};

	private void setValues() {
		txtTitle.setVisibility(View.VISIBLE);
		new GetNote().execute(scheduleID);

	}

	private void showKeyboard() {

		// If no view has focus or the window is not attached yet, the keyboard is not requested.
		if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null) {
			return;
		}
		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(etNote, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeyboard();
		try {

			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.hideSoftInputFromWindow(etNote.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY,
				null);
	}

	private void showList() {
		// Item index 0 shares every note, and index 1 shares only this session's note.
		CharSequence[] items = { getString(R.string.share_all_notes), getString(R.string.share_this_note) };
		new AlertDialog.Builder(this).setTitle(R.string.alert_title_share_note)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						final String message;
						final String title;
						if (which == 0) {// All notes
							message = ScheduleDAO.getAllFormatedNote(ScheduleNotesActivity.this);
							title = getString(R.string.application_name) +" " + getString(R.string.schedule_allnotes_mail_sub);
						} else {// Note for session
							message = ScheduleDAO.getFormatedNote(ScheduleNotesActivity.this,
									scheduleID);
							title = getString(R.string.application_name) +" " + getString(R.string.schedule_note_mail_sub);
						}
						Intent send = new Intent(android.content.Intent.ACTION_SEND);
						send.setType("plain/text");
						send.putExtra(Intent.EXTRA_TEXT, message);
						send.putExtra(Intent.EXTRA_SUBJECT, title);
						startActivity(Intent.createChooser(send, getString(R.string.send_email)));

					}
				}).show();
	}

	private void saveNote() {
		// Skips saving until GetNote has finished, including timer ticks and exits before then.
		if (!noteLoaded) {
			return;
		}
		ScheduleDAO.trackNoteAddedEvent(scheduleID, EventEdgeApplication.EVENT_ID);
		ScheduleDAO.saveNotes(etNote.getText().toString().trim(), scheduleID);
		// Result code 1 tells the caller that a note was written.
		setResult(1);
	}

	@Override
	public void onLeftActionButton1Click() {
		saveNote();
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		saveNote();
		finish();
	}

	@Override
	public void onRightActionButton2Click() {
		saveNote();
		showList();
	}

	public class GetNote extends AsyncTask<String, Void, ContentValues> {
		@Override
		protected ContentValues doInBackground(String... sessionId) {
			return ScheduleDAO.getNoteForSession(sessionId[0]);
		}

		@Override
		protected void onPostExecute(ContentValues result) {
			super.onPostExecute(result);
			noteLoaded = true;
			// With a null result the fields stay empty and the watcher is never attached, so only
			// the exit and share paths save.
			if (result != null) {
				txtTitle.setText(result.getAsString("agenda_title"));
				etNote.setText(result.getAsString("note"));
				etNote.setSelection(etNote.getText().length());
				etNote.addTextChangedListener(watcher);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here so the note is saved before the activity finishes; returning true
		// stops default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveNote();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
