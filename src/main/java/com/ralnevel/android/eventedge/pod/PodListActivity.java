/*
 * Shows the current attendee's pod list and lays search results over it, sending users who are not
 * logged in for the event to the login screen instead. The layout holds two containers: content,
 * which holds a PodListFragment, and contentSearch, which holds a PodDetailsListFragment tagged
 * "POD_ATTENDEE" that the first search adds on the back stack. onSearch, onSearchClear and
 * onBackPressed keep the two containers in step so that only one is visible at a time.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;

public class PodListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    public static final String ARG_ATTENDEE_ID = "arg_attendee_id";
    private CustomSearchView searchView;
    private LinearLayout contentSearch;
    private LinearLayout content;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, the login screen opens and finish() takes this activity off the
        // stack, so none of the setup below runs.
        if (!EventPreferenceUtil.getBoolean("logged_in",EventEdgeApplication.EVENT_ID)) {
            startActivity(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID));
            this.finish();
        } else {


            setModuleNameByFeature(44);
            startFlipping();
            setHomeButton();

            View mainView = LayoutInflater.from(this).inflate(R.layout.pod_main, this.getMiddleContent());
            searchView = (CustomSearchView) mainView.findViewById(R.id.customSearchView);
            searchView.setSortEnable(false);
            searchView.setHint(getString(
                    R.string.search_hint, CommonsDAO.getModuleNameByFeature(26)));
            searchView.setSearchListener(this);

            this.content = (LinearLayout) mainView.findViewById(android.support.design.R.id.content);
            contentSearch = (LinearLayout) mainView.findViewById(R.id.contentSearch);

            PodListFragment pod = new PodListFragment();
            // The launching intent's extras become the fragment arguments, with an empty Bundle
            // when there are none, so the attendee id can always be added.
            Bundle args = getIntent().getExtras();
            if (args == null)
                args = new Bundle();
            // The current profile id is written last, so it replaces any ARG_ATTENDEE_ID the
            // caller passed in.
            args.putString(ARG_ATTENDEE_ID, EventEdgeApplication.PROFILE_ID);

            pod.setArguments(args);
            // The list is placed without a back-stack entry, so the only entry Back can pop here
            // is the search fragment's.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.support.design.R.id.content, pod, PodListFragment.TAG)
                    .commit();

            FlurryAgent.logEvent("PODNum");
            AnalyticsUtil.logEvent("PODNum");
        }
    }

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

    @Override
    public void onSearchClear() {
        // Pops the top back-stack entry only when the search fragment exists; container visibility
        // is left unchanged here.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("POD_ATTENDEE") != null) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onSearch(CharSequence s, int i) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The cast relies on "POD_ATTENDEE" being used only for PodDetailsListFragment.
        PodDetailsListFragment currentFragment = (PodDetailsListFragment) fragmentManager.findFragmentByTag("POD_ATTENDEE");

        // On the first search the result container is shown and a fragment is created with the
        // text as "searchText". It goes on the back stack so Back can remove it; an empty first
        // query still creates it.
        if(currentFragment == null) {
            if(contentSearch.getVisibility() != View.VISIBLE) {
                contentSearch.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }

            PodDetailsListFragment fragment = new PodDetailsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("searchText",s.toString());
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.contentSearch, fragment, "POD_ATTENDEE")
                    .addToBackStack("POD_ATTENDEE")
                    .commit();
        }else {
            // Clearing the text brings the list back but keeps the search fragment, so the next
            // non-empty query reloads it instead of creating another.
            if( s.toString().length() == 0) {
                if(content.getVisibility() != View.VISIBLE) {
                    contentSearch.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if(contentSearch.getVisibility() != View.VISIBLE) {
                    contentSearch.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                }
                Bundle bundle = new Bundle();
                bundle.putString("searchText",s.toString());
                // The new text goes to the existing fragment through load with the restart flag
                // set.
                currentFragment.load(true, bundle);
            }
        }
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onBackPressed() {
       // Back while results show clears the query and restores the list first; super.onBackPressed
       // then pops the search fragment's entry, or closes the activity when the stack is empty.
       if(contentSearch.getVisibility() == View.VISIBLE) {
           searchView.clearSearch();
           content.setVisibility(View.VISIBLE);
           contentSearch.setVisibility(View.GONE);

       }
        super.onBackPressed();
    }
}
