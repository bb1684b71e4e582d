/*
 * Hosts an EarnPointListFragment listing the sub-tasks of one parent gamification task, with the
 * parent id taken from the launch intent. Callers build that intent with the static getIntent. A
 * "me" text action in the title bar opens GamificationProfileActivity. The fragment is added only
 * on a fresh start; after recreation the fragment manager restores the existing one.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

public class GamificationSubTaskActivity extends BaseActivity  implements RemoteBitmapCallback{

    /**
     * Using this factory keeps the "arg_parent_id" key in step with the read in onCreate.
     */
    public static Intent getIntent(Context context, long parentTaskId) {
        Intent intent = new Intent(context, GamificationSubTaskActivity.class);
        intent.putExtra("arg_parent_id", parentTaskId);
        return intent;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModuleName(R.string.gamification_sub_tasks_title);
        setBackButton();
        setHomeButton();

        txtRightText.setText(getString(R.string.me));
        setRightActionTextVisible(true);
        // Puts a theme-dependent person icon on the left of the text and a transparent padding
        // drawable on the right; gray is passed as the pressed-effect color.
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(
                new PressedEffectStateListDrawable(
                        getDrawableByTheme(R.drawable.ic_social_person,
                                R.drawable.ic_social_person_black), Color.GRAY),
                null, ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);

        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profilePageIntent = new Intent(GamificationSubTaskActivity.this,
                        GamificationProfileActivity.class);
                startActivity(profilePageIntent);
            }
        });

        // On recreation the saved fragment is already restored, so adding another would show two
        // lists.
        if (savedInstanceState != null) {
            return;
        }
        // A missing parent id extra becomes 0. The empty string and 0 are passed as the first two
        // factory arguments.
        EarnPointListFragment earnPointList =
                EarnPointListFragment.newInstance(0, "",
                        getIntent().getLongExtra("arg_parent_id", 0));
        // Assumes newInstance has set an arguments bundle; the sub-task flag is added to it before
        // the fragment is committed.
        earnPointList.getArguments().putBoolean("arg_sub_task", true);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.middlelayout, earnPointList,
                EarnPointListFragment.TAG);
        transaction.commit();
    }
}
