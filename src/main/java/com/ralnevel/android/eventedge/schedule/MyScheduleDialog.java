/*
 * Shows a confirmation dialog for adding one schedule item to the user's personal schedule or
 * removing it from there, with the mode and item id taken from the fragment arguments. When
 * adding, the dialog offers a reminder checkbox, an add-to-calendar checkbox with a calendar
 * picker, and a warning when the item's time clashes with another. A confirm button starts an
 * AsyncTask that posts the change, either live with a JSON reply or through
 * ScheduleDAO.postMySchedule with no reply, then updates local storage, calendar and alerts and
 * announces the result through LocalBroadcastManager. The dialog and its tasks share preference
 * keys ("addtocal", "selected_calendar_id", "myscheduleReminderChceked", "mySchedule_reminder").
 * The calendar picker is filled only once calendar permission is held, and that can wait until the
 * permission result comes back.
 */
package com.ralnevel.android.eventedge.schedule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Must be created through newInstance, because onCreateDialog reads the item id and the "add" flag
 * from the arguments bundle.
 */
public class MyScheduleDialog extends DialogFragment {


    /**
     * Also used as the JSON key read from server replies, so the reply field and the broadcast
     * extra share one name.
     */
    public static final String EXTRA_SEAT_COUNT = "seat_count";

    public static final String EXTRA_ID = "scheduleId";

    public static final String EXTRA_STATUS = "status";

    /**
     * Receivers should use this constant rather than a literal, since the extra is keyed by this
     * exact string value.
     */
    public static final String EXTRA_REMINDER = "remider";

    /**
     * Action for the local broadcast sent after every add or remove attempt, whether or not the
     * server accepted it.
     */
    public static final String BROADCAST_MYSCHEDULE_ACTION =
            "com.ralnevel.android.eventedge.MyScheduleDialog";

    /**
     * Action for a second broadcast with the same extras as the main one, sent after every add
     * attempt.
     */
    public static final String BROADCAST_MYSCHEDULE_SHARE_ACTION =
            "com.ralnevel.android.eventedge.MyScheduleDialog.Share";
    public static final int STATUS_ADDED = 1;
    public static final int STATUS_ADDED_WITH_SHARE = 2;
    public static final int STATUS_REMOVED = 3;
    /**
     * These three negative sentinels go into the EXTRA_SEAT_COUNT extra so receivers can tell them
     * apart from a real seat count, which is never below zero.
     */
    public static final int NO_SEAT_COUNT_IN_RESPONSE = -1111;
    public static final int RACE_CONDITION = -999;
    public static final int SEAT_ADDED_TO_MYSCHEDULE = -555;
    /**
     * Matched in onRequestPermissionsResult to pick out the calendar permission reply.
     */
    private static final int REQUEST_CALENDAR_PERMISSIONS = 1503;
    public static final String EXTRA_ERROR_MESSAGE = "ErrorMessage";
    public static final String EXTRA_CAL_EVENT_ID = "calEventId";
    /**
     * Set in onCreateDialog and read later by both tasks and by the calendar helpers.
     */
    private String scheduleId;
    private CheckBox cbAddToCalendar;
    private CheckBox cbReminder;
    /**
     * Captured from getContext in onCreateDialog; assertCalenderPermission casts it to Activity,
     * and the tasks keep it after the dialog closes.
     */
    private Context context;
    private View layoutCalendars;
    private AppCompatSpinner spinnerCalendar;
    /**
     * Stays null until showChooseCalendar runs; addToMySchedule reads the spinner only when this
     * is non-null.
     */
    private ArrayList<LableValue> calendarList;

    public MyScheduleDialog() {
        // Required empty public constructor
    }

