/*
 * Builds a detail screen for one speaker. It reads the speaker id from the launching intent and
 * loads the speaker record. It then fills a collapsing parallax header with the name, company,
 * title, picture (with a blurred copy behind it), a favourite toggle and an optional chat button.
 * Below the header sits a tab pager with an info tab and, in one case, a second list tab. onCreate
 * must run handleExtras before init, because initParralaxHeader reads speakerVO, and findAllViews
 * before setTabInfo, which uses viewPager. Fragment scroll callbacks slide the header up to
 * mMinHeaderTranslation, and page changes ask the newly shown fragment to match the header offset.
 * The share action and two local broadcasts, heard only between onResume and onPause, open the
 * social post screen or award bonus points.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ViewPagerListFragment;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the FragmentScrollListner for its tab fragments, so their list scrolling drives the
 * header position.
 */
public class SpeakerDetailActivity extends BaseActivity implements FragmentScrollListner {
    public static final String TAG = "SpeakerDetailActivity";
    /**
     * Stays 0 when the launching intent carries no speaker id extra.
     */
    private long speakerID;
    /**
     * Can be null; the header, detail and adapter setup check for that before reading it.
     */
    private SpeakerVO speakerVO;
    /**
     * Decided in initParralaxHeader; chooses the taller header dimensions and gates the chat
     * button together with the login check.
     */
    private boolean isChatAvailable;
    private View view;
    private NetworkImageView iv_userPic;
    private ParallaxImageView mHeaderPicture;
    /**
     * Negative; it is the farthest the header may move up while a strip of topbar height stays
     * visible, e.g. min header 200px and topbar 56px give -144.
     */
    private int mMinHeaderTranslation;
    private int mHeaderHeight;
    /**
     * Base URL for speaker pictures; the speaker's image name is appended to it both for display
     * and for sharing.
     */
    private String imageUrl = "";
    /**
     * Parsed from the speaker's feature id in setSpeakerBasicDetails and sent to share screens;
     * stays 0 if no speaker was found.
     */
    private int featureId;

    /**
     * Builds the launching intent; the extra key must match the one handleExtras reads.
     */
    public static Intent getIntent(Context context, long speakerId) {
        Intent intent = new Intent(context, SpeakerDetailActivity.class);
        intent.putExtra("extra_speaker_id", speakerId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The helper calls below are order-dependent: the speaker record, then layout and header
        // sizes, then views, then content and tabs.
        super.onCreate(savedInstanceState);
        handleExtras();
        init();
        findAllViews();
        setSpeakerBasicDetails();
        setTabInfo();

        // Analytics events are tagged with the speaker id as a string, even when it is 0.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("person_id", String.valueOf(speakerID));

        FlurryAgent.logEvent("SpeakerDetail", params);
        AnalyticsUtil.logEvent("SpeakerDetail",params);
    }

    private void init() {
        inflater = LayoutInflater.from(this);
        // With a non-null root, LayoutInflater attaches the layout to it and returns that root, so
        // view is the middle content container and later lookups search inside it.
        view = inflater.inflate(R.layout.speakers_detail, getMiddleContent());
        initParralaxHeader();
        setDetailModuleName();
        setBackButton();

        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.speaker_base_image_url);
    }

