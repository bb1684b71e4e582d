/*
 * Screen for sending a question about one agenda session to chosen speakers. onCreate reads the
 * session title and id from the launching intent. The speaker button opens a multi-choice dialog,
 * and the confirmed picks are kept in speakerlist as a comma-joined id string. The right action
 * button checks the input and then posts it on a background thread as a one-element JSON array,
 * and every outcome comes back through handler to stop the progress bar and show a message. Back
 * and the left button both go through onExit, which asks before throwing away typed text.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.HttpBlockingPostRequest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveQuestionActivity extends BaseActivity {

	/**
	 * Set from the edit box by doSave and onExit; the posting thread reads this field when it
	 * runs, so it holds the text as of the last save attempt.
	 */
	private String quetxt = "";
	/**
	 * Session id from the scheduleid extra, used to load the session's speakers and sent as
	 * agenda_id in the post.
	 */
	private String scheduleID;
	/**
	 * Comma-joined speaker ids, empty when none are chosen; chooseSpeakers writes it, and
	 * updateSpeakerCount, doSave and postMessage read it.
	 */
	private String speakerlist = "";
	private Button btnSpeakerlist;
	private EditText editQue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View activityView = LayoutInflater.from(this).inflate(R.layout.liveque_post,
				getMiddleContent());

		if (getIntent().getExtras() != null) {
			// The title and session id come only from the launching intent's extras.
			String sctitle = getIntent().getStringExtra("sctitle");
			TextView txtTitle = (TextView) activityView
					.findViewById(R.id.txt_sctitle);
			txtTitle.setText(sctitle);
			scheduleID = getIntent().getStringExtra("scheduleid");
		} else {
			finish();
		}

		// right
		setRightActionBtn1Resource(R.drawable.submitbtn_up, true, false);
		setModuleName(R.string.module_agenda_live_que_title);

		startFlipping();

		editQue = (EditText) activityView.findViewById(R.id.et_msg);
		btnSpeakerlist = (Button) activityView
				.findViewById(R.id.btn_speakerlist);

		btnSpeakerlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseSpeakers();
			}
		});
		// Sets the button label from the initial empty list, which shows the select prompt.
		updateSpeakerCount();
	}

	/** The session's speakers to address the question to; the chosen ids go to speakerlist. */
	private void chooseSpeakers() {
		// Each speaker whose value is in the current list starts checked; speakerlist "3,7" splits
		// to ["3","7"], so a speaker with value "7" is pre-checked. Both listeners share the
		// checked array, and ticks change it at once, but speakerlist is rebuilt only on OK, so
		// dismissing the dialog keeps the old choice.
		final List<LableValue> speakers = ScheduleDAO.getSessionSpeakers(scheduleID);
		String[] names = new String[speakers.size()];
		final boolean[] checked = new boolean[speakers.size()];
		List<String> chosen = Arrays.asList(speakerlist.split(","));
		for (int i = 0; i < names.length; i++) {
			names[i] = speakers.get(i).getLable();
			checked[i] = chosen.contains(speakers.get(i).getValue());
		}
		new AlertDialog.Builder(this).setTitle(R.string.speaker_select)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A comma goes only between entries, so picks "3" and "7" give "3,7" and
						// no picks give an empty string.
						StringBuilder ids = new StringBuilder();
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								ids.append(ids.length() > 0 ? "," : "").append(speakers.get(i).getValue());
							}
						}
						speakerlist = ids.toString();
						updateSpeakerCount();
					}
				}).show();
	}

	private void updateSpeakerCount() {
		String speakerlistp[] = speakerlist.split(",");
		// an empty list still splits into one empty element
		int size = speakerlist.isEmpty() ? 0 : speakerlistp.length;
		if(size<1) {
			btnSpeakerlist.setText(R.string.speaker_select);
		} else {
			// The plural resource gets size both as its quantity and as its format argument, so
			// "3,7" shows the two-speaker form.
			btnSpeakerlist.setText(getResources().getQuantityString(R.plurals.speaker_plural,
					size, size));
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		onExit();
	}

	@Override
	public void onRightActionButton1Click() {
		doSave();
	}

	/**
	 * The question is checked first and the speaker list second; the post starts only when both
	 * are non-empty, and each failed check shows its own message and leaves the screen open.
	 */
	private void doSave() {
		quetxt = editQue.getText().toString();

		if (quetxt.length() == 0) {
			showMessage(this, R.string.errmsg_que_blank);
		} else {
			if (speakerlist.length() == 0) {
				showMessage(this, R.string.errmsg_speaker_blank);
			} else {
				postMessage();
			}
		}
	}

	private void postMessage() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The keyboard is hidden before the progress dialog appears.
	    imm.hideSoftInputFromWindow(editQue.getWindowToken(), 0);
		showProgressDialog(getString(R.string.insta_loading));

		Thread thread = new Thread(new Runnable() {

			public void run() {
				// Each speaker id is parsed to an int so the JSON array holds numbers, for example
				// "3,7" becomes [3,7].
				JSONArray speakerArray = new JSONArray();
				String speakerArr[] = speakerlist.split(",");
				for (String aSpeakerArr : speakerArr) {
					speakerArray.put(Integer.parseInt(aSpeakerArr));
				}

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("req_id", "1")

					.put("method", "new_live_question")

					.put("agenda_id", "" + scheduleID)

					.put("question_text", quetxt)

					.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID)

					.put("event_id", EventEdgeApplication.EVENT_ID)

					.put("device_key", EventEdgeApplication.DEVICE_KEY)

					.put("speakers", speakerArray)

					.put("udid", DeviceUtil.getUDID(getApplicationContext()))

					.put("source", "D");
					// The request object is sent wrapped in a one-element JSON array.
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jsonObject);

					String url = UrlUtil.EE_BASE_URL + getString(R.string.url_postdata);
					HttpBlockingPostRequest postRequest = new HttpBlockingPostRequest(url);

					String response = postRequest.doPost(null, jsonArray.toString(), 1);

					// A null or empty response counts as failure; otherwise the first array
					// element is reparsed as an object, and only a stat of "1" counts as success.
					if (response != null && response.length() > 0) {
						final JSONArray jsonResp = new JSONArray(response);

						final JSONObject stsObj = new JSONObject(jsonResp.getString(0));
						String stat = stsObj.optString("stat");
						if (stat.equals("1")) {
							// UI work goes through handler because this code runs off the main
							// thread, and each branch stops the progress bar before showing its
							// message. On success the activity stays open and keeps the text.
							handler.post(new Runnable() {
								@Override
								public void run() {
									stopProgressBar();
									showMessage(LiveQuestionActivity.this, R.string.successmsg_que_post);
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									stopProgressBar();
									showMessage(LiveQuestionActivity.this, R.string.errmsg_que_post);
								}
							});
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								stopProgressBar();
								showMessage(LiveQuestionActivity.this, R.string.errmsg_que_post);
							}
						});
					}
				} catch (JSONException e) {
					// A malformed response lands here too and shows the post error.
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopProgressBar();
							showMessage(LiveQuestionActivity.this, R.string.errmsg_que_post);
						}
					});
				}
			}

		});
		thread.start();
	}

	private void onExit() {
		// Typed text brings up a three-way prompt: yes runs doSave without closing the screen, no
		// finishes and drops the text, and cancel stays. With empty text the screen finishes at
		// once.
		quetxt = editQue.getText().toString();

		if (!TextUtils.isEmpty(quetxt)) {
			DialogInterface.OnClickListener alertListenerChk = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						doSave();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// do nothing
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						finish();
						break;
					default:
						// do nothing
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(LiveQuestionActivity.this);
			builder.setMessage(R.string.alert_post_msg)
					.setPositiveButton(R.string.alert_btn_yes, alertListenerChk)
					.setNegativeButton(R.string.alert_btn_cancel, alertListenerChk)
					.setNeutralButton(R.string.alert_btn_no, alertListenerChk).show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		switch (keyCode) {
		// Back is consumed and routed to onExit; other keys return false without calling the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			onExit();
			eventHandled = true;
			break;
		}
		return eventHandled;
	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

}
