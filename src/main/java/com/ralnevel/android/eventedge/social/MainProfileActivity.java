/*
 * Shows the profile screen of the logged-in user, with a notification tab added when any social
 * feature is on. onCreate first sends a logged-out user to the login screen and stops. Otherwise
 * init inflates the layout into view and may add a connect button, findAllViews attaches the pager
 * adapter to the pager in that view, and setUpTabs binds the tab strip to the same pager, so the
 * three must run in that order. While the activity is resumed, a local logout broadcast logs the
 * user out and returns to the dashboard.
 */
package com.ralnevel.android.eventedge.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileQRCodeActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

public class MainProfileActivity extends BaseActivity {
    private View view;

    /**
     * Local broadcast action that, while this screen is resumed, triggers the logout handled by
     * logoutBroadcastReceiver.
     */
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.social.LOGOUT";


    private CustomViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            startActivity(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID));
            finish();
            // Returning here skips init and the tab setup, so no layout is built for an activity
            // that is already finishing.
            return;
        }

        init();
        findAllViews();
        setUpTabs();
    }

    private void init() {

        view = inflater.inflate(R.layout.my_profile, getMiddleContent());
        setModuleName(getString(R.string.module_profile_title));
        setHomeButton();

        // show the connect button only when contact swap is available
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            setRightActionTextVisible(true);
            txtRightText.setText(getString(R.string.label_connect));

            txtRightText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String contactSwapMethod = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
                    // The stored method defaults to Q; any value other than S opens the QR code
                    // screen, and S makes the button do nothing.
                    if (!contactSwapMethod.equals("S")) {
                        Intent intent = new Intent(MainProfileActivity.this, ProfileQRCodeActivity.class);

                        // Request code 10 tags the result coming back from the QR code screen.
                        startActivityForResult(intent, 10);
                    }
                }
            });

            txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.qr_code_icon, R.drawable.qr_code_icon_black), Color.LTGRAY), null);
        }

    }


    private void findAllViews() {

        viewPager = (CustomViewPager) view.findViewById(R.id.tabviewpager);
        viewPager.setAdapter(new ViewpagerAdapter());

    }



    private void setUpTabs() {

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        GraphicsUtil.setThemeColor(tabs);

        tabs.setViewPager(viewPager);

        // This is the negation of the condition in ViewpagerAdapter, so the tab strip is hidden
        // exactly when the adapter holds only the profile page; both places must change together.
        if (!CommonsDAO.isSocialFeatureAvailale("contact_swap")
                && !CommonsDAO.hasFeature(28)
                && !CommonsDAO.hasFeature(31)
                && !CommonsDAO.isChatAvailableForAnyFeature()) {
            tabs.setVisibility(View.GONE);
        } else {
            tabs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The <code>ViewPagerAdapter</code> is a {@link FragmentPagerAdapter} showing one or two {@link Fragment}s inside a <code>ViewPager</code>.
     */
    private class ViewpagerAdapter extends FragmentPagerAdapter {

        private String[] titles = null;
        private Fragment[] fragment;


        /**
         * Builds all pages up front. With contact swap, feature 28, feature 31 or chat available
         * there are two pages, notifications at 0 and profile at 1; otherwise profile alone sits
         * at 0.
         */
        ViewpagerAdapter() {
            super(getSupportFragmentManager());

            if (CommonsDAO.isSocialFeatureAvailale("contact_swap")
                    || CommonsDAO.hasFeature(28)
                    || CommonsDAO.hasFeature(31)
                    || CommonsDAO.isChatAvailableForAnyFeature()) {
                fragment = new Fragment[2];

                fragment[0] = new NotificationFragment();
                fragment[1] = new MyProfileFragment();

                // Titles line up by index with the fragment array, so getPageTitle(i) names
                // getItem(i).
                titles = new String[]{getString(R.string.tab_notification), getString(R.string.tab_my_profile)};
            } else {
                fragment = new Fragment[1];

                fragment[0] = new MyProfileFragment();

                titles = new String[]{getString(R.string.tab_my_profile)};
            }


        }

        @Override
        public int getCount() {
            // Gives 1 or 2, fixed when the adapter is built; later feature changes do not change
            // the page count.
            return fragment.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so a logout broadcast is handled only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, new IntentFilter(LOGOUT_BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The login type is read before logout so that it can choose which extra tells the
            // dashboard what to do.
            Constants.EventLoginType eventLoginType = EventDAO.getEventLoginType(EventEdgeApplication.EVENT_ID);
            CommonsDAO.logout(MainProfileActivity.this, EventEdgeApplication.EVENT_ID, eventLoginType);

            Intent intentDashboard = new Intent(MainProfileActivity.this, DashBoardActivity.class);
            // CLEAR_TOP brings an existing dashboard forward and closes the activities above it,
            // this one included.
            intentDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A required-login event or a single-event app sets key_logout, and an optional-login
            // event asks for a dashboard sync. Any other type starts the dashboard with no extra.
            if (eventLoginType == Constants.EventLoginType.LoginRequired || EventEdgeApplication.singleEvent) {
                intentDashboard.putExtra("key_logout", true);
            } else if (eventLoginType == Constants.EventLoginType.LoginOptional) {
                intentDashboard.putExtra("sync_dashboard", true);
            }
            startActivity(intentDashboard);
        }
    };

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

}
