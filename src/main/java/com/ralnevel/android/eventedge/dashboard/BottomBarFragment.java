/*
 * Fills a full-width bottom bar with one of three contents: a rotating ad bar built from
 * DashBoardDAO entries, a rotating strip of sponsor images, or a "happening now" panel that
 * summarizes current sessions. onResume starts a Timer whose task posts setViews through handler2
 * every ten seconds, and onPause cancels and drops that timer. setViews uses the ad bar when
 * feature 47 is on and entries exist, and otherwise uses the event setting "homePageBottomBar".
 * The fields sponserView, adBarView and happeningView record which content is inflated: a null
 * marker makes the next refresh inflate its layout and replace the bar's children, while a
 * non-null one means the existing views are only updated.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.SessionVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BottomBarFragment extends BaseFragment {

    public static String TAG = "BottomBarFragment";
    /**
     * Values of BottomBarVO.main_type: 0 attaches no click listener, 1 opens the entry's link in a
     * web view for image entries, and any other value opens a module detail screen.
     */
    public static final int CLICK_NOTHING = 0;
    public static final int CLICK_LINK = 1;
    public static final int CLICK_DEEPLINK = 2;
    private Context mContext;
    private LinearLayout layout;
    private View sponserView, adBarView, happeningView;
    private CustomTextView happeningNowTitle, happeningNowDate, happeningTextHappeningNow;
    /**
     * Entry count last shown in the ad bar; reset to 0 whenever the default views are used.
     */
    private int adBannerSize;
    private Timer timer;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer callbacks post through
     * it so view work runs there and not on the Timer's own thread.
     */
    private Handler handler2 = new Handler();
    /**
     * Refresh period in milliseconds; with an initial delay of 0, the first refresh is posted
     * right away.
     */
    private static final long DELAY = 10000;
    private RelativeLayout happeningNowlayout;
    private LayoutInflater inflater;
    /**
     * Hash of the last displayed happening-now title; it starts at 0, so the first real title
     * normally counts as a change and animates.
     */
    private int happeningNowHashcode;
    /**
     * Width MATCH_PARENT and height WRAP_CONTENT, shared by the root layout and the ad bar view.
     */
    private LinearLayout.LayoutParams lpfill;

    public BottomBarFragment() {
    }

    /**
     * Only builds an empty root LinearLayout and keeps the inflater for later inflation; content
     * first appears when the timer started in onResume runs setViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        this.inflater = inflater;
        layout = new LinearLayout(mContext);
        lpfill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lpfill);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(ThemeUtil.getInstance().getHomeBottomBckColor());

        return layout;
    }

    private void startSchedule() {
        if (timer == null) {
            timer = new Timer();
        }
        // The task only posts setViews to handler2, so each tick runs it on the handler's thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        setViews();
                    }
                });
            }
        }, 0, DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is set to null after cancelling because a cancelled Timer rejects new tasks;
        // onResume then creates a fresh one.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startSchedule();
    }

    private void setViews() {
        // When feature 47 is off, the event setting decides the content; when it is on, the ad bar
        // is shown unless it has no entries.
        if (!CommonsDAO.hasFeature(47)) {
            setDefaultViews();
        } else {
            setBottomImageViews();
        }
    }

    /**
     * set images at botom bar
     */
    protected void setBottomImageViews() {
        ArrayList<BottomBarVO> alist = DashBoardDAO.getBottomBarInfo();

        // A null or empty ad list falls back to the setting-driven views.
        if (alist == null || alist.size() <= 0) {
            setDefaultViews();
        } else {
            // Clearing the other markers makes a later switch back to sponsors or happening now
            // inflate its layout again, because setImgBottomLayout replaces the bar's children.
            sponserView = null;
            happeningView = null;
            setImgBottomLayout(alist);
        }

    }

    private void setDefaultViews() {
        // The setting selects the content: 0 shows sponsors, 1 shows happening now, and any other
        // value leaves the bar empty. Each branch nulls the markers of the other contents so they
        // are rebuilt if chosen later.
        adBannerSize = 0;
        if (EventSettings.getInt("homePageBottomBar", EventEdgeApplication.EVENT_ID) == 0) {
            happeningView = null;
            adBarView = null;
            setSponsorsAtBottom();
        } else if (EventSettings.getInt("homePageBottomBar", EventEdgeApplication.EVENT_ID) == 1) {
            sponserView = null;
            adBarView = null;
            setHappeningNowView();

        } else {
            sponserView = null;
            adBarView = null;
            happeningView = null;
            layout.removeAllViews();
        }
    }

    private void setHappeningNowView() {
        // Inflation, child lookup and the click listener happen only when no happening view
        // exists. Later ticks reuse these cached views and only refresh colours and text.
        if (happeningView == null) {
            happeningView = inflater.inflate(R.layout.bottombar_happenning, null);
            layout.removeAllViews();
            layout.addView(happeningView);
            happeningNowTitle = (CustomTextView) happeningView.findViewById(R.id.txttitle);
            happeningNowDate = (CustomTextView) happeningView.findViewById(R.id.txtdate);
            happeningTextHappeningNow = (CustomTextView) happeningView.findViewById(R.id.txtHappeningNow);
            happeningNowlayout = (RelativeLayout) happeningView.findViewById(R.id.bottomlayout);

            happeningNowlayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The extra "happening" = 1 is passed to ScheduleActivity on tap.
                    Intent intent = new Intent(mContext, ScheduleActivity.class);
                    intent.putExtra("happening", 1);
                    startActivity(intent);

                }
            });
        }
        int color = ThemeUtil.getInstance().getHomeBottomTxtColor();
        happeningNowTitle.setTextColor(color);
        happeningNowDate.setTextColor(color);
        happeningTextHappeningNow.setTextColor(color);
        happeningNowlayout.setBackgroundColor(ThemeUtil.getInstance().getHomeBottomBckColor());
        // getString and getResources below need an attached activity, so a detached fragment stops
        // after the colours are applied.
        if (getActivity() == null)
            return;


        happeningNowDate.setText(DateUtil.getDisplayDateForHappeningNow());

        String agendaTitle = null;
        // A count of 0 shows the no-session label, and a count above 1 shows the formatted count
        // (3 gives label_current_sessions with 3). Exactly 1 shows that session's title, or the
        // no-session label if none is returned.
        final int happeningAgendaCount = ScheduleDAO.getHappeningAgendaCount();
        if (happeningAgendaCount == 0) {
            agendaTitle = getString(R.string.label_no_current_session);
        } else if (happeningAgendaCount > 1) {
            agendaTitle = getResources().getString(R.string.label_current_sessions, happeningAgendaCount);
        } else {
            SessionVO vo = ScheduleDAO.getHappeningAgenda();
            if (vo != null) {
                agendaTitle = vo.getTitle();
            } else {
                agendaTitle = getString(R.string.label_no_current_session);
            }
        }
        happeningNowTitle.setText(agendaTitle);

        // The animation replays only when the title text changes. For example, going from
        // "Keynote" to "Lunch" changes the hash, so both views animate once; on the next tick
        // "Lunch" hashes the same and the views are only made visible.
        int hashCode = happeningNowTitle.getText().toString().hashCode();
        if (happeningNowHashcode != hashCode) {
            // Posting defers the animations until after this refresh pass has set the text.
            handler2.post(new Runnable() {

                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.happening_now);
                    happeningNowTitle.startAnimation(animation);

                    animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_top);
                    happeningTextHappeningNow.startAnimation(animation);
                    happeningTextHappeningNow.setVisibility(View.VISIBLE);
                    happeningNowTitle.setVisibility(View.VISIBLE);

                }
            });
            happeningNowHashcode = hashCode;
        } else {
            View v = happeningView.findViewById(R.id.txtHappeningNow);
            v.setVisibility(View.VISIBLE);
            happeningNowTitle.setVisibility(View.VISIBLE);
        }
    }

    private ViewFlipper viewFlipper = null;
    private ViewFlipper viewFlipperAdBar = null;

    private void setSponsorsAtBottom() {
        // The sponsor layout is inflated once and reused while sponserView stays set; its
        // ViewFlipper is cached for the updates below.
        if (sponserView == null) {
            sponserView = inflater.inflate(R.layout.dashbaoard_bottom_sponsor, null);
            layout.removeAllViews();
            layout.addView(sponserView);
            viewFlipper = (ViewFlipper) sponserView.findViewById(R.id.viewFlipper);
        }

        // Refreshes the shared static BaseActivity.sponsorsList that is read below.
        AboutSponsorsDAO.loadSponsorsListForTopBar();
        if (BaseActivity.sponsorsList == null) {
            // With no sponsor list, the bar falls back to happening now; nulling sponserView makes
            // the next tick inflate the sponsor layout again before checking again.
            sponserView = null;
            adBarView = null;
            setHappeningNowView();
            return;
        }


        final int sponsersCount = BaseActivity.sponsorsList.size();
        if (sponsersCount <= 0) {
            sponserView = null;
            adBarView = null;
            setHappeningNowView();
            return;
        }

        // Makes the flipper hold exactly one child per sponsor. For example, 5 children and 3
        // sponsors removes index 3 twice, while 2 children and 4 sponsors appends 2 ImageViews.
        int loopCount = viewFlipper.getChildCount();


        if (sponsersCount < loopCount) {
            int counter = sponsersCount;

            // each removal shifts the remaining extra children down to index sponsersCount
            while (counter < loopCount) {
                try {
                    viewFlipper.removeViewAt(sponsersCount);
                    counter++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            for (int counter = loopCount; counter < sponsersCount; counter++) {
                View view = new ImageView(mContext);
                viewFlipper.addView(view);

            }

        }

        // Each child at index i gets the image at UrlUtil.EE_BASE_URL plus the sponsorsimageurl
        // string plus photo name i. The cast holds because this flipper only ever receives
        // ImageViews.
        for (int count = 0; count < BaseActivity.sponsorsList.size(); count++) {
            String photo = BaseActivity.sponsorsList.get(count);
            ImageView img = (ImageView) viewFlipper.getChildAt(count);
            String url = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl) + photo;
            EventEdgeApplication.mImageLoader.get(url, img);
        }
        // Rotation every 3000 ms with push-up animations runs only for two or more sponsors; a
        // single sponsor stays still.
        if (sponsersCount > 1) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
            viewFlipper.setFlipInterval(3000);
            viewFlipper.startFlipping();
        } else {
            viewFlipper.stopFlipping();

        }
    }

    private void setImgBottomLayout(ArrayList<BottomBarVO> alist) {

        // Uses the same layout as the sponsor bar but keeps its own flipper reference,
        // viewFlipperAdBar, so the two contents do not share children.
        if (adBarView == null) {
            adBarView = inflater.inflate(R.layout.dashbaoard_bottom_sponsor, null);
            adBarView.setLayoutParams(lpfill);
            viewFlipperAdBar = (ViewFlipper) adBarView.findViewById(R.id.viewFlipper);
            layout.removeAllViews();
            layout.addView(adBarView);
        }

        adBannerSize = alist.size();
        // The flipper's tag holds the current entry count.
        viewFlipperAdBar.setTag(adBannerSize);
        int loopCount = viewFlipperAdBar.getChildCount();
        /*
         * To avoid replicated objects. This will happen when event changes.
         */
        if (adBannerSize < loopCount) {
            try {
                int counter = adBannerSize;

                // each removal shifts the remaining extra children down to index adBannerSize
                while (counter < loopCount) {
                    viewFlipperAdBar.removeViewAt(adBannerSize);
                    counter++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Appends placeholder ImageViews until there is one child per entry; the loop below
            // may swap these for text views.
            for (int counter = loopCount; counter < adBannerSize; counter++) {
                View view = new ImageView(mContext);
                viewFlipperAdBar.addView(view);

            }
        }

        // An entry with an image shows that image, and an entry without one shows the name of its
        // feature's module. The child at index i is swapped for the needed view type, because
        // earlier ticks may have left a different type there.
        for (int i = 0; i < adBannerSize; i++) {
            final BottomBarVO vo = alist.get(i);
            if (!TextUtils.isEmpty(vo.img)) {
                if (!(viewFlipperAdBar.getChildAt(i) instanceof ImageView)) {
                    viewFlipperAdBar.removeViewAt(i);
                    viewFlipperAdBar.addView(new ImageView(mContext), i);
                }
                ImageView img = (ImageView) viewFlipperAdBar.getChildAt(i);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.adbarimageurl) + vo.img;
                EventEdgeApplication.mImageLoader.get(imageUrl, img);
                // The view's tag is set to the entry's link.
                img.setTag(vo.link);

                if (vo.main_type != CLICK_NOTHING) {
                    img.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Each tap logs "DeepLinkNum" with the entry's adbar_id to both Flurry
                            // and AnalyticsUtil before navigating.
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("deeplink_id", "" + vo.adbar_id);
                            FlurryAgent.logEvent("DeepLinkNum", hashMap);
                            AnalyticsUtil.logEvent("DeepLinkNum", hashMap);

                            if (vo.main_type == CLICK_LINK) {
                                try {
                                    startActivity(WebViewActivityNew.getIntent(getActivity(), vo.link, null, false));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // Any main_type other than CLICK_NOTHING or CLICK_LINK opens the
                                // module detail for feature_id and raw_id, with row_type in the
                                // bundle.
                                Bundle bundle = new Bundle();
                                bundle.putString("row_type", vo.row_type);
                                ModuleUtil.openDetail(getActivity(), vo.feature_id, vo.raw_id, bundle, true);
                            }
                        }
                    });
                }
            } else {
                CustomTextView adBarText;
                if (viewFlipperAdBar.getChildAt(i) instanceof CustomTextView) {
                    adBarText = (CustomTextView) viewFlipperAdBar.getChildAt(i);
                } else {
                    adBarText = new CustomTextView(mContext);
                    viewFlipperAdBar.removeViewAt(i);
                    viewFlipperAdBar.addView(adBarText, i);
                }

                // The text is the module name looked up from the entry's feature_id.
                adBarText.setText(CommonsDAO.getModuleNameByFeature(vo.feature_id));

                if (vo.main_type != CLICK_NOTHING) {

                    // Text entries always open the module detail on tap, whatever non-zero
                    // main_type they have, CLICK_LINK included.
                    adBarText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("deeplink_id", "" + vo.adbar_id);
                            FlurryAgent.logEvent("DeepLinkNum", hashMap);
                            AnalyticsUtil.logEvent("DeepLinkNum", hashMap);
                            Bundle bundle = new Bundle();
                            bundle.putString("row_type", vo.row_type);
                            ModuleUtil.openDetail(getActivity(), vo.feature_id, vo.raw_id, bundle, true);

                        }
                    });

                }
            }

        }
        // As with sponsors, the ad bar rotates every 3000 ms only when it has more than one entry.
        if (adBannerSize > 1) {
            viewFlipperAdBar.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_in));
            viewFlipperAdBar.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
            viewFlipperAdBar.setFlipInterval(3000);
            viewFlipperAdBar.startFlipping();

        } else {
            viewFlipperAdBar.stopFlipping();
        }

    }

}