    /**
     * The framework rebuilds fragments with the no-argument constructor, so the id and mode travel
     * in the arguments bundle and survive recreation. For example, newInstance("42", false) opens
     * the remove flow for item "42".
     */
    public static MyScheduleDialog newInstance(String id, boolean add) {

        MyScheduleDialog fragment = new MyScheduleDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_ID, id);
        args.putBoolean("add", add);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only turns the reminder preference on, writing "1" when the box is checked and the stored
     * value is still 0. Unchecking the box never resets it, so once set it stays set.
     */
    protected void updateScheduleReminder(boolean checked) {
        if(checked &&
                EventPreferenceUtil.getInt("mySchedule_reminder",
                        EventEdgeApplication.EVENT_ID, 0) == 0) {
            EventPreferenceUtil.savePreference("mySchedule_reminder", "1", EventEdgeApplication.EVENT_ID);
        }
    }

    /**
     * Builds one of three dialogs: the add dialog with options, a remove confirmation, or an
     * OK-only notice for items that cannot be removed.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        scheduleId = bundle.getString(EXTRA_ID);
        boolean add = bundle.getBoolean("add");
        context = getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (add) {
            View addToScheduleDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.add_remove_dialog, null);

            cbAddToCalendar = (CheckBox) addToScheduleDialogView.findViewById(R.id.checkBox1);

            cbAddToCalendar.setText(R.string.add_to_cal);
            cbReminder = (CheckBox) addToScheduleDialogView.findViewById(R.id.checkBox2);
            layoutCalendars = addToScheduleDialogView.findViewById(R.id.layoutCalendars);
            layoutCalendars.setVisibility(View.GONE);

            spinnerCalendar = (AppCompatSpinner) addToScheduleDialogView.findViewById(R.id.spinnerCalendar);


            // ScheduleDAO decides per item whether a reminder can be offered; a hidden box still
            // exists and reports its checked state to addToMySchedule.
            if (!ScheduleDAO.canShowReminderOption(scheduleId)) {
                cbReminder.setVisibility(View.GONE);
            } else {
                cbReminder.setVisibility(View.VISIBLE);

                // For example, a stored check of true with "mySchedule_reminder" still at 0 gives
                // an unchecked box.
                boolean isChecked = EventPreferenceUtil.getBoolean("myscheduleReminderChceked", EventEdgeApplication.EVENT_ID);

                if (isChecked && EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0) == 0) {
                    // reminder preference has not been set yet
                    isChecked = false;
                }
                cbReminder.setChecked(isChecked);
            }


            // AlarmUtil's difference is divided by 60,000 to get whole minutes, so 900000 gives
            // "15". Until the reminder preference is set, the label uses a fixed 5.
            if (EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0) != 0) {
                long diff = AlarmUtil.getTimeDifference();
                diff = diff / (60 * 1000);

                cbReminder.setText(getString(R.string.remind_myschedule, String.valueOf(diff)));
            } else {
                cbReminder.setText(getString(R.string.remind_myschedule, String.valueOf(5)));
            }

            // Each toggle is saved at once, even if the user then presses No, so the next dialog
            // opens in the same state.
            cbReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EventPreferenceUtil.savePreference(
                            "myscheduleReminderChceked",
                            CommonUtil.toString(isChecked),
                            EventEdgeApplication.EVENT_ID);
                }
            });
            // When checked, the picker appears at once only if permission is already held.
            // Otherwise a request is started and onRequestPermissionsResult shows the picker.
            // Unchecking only hides the picker and leaves calendarList filled.
            cbAddToCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {

                        if(assertCalenderPermission()) {
                            showChooseCalendar();
                        }

                    } else {


                        layoutCalendars.setVisibility(View.GONE);
                    }

                }
            });

            // Runs after the listener is attached on purpose. Checking the box here fires the
            // listener, which calls showChooseCalendar and fills calendarList. A false value on an
            // unchecked box fires nothing.
            boolean check = hasCalendarPermission() && EventPreferenceUtil.getBoolean("addtocal", EventEdgeApplication.EVENT_ID);


            cbAddToCalendar.setChecked(check);

            // The first two entries are passed to the clash check.
            String[] scheduleTime = ScheduleDAO.getScheduleTime(scheduleId);

            final View txtConflictsMessage = addToScheduleDialogView.findViewById(R.id.txtConflictsMessage);
            if (ScheduleDAO.isTimeClashes(scheduleTime[0], scheduleTime[1])) {
                txtConflictsMessage.setVisibility(View.VISIBLE);

                // The pulse starts 500 ms later so it plays once the dialog is visible instead of
                // while it is still being laid out.
                txtConflictsMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtConflictsMessage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_pulse));

                    }
                }, 500);
            } else {
                txtConflictsMessage.setVisibility(View.GONE);
            }
            // No does nothing beyond the AlertDialog dismissing itself. Only Yes and the optional
            // share button change the schedule.
            builder.setTitle(R.string.add_to_mysc_title)
                    .setView(addToScheduleDialogView)
                    .setMessage(R.string.add_to_mysc_msg)
                    .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addToMySchedule(false);

                        }
                    })
                    .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // The share button appears only when sharing is enabled. It runs the same add path but
            // marks the broadcast status as STATUS_ADDED_WITH_SHARE.
            if (CommonsDAO.isHasSharing(1)) {
                builder.setNeutralButton(R.string.alert_btn_yes_n_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToMySchedule(true);
                    }
                });
            }
        } else {
            // Items that ScheduleDAO reports as added from the backend cannot be removed here, so
            // the user gets only an explanation and an OK button.
            if (!ScheduleDAO.isAddedFromBackend(scheduleId)) {
                builder.setTitle(R.string.remove_from_mysc_title)
                        .setMessage(R.string.remove_From_mySc_msg)
                        .setPositiveButton(R.string.alert_btn_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        removeFromMySchedule();
                                    }
                                })

                        .setNegativeButton(R.string.alert_btn_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                });
            } else {
                builder.setTitle(R.string.remove_from_mysc_title)
                        .setMessage(R.string.remove_From_mySc_msg_not_allowed)
                        .setPositiveButton(R.string.alert_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                });
            }

        }
        return builder.create();
    }

    /**
     * True only when both write and read calendar permissions are granted.
     */
    private boolean hasCalendarPermission() {

        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Empty list: the layout is left as it is and nothing is saved. One calendar: the picker stays
     * hidden and that calendar's id is saved directly. More: the picker is shown with the saved
     * calendar preselected. Example: saved id 7 and ids "3","7","9" give position 1. The last
     * match wins, and position stays 0 when the saved id is 0 or absent.
     */
    private void showChooseCalendar() {
        calendarList = getCalendars();
        if (calendarList.size() > 0) {
            if (calendarList.size() > 1) {
                layoutCalendars.setVisibility(View.VISIBLE);

                int idOfCalendar = SharedPreferenceUtil.getInt("selected_calendar_id", 0);
                int position = 0;
                if (idOfCalendar > 0) {
                    for (int i = 0; i < calendarList.size(); i++) {
                        if (calendarList.get(i).getValue().equals(String.valueOf(idOfCalendar))) {
                            position = i;
                        }
                    }
                }

                spinnerCalendar.setAdapter(new MySpinnerAdapter(getContext(), calendarList));
                spinnerCalendar.setSelection(position);
            } else {
                layoutCalendars.setVisibility(View.GONE);
                // parseInt cannot fail here because getCalendars builds every value with
                // String.valueOf(int).
                SharedPreferenceUtil.putValue(
                        "selected_calendar_id",
                        Integer.parseInt(calendarList.get(0).getValue()));
                SharedPreferenceUtil.save();

            }
        }
    }

    /**
     * The context captured in onCreateDialog is handed over because the task finishes after this
     * dialog has been dismissed.
     */
    private void removeFromMySchedule() {
        RemoveMyScheduleTas scheduleTas = new RemoveMyScheduleTas(scheduleId, context);
        scheduleTas.execute();

    }

    /**
     * Saves the checkbox and calendar choices before starting the task, so the task's calendar
     * lookup and later dialogs see them. The checkbox states are copied into the task at click
     * time.
     */
    private void addToMySchedule(boolean share) {

        EventPreferenceUtil.savePreference("addtocal", cbAddToCalendar.isChecked(), EventEdgeApplication.EVENT_ID);
        SharedPreferenceUtil.putValue("addtocal", cbAddToCalendar.isChecked());
        // calendarList is null when the picker never ran, and the saved calendar id is then left
        // unchanged.
        if (calendarList != null) {
            LableValue selectedCalendar = null;
            if (calendarList.size() == 1) {
                selectedCalendar = calendarList.get(0);
            } else {
                // With an empty list this reads the spinner, which has no adapter, so the null
                // check below skips saving.
                selectedCalendar = (LableValue) spinnerCalendar.getSelectedItem();
            }
            if (selectedCalendar != null) {
                SharedPreferenceUtil.putValue("selected_calendar_id", Integer.parseInt(selectedCalendar.getValue()));
            }
        }
        SharedPreferenceUtil.save();

        // Must run before the task, which passes the reminder choice on to
        // ScheduleDAO.addMySchedule.
        updateScheduleReminder(cbReminder.isChecked());

        AddToMyScheduleTask addToMyScheduleTask = new AddToMyScheduleTask(
                getContext(), share,
                cbReminder.isChecked(),
                cbAddToCalendar.isChecked());
        addToMyScheduleTask.execute();
    }

    /**
     * Reads the id and display name of every calendar from the Android calendar provider. Any
     * exception is printed and whatever rows were read so far are returned, possibly none. Callers
     * reach this only after a permission check, hence the lint suppression.
     */
    @SuppressLint("MissingPermission")
    private ArrayList<LableValue> getCalendars() {
        Cursor cursor = null;
        ArrayList<LableValue> calendars = new ArrayList<LableValue>();
        try {
            ContentResolver cr = context.getContentResolver();

            String[] EVENT_PROJECTION = new String[]{
                    Calendars._ID,                           // 0
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            };
            Uri uri = Calendars.CONTENT_URI;
            cursor = cr.query(uri, EVENT_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    String name = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
                    int id = cursor.getInt(cursor.getColumnIndex(Calendars._ID));
                    calendars.add(new LableValue(name, String.valueOf(id)));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released on success, on an empty result and
            // on an exception.
            DatabaseUtil.closeResource(null, cursor);
        }
        return calendars;
    }

    /**
     * Passes layout resource 0 to the superclass because both getView and getDropDownView inflate
     * their own rows and show only the label.
     */
    public class MySpinnerAdapter extends ArrayAdapter<LableValue> {

        MySpinnerAdapter(Context context, ArrayList<LableValue> models) {
            super(context, 0, models);
        }

        /**
         * Reuses a recycled row when given one and inflates the dropdown layout only for new rows.
         */
        @Override
        public View getDropDownView(int position, @Nullable View row, @NonNull ViewGroup parent) {

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                row = inflater.inflate(R.layout.simple_dropdown_view_item, parent, false);
            }


            LableValue model = getItem(position);

            ((TextView) row.findViewById(R.id.text1)).setText(model.getLable());

            return row;
        }

        /**
         * The same pattern as getDropDownView, with the collapsed-spinner layout.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                row = inflater.inflate(R.layout.simple_list_item, parent, false);
            }


            LableValue model = getItem(position);

            ((TextView) row.findViewById(R.id.text1)).setText(model.getLable());

            return row;
        }
    }

    /**
     * Declared static so it holds only the id and context it is given, not the dialog. The Boolean
     * parameters are not used.
     */
    private static class RemoveMyScheduleTas extends AsyncTask<Boolean, Void, JSONObject> {
        private String scheduleId;
        private Context context;

        RemoveMyScheduleTas(String scheduleId, Context context) {
            this.scheduleId = scheduleId;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * With "available_seat" on, the live call returns the server's JSON. Otherwise
         * postMySchedule runs and null is returned, which onPostExecute treats as success.
         */
        @Override
        protected JSONObject doInBackground(Boolean... voids) {
            JSONObject response = null;
            if (EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID)) {

                response = ScheduleDAO.postMyScheduleLive(scheduleId, "removeMySchedule");
            } else {
                ScheduleDAO.postMySchedule(context, scheduleId, "removeMySchedule");
            }
            return response;
        }

        /**
         * Success means a null reply, a reply without "code", or code 200; only then are the
         * alert, calendar entry and stored item removed. Example: {"code":200,"seat_count":12}
         * removes the item and broadcasts STATUS_REMOVED with seat count 12. A non-200 reply
         * leaves local data untouched and has no status extra.
         */
        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            Intent intentBroadcast = new Intent(BROADCAST_MYSCHEDULE_ACTION);
            if (response == null || !response.has("code")
                    || (response.has("code") ? response.optInt("code") == 200 : false)) {

                ScheduleDAO.removeAlertNotification(context, scheduleId);
                int id = ScheduleDAO.getCalendarEventID(scheduleId);
                // A calendar event id of 0 or less means no calendar entry was stored, so nothing
                // is deleted.
                if (id > 0) {
                    ScheduleDAO.deleteCalendarEntry(context, id);
                }

                ScheduleDAO.removeMySchedule(scheduleId);

                intentBroadcast.putExtra(MyScheduleDialog.EXTRA_ID, scheduleId);
                intentBroadcast.putExtra(EXTRA_STATUS, STATUS_REMOVED);
                FlurryAgent.logEvent("RemoveFromMySchedule", null);
                AnalyticsUtil.logEvent("RemoveFromMySchedule", null);
            }


            // Seat extras are added only for a JSON reply. Code 2058 passes the code itself plus
            // the server message. Other replies without "seat_count" get
            // NO_SEAT_COUNT_IN_RESPONSE. The broadcast is sent in every case.
            if (response != null) {
                if (response.has(EXTRA_SEAT_COUNT)) {
                    intentBroadcast.putExtra(EXTRA_SEAT_COUNT, response.optInt(EXTRA_SEAT_COUNT));
                } else {
                    if (response.optInt("code") == 2058) {
                        intentBroadcast.putExtra(EXTRA_SEAT_COUNT, response.optInt("code"));
                        intentBroadcast.putExtra(EXTRA_ERROR_MESSAGE, response.optString("message"));
                    } else {
                        intentBroadcast.putExtra(EXTRA_SEAT_COUNT, NO_SEAT_COUNT_IN_RESPONSE);
                    }
                }
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);
        }
    }

    /**
     * An inner class, unlike the remove task, because onPostExecute reads the dialog's scheduleId
     * and cbReminder when the task finishes.
     */
    private class AddToMyScheduleTask extends AsyncTask<Void, Void, JSONObject> {
        private final Context context;
        private final boolean reminderChecked;
        private final boolean addToCalendarChecked;
        private boolean share;


        AddToMyScheduleTask(Context context, boolean share, boolean reminderChecked, boolean addToCalendarChecked) {
            this.context = context;
            this.share = share;
            this.reminderChecked = reminderChecked;
            this.addToCalendarChecked = addToCalendarChecked;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same split as the remove task: a live reply when "available_seat" is on, otherwise null,
         * which counts as success.
         */
        @Override
        protected JSONObject doInBackground(Void... voids) {

            JSONObject response = null;
            if (EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID)) {

                response = ScheduleDAO.postMyScheduleLive(scheduleId, "addMySchedule");

            } else {
                ScheduleDAO.postMySchedule(context, scheduleId, "addMySchedule");
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            Intent intentBroadcast = new Intent(BROADCAST_MYSCHEDULE_ACTION);
            Bundle extras = new Bundle();

            // Same success rule as removal. A calendar event is created only when the box was
            // checked and ScheduleDAO returns a calendar id above 0; otherwise calEntryId stays
            // null and the item is stored without one.
            if (response == null || !response.has("code")
                    || (response.has("code") ? response.optInt("code") == 200 : false)) {

                String calEntryId = null;
                int defaultCalendar = -1;
                if ((addToCalendarChecked) && (defaultCalendar = ScheduleDAO.listSelectedCalendars(context)) > 0) {

                    calEntryId = ScheduleDAO.makeNewCalendarEntry(context, defaultCalendar, scheduleId);
                }
                ScheduleDAO.addMySchedule(context, scheduleId, calEntryId, reminderChecked);
                extras.putString(EXTRA_CAL_EVENT_ID, calEntryId);
                extras.putString(EXTRA_ID, scheduleId);
                // Read from the live checkbox at completion time, while ScheduleDAO got the
                // reminderChecked value captured at click time.
                extras.putBoolean(EXTRA_REMINDER, cbReminder.isChecked());
                extras.putInt(EXTRA_STATUS, share ? STATUS_ADDED_WITH_SHARE : STATUS_ADDED);
                FlurryAgent.logEvent("AddToMySchedule", null);
                AnalyticsUtil.logEvent("AddToMySchedule", null);
            }


            // A reply's "seat_count" wins. Without it, code 2056 maps to RACE_CONDITION and code
            // 200 to SEAT_ADDED_TO_MYSCHEDULE; other codes add no seat extra. Example:
            // {"code":2056} fails the success check, so nothing is stored and receivers get seat
            // count -999 and no status.
            if (response != null) {
                int code = response.optInt("code");

                if (response.has(EXTRA_SEAT_COUNT)) {
                    extras.putInt(EXTRA_SEAT_COUNT, response.optInt(EXTRA_SEAT_COUNT));
                } else {
                    if (code == 2056) {
                        extras.putInt(EXTRA_SEAT_COUNT, RACE_CONDITION);
                    } else if (code == 200) {
                        extras.putInt(EXTRA_SEAT_COUNT, SEAT_ADDED_TO_MYSCHEDULE);
                    }
                }
            }


            // Both broadcasts carry the same extras, even when share is false; a receiver of the
            // share action can check EXTRA_STATUS for STATUS_ADDED_WITH_SHARE.
            intentBroadcast.putExtras(extras);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);

            Intent intentBroadcastFbShare = new Intent(BROADCAST_MYSCHEDULE_SHARE_ACTION);
            intentBroadcastFbShare.putExtras(extras);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcastFbShare);


        }
    }