    private void initParralaxHeader() {
        // With no speaker record, isChatAvailable stays false and the plain header sizes are used.
        if (speakerVO != null) {
            isChatAvailable = CommonsDAO.isChatAvailable(String.valueOf(speakerID), speakerVO.getFeatureId());
        }
        int minHeaderHeight = getResources().getDimensionPixelSize(isChatAvailable ? R.dimen.min_header_with_chat_height : R.dimen.min_header_height);
        mHeaderHeight = getResources().getDimensionPixelSize(isChatAvailable ? R.dimen.header_with_chat_height : R.dimen.header_height);

        FrameLayout headerView = (FrameLayout) findViewById(R.id.header);
        // Sets the header to the same pixel height stored in mHeaderHeight, so layout and scroll
        // math agree.
        headerView.getLayoutParams().height = isChatAvailable ? getResources().getDimensionPixelSize(R.dimen.header_with_chat_height) : getResources().getDimensionPixelSize(R.dimen.header_height);

        // Worked example: min header 200px and topbar 56px give -200 + 56 = -144.
        mMinHeaderTranslation = -minHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height);
    }

    private View mHeader;

    /**
     * The header is looked up on the activity, not on view, and must be set before the pager
     * listener or onScroll touch it.
     */
    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        mHeader = findViewById(R.id.header);

    }

    private void handleExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            if (extras.containsKey("extra_speaker_id")) {
                // Reading falls back to 0 if the stored value is not a long.
                speakerID = extras.getLong("extra_speaker_id", 0);
            }
        }

        // Runs even when no id was supplied, so the lookup is made with 0.
        speakerVO = SpeakerDAO.getSpeakerVO(speakerID);
    }

    private void setChatButton() {
        final TextView btnChat = (TextView) view.findViewById(R.id.btnChat);

        // The button appears only when chat is available for this speaker and the user is logged
        // into this event; otherwise it is removed from layout.
        if (isChatAvailable && AppUtil.isUserLoggedIn(EventEdgeApplication.EVENT_ID)) {
            btnChat.setVisibility(View.VISIBLE);
            GraphicsUtil.setDefaultSelector(btnChat);

            btnChat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SpeakerDetailActivity.this, ChatConversationActivity.class);
                    // The chat screen receives the profile id mapped from this speaker's row id
                    // and feature id, not the speaker id itself.
                    intent.putExtra("attendeeId", CommonsDAO.getProfileIdForRowId(String.valueOf(speakerID), speakerVO.getFeatureId()));
                    startActivity(intent);
                }
            });
        } else {
            btnChat.setVisibility(View.GONE);
        }
    }

    private void setSpeakerBasicDetails() {
        if (speakerVO != null) {
            // Integer.parseInt throws NumberFormatException if the feature id is not numeric.
            featureId = Integer.parseInt(speakerVO.getFeatureId());
            if (CommonsDAO.isHasSharing(Integer.parseInt(speakerVO.getFeatureId()))) {
                // The share button it shows leads to onRightActionButton2Click and then to
                // shareSpeaker.
                setRightActionBtn2Resource(R.attr.share, false, true);
            }

            setChatButton();
            setSpeakingLabel();
            setFirstANDLastName();
            setCompanyName();
            setJobTitle();
            setUserPicture();
        }
    }

    private void setSpeakingLabel() {
        boolean speakingNow = SpeakerDAO.getSpeakersSpeakingNow(speakerID);
        // The speaking-now badge shows only if the speaker is speaking now and the app does not
        // hide happening-now content.
        if (speakingNow && !EventEdgeApplication.hideHappeningNow) {
            view.findViewById(R.id.speakingLL).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.speakingLL).setVisibility(View.GONE);
        }
        view.findViewById(R.id.tagFeatured).setVisibility(
                speakerVO.isFeatured() ? View.VISIBLE : View.GONE);
        final ImageView favoried = (ImageView) view
                .findViewById(R.id.tagFavorited);
        favoried.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the local flag first, so the server call, local store update and icon all
                // use the new value; RESULT_OK then tells the caller the favourite changed.
                speakerVO.setFavorited(!speakerVO.isFavorited());
                AccountsAPI.postFavorite(SpeakerDetailActivity.this,
                        speakerVO.getFeatureId(), speakerVO.getId() + "",
                        speakerVO.isFavorited() ? 1 : 0, "favorite");
                CommonsDAO.updateFavorites(String.valueOf(speakerVO.getId()),
                        speakerVO.getFeatureId(), speakerVO.isFavorited());
                favoried.setImageResource(speakerVO.isFavorited() ? R.drawable.ic_action_favorite_on : R.drawable.ic_action_favorite_off);

                setResult(RESULT_OK);
            }
        });
        // Sets the starting icon from the stored flag before any tap.
        favoried.setImageResource(speakerVO.isFavorited() ? R.drawable.ic_action_favorite_on : R.drawable.ic_action_favorite_off);
    }

    private void setFirstANDLastName() {
        CustomTextView txtFName = (CustomTextView) view.findViewById(R.id.txt_fname);
        StringBuilder sb = new StringBuilder();
        // Worked example: first "Ana" and no last name gives "Ana ", which trim turns into "Ana";
        // only a last name "Lee" gives "Lee".
        if (!TextUtils.isEmpty(speakerVO.getFirstname())) {
            sb.append(speakerVO.getFirstname());
            sb.append(" ");
        }
        if (!TextUtils.isEmpty(speakerVO.getLastname())) {
            sb.append(speakerVO.getLastname());
        }
        txtFName.setText(sb.toString().trim());
    }

    private void setCompanyName() {
        // The company name goes into the view with id txt_email; an empty or null name hides that
        // view entirely.
        CustomTextView txtComp = (CustomTextView) view.findViewById(R.id.txt_email);
        String message = "";
        if (speakerVO.getCompanyname() != null && speakerVO.getCompanyname().length() > 0) {
            message = speakerVO.getCompanyname();
            txtComp.setText(message);
        } else {
            txtComp.setVisibility(View.GONE);
        }
    }

    private void setJobTitle() {
        CustomTextView txtTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);
        // A null or empty job title hides the subtitle view instead of leaving a blank line.
        if (speakerVO.getJobtitle() != null && speakerVO.getJobtitle().length() > 0) {
            txtTitle.setText(speakerVO.getJobtitle());
        } else {
            txtTitle.setVisibility(View.GONE);
        }
    }

    private void setUserPicture() {
        iv_userPic = (NetworkImageView) view.findViewById(R.id.iv_userPic);
        mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);

        // An id of -1 or an empty image name falls to the default picture and a gray header
        // background.
        if (speakerVO.getId() != -1 && !TextUtils.isEmpty(speakerVO.getImageName())) {
            final String filename = imageUrl + speakerVO.getImageName();

            iv_userPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the picture opens the full image from the same URL.
                    startActivity(ImageViewActivity.getIntent(SpeakerDetailActivity.this, filename));
                }
            });
            iv_userPic.setDefaultImageResId(R.drawable.default_people);
            iv_userPic.setImageUrl(filename, EventEdgeApplication.mImageLoader);

            // Caps the decoded size of the small picture at 800 by 800 pixels.
            iv_userPic.setMaxImageSize(800, 800);
            // Blurred copy of the picture as header background
            EventEdgeApplication.mImageLoader.get(filename, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a load failure the header background falls back to plain gray.
                    mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley's ImageLoader can call onResponse at once with a null bitmap when the
                    // image is not cached, so gray is shown first and replaced when the real
                    // bitmap arrives.
                    if (container != null && container.getBitmap() != null) {
                        Bitmap bitmap = container.getBitmap();
                        // The blur radius passed to fastblur; the blurred bitmap becomes the
                        // header background.
                        final int radius = 3;
                        Bitmap dest = ParallaxUtil.fastblur(
                                SpeakerDetailActivity.this, bitmap, radius);
                        mHeaderPicture.setImageBitmap(dest);
                    } else {
                        mHeaderPicture.setImageDrawable(new ColorDrawable(
                                Color.GRAY));
                    }

                }
            });
        } else {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.default_people);
            iv_userPic.setImageDrawable(drawable);
            mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
        }

    }

    private void setTabInfo() {
        PagerSlidingTabStrip mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // Applies the app theme color to the tab strip.
        GraphicsUtil.setThemeColor(mPagerSlidingTabStrip);

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(new SampleFragmentPagerAdapter(speakerID));
        // The tab strip forwards page changes to this listener and handles the pager's tab
        // switching.
        mPagerSlidingTabStrip.setOnPageChangeListener(onPageChangeListener);
        mPagerSlidingTabStrip.setViewPager(viewPager);

    }

    /**
     * Builds every page fragment up front in the constructor and keeps titles the same length as
     * the fragment list, so getCount, getItem and getPageTitle agree by index.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = null;
        private ArrayList<Fragment> arrayList = new ArrayList<Fragment>(2);

        public SampleFragmentPagerAdapter(long speakerID) {
            super(getSupportFragmentManager());
            // INFO
            SpeakerDetailsInfoFragment speakerInfoFragment = new SpeakerDetailsInfoFragment();
            Bundle bundleInfo = new Bundle();
            bundleInfo.putLong("extra_speaker_id", speakerID);
            if (speakerVO != null) {
                bundleInfo.putString("extra_feature_id", speakerVO.getFeatureId());
            }
            // The info fragment always sits at position 0, which onActivityResult relies on.
            bundleInfo.putInt("extra_tab_position", 0);
            speakerInfoFragment.setArguments(bundleInfo);
            arrayList.add(speakerInfoFragment);

            // A second list tab is added only when the speaker record exists, feature 1 is present
            // and the speaker's feature id is "4"; its title is feature 1's module title.
            if (speakerVO != null && CommonsDAO.hasFeature(1) && speakerVO.getFeatureId().equals(String.valueOf(4))) {
                ViewPagerListFragment vplFragment = new ViewPagerListFragment();
                Bundle bundleBIO = new Bundle();
                bundleBIO.putLong("extra_speaker_id", speakerID);
                bundleBIO.putInt("extra_tab_position", 1);
                bundleBIO.putString("extra_feature_id", speakerVO.getFeatureId());
                vplFragment.setArguments(bundleBIO);
                arrayList.add(vplFragment);
                titles = new String[] { getString(R.string.tab_info), getModuleTitleByFeature(1) };

            } else {
                titles = new String[] { getString(R.string.tab_info) };
            }

        }

        @Override
        public int getCount() {
            // Returns 1 or 2, matching the fragments added in the constructor.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; FragmentPagerAdapter asks for it only when the
            // fragment manager has none for that position.
            return arrayList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    public ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        // The page being shown gets the header height and current translation, so its list scroll
        // matches where the header already sits.
        public void onPageSelected(int position) {
            if (mHeader != null) {
                SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) viewPager.getAdapter();
                Fragment item = adapter.getItem(position);
                if (item instanceof ScrollableHeaderFragment) {
                    ScrollableHeaderFragment fragment = (ScrollableHeaderFragment) item;
                    fragment.adjustScroll(mHeader.getHeight(), (int) ViewHelper
                            .getTranslationY(mHeader));
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public void shareSpeaker() {
        // Throws NumberFormatException on a non-numeric feature id, as in setSpeakerBasicDetails.
        String message = CommonsDAO.getSharingText(Integer.parseInt(speakerVO.getFeatureId()), speakerID + "");

        // When sharing is not a custom type, the stored text is wrapped in a template with the
        // speaker's full name.
        if (!CommonsDAO.isSharingTypeCustom()) {
            message = getString(R.string.social_share_speaker, speakerVO.getFirstname() + ' ' + speakerVO.getLastname(), message);
        }
        // A single-element array lets the anonymous listener assign the bitmap from inside its
        // callback.
        final Bitmap[] bitmap_i = {null};

        if (speakerVO != null && speakerVO.getImageName() != null && speakerVO.getImageName().length() > 0) {
            String filename = imageUrl + speakerVO.getImageName();

            ImageLoader.ImageContainer imageContainer = EventEdgeApplication.mImageLoader.get(filename, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    if (container != null && container.getBitmap() != null) {
                        bitmap_i[0] = container.getBitmap();
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            // Volley returns a container holding the bitmap right away on a cache hit; only that
            // case is sure to give a bitmap before the intent is built below.
            if (imageContainer != null && imageContainer.getBitmap() != null) {
                bitmap_i[0] = imageContainer.getBitmap();
            }
        }
        Bundle extras = new Bundle();
        extras.putInt("extra_feature_id", featureId);
        extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        extras.putString("arg_message", message);
        // The bitmap is saved to a temporary file and only its path goes into the share extras.
        extras.putString("arg_bitmap_path", CommonUtil.saveImageTemparary(bitmap_i[0], "default_share_image_name"));
        startActivity(SocialStreamPostActivity.getSocialShareIntent(this, extras));
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton2Click() {
        // The second right action button is the share button shown in setSpeakerBasicDetails.
        shareSpeaker();
    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Defaults to -1 when the result has no survey id.
            long surveyId = data.getLongExtra("extra_survey_id", -1);
            // instantiateItem returns the fragment already held for position 0, which is always
            // the info fragment, so it can reload with the new survey id.
            SpeakerDetailsInfoFragment fragment = (SpeakerDetailsInfoFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, 0);
            if (fragment != null) {
                fragment.reloadFragment(surveyId);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        try {

            if (viewPager.getCurrentItem() == visibleItemCount) {

                // Turns the list position into a pixel scroll offset measured against the header
                // height.
                int scrollY = ParallaxUtil.getScrollY(view, mHeaderHeight, firstVisibleItem, totalItemCount);

                // Worked example with a min of -144: scrollY 50 gives -50, and scrollY 500 is
                // clamped to -144, so the header stops at the topbar strip.
                ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));

                // The header picture gets the same clamped offset so its parallax effect follows
                // the header.
                mHeaderPicture.setCurrentTranslation(Math.max(-scrollY,
                        mMinHeaderTranslation));

            }

        } catch (Exception e) {
            // Any exception during header movement is printed and ignored, so a scroll event never
            // ends the activity.
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both receivers are registered only while the activity is resumed and removed in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(shareScheduleReceiver,
                new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog.Share"));

        LocalBroadcastManager.getInstance(this).registerReceiver(myscheduleBroadcastReceiver,
                new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareScheduleReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
    }

    private BroadcastReceiver shareScheduleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Status 2 triggers a schedule share; every other status is ignored by this receiver.
            int status = bundle.getInt("status");
            String scheduleId = bundle.getString("scheduleId");
            if (status == 2) {

                // Feature 1 supplies the schedule sharing text, and the session name fills the
                // template when sharing is not custom.
                String message = CommonsDAO.getSharingText(1, scheduleId);

                if (!CommonsDAO.isSharingTypeCustom()) {
                    message = getString(R.string.social_share_schedule, ScheduleDAO.getSessionName(scheduleId), message);
                }

                Bundle extras = new Bundle();
                extras.putInt("extra_feature_id", featureId);
                extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
                extras.putString("arg_message", message);
                // Unlike shareSpeaker, this share carries no image path.
                startActivity(SocialStreamPostActivity.getSocialShareIntent(SpeakerDetailActivity.this, extras));
            }
        }
    };

    private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int status = bundle.getInt("status");

            switch (status) {
                case 1:
                    // Status 1 awards bonus points with the value 4; other statuses do nothing.
                    CroutonUtil.consumeBonusPoints(SpeakerDetailActivity.this, 4);
                    break;
            }

        }
    };
}
