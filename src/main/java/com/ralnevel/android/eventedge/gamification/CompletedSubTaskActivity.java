/*
 * Opens a screen that holds a CompletedListFragment for the parent id passed in the intent, with a
 * "me" action in the toolbar that opens the gamification profile. The fragment is added only on
 * first creation.
 */
package com.ralnevel.android.eventedge.gamification;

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

public class CompletedSubTaskActivity extends BaseActivity implements RemoteBitmapCallback {

	private long parent_id;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
		setBackButton();
		setHomeButton();
		
		// The right action text gets a person icon that changes to gray when pressed, plus a
		// trailing padding drawable.
		txtRightText.setText(getString(R.string.me));
		setRightActionTextVisible(true);
		txtRightText.setCompoundDrawablesWithIntrinsicBounds(
				new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.ic_social_person,R.drawable.ic_social_person_black),Color.GRAY),
				null,ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
		
		txtRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CompletedSubTaskActivity.this, GamificationProfileActivity.class);
				startActivity(intent);
			}
		});
		
		getIntentExtras();
		// After recreation, the fragment manager restores the fragment it already holds. Adding
		// another one here would stack a duplicate list in the middle layout.
		if (savedInstanceState != null) {
			return;
		}
		CompletedListFragment fragment = CompletedListFragment.newInstance(parent_id);
		FragmentTransaction subFragmentTransaction = getSupportFragmentManager().beginTransaction();
		subFragmentTransaction.add(R.id.middlelayout, fragment,CompletedListFragment.TAG);
		subFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		subFragmentTransaction.commit();
	}

	private void getIntentExtras() {
		// A missing extra gives parent id 0, which is still passed to the fragment.
		parent_id = getIntent().getLongExtra(CompletedListFragment.ARG_GROUP_ID, 0);
	}

	private void init() {
		setModuleNameByFeature(25);
	}

	@Override
	protected void onResume() {
		super.onResume();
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

}
