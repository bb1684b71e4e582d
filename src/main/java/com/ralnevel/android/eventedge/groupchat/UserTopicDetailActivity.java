/*
 * Shows one chat group's topic screen: a SocialStreamFragment lists the group's feed, and a
 * composer with a text box and an optional photo posts new items to it. Sending runs AddFeedTask,
 * which uploads the chosen image first and then adds the feed item tagged with the group's row id
 * and type. On success the fragment is told to refresh over LocalBroadcastManager, and search text
 * reaches it the same way. The field imagePath is shared by the photo chooser, the cancel button
 * and the post task. Edits started from the feed come back through a receiver and
 * onActivityResult.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserTopicDetailActivity extends BaseActivity implements CustomSearchView.SearchViewListener, View.OnClickListener, ChoosePhotoFragment.OnPhotoChooseListener {

    /**
     * Request code for SocialStreamPostActivity; results with this code are rebroadcast to the
     * feed as refresh actions.
     */
    private static final int REQUEST_POST_DIALOG = 1002;
    private String rowId;
    private String title;
    /**
     * Pixel edge of the square photo preview, read from a dimension resource in findAllViews.
     */
    private int size;
    private ImageView imageSocialSharePreview;
    private String groupType;
    /**
     * Request code for AddUserGroupActivity; a RESULT_OK with this code closes this screen as
     * well.
     */
    private int REQ_EDIT_GROUP = 101;
    private ImageView btnGo;
    private CustomEditText edtMessage;
    private View view;
    private ImageView imgCancel;
    private CustomSearchView searchView;
    /**
     * Local path of the photo attached to the next post, or null when none is attached; cleared by
     * the cancel button and after a successful post.
     */
    private String imagePath;
    protected ProgressDialog pd;
    /**
     * Upper bound on the trimmed comment length: 280 characters pass and 281 are rejected with a
     * toast.
     */
    protected static final int MAX = 280;
    /**
     * Holds the pending debounced search so the next keystroke can cancel it.
     */
    private Timer timer;
    /**
     * Handles edit requests sent under the SocialStreamActivity.BROADCAST_ACTION name. It only
     * receives while the screen is resumed, since onResume registers it and onPause unregisters
     * it.
     */
    private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable("extra_action");
                // Adds the extra_feature_id value to the received extras, so it is forwarded to
                // the post screen with everything else.
                bundle.putInt("extra_feature_id",46);
                if (action != null) {
                    switch (action) {
                        case Edit:
                            // Opens the post editor with the group's type and row id plus all
                            // received extras; its result returns through onActivityResult as
                            // REQUEST_POST_DIALOG.
                            Intent nIntent = new Intent(UserTopicDetailActivity.this, SocialStreamPostActivity.class);
                            nIntent.putExtra("group_type", groupType);
                            nIntent.putExtra("row_id", rowId);
                            nIntent.putExtras(bundle);
                            startActivityForResult(nIntent, REQUEST_POST_DIALOG);
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The group fields are only read when the launching intent carries group_type; otherwise
        // rowId, groupType and title stay null.
        Bundle extras = getIntent().getExtras();
        boolean visibility = false;
        if (extras != null && extras.containsKey("group_type")) {
            rowId = extras.getString("row_id");
            groupType = extras.getString("group_type");
            title = extras.getString("row_title");
            visibility = extras.getBoolean("visibility");
        }
        // Restores the path of a photo that was attached before the activity was recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("arg_bitmap_path")) {
                imagePath = savedInstanceState.getString("arg_bitmap_path");
                Bitmap bp = ScalingUtilities.decodeFromFile(imagePath, size, size, ScalingUtilities.ScalingLogic.CROP);
                setPreviewBitmap(bp);
            }
        }
        // Inflate your custom layout
        ViewGroup container = getMiddleContent();
        // With a non-null root, inflate attaches the layout to the container and returns the
        // container itself, so view is the middle content group, not the topic layout.
        view = LayoutInflater.from(this).inflate(R.layout.topic_detail_list, container);
        // The add-user action button is shown only when the caller passes visibility as true.
        if (visibility)
            setRightActionBtn1Resource(R.attr.add_user_group, false, true);
        setBackButton();
        setModuleName(title);
        HashMap<String, String> map = new HashMap<>();
        // String.valueOf turns a missing row id into the text "null" rather than failing.
        map.put("group_id", String.valueOf(rowId));
        // Logs the same event name and group id map to both analytics services.
        AnalyticsUtil.logEvent("UserChatDetail", map);
        FlurryAgent.logEvent("UserChatDetail", map);
        // Must run after the inflate above, because the lookups in findAllViews search inside
        // view.
        findAllViews();
    }

    private void findAllViews() {
        btnGo = (ImageView) view.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(this);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
        edtMessage = (CustomEditText) view.findViewById(R.id.editComment);
        edtMessage.setHint(R.string.hint_write_comment);
        // The cancel icon and preview image are looked up on the whole activity rather than inside
        // view.
        imgCancel = (ImageView) findViewById(R.id.imageCancel);
        imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);
        LinearLayout errorView = (LinearLayout) view.findViewById(R.id.chatErrorView);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setHint(getString(R.string.search_hint));
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
        imgCancel.setOnClickListener(this);
        imageSocialSharePreview.setOnClickListener(this);
        // The preview edge is used for both the width and the height of the chooser's thumbnail.
        size = getResources().getDimensionPixelSize(R.dimen.user_chat_image_preview_size);
        edtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ChoosePhotoFragment f = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, size, size);
        // The photo chooser is replaced on every call and registered under a tag, which
        // getChoosePhotoFragment later uses to find it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.socialChoosePhotoFragment, f, "ChoosePhotoFragment").commit();
        // The feed fragment is only added when none is in topic_content yet, so a restored
        // fragment is not duplicated. The transaction begun earlier is committed only in this
        // branch.
        if (getSupportFragmentManager().findFragmentById(R.id.topic_content) == null)
            ft.add(R.id.topic_content, SocialStreamFragment.newInstance(getIntent().getExtras(), SocialStreamFragment.SocialTab.All)).commit();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnGo:
                // Validation uses the trimmed text, so a message of only spaces counts as empty.
                String commentText = edtMessage.getText().toString().trim();
                hideKeyBoard(edtMessage.getWindowToken());
                // A post needs text or a photo; a photo alone with an empty box is accepted.
                if (TextUtils.isEmpty(commentText) && TextUtils.isEmpty(imagePath)) {
                    edtMessage.setError(getString(R.string.error_enter_comment));
                    edtMessage.requestFocus();
                    return;
                }
                if (commentText.length() > MAX) {
                    Toast.makeText(UserTopicDetailActivity.this, getString(R.string.groupchat_max_char_limit, MAX), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (edtMessage.getError() != null)
                    edtMessage.setError(null);
                // The post task starts only when CommonsDAO reports either feature number;
                // otherwise the click does nothing beyond the checks above.
                if (CommonsDAO.hasFeature(39) || CommonsDAO.hasFeature(46)) {
                    new AddFeedTask().execute(edtMessage.getText().toString());
                }
                break;
            case R.id.imageCancel:
                // Detaching the photo hides the cancel icon, forgets the path and restores the
                // placeholder image.
                imgCancel.setVisibility(View.GONE);
                imagePath = null;
                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                btnGo.setEnabled(true);
                break;
            case R.id.imageSocialSharePreview:
                ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
                if (choosePhotoFragment != null) {
                    choosePhotoFragment.chooseNewPhoto(this);
                }
                break;
        }

    }

    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    /**
     * Does nothing for a null bitmap, so a failed decode leaves the current preview and the cancel
     * icon as they were.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageSocialSharePreview.setImageBitmap(bitmap);
            imageSocialSharePreview.startAnimation(AnimationUtils.loadAnimation(UserTopicDetailActivity.this, R.anim.photo_load));
            imgCancel.setVisibility(View.VISIBLE);
            imgCancel.startAnimation(AnimationUtils.loadAnimation(UserTopicDetailActivity.this, R.anim.photo_load));
        }
    }

    /**
     * Posts the composer contents. onPreExecute blocks input with the dialog and a disabled send
     * button, doInBackground performs the network calls, and onPostExecute resets the composer or
     * shows the error.
     */
    private class AddFeedTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * The new item is sent with parent id 0, both for the media upload and the feed call.
         */
        private int parentId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.msg_loading_while_posting);
            btnGo.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            String imageBase64 = null;
            String imageName = null;
            JSONObject tokenJson = null;
            // The image is Base64-encoded and uploaded first. Its server name is kept only when
            // the response code is 200, so if encoding or upload fails, imageName stays null and
            // the text is still posted without an image.
            if (!TextUtils.isEmpty(imagePath)) {
                imageBase64 = CommonUtil.getBitmapInBase64(imagePath);
                if (!TextUtils.isEmpty(imageBase64)) {
                    tokenJson = SocialStreamAPI.uploadMedia(imageBase64, parentId);
                    if (tokenJson != null && tokenJson.optInt("code") == 200) {
                        imageName = tokenJson.optString("name");
                    }
                }
            }
            // Returns the feed API's JSON response; onPostExecute reads its code field to decide
            // between success and error.
            return SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, params[0], parentId, imageName, rowId, groupType);
        }


        @Override
        protected void onPostExecute(JSONObject rootObject) {
            super.onPostExecute(rootObject);
            btnGo.setEnabled(true);
            stopProgressDialog();
            // Code 200 clears the text, the photo and the search box, then broadcasts Action.New
            // so the feed fragment reloads.
            if (rootObject.optInt("code") == 200) {
                btnGo.setEnabled(true);
                edtMessage.setText("");
                imagePath = null;
                imgCancel.setVisibility(View.GONE);
                imageSocialSharePreview.setImageResource(R.drawable.ic_action_photo_camera);
                searchView.setText("");
                Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                intent.putExtra("extra_action", SocialStreamAdapter.Action.New);
                LocalBroadcastManager.getInstance(UserTopicDetailActivity.this).sendBroadcast(intent);
            } else {
                // Any other code is passed to ErrorsDAO to display as a snackbar over the content
                // area.
                ErrorsDAO.showSnackbarError(UserTopicDetailActivity.this, getMiddleContent(), rootObject);
            }

        }
    }

    /**
     * Called by ChoosePhotoFragment once a photo is picked. The stored path is what AddFeedTask
     * later uploads.
     */
    @Override
    public void onImageSelect(Bitmap bitmap, String imagePath) {
        this.imagePath = imagePath;
        setPreviewBitmap(bitmap);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        // Passes the group id and name to the member editor; a RESULT_OK from it finishes this
        // screen in onActivityResult.
        Intent addUserGroupActivityIntent = new Intent(this, AddUserGroupActivity.class);
        addUserGroupActivityIntent.putExtra(AddUserGroupActivity.GROUPID, String.valueOf(rowId));
        addUserGroupActivityIntent.putExtra(AddUserGroupActivity.GROUP_NAME, title);
        startActivityForResult(addUserGroupActivityIntent, REQ_EDIT_GROUP);
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * Because view is the middle container, this removes the whole topic layout, search box and
     * composer included, and leaves only an ErrorView.
     */
    public void setErrorView() {
        if (view != null) {
            ViewGroup vg = (ViewGroup) view;
            vg.removeAllViews();
            vg.addView(new ErrorView(this));
        }
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Debounces searching. Each keystroke cancels the previous timer and schedules a new 800 ms
     * task, so only the text left after an 800 ms pause is sent. For example, typing "a" then "b"
     * 300 ms later cancels the "a" task and broadcasts "ab" 800 ms after the "b".
     */
    @Override
    public void onSearch(CharSequence search, int length) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new SearchTask(search.toString()), 800);
    }

    @Override
    public void onSearchClear() {
        searchView.getSearchBox().clearFocus();
    }

    public String getSeachViewText() {
        return searchView.getText();
    }

    @Override
    public void onBackPressed() {
        // The first back press with a non-empty search clears the search box; only a back press
        // with an empty box leaves the screen.
        if (!TextUtils.isEmpty(getSeachViewText()))
            searchView.setText("");
        else
            super.onBackPressed();
    }

    /**
     * Resolves a string resource and shows it through the String overload.
     */
    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    @Override
    public void showProgressDialog(final String msg) {
        // Skipped once the activity is finishing. The work runs on the UI thread, so callers on
        // other threads may use it.
        if (!isFinishing())
            runOnUiThread(new Runnable() {
                public void run() {
                    // A single dialog is created lazily and reused; a second call while it shows
                    // only replaces the message.
                    if (pd == null)
                        pd = new ProgressDialog(UserTopicDetailActivity.this);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setMessage(msg);
                    if (!pd.isShowing())
                        pd.show();
                }
            });
    }

    @Override
    public void stopProgressDialog() {
        if (pd != null)
            pd.dismiss();
    }

    /**
     * Runs on the Timer's own thread and hands the search text to the feed fragment by a local
     * broadcast under SocialStreamFragment.BROADCAST_SEARCH.
     */
    private class SearchTask extends TimerTask {
        private final String search;

        SearchTask(String search) {
            this.search = search;
        }

        @Override
        public void run() {
            Intent intent = new Intent("SocialStreamFragment.BROADCAST_SEARCH");
            intent.putExtra("extra_search_text", search);
            // The application context is used so the broadcast does not depend on this activity
            // still being alive when the timer fires.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQ_EDIT_GROUP == requestCode) {
            if (resultCode == RESULT_OK) {
                // Passes RESULT_OK on to this screen's caller before closing, so the caller learns
                // that the group changed.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_POST_DIALOG) {
            if (resultCode == RESULT_OK) {
                handleFeedPostIntents(data.getExtras());
            }
        }
    }

    /**
     * Rebroadcasts the post editor's result extras to the feed as a refresh, but only for the New,
     * Reply and Edit actions; a null bundle or any other action is ignored.
     */
    private void handleFeedPostIntents(final Bundle bundle) {
        if (bundle != null) {
            SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable("extra_action");
            if (action == SocialStreamAdapter.Action.New || action == SocialStreamAdapter.Action.Reply || action == SocialStreamAdapter.Action.Edit)
                handler.post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(UserTopicDetailActivity.this).sendBroadcast(intent);
                    }
                });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so each resume registers the
        // receiver exactly once.
        IntentFilter intentFilter = new IntentFilter("SocialStreamActivity.BROADCAST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
    }
}
