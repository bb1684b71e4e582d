/*
 * Runs a chat conversation sync as a queued background job. It takes the event from an eventID
 * extra, with the attendee read from that event's stored preference, or else uses the
 * application's current event and profile. It requests conversations changed since the stored
 * last-modified mark, stores them through ChatDAO, advances the mark and sends a local broadcast.
 * RecentListFragment listens for that broadcast to reload its list. Nothing is broadcast when the
 * request fails or returns no conversations.
 */
package com.ralnevel.android.eventedge.chat;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncChatService extends JobIntentService {

    /**
     * All work for this service must share one job id; enqueueWork always passes this one.
     */
    private static final int JOB_ID = 1;

    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.SYNC_CHAT";


    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SyncChatService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String eventId,attendeeId;
        if(intent.hasExtra("eventID")){
            eventId =  intent.getStringExtra("eventID");
            attendeeId= EventPreferenceUtil.getPreference("profileid",eventId);
        }else {
            eventId = EventEdgeApplication.EVENT_ID;
            attendeeId= EventEdgeApplication.PROFILE_ID;
        }

        try {
            // sync for new conversations
            String lastModified = CommonsDAO.getModified("chat_conversations",eventId);
            boolean onlyNewItems = false;
            // An empty stored mark, or one equal to the empty-date marker, means no earlier sync,
            // so onlyNewItems stays false.
            if (!TextUtils.isEmpty(lastModified) && !lastModified.equals(Constants.EMPTY_DATE_STR)) {
                onlyNewItems = true;
            }

            JSONObject obj = AccountsAPI.syncChatInfo(eventId, attendeeId, lastModified);
            if (obj.optInt("code") == 200) { // API_OK
                JSONArray conversations = obj.optJSONArray("conversations");
                // The mark is advanced and the broadcast sent only when at least one conversation
                // arrived; any exception is printed and swallowed, so the job ends quietly.
                if (conversations != null && conversations.length() > 0) {
                    ChatDAO.insertConversations(conversations,onlyNewItems,attendeeId);
                    CommonsDAO.updateLastModified("chat_conversations",eventId);
                    Intent localIntent = new Intent(BROADCAST_ACTION);
                    LocalBroadcastManager.getInstance(SyncChatService.this).sendBroadcast(localIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
