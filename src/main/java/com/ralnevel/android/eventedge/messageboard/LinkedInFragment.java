/*
 * Signs the user in to LinkedIn through LinkedinDialog and posts text shares with the resulting
 * OAuth access token. onActivityCreated builds the API client factory and takes the host activity
 * as the login callback. share posts in the background only when the saved per-event login flag is
 * set and a token is held in memory; otherwise it starts doLogin. The dialog hands a verifier to
 * verifyListener, and GetVerify exchanges it for a token, loads the profile and reports through
 * the callback. The text given to share is kept, but after a login it is posted only when share is
 * called again.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.schema.Person;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.LinkedinDialog;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LinkedInFragment extends Fragment {

    public static final String OAUTH_CALLBACK_HOST = "litestcalback";
    public static final String TAG = LinkedInFragment.class.getSimpleName();



    /**
     * Null until GetVerify succeeds and held only in memory, so a recreated fragment starts
     * without it even if the saved login flag is set.
     */
    private LinkedInAccessToken accessToken = null;
    private LinkedInApiClientFactory factory;
    private LinkedInApiClient client;
    private LinkedInLoginCallback callback;

    private String textToShare;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        factory = LinkedInApiClientFactory.newInstance(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY, Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
        // The cast throws ClassCastException unless the host activity implements
        // LinkedInLoginCallback.
        callback= (LinkedInLoginCallback) getActivity();
    }

    /**
     * Skips the dialog only when both the saved flag and an in-memory token exist; if either is
     * missing, login starts again.
     */
    public void doLogin() {
        if (CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID) && accessToken != null)
            return;

        ProgressDialog progressDialog = createProgressDialog();

        LinkedinDialog dialog = new LinkedinDialog(getActivity(), progressDialog);
        // Back dismisses the dialog and reports a failed login with empty data; the listener
        // returns true for every key.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    callback.onLinkedInLogin(false, "");
                }
                return true;
            }
        });
        dialog.show();
        // The verifier listener is attached after show, and the progress dialog is shown on top
        // until the login dialog takes over.
        dialog.setVerifierListener(verifyListener);
        progressDialog.show();
    }

    public interface LinkedInLoginCallback {
        public void onLinkedInLogin(boolean login, String data);
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.insta_loading));
        progressDialog.setCancelable(true);
        return progressDialog;
    }


    /**
     * When logged in, null or empty text posts nothing and gives no callback.
     */
    public void share(String text) {
        this.textToShare = text;

        if (CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID) && accessToken != null) {
            if (textToShare != null && !textToShare.equalsIgnoreCase(""))
                new PostOnLinkedIn().execute();
        } else {
            doLogin();
        }
    }


    private LinkedinDialog.OnVerifyListener verifyListener = new LinkedinDialog.OnVerifyListener() {

        // Only the exception from starting the task is caught here; results and failures of the
        // exchange arrive in GetVerify.onPostExecute.
        public void onVerify(String verifier) {
            try {
                Log.i("LinkedinSample", "verifier: " + verifier);

                new GetVerify().execute(new String[]{verifier});
            } catch (Exception e) {
                Log.i("LinkedinSample", "error to get verifier");
                e.printStackTrace();
            }
        }
    };

    /**
     * Token exchange and profile fetch are network calls, so they run off the main thread. A null
     * or empty verifier yields a null Person, which reports failure.
     */
    private class GetVerify extends AsyncTask<String, Void, Person> {
        @Override
        protected Person doInBackground(String... params) {
            Person p = null;

            if (params[0] != null && params[0].length() > 0) {
                // The exchange uses the OAuth service and token held statically by LinkedinDialog,
                // pairing this verifier with the dialog's earlier step.
                accessToken = LinkedinDialog.oAuthService.getOAuthAccessToken(LinkedinDialog.liToken, params[0]);

                LinkedinDialog.factory.createLinkedInApiClient(accessToken);
                // The fragment's own factory builds the client kept for later calls.
                client = LinkedInFragment.this.factory.createLinkedInApiClient(accessToken);
                p = client.getProfileForCurrentUser();
            }
            return p;
        }

        @Override
        protected void onPostExecute(Person p) {
            super.onPostExecute(p);

            if (p != null) {
                // The per-event flag saved here, together with accessToken, is what doLogin and
                // share check.
                CommonUtil.saveIsLinkedInLogin(true,EventEdgeApplication.EVENT_ID);
                callback.onLinkedInLogin(true,p.getId());
            } else {
                callback.onLinkedInLogin(false,"");
            }

        }
    }


    /**
     * Posts textToShare as an XML share; accessToken must be set, which share checks before
     * starting this task.
     */
    private class PostOnLinkedIn extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {


            try {
                OAuthConsumer consumer;
                consumer = new CommonsHttpOAuthConsumer(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY, Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
                consumer.setTokenWithSecret(accessToken.getToken(), accessToken.getTokenSecret());

                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://api.linkedin.com/v1/people/~/shares");
                try {
                    // Signing errors are only printed; the request is still built and sent.
                    consumer.sign(post);
                } catch (OAuthMessageSignerException e) {
                    e.printStackTrace();
                } catch (OAuthExpectationFailedException e) {

                    e.printStackTrace();
                } catch (OAuthCommunicationException e) {
                    e.printStackTrace();
                }
                post.setHeader("content-type", "text/XML");


                // the shared text is escaped so it cannot break the XML body
                String xml = "<share>" +
                                "<comment>" +
                                        TextUtils.htmlEncode(textToShare) +
                                        "</comment>" +
                                        "<visibility><code>anyone</code></visibility>" +
                                        "</share>";


                StringEntity entity;
                try {
                    entity = new StringEntity(xml);
                    post.setEntity(entity);
                    // Success means execute returned without an exception; the HTTP status is not
                    // inspected.
                    client.execute(post);
                    return true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any caught failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isShared) {
            super.onPostExecute(isShared);
            // The outcome is only logged; the host activity is not told.
            if (isShared)
                Log.d(TAG,  " Linkedin Shared sucessfully");
            else
                Log.d(TAG,  " Linkedin Sharing Failed");
        }
    }


}
