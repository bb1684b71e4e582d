/*
 * Keeps the device's OneSignal tags in step with the local SQLite data about events, attendee
 * groups and profiles. Tag names are built in one place: "event_<id>_<language code>",
 * "group_<id>_<language code>" and "ec<eventId>", and the "ec" tag carries the profile as its
 * value. Send and delete paths build names the same way so that deletions hit tags sent earlier.
 * Most methods read a table with rawQuery, collect tag names and hand them to OneSignal in a
 * batch, printing and swallowing any exception and closing the cursor in finally. registerAPIDtoEE
 * instead reports the OneSignal user id to the backend once per event and keeps it as an event
 * preference after success.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

public class OneSignalUtil {
    /**
     * Both event_preferences queries bind pref_name as an argument; this one returns only event
     * ids, and the next one also returns the stored value.
     */
    public static final String GET_ALL_REGISTERED_EVENTS = "SELECT fk_event_id FROM event_preferences WHERE pref_name = ?";
    public static final String GET_ALL_LOGGED_IN_PROFILES = "SELECT fk_event_id,pref_value FROM event_preferences WHERE pref_name =  ?";
    /**
     * Only groups with status 'A' count as joined; the next query returns every group with its
     * status, so a caller can tell joined groups from left ones.
     */
    public static final String GET_ALL_LOGGED_IN_GROUPS = "SELECT fk_group_id FROM my_attendee_groups WHERE status ='A'  ";
    public static final String GET_ALL_IN_GROUPS = "SELECT fk_group_id, status FROM my_attendee_groups  ";

    /**
     * Sends a tag for each group row with status "A" and deletes the tag for each row with "D";
     * any other status is skipped. A tag's value equals its name, so group "7" with language code
     * "en" becomes group_7_en=group_7_en. Each batch goes to OneSignal only when it is non-empty,
     * so an empty table makes no call.
     */
    public static void sendAndDeleteGroupTags() {
        Cursor cursor = null;
        try {
            Collection<String> keysToDelete = new ArrayList<>();
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_ALL_IN_GROUPS, null);
            JSONObject keysToSend = new JSONObject();
            ArrayList<String> keysToDeleteString = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    // The language code comes from the current event, not from the group row.
                    String tag = OneSignalUtil.getGroupSubscriptionTag(cursor.getString(0));

                    if (cursor.getString(1).equalsIgnoreCase("A")) {
                        keysToSend.put(tag, tag);
                    } else if (cursor.getString(1).equalsIgnoreCase("D")) {
                        keysToDeleteString.add(tag);
                    }

                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Group TAG: " + Arrays.toString(keysToDelete.toArray()));
            }
            if (keysToSend.length() > 0) {
                Log.d("OneSignal", keysToSend.toString());
                OneSignal.sendTags(keysToSend);
            }
            if (keysToDeleteString.size() > 0) {
                Log.d("OneSignal", keysToDeleteString.toString());
                OneSignal.deleteTags(keysToDeleteString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Clears tags for the event in use: profile tags for every event with a "profileid"
     * preference, the event tag only for EventEdgeApplication.EVENT_ID, and group tags for every
     * active group. An exception in any step skips the steps after it.
     */
    public static void deleteAllCurrentEventTags() {
        Cursor cursor = null;
        try {
            Collection<String> keysToDelete = new ArrayList<>();
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_ALL_LOGGED_IN_PROFILES, new String[]{"profileid"});
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is fk_event_id, so this rebuilds the same "ec"+eventId name that
                    // setProfileTag sends.
                    String tag = "ec" + cursor.getString(0);
                    keysToDelete.add(tag);

                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(keysToDelete.toArray()));
            }
            OneSignal.deleteTags(keysToDelete);

            //DELETE EVENT ID TAG
            Collection<String> deleteEventtags = new ArrayList<>();
            // The name is rebuilt with the language selected now, so it matches the sent tag only
            // if that selection is unchanged.
            String deviceKey = getEventSubscriptionTag(EventEdgeApplication.EVENT_ID);
            deleteEventtags.add(deviceKey);

            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting event TAG: " + Arrays.toString(deleteEventtags.toArray()));
            }
            OneSignal.deleteTags(deleteEventtags);

            //DELETE GROUP TAGS
            Collection<String> deleteTags = new ArrayList<>();
            cursor = database.rawQuery(GET_ALL_LOGGED_IN_GROUPS, null);
            if (cursor.moveToFirst()) {
                do {
                    String tag = OneSignalUtil.getGroupSubscriptionTag(cursor.getString(0));
                    deleteTags.add(tag);

                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Group TAG: " + Arrays.toString(deleteTags.toArray()));
            }
            OneSignal.deleteTags(deleteTags);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }



    /**
     * First asks OneSignal for every tag on the device and deletes each one. It then also deletes
     * the profile, event and group tags derived from the database, taking event tags from every
     * event that has a "device_key" preference rather than only the current one.
     */
    public static void deleteAllTags() {
        Cursor cursor = null;
        try {
            // The SDK hands the tags to this handler, and the database-driven deletions below go
            // ahead without waiting for it.
            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    Log.d("OneSignalUtil", tags.toString());
                    Iterator<String> keys = tags.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Object value = tags.get(key);
                            // Keys are deleted one by one, and a failure on one key is swallowed
                            // so the remaining keys are still deleted.
                            OneSignal.deleteTag(key);
                        } catch (Exception e) {

                        }
                    }
                }
            });

            Collection<String> keysToDelete = new ArrayList<>();
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_ALL_LOGGED_IN_PROFILES, new String[]{"profileid"});
            if (cursor.moveToFirst()) {
                do {
                    String tag = "ec" + cursor.getString(0);
                    keysToDelete.add(tag);

                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(keysToDelete.toArray()));
            }
            OneSignal.deleteTags(keysToDelete);

            //DELETE EVENT ID TAG
            Collection<String> deleteEventtags = new ArrayList<>();
            // Column 0 is the fk_event_id of rows whose pref_name is "device_key", so one event
            // tag is built per such event.
            cursor = database.rawQuery(GET_ALL_REGISTERED_EVENTS, new String[]{"device_key"});

            if (cursor.moveToFirst()) {
                do {
                    String deviceKey = getEventSubscriptionTag(cursor.getString(0));
                    deleteEventtags.add(deviceKey);

                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting event TAG: " + Arrays.toString(deleteEventtags.toArray()));
            }
            OneSignal.deleteTags(deleteEventtags);

            //DELETE GROUP TAGS
            Collection<String> deleteTags = new ArrayList<>();
            cursor = database.rawQuery(GET_ALL_LOGGED_IN_GROUPS, null);
            if (cursor.moveToFirst()) {
                do {
                    String tag = OneSignalUtil.getGroupSubscriptionTag(cursor.getString(0));
                    deleteTags.add(tag);

                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Group TAG: " + Arrays.toString(deleteTags.toArray()));
            }
            OneSignal.deleteTags(deleteTags);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Removes both tags for one event, the language-suffixed event tag and the "ec" profile tag.
     * Errors are printed, not thrown.
     */
    public static void deleteTag(String eventId) {
        try {
            String deviceKey = OneSignalUtil.getEventSubscriptionTag(eventId);
            OneSignal.deleteTag(deviceKey);
            String profileTag = "ec" + eventId;
            OneSignal.deleteTag(profileTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag's value is its own name, while setProfileTag stores the profile as the value.
     */
    public static void setEventTag(String eventId) {
        String deviceKey = OneSignalUtil.getEventSubscriptionTag(eventId);
        OneSignal.sendTag(deviceKey, deviceKey);
    }

    public static void setProfileTag(String eventId, String profile) {
        String tag = "ec" + eventId;
        OneSignal.sendTag(tag, profile);
    }

    /**
     * One-time cleanup that runs only when a push user id is stored and the cleared flag is not
     * yet set; it is synchronized so two callers cannot run it at once. For every row in
     * event_master both tags are first sent with value "0", and then both lists are deleted in
     * batches.
     */
    public synchronized static void deleteAllPreviousTagsIfAny() {
        if (SharedPreferenceUtil.contains("userIdPush")
                && !SharedPreferenceUtil.contains("key_one_signal_tag_cleared")) {
            boolean isCleared = false;
            Cursor cursor = null;
            try {
                Collection<String> keysToDelete = new ArrayList<>();
                Collection<String> deviceKeyToDelete = new ArrayList<>();
                SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
                cursor = database.rawQuery("SELECT event_id FROM event_master", null);
                if (cursor.moveToFirst()) {
                    do {
                        String eventId = cursor.getString(0);
                        String tag = "ec" + eventId;
                        keysToDelete.add(tag);
                        String deviceKey = getEventSubscriptionTag(eventId);
                        deviceKeyToDelete.add(deviceKey);
                        OneSignal.sendTag(tag, "0");
                        OneSignal.sendTag(deviceKey, "0");
                        // This is set on the first row, so a failure on a later row still marks
                        // the cleanup done.
                        isCleared = true;
                    } while (cursor.moveToNext());
                }
                if (EventEdgeApplication.isInDebug) {
                    Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(keysToDelete.toArray()));
                }
                OneSignal.deleteTags(keysToDelete);
                OneSignal.deleteTags(deviceKeyToDelete);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
            // With an empty event_master the flag stays unset, and the cleanup runs again on the
            // next call.
            if (isCleared) {
                SharedPreferenceUtil.putValue("key_one_signal_tag_cleared", true);
                SharedPreferenceUtil.save();
            }
        }
    }

    /**
     * Waits for OneSignal's ids, then compares the user id with the one saved for this event. The
     * backend is called only if none is saved or the saved one differs, and the call runs on the
     * shared thread pool rather than in the callback.
     */
    public static void registerAPIDtoEE(final String eventId) {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String userId, String registrationId) {
                final String preference = EventPreferenceUtil.getPreference("onesignal_apid", eventId);
                if (TextUtils.isEmpty(preference) || !preference.equals(userId)) {
                    EventEdgeApplication.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = AccountsAPI.registerApID(userId, eventId);
                                // The id is saved only when the response has code 200 and echoes
                                // the same apid, so any failure leaves the preference unchanged
                                // and the next call retries.
                                if (json.optInt("code") == 200 && json.optString("apid").equals(userId)) {
                                    EventPreferenceUtil.savePreference("onesignal_apid", userId, eventId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    public static String getEventSubscriptionTag(String eventId) {
        // Uses the language selected for that event.
        return getEventSubscriptionTag(eventId, LanguagesDAO.getSelectedLanguage(eventId));
    }

    public static String getEventSubscriptionTag(String eventId, int languageId) {
        // The language id is turned into a code through LanguagesDAO; for example, event "42" with
        // a code of "en" gives "event_42_en".
        return "event_" + eventId + "_" + LanguagesDAO.getSelectedLanguageCode(String.valueOf(languageId));
    }

    public static String getGroupSubscriptionTag(String groupId) {
        // Unlike the event tag, this uses the language selected for the current
        // EventEdgeApplication.EVENT_ID, whichever event the group belongs to.
        return getGroupSubscriptionTag(groupId, LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID));
    }

    public static String getGroupSubscriptionTag(String groupId, int languageId) {
        return "group_" + groupId + "_" + LanguagesDAO.getSelectedLanguageCode(String.valueOf(languageId));
    }

}
