/*
 * Shows one attendee's profile screen: a parallax header with the photo and name, a single info
 * tab, and buttons to connect, reply to a request, block, chat or book a meeting. Creation reads
 * the attendee id from the intent, looks up the locally stored connection status, loads the
 * profile, builds the tab and then fills the views. The status "N", "P" or "C" decides which
 * buttons appear: no request yet, request pending (or awaiting this user's reply), or connected.
 * Connection and block changes go to the server and to local storage, and the screen updates at
 * once. A local broadcast registered between onResume and onPause keeps the unread chat badge
 * current.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the block, chat, meeting and reply buttons, and as the scroll
 * listener that drives the parallax header from the info fragment's list.
 */
public class ProfileDetailActivity extends BaseActivity implements
        FragmentScrollListner, View.OnClickListener {
    private ViewPager viewPager;
    /**
     * Starts empty and is replaced by the "attendeeId" intent extra in init.
     */
    private String attendeeID = "";
    /**
     * True when the shown profile is the signed-in user's own, which hides the block button and
     * skips every connection button branch.
     */
    private boolean me;
    private ProfileVO profileVO;
    private RoundedImageView userPic;
    private CustomTextView btnConnect;
    private TextView btnAttendeeBlock;
    public static final int INFO_TAB_POS = 0;
    private ParallaxImageView mHeaderPicture;
    /**
     * Lowest (most negative) vertical offset the header may reach while scrolling, computed in
     * initParallaxHeader.
     */
    private int mMinHeaderTranslation;
    private View mHeader;
    private int mHeaderHeight;
    private ProgressDialog progress;
    /**
     * Set only after a connection request is accepted, so setGroupedFields reloads the profile
     * once with connected-level detail; it is cleared right after that reload.
     */
    private boolean isConnected;
    private View view;
    /**
     * Request code used to recognise the chat screen's result in onActivityResult.
     */
    private static final int REQUST_CHAT_DETAIL = 11;
    /**
     * Stays null unless showConnectedView runs with the chat feature enabled, so updateChatCount
     * does nothing for profiles without a chat button.
     */
    private TextView textViewChatCount;

    /**
     * Builds the launch intent; the id is stored under "attendeeId", the key init reads back.
     */
    public static Intent getIntent(Context context, String attendeeId) {
        Intent intent = new Intent(context, ProfileDetailActivity.class);
        intent.putExtra("attendeeId", attendeeId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // The stored status also decides how much of the profile is loaded: connected profiles and
        // the user's own get the fuller version.
        String connectionStatus = ProfileListsDAO
                .getConnectionStatus(attendeeID);

        // No stored status is treated as "N", the not-connected case.
        if (TextUtils.isEmpty(connectionStatus)) {
            connectionStatus = "N";
        }
        profileVO = ProfileDAO.getProfile(attendeeID,
                me ? me : connectionStatus.equals("C"));
        // A missing profile closes the screen with a toast before any views are filled, since the
        // later steps read profileVO.
        if (profileVO == null) {
            CommonUtil.showToast(this,
                    getString(R.string.error_profile_not_exist));
            finish();
            return;
        }
        // The looked-up status is copied onto the profile so setAllViews can branch on it.
        profileVO.setConnectionStatus(connectionStatus);
        setTabInfo();
        setAllViews();

        // When the contact-swap feature is off, both buttons are hidden again after setAllViews
        // may have shown them.
        if (!CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            btnConnect.setVisibility(View.GONE);
            btnAttendeeBlock.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered here to mirror the registration in onResume, so the receiver never touches
        // views while the screen is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any SYNC_CHAT broadcast while visible refreshes the unread badge through
        // broadcastReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                broadcastReceiver,
                new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
    }

    private void init() {
        // The layout is inflated into the base activity's middle content area, and every later
        // findViewById on view searches this tree.
        view = inflater
                .inflate(R.layout.attendee_detail, getMiddleContent());
        setHomeButton();

        // Without extras there is no attendee id, so a message is shown and the screen closes;
        // onCreate still goes on after this method returns.
        if (getIntent().getExtras() != null) {
            setLeftActionBtn1Resource(R.attr.back, false, true);
            setLeftActionBtn2Resource(R.attr.home, false, true);
            stopFlipping();
            startFlipping();
            setDetailModuleName();
            attendeeID = getIntent().getExtras().getString("attendeeId");
            // Comparing with the signed-in profile id is what marks the profile as the user's own.
            if (attendeeID != null
                    && attendeeID.equals(EventEdgeApplication.PROFILE_ID)) {
                me = true;
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("profile_id", attendeeID);
            FlurryAgent.logEvent("AttendeeDetail", params);
            AnalyticsUtil.logEvent("AttendeeDetail", params);
            // Header sizes must be read before any scroll callback uses them.
            initParallaxHeader();
            userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);
            mHeaderPicture = ((ParallaxImageView) view
                    .findViewById(R.id.header_picture));
            viewPager = (ViewPager) view.findViewById(R.id.pager);
            mHeader = view.findViewById(R.id.header);
            btnConnect = (CustomTextView) view
                    .findViewById(R.id.btnConnectRequest);

            btnAttendeeBlock = (TextView) view
                    .findViewById(R.id.btnAttendeeBlock);
            btnAttendeeBlock.setOnClickListener(this);

            GraphicsUtil.setSelector(btnConnect,
                    ContextCompat.getColor(this, R.color.attendee_option_connect));
            // Own profile: no block option. Others: the block label is set from stored data
            // without animation.
            if (me) {
                btnAttendeeBlock.setVisibility(View.GONE);
            } else {
                btnConnect.setVisibility(View.VISIBLE);
                updateBlockedStatus(false);
            }
        } else {
            showMessage(this, R.string.err_msg_no_detail);
            finish();
        }
    }

    private void setTabInfo() {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view
                .findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);

        // Only one title exists, so the tab strip is hidden and the page-change listener is never
        // attached.
        String[] titles = new String[] { getString(R.string.tab_info) };
        // Both the adapter's page count and setUserPic's sizing rule depend on how many titles are
        // passed here.
        viewPager.setAdapter(new SampleFragmentPagerAdapter(titles, profileVO));

        if (titles.length > 1) {
            tabs.setOnPageChangeListener(onPageChangeListener);
            tabs.setViewPager(viewPager);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }

    private void initParallaxHeader() {
        final int actionBarHeight = getResources().getDimensionPixelSize(
                R.dimen.min_header_height);
        mHeaderHeight = getResources()
                .getDimensionPixelSize(R.dimen.header_height);
        // For example, a 200 px minimum header height and a 56 px top bar give -144, so the header
        // can slide up by at most 144 px and the top bar stays covered.
        mMinHeaderTranslation = -actionBarHeight
                + getResources().getDimensionPixelSize(R.dimen.topbar_height);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only when the pager's current index equals the visible item count is the header moved.
        if (viewPager.getCurrentItem() == visibleItemCount) {
            // Clamping -scrollY with Math.max stops the header at the minimum offset; with the
            // -144 example, a scroll of 300 px gives max(-300, -144) = -144.
            int scrollY = ParallaxUtil.getScrollY(view, mHeaderHeight,
                    firstVisibleItem, totalItemCount);
            ViewHelper
                    .setTranslationY(mHeader, Math.max(-scrollY,
                            mMinHeaderTranslation));
            // The picture gets the same offset so its parallax effect follows the header.
            mHeaderPicture.setCurrentTranslation(Math.max(-scrollY,
                    mMinHeaderTranslation));
        }
    }

    /**
     * Sets the block button label from local data; pass true to also play the scale-up animation
     * after a server change.
     */
    private void updateBlockedStatus(boolean updatePermission) {
        // The "2" must match the permission type sent by the block button and stored by
        // SetPermission.
        if (ProfileListsDAO.checkAttendeeBlocked(attendeeID, "2")) {
            btnAttendeeBlock.setText(R.string.attendee_blocked);
        } else {
            btnAttendeeBlock.setText(R.string.attendee_block);
        }
        if (updatePermission) {
            btnAttendeeBlock.startAnimation(AnimationUtils.loadAnimation(
                    this, R.anim.scale_up));
        }
    }

    /**
     * Shows the unread count badge when there are messages; the badge's parent view is hidden at
     * zero.
     */
    private void updateChatCount() {
        if (textViewChatCount != null) {
            int nMsgCount = ChatDAO.getUnreadCount(attendeeID);
            if (nMsgCount > 0) {
                textViewChatCount.setText(String.valueOf(nMsgCount));
                ((View) textViewChatCount.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) textViewChatCount.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a block or unblock request for one attendee; execute it with the attendee id and the
     * permission type string.
     */
    private class SetPermission extends AsyncTask<String, Void, JSONObject> {
        /**
         * 1 means block, 0 means unblock, chosen from the button's label before the request runs.
         */
        private int block = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button is disabled so a second tap cannot start a parallel request;
            // onPostExecute enables it again.
            btnAttendeeBlock.setEnabled(false);
            showProgress(getString(R.string.setting_progress_dialog_msg));
            // Block is requested only when the label equals the attendee_block string; any other
            // label (the blocked state) asks for an unblock.
            block = btnAttendeeBlock.getText().equals(
                    getString(R.string.attendee_block)) ? 1 : 0;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            boolean isConnectionBlock = block == 1;
            JSONObject json = AccountsAPI.setPermission(params[0], params[1],
                    isConnectionBlock);
            // Local storage is updated only when the server answers 200 and returns a permission
            // id; otherwise the stored state and the label stay as they were.
            if (json.optInt("code") == 200
                    && !TextUtils.isEmpty(json
                    .optString("acnt_profile_permission_id"))) {
                ProfileDAO.updateProfilePermision(
                        json.optString("acnt_profile_permission_id"),
                        EventEdgeApplication.PROFILE_ID, params[0],
                        2, block);
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            btnAttendeeBlock.setEnabled(true);
            stopProgress();
            // The label is re-read from local storage, so it only changes if doInBackground stored
            // the new permission.
            updateBlockedStatus(true);
            if (json.optInt("code") != 200) {
                ErrorsDAO.showSnackbarError(ProfileDetailActivity.this,
                        ProfileDetailActivity.this.view, json);
            }
        }
    }

    /**
     * Only attached when there is more than one tab; it syncs the newly selected fragment's scroll
     * with the header's current height and offset.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
            if (mHeader != null) {
                Fragment currentFragment = ((SampleFragmentPagerAdapter) viewPager
                        .getAdapter()).getItem(position);
                ((ScrollableHeaderFragment) currentFragment).adjustScroll(
                        mHeader.getHeight(),
                        (int) ViewHelper.getTranslationY(mHeader));
            }
        }

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Fills the header and chooses the connection buttons from the status set in onCreate.
     */
    private void setAllViews() {
        // An admin-side block preference disables the connect button but leaves it visible.
        if (SharedPreferenceUtil.getBoolean(
                "block_connection_admin", false)) {
            btnConnect.setEnabled(false);
        }
        if (null == profileVO) { // if no profile available then return
            return;
        }

        String connectionStatus = profileVO.getConnectionStatus();
        if (TextUtils.isEmpty(connectionStatus)) {
            connectionStatus = "N";
        } else if (connectionStatus.equals("C")) {
            setRightActionBtn1Resource(R.drawable.addcontact,
                    R.drawable.addcontact_black);
        }
        setBasicAttendeeDetails();
        boolean socialFeatureAvailale = CommonsDAO
                .isSocialFeatureAvailale("contact_swap");
        if (!me) {
            if (socialFeatureAvailale) {
                // Not connected: block and connect are offered. Pending: either the accept/decline
                // panel, if this user must answer, or a pending label. Connected: chat and
                // meeting.
                if (connectionStatus.equals("N")) {
                    btnAttendeeBlock.setVisibility(View.VISIBLE);
                    setConnectButton();
                } else {
                    btnAttendeeBlock.setVisibility(View.GONE);

                    if (connectionStatus.equals("P")) {
                        if (ProfileListsDAO
                                .getConnectionResponseNeeded(attendeeID)) {
                            showReplyView();
                        } else {
                            btnConnect
                                    .setText(getString(R.string.profile_request_pending));
                            // Any non-null tag marks a pending request; connect() checks only for
                            // null, not the value.
                            btnConnect.setTag(Boolean.valueOf(false));
                        }
                    } else if (connectionStatus.equals("C")) {
                        showConnectedView();
                    }
                }
                // The listener is attached in every social branch, so a tap on a pending button
                // reaches connect() and shows the already-pending alert.
                btnConnect.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        connect();
                    }
                });
            } else {
                // With social features off, a connected profile still gets chat and meeting, but
                // no connect or block controls.
                if (connectionStatus.equals("C")) {
                    showConnectedView();
                }
            }
        }
        setJobTitle();
        setUserPic();
        setGroupedFields();
    }

    /**
     * For example, a first name of "Ana" gives the connect_with text, a space and the name, all
     * upper-cased, such as "… ANA".
     */
    private void setConnectButton() {

        String connectTxt = getString(R.string.connect_with)
                + " "
                + profileVO.getFirstName();
        connectTxt = connectTxt.toUpperCase();
        btnConnect.setText(connectTxt);
    }

    /**
     * Feature flags decide whether chat and meeting are shown; the connect button is always hidden
     * because the profiles are already connected.
     */
    private void showConnectedView() {
        if (CommonsDAO.hasFeature(28)) {
            View btnlytChat = view.findViewById(R.id.btnlytChat);
            btnlytChat.setVisibility(View.VISIBLE);

            String chatBtnText = getString(R.string.attendee_detail_chat_btn)
                    + " "
                    + profileVO.getFirstName();
            chatBtnText = chatBtnText.toUpperCase();
            ((TextView) view.findViewById(R.id.btnChat)).setText(chatBtnText);

            GraphicsUtil.setSelector(btnlytChat,
                    ContextCompat.getColor(this, R.color.attendee_option_chat));

            // Assigning the badge here is what makes updateChatCount and the broadcast receiver
            // active for this profile.
            textViewChatCount = (TextView) view
                    .findViewById(R.id.txt_msg_count);

            btnlytChat.setOnClickListener(this);
            updateChatCount();
        } else {
            view.findViewById(R.id.btnlytChat).setVisibility(View.GONE);
        }

        if (CommonsDAO.hasFeature(99)) {
            View btnMeeting = view.findViewById(R.id.btnMeeting);
            btnMeeting.setOnClickListener(this);
            GraphicsUtil.setSelector(btnMeeting,
                    ContextCompat.getColor(this, R.color.attendee_option_meeting));
        } else {
            view.findViewById(R.id.btnMeeting).setVisibility(View.GONE);
        }
        btnConnect.setVisibility(View.GONE);
    }

    /**
     * Replaces the connect button with a panel asking the user to accept or decline the incoming
     * request.
     */
    private void showReplyView() {
        btnConnect.setVisibility(View.GONE);
        findViewById(R.id.layoutConnectionReply).setVisibility(View.VISIBLE);
        // The name is first name plus last name when the last name is not null.
        StringBuilder fullname = new StringBuilder(profileVO.getFirstName());
        if (profileVO.getLastName() != null) {
            fullname.append(" ");
            fullname.append(profileVO.getLastName());
        }
        // A one-character builder gets the nickname added; for example, an empty first name and an
        // empty last name give " ", and the nickname follows the space.
        if (fullname.length() == 1) {
            fullname.append(profileVO.getNickName());
        }
        String fullName = fullname.toString();
        SpannableString spannableString = new SpannableString(
                getString(R.string.notification_new_contact, fullName));
        // Only the leading part of the message is bolded, as long as the name itself; that matches
        // the name only when the string resource starts with it.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                fullName.length(), 0);
        ((TextView) findViewById(R.id.textUserWantsToConnect))
                .setText(spannableString);
        findViewById(R.id.btnAcceptRequest).setOnClickListener(this);
        GraphicsUtil.setSelector(findViewById(R.id.btnAcceptRequest),
                ContextCompat.getColor(this, R.color.color_swipe_confirm));
        GraphicsUtil.setSelector(findViewById(R.id.btnDeclineRequest),
                ContextCompat.getColor(this, R.color.color_swipe_decline));
        findViewById(R.id.btnDeclineRequest).setOnClickListener(this);
    }

    /**
     * Sends a new connection request unless one is already marked pending on the button.
     */
    private void connect() {
        if (btnConnect.getTag() != null) {
            CommonUtil.showOKAlert(
                    this,
                    getString(R.string.profile_connection_request_alread_pending,
                            ProfileDAO.getName(attendeeID)));
        } else {
            // The network call runs on the shared thread pool, and the steps below do not wait for
            // its result.
            EventEdgeApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    AccountsAPI.makeNewConnectionRequest(
                            ProfileDetailActivity.this,
                            EventEdgeApplication.PROFILE_ID, attendeeID);
                }
            });
            // Local status becomes "P" at once, so other screens see the request as pending even
            // before the server answers.
            ProfileDAO.updateMyConnections("P", attendeeID);

            CommonUtil.showSnackbar(
                    this,
                    view,
                    getString(R.string.profile_connection_request_sent,
                            ProfileDAO.getName(attendeeID)));
            // RESULT_OK tells the calling screen that a connection changed.
            setResult(RESULT_OK);

            btnConnect.setText(getString(R.string.profile_request_pending));
            btnConnect.setTag(Boolean.valueOf(false));
            ((ProfileDetailInforFragment) ((SampleFragmentPagerAdapter) viewPager
                    .getAdapter()).getItem(INFO_TAB_POS)).hideAttendeeOptions();
        }
    }

    /**
     * A no-op unless accepting a request set isConnected; then the profile is reloaded with
     * connected access and the flag is cleared so this happens once.
     */
    private void setGroupedFields() {
        if (isConnected) {
            profileVO = ProfileDAO.getProfile(attendeeID,
                    me ? me : isConnected);
            isConnected = false;
        }
    }

    /**
     * Builds the display name as salutation, first, last and nickname; for example "Dr", "Ana",
     * "Lee", "Al" gives "Dr Ana Lee (Al)", and empty parts are skipped with their spaces.
     */
    private void setBasicAttendeeDetails() {
        StringBuilder fullname = new StringBuilder();
        if (!TextUtils.isEmpty(profileVO.getSalutation())) {
            fullname.append(profileVO.getSalutation()).append(" ")
                    .append(profileVO.getFirstName());
        } else {
            fullname.append(profileVO.getFirstName());
        }
        if (!TextUtils.isEmpty(profileVO.getLastName())) {
            fullname.append(" ").append(profileVO.getLastName());
        }
        if (!TextUtils.isEmpty(profileVO.getNickName())) {
            fullname.append(" (").append(profileVO.getNickName()).append(")");
        }

        CustomTextView Name = (CustomTextView) view.findViewById(R.id.txt_fname);
        Name.setText(fullname.toString());

        // The company is shown in the view whose id is txt_email; with no company that view keeps
        // its layout text.
        if (!TextUtils.isEmpty(profileVO.getCompany())) {
            CustomTextView Email = (CustomTextView) view.findViewById(R.id.txt_email);
            Email.setText(profileVO.getCompany());
        }
    }

    private void setUserPic() {
        // With a single page, the round photo is resized to the header picture size with a 5 dp
        // bottom margin.
        if (viewPager.getAdapter().getCount() == 1) {
            int imgWdth = getResources().getDimensionPixelSize(
                    R.dimen.header_profile_pic);
            LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) userPic
                    .getLayoutParams();
            lp.width = imgWdth;
            lp.height = imgWdth;
            lp.bottomMargin = (int) DeviceUtil.convertDpToPixel(5, this);
            userPic.setLayoutParams(lp);
        }

        userPic.setDefaultImageResId(R.drawable.default_people);
        if (!TextUtils.isEmpty(profileVO.getPicture())) {
            // The image URL is the base URL, then the profile image path resource, then the stored
            // picture name.
            StringBuilder profilePicUrl = new StringBuilder(UrlUtil.EE_BASE_URL);
            profilePicUrl.append(getString(R.string.profile_image_path_));
            profilePicUrl.append(profileVO.getPicture());
            userPic.setImageUrl(profilePicUrl.toString(),
                    EventEdgeApplication.mImageLoader);
            userPic.setMaxImageSize(400, 400);

            // A second request of up to 800×800 feeds the blurred header; Volley first calls
            // onResponse at once with a null bitmap when the image isn't cached, so the header
            // shows gray until the image arrives.
            EventEdgeApplication.mImageLoader.get(profilePicUrl.toString(),
                    new ImageLoader.ImageListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mHeaderPicture.setImageDrawable(new ColorDrawable(
                                    Color.GRAY));
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response,
                                               boolean isImmediate) {
                            if (response != null && response.getBitmap() != null) {
                                Bitmap first = response.getBitmap();
                                // The header shows a copy blurred with radius 3, not the photo
                                // itself.
                                Bitmap blured = ParallaxUtil.fastblur(
                                        ProfileDetailActivity.this, first, 3);
                                mHeaderPicture.setImageBitmap(blured);
                            } else {
                                mHeaderPicture.setImageDrawable(new ColorDrawable(
                                        Color.GRAY));
                            }
                        }
                    }, 800, 800);
        } else {
            // No picture: the round view uses the default_people image set above and the header
            // turns gray.
            userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
    }

    /**
     * Shows the designation as the subtitle, or hides the subtitle view when it is null or empty.
     */
    private void setJobTitle() {

        if (profileVO.getDesignation() != null
                && profileVO.getDesignation().length() > 0) {
            view.findViewById(R.id.txt_subTitle).setVisibility(View.VISIBLE);
            ((CustomTextView) view.findViewById(R.id.txt_subTitle))
                    .setText(profileVO.getDesignation());
        } else {
            view.findViewById(R.id.txt_subTitle).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system insert-or-edit contact screen, pre-filled with the name and up to three
     * phones and three emails from the profile.
     */
    public void addContact() {
        FlurryAgent.logEvent("AttendeeAddedToAddressBookNum");
        AnalyticsUtil.logEvent("AttendeeAddedToAddressBookNum");
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                (profileVO.getFirstName() + " " + profileVO.getLastName()));
        ArrayList<ProfileContactVO> contactList = profileVO.getContactsList();
        String[] contactFieldName = { ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE };
        String[] contactFieldTypeName = {
                ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE };
        String[] contactMailFieldName = {
                ContactsContract.Intents.Insert.EMAIL,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL };
        String[] contactMailFieldTypeName = {
                ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE };
        // The two arrays are index-aligned: the position of a contact's type in values gives the
        // label in types at the same position.
        String[] types = getResources().getStringArray(
                R.array.type_choice);
        String[] values = getResources().getStringArray(
                R.array.value_choice);
        if (contactList != null && contactList.size() > 0) {
            int fieldIndex = 0;
            for (int i = 0; i < contactList.size(); i++) {
                ProfileContactVO contactVO = contactList.get(i);
                try {
                    // Entries with field type id "3" fill the phone slots in order; the index
                    // stops at 2, so a fourth phone overwrites the third slot's number.
                    if (contactVO.getFk_field_type_id().equals("3")) {
                        intent.putExtra(contactFieldName[fieldIndex],
                                contactVO.getValue());
                        for (int j = 0; j < values.length; j++) {
                            // Types are matched case-insensitively; when none matches, no type
                            // extra is put for that slot.
                            if (values[j].equalsIgnoreCase(contactVO
                                    .getContact_type())) {
                                intent.putExtra(contactFieldTypeName[fieldIndex],
                                        types[j]);
                                break;
                            }
                        }
                        if (fieldIndex < contactFieldName.length - 1)
                            fieldIndex++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (contactList != null && contactList.size() > 0) {
            int fieldIndex = 0;
            for (int i = 0; i < contactList.size(); i++) {
                ProfileContactVO contactVO = contactList.get(i);
                try {
                    // Entries with field type id "2" fill the email slots the same way, with their
                    // own index from 0 to 2.
                    if (contactVO.getFk_field_type_id().equals("2")) {
                        intent.putExtra(contactMailFieldName[fieldIndex],
                                contactVO.getValue());
                        for (int j = 0; j < values.length; j++) {
                            if (values[j].equalsIgnoreCase(contactVO
                                    .getContact_type())) {
                                intent.putExtra(contactMailFieldTypeName[fieldIndex],
                                        types[j]);
                                break;
                            }
                        }
                        if (fieldIndex < contactMailFieldName.length - 1)
                            fieldIndex++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        startActivity(intent);
    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    /**
     * Asks for confirmation before adding the profile to the device contacts; cancel only closes
     * the dialog.
     */
    @Override
    public void onRightActionButton1Click() {
        String title = getString(R.string.alert_title_add_to_contact);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.alert_message_add_to_contact))
                .setNegativeButton(R.string.alert_btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setPositiveButton(R.string.alert_btn_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                addContact();
                            }
                        }).show();
    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * Reuses one dialog for the whole screen, so repeated calls only change its message and show
     * it again.
     */
    private void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(this);
        }
        progress.setMessage(message);
        // Touches outside can't close the dialog, but the back key can cancel it.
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
     * Blurs a bitmap with radius 8 off the main thread and puts the result in the header picture.
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            return ParallaxUtil.fastblur(bitmaps[0], 8);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mHeaderPicture.setImageBitmap(bitmap);
        }
    }

    /**
     * Holds one fragment per title, created once in the constructor; getItem returns those same
     * instances, so the titles and the list must have the same length.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = null;
        private ArrayList<Fragment> arrayList;

        public SampleFragmentPagerAdapter(String[] titles, ProfileVO profileVO) {
            super(getSupportFragmentManager());
            this.titles = titles;
            arrayList = new ArrayList<Fragment>(titles.length);

            // The info fragment gets the profile loaded in onCreate, so setTabInfo must run after
            // profileVO is set.
            ProfileDetailInforFragment infoFragment = ProfileDetailInforFragment
                    .newInstance(profileVO);
            // Puts the tab position into the fragment's own arguments bundle.
            infoFragment.getArguments().putInt("extra_tab_position",
                    INFO_TAB_POS);
            arrayList.add(infoFragment);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Refreshes the unread badge on each SYNC_CHAT broadcast; errors are logged rather than
     * allowed to crash the screen.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateChatCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The base activity handles the click first; the cases below only cover this screen's
        // buttons, and others such as the meeting button fall through to default.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnAcceptRequest:
                // Accepting updates the server and local status to "C", then swaps the reply panel
                // for the connected buttons without reloading the screen.
                AccountsAPI.updateConnectionStatus(this, attendeeID, "C", true);
                ProfileDAO.updateMyConnections("C", attendeeID);
                showConnectedView();
                ((ProfileDetailInforFragment) ((SampleFragmentPagerAdapter) viewPager
                        .getAdapter()).getItem(INFO_TAB_POS)).reload();
                findViewById(R.id.layoutConnectionReply).setVisibility(
                        View.GONE);
                // Setting the flag right before setGroupedFields makes it reload profileVO with
                // connected access.
                isConnected = true;
                setGroupedFields();
                // A server-supplied message for code 2049 is used when present, with its
                // ##attendee_name## placeholder replaced; otherwise the local string is used.
                String SUCCESS_MESSAGE = ErrorsDAO
                        .getErrorMessage(this, 2049, null);
                String message;
                if (!TextUtils.isEmpty(SUCCESS_MESSAGE)) {
                    message = SUCCESS_MESSAGE.replaceAll(
                            "##attendee_name##",
                            ProfileDAO.getName(attendeeID));
                } else {
                    message = getString(R.string.profile_connection_success,
                            ProfileDAO.getName(attendeeID));
                }
                CommonUtil.showSnackbar(this, view, message);
                NotificationDAO.changeNotificationVisibility(attendeeID,
                        String.valueOf(1));
                setResult(RESULT_OK);
                setRightActionBtn1Resource(R.drawable.addcontact,
                        R.drawable.addcontact_black);
                break;

            case R.id.btnDeclineRequest:
                // Declining resets the status to "N" and closes the screen.
                AccountsAPI.updateConnectionStatus(this, attendeeID, "N", true);
                NotificationDAO.changeNotificationVisibility(attendeeID, "1");
                ProfileDAO.updateMyConnections("N", attendeeID);
                setResult(RESULT_OK);
                // finish only schedules the close; the message lines below still run.
                finish();
                String DECLINE_MESSAGE = ErrorsDAO.getErrorMessage(this, 2050,
                        null);
                if (!TextUtils.isEmpty(DECLINE_MESSAGE)) {
                    message = DECLINE_MESSAGE.replaceAll(
                            "##attendee_name##",
                            ProfileDAO.getName(attendeeID));
                } else {
                    message = getString(R.string.profile_connection_you_decline,
                            ProfileDAO.getName(attendeeID));
                }
                CommonUtil.showSnackbar(this, view, message);
                break;
            case R.id.btnlytChat:
                Intent newIntent = new Intent(this,
                        ChatConversationActivity.class);
                newIntent.putExtra("attendeeId", "" + attendeeID);
                // Tells the chat screen whether there were unread messages when it was opened; the
                // badge is then hidden before the chat screen returns.
                newIntent
                        .putExtra(
                                "arg_result_ok_on_load",
                                ((View) textViewChatCount.getParent())
                                        .getVisibility() == View.VISIBLE);
                startActivityForResult(newIntent, REQUST_CHAT_DETAIL);
                ((View) textViewChatCount.getParent()).setVisibility(View.GONE);
                break;
            case R.id.btnAttendeeBlock:
                // Passes the attendee id and permission type "2", the same type
                // updateBlockedStatus checks.
                new SetPermission().execute(new String[] { attendeeID,
                        String.valueOf(2) });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the chat screen returns OK, a SYNC_CHAT broadcast is sent to the app's local
        // receivers.
        if (requestCode == REQUST_CHAT_DETAIL) {
            if (resultCode == RESULT_OK) {
                LocalBroadcastManager
                        .getInstance(this)
                        .sendBroadcast(
                                new Intent(
                                        "com.ralnevel.android.eventedge.SYNC_CHAT"));
            }
        }
    }
}