    /**
     * Returns true and asks nothing unless both write and read calendar permissions are denied. In
     * that case it shows the rationale dialog first when Android asks for one, otherwise requests
     * at once, and returns false so the caller waits for onRequestPermissionsResult. The
     * fragment's own requestPermissions sends the reply to this fragment.
     */
    protected boolean assertCalenderPermission() {
        final String[] permissionsForCalendar = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.WRITE_CALENDAR) || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.READ_CALENDAR)) {

                // Explain to the user why calendar access is needed
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_calendar_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                requestPermissions(permissionsForCalendar, REQUEST_CALENDAR_PERMISSIONS);
                            }
                        }).setCancelable(false)
                        .create();
                alert.show();


            } else {

                requestPermissions(permissionsForCalendar, REQUEST_CALENDAR_PERMISSIONS);
            }
            return false;
        }


        return true;
    }

    /**
     * Only grantResults[0] is checked, which is WRITE_CALENDAR, the first permission requested.
     * When denied, the box is unchecked, and that also hides the picker through its listener. If
     * Android no longer offers a rationale, such as after "don't ask again", a dialog explains how
     * to grant access; otherwise a short toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALENDAR_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    showChooseCalendar();

                } else {

                    cbAddToCalendar.setChecked(false);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.schedule_calendar_permission_denied_title)
                                .setMessage(getString(R.string.schedule_calendar_permission_denied_message) +
                                        getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create().show();

                    } else {
                        Toast.makeText(getActivity(), R.string.schedule_calendar_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                    }

                }

                break;
            }
            default:
                // Other request codes go to the default fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
