/*
 * Shows a module's videos as a paged strip of featured thumbnails above a searchable, sortable
 * list hosted in a VideoListFragment. onCreate reads the feature id, inflates the layout, fills
 * the pager from VideosDAO's featured list and adds the fragment. Search and sort changes restart
 * the fragment's loader with the search text, sort position and feature id. Thumbnails not yet
 * available are kept in imageList by position until onImageDownload posts to the handler, which
 * sets them. Focusing the search box or typing hides the strip; clearing the text, losing focus or
 * pressing back shows it again.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListActivity extends BaseActivity implements
        RemoteBitmapCallback, CustomSearchView.SearchViewListener {
    public VideosVO videosVO;
    public String imageUrl = "";
    public ArrayList<VideosVO> videoList;
    /**
     * Used when the intent carries no feature id; it is sent to the fragment and drives analytics,
     * the module name and sharing.
     */
    public int featureId = 6;
    public CustomTextView title;
    private long videoId;
    private static final int MSG_IMAGE_DOWNLOAD = 1;
    /**
     * Buttons still waiting for their image, keyed by pager position, which is also the id given
     * to getRemoteImage and carried back in onImageDownload; created lazily and cleared in
     * onDestroy.
     */
    private HashMap<Integer, ImageButton> imageList;
    private ViewPager viewPager;
    private CustomSearchView searchView;
    private LinearLayout featuredLayout;
    /**
     * Strip height saved when it is hidden and handed to the next show animation; it stays 0 until
     * a hide has run.
     */
    private int screenWidth, height;
    /**
     * Set by onSearch just before hiding and cleared inside hideFeaturedLayout once the animation
     * has been started.
     */
    private boolean isAnimationInProgress;
    private RemoteBitmapDescriptor imageDescriptor;
    private LayoutInflater inflater;
    private View view;
    private ImagePagerAdapter adapter;
    /**
     * Messages are handled on the thread that created the activity, so views are only touched
     * there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_IMAGE_DOWNLOAD) {
                if (imageList != null) {
                    if (imageList.containsKey(msg.arg1)) {
                        ImageButton imageButton = imageList.get(msg.arg1);
                        if (imageButton != null) {
                            // The plain tag holds the full image URL set in instantiateItem; if
                            // the image handler returns no bitmap for it, the button is left as it
                            // is.
                            String url = imageButton.getTag().toString();
                            if (!TextUtils.isEmpty(url)) {
                                Bitmap bitmap = EventEdgeApplication.imageHandler.getImage(url, imageDescriptor);
                                if (bitmap != null) {
                                    imageButton.setImageBitmap(bitmap);
                                    imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    private View.OnClickListener featuredVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is stored under the R.id.imageButton key, separate from the URL tag,
            // and indexes videoList.
            int position = (int) v.getTag(R.id.imageButton);
            // The stored id string is parsed as a long; an id of -1 plays nothing.
            videoId = Long.parseLong(videoList.get(position).getId());
            if (videoId != -1) {
                onPlayVideo(VideoListActivity.this, videoId, featureId);
            }
        }
    };

    /**
     * Logs ViewVideo with the video id to both analytics services, then branches on the number of
     * parts: none shows an error, one plays at once, several open a dialog to pick one. Static so
     * the fragment can call it with its own activity.
     */
    public static void onPlayVideo(FragmentActivity activity, long videoId, int featureId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("video_id", String.valueOf(videoId));
        FlurryAgent.logEvent("ViewVideo", params);
        AnalyticsUtil.logEvent("ViewVideo", params);

        ArrayList<VideoPartVO> parts = VideosDAO.getParts(videoId);
        if (parts.size() == 0) {
            showMessage(activity, R.string.unable_to_play_video);
        } else if (parts.size() == 1) {
            playVideo(activity, parts.get(0).getPartName(), parts.get(0).getVideoURL(), featureId);
        } else {
            VideoPartsFragmentDialog.show(activity, parts, featureId);
        }
    }

    /**
     * With custom sharing the configured text is used; otherwise the text is formatted from the
     * part name, URL and a hashtag that is read from social settings only when feature 14 is on
     * and becomes empty when missing. The URL then opens in WebViewActivityNew under the feature's
     * module name.
     */
    public static void playVideo(Context context, String partName, String url, int featureId) {
        String sharingText;
        if (CommonsDAO.isSharingTypeCustom()) {
            sharingText = CommonsDAO.getSharingText(-1, null);
        } else {
            String hashTag = "";
            if (CommonsDAO.hasFeature(14)) {
                hashTag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
            }
            if (hashTag == null) {
                hashTag = "";
            }
            sharingText = context.getString(R.string.social_share_video, partName, url, hashTag);
        }

        Intent intent = WebViewActivityNew.getIntent(context, url, null, CommonsDAO.getModuleNameByFeature(featureId),
                true, CommonsDAO.isHasSharing(featureId), sharingText);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: featureId must be read before init sets the module name, init inflates
        // the view findAllViews searches, and setValues needs the pager found there.
        handleIntentExtras();
        init();
        findAllViews();
        setValues();
        setListeners();
        HashMap<String, String> params = new HashMap<>();
        params.put("feature_id", String.valueOf(featureId));
        AnalyticsUtil.logEvent("VideoNum", params);
        FlurryAgent.logEvent("VideoNum", params);
    }

    private void handleIntentExtras() {
        if (getIntent().getExtras() != null) {
            // Defaults to 0 when absent; featureId keeps 6 unless its extra is present.
            videoId = getIntent().getLongExtra("videoID", 0);
            if (getIntent().getExtras().containsKey("extra_feature_id")) {
                featureId = getIntent().getExtras().getInt("extra_feature_id", 6);
            }
        }
    }

    private void init() {
        inflater = LayoutInflater.from(this);
        // With a root given, inflate returns that root container, so later lookups search the
        // whole middle content.
        view = inflater.inflate(R.layout.videoactivity_new, getMiddleContent());
        imageDescriptor = new RemoteBitmapDescriptor(this, this, null, null,
                true, "videos");
        // Base for thumbnail URLs; the fragment reads it when building its adapter, which happens
        // after onCreate has run this.
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.video_image_url);
        screenWidth = DeviceUtil.getScreenWidth(this);
        setHomeButton();
        setModuleNameByFeature(featureId);
        startFlipping();
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        title = (CustomTextView) view.findViewById(R.id.txt_title);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        featuredLayout = (LinearLayout) view.findViewById(R.id.featuredLayout);

    }

    private void setListeners() {
        searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureId)));
        searchView.setSortArray(R.array.video_sortby);
        searchView.setSearchListener(this);
        searchView.getSearchBox().setOnFocusChangeListener(focusChangeListener);
        // Starts on the same sort position the fragment's first load uses, so the control and the
        // list agree.
        searchView.setSortingPosition(VideoListFragment.SORT_MODE);

    }

    private void setValues() {
        initCoverFlow();
        initVideoListFragment();
    }

    private void initVideoListFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        videoListFragment.setArguments(bundle);
        // Registered under TAG so reloadVideoFragment can find it later.
        beginTransaction.replace(android.support.design.R.id.content, videoListFragment, VideoListFragment.TAG);
        beginTransaction.commit();
    }

    /**
     * Only animates when the strip is not already visible, expanding to the height saved by the
     * last hide.
     */
    private void showFeaturedLayout() {
        if (featuredLayout.getVisibility() != View.VISIBLE) {
            ShowHideViewAnimation showHideViewAnimation = new ShowHideViewAnimation(featuredLayout, 250, 0);
            showHideViewAnimation.setHeight(height);
            featuredLayout.startAnimation(showHideViewAnimation);
        }
    }

    private void hideFeaturedLayout() {
        if (featuredLayout.getVisibility() != View.GONE) {
            ShowHideViewAnimation showHideViewAnimation = new ShowHideViewAnimation(featuredLayout, 250, 1);
            // The height is taken before the collapse starts so a later show can restore it.
            height = showHideViewAnimation.getHeight();
            featuredLayout.startAnimation(showHideViewAnimation);
            isAnimationInProgress = false;
        }
    }

    /**
     * Pages are half the screen width tall and the negative margin of a quarter width pulls
     * neighbours in: on a 1080 px wide screen pages are 540 px tall and overlap by 270 px.
     */
    private void initCoverFlow() {
        videoList = VideosDAO.getFeaturedVideoList(featureId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 2);
        viewPager.setLayoutParams(layoutParams);
        viewPager.setPageMargin(-screenWidth / 4);
        // The pager's state is not saved, so after recreation it starts on the first page.
        viewPager.setSaveEnabled(false);
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        if (videoList != null && videoList.size() > 0) {
            showFeaturedLayout();
        } else {
            hideFeaturedLayout();
        }
    }

    /**
     * Passes current search text, sort position and feature id; load(true, ...) restarts the
     * loader so onCreateLoader sees this bundle. Assumes the fragment is already added under TAG.
     */
    private void reloadVideoFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("searchtext", searchView.getText().toString());
        bundle.putInt("sortFlag", searchView.getSortingPosition());
        bundle.putInt("extra_feature_id", featureId);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        VideoListFragment videoListFragment = (VideoListFragment) supportFragmentManager.findFragmentByTag(VideoListFragment.TAG);
        videoListFragment.load(true, bundle);
    }

    @Override
    public void onBackPressed() {
        // Back first brings the strip back, when there are featured videos and it is hidden,
        // dropping focus and clearing the search; only otherwise does it leave.
        if (featuredLayout.getVisibility() != View.VISIBLE && videoList != null && videoList.size() > 0) {
            showFeaturedLayout();
            removeFocusFromSearchBox();
            clearSearchbox();
        } else {
            super.onBackPressed();
        }
    }

    private void clearSearchbox() {
        searchView.setText("");
    }

    @Override
    public void onImageDownload(int imageId) {
        super.onImageDownload(imageId);
        // arg1 carries the image id, which the handler looks up as a pager position in imageList.
        Message message = new Message();
        message.what = MSG_IMAGE_DOWNLOAD;
        message.arg1 = imageId;
        handler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download message arriving after this finds imageList null and does nothing.
        if (imageList != null) {
            imageList.clear();
            imageList = null;
        }
    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                hideFeaturedLayout();
            } else {
                showFeaturedLayout();
            }
        }
    };

    private void removeFocusFromSearchBox() {
        // The listener is detached while clearing focus so the focus loss does not call
        // showFeaturedLayout again, then put back.
        searchView.getSearchBox().setOnFocusChangeListener(null);
        searchView.getSearchBox().clearFocus();
        searchView.getSearchBox().setOnFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onSearchClear() {

    }

    @Override
    public void onSearch(CharSequence searchText, int previousLength) {
        // Empty text shows the strip when featured videos exist; other text hides it once, the
        // flag and visibility check keeping further keystrokes from restarting the hide.
        if (searchText.length() == 0) {
            if (videoList != null && videoList.size() > 0) {
                showFeaturedLayout();
            }
        } else {
            if (!isAnimationInProgress) {
                if (featuredLayout.getVisibility() == View.VISIBLE) {
                    isAnimationInProgress = true;
                    hideFeaturedLayout();
                }
            }
        }
        // The list is reloaded on every change, empty text included.
        reloadVideoFragment();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        reloadVideoFragment();
    }

    public CustomSearchView getSearchView() {
        return searchView;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One page per featured video.
            return videoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewItem = getLayoutInflater().inflate(R.layout.featured_video_layout, null);
            Context context = VideoListActivity.this;
            ImageButton imageButton = (ImageButton) viewItem
                    .findViewById(R.id.imageButton);
            // Button is two thirds of the screen wide and half tall with a sixth of margin each
            // side: 1080 px gives 720 × 540 with 180 px margins, filling the page width.
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (screenWidth / 1.5), screenWidth / 2);
            layoutParams.setMargins(screenWidth / 6, 0, screenWidth / 6, 0);
            imageButton.setLayoutParams(layoutParams);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
            imageButton.setPadding(padding, padding, padding, padding);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String imageURL = imageUrl + videoList.get(position).getScreen();
            imageButton.setTag(imageURL);
            // The position is passed as the image id so the later onImageDownload can find this
            // button in imageList.
            Bitmap image = EventEdgeApplication.imageHandler.getRemoteImage(imageURL, imageDescriptor, position);
            if (image == null) {
                // Remember the button so the image can be set once its download finishes
                if (imageList == null) {
                    imageList = new HashMap<>();
                }
                imageList.put(position, imageButton);
            } else {
                imageButton.setImageBitmap(image);
            }
            // Keyed tag, kept apart from the URL tag the handler reads.
            imageButton.setTag(R.id.imageButton, position);
            imageButton.setOnClickListener(featuredVideoClickListener);
            TextView textView = (TextView) viewItem.findViewById(R.id.text);
            android.view.ViewGroup.LayoutParams layoutParams2 = textView.getLayoutParams();
            // Title width matches the button width.
            layoutParams2.width = (int) (screenWidth / 1.5);
            textView.setText(videoList.get(position).getTitle());
            ((ViewPager) container).addView(viewItem, 0);
            return viewItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }
    }

}
