/*
 * Shows a tabbed scanner screen: a pager holding a QR scanner fragment and, when the event setting
 * enables it, a history list fragment, plus an optional bottom bar that opens a dialog for typing
 * a code by hand. onCreate runs init, findAllViews, setValues and setUpTabs in that order, since
 * each step uses views or fields set by the one before. The scanner fragment's camera is stopped
 * while the history page or the entry dialog is showing, and resumed when the scanner page is
 * selected or the dialog closes. A typed code that passes validation is returned to the caller as
 * EXTRA_CODE with RESULT_OK.
 */
package com.ralnevel.android.eventedge.qr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

public class MainQRActivity extends BaseActivity {
	private View view;
	private PagerSlidingTabStrip tabs;
	private CustomTextView enterCode;
	/**
	 * Used when the launching intent carries no extra_feature_id; the value is passed on to both
	 * fragments and to setModuleNameByFeature.
	 */
	private int featureId = 50;
	private ViewPager viewPager;
	QRCodeScannerFragment scannerFragment;
	QRHistoryListFragment historyFragment;

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i2) {

		}

		@Override
		public void onPageSelected(int i) {
			// Page 0 is always the scanner, since prepareFragmentList adds it first; on returning
			// to it the bottom bar gets back its configured visibility.
			if (i == 0 && scannerFragment != null) {
				scannerFragment.callResumeCamera();
				enterCode.setVisibility(EventSettings.getBoolean("lead_capture_bottombar_for_code", EventEdgeApplication.EVENT_ID) ? View.VISIBLE : View.GONE);
			}
			// Page 1 exists only when the history tab is enabled; leaving the scanner stops its
			// camera and hides the manual-entry bar.
			if (i == 1 && historyFragment != null) {
				scannerFragment.callStopCamera();
				enterCode.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		setValues();
		setUpTabs();
	}

	private void init() {
		// Inflates the layout into the base activity's middle container; the returned root is the
		// view that findAllViews searches.
		this.view = inflater.inflate(R.layout.qrcode, getMiddleContent());
		setHomeButton();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("extra_feature_id")) {
			featureId = bundle.getInt("extra_feature_id", 50);
		}
		setModuleNameByFeature(featureId);
	}

	private void findAllViews() {
		this.viewPager = (ViewPager) this.view.findViewById(R.id.tabviewpager);
		this.enterCode = (CustomTextView) this.view.findViewById(R.id.txtCode);
		this.tabs = (PagerSlidingTabStrip) this.view.findViewById(R.id.tabs);
	}

	private void setValues() {
		// Needs tabs to be found already, because prepareFragmentList hides the tab strip when
		// history is disabled.
		viewPager.setAdapter(new SampleFragmentPagerAdapter(prepareFragmentList()));
		enterCode.setText(EventSettings.getString("lead_capture_bottombar_text", EventEdgeApplication.EVENT_ID));
		enterCode.setVisibility(EventSettings.getBoolean("lead_capture_bottombar_for_code", EventEdgeApplication.EVENT_ID) ? View.VISIBLE : View.GONE);
	}

	private void setUpTabs() {
		tabs.setIndicatorColor(ThemeUtil.getInstance().getBottomColor());
		tabs.setUnderlineColor(ThemeUtil.getInstance().getBottomColor());
		// Binding the strip to the pager must come after the adapter is set in setValues; the page
		// listener is given to the strip, which passes the pager's page events on to it.
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(onPageChangeListener);
		enterCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				enterQRCodeDialog();
			}
		});
	}

	private void enterQRCodeDialog() {
		LinearLayout linearLayout = new LinearLayout(this);
		final EditText editCode = new EditText(this);
		editCode.setGravity(Gravity.CENTER_HORIZONTAL);
		editCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = DeviceUtil.convertDpToPixel(20, this);
		linearLayout.setPadding(margin, margin, margin, margin);
		linearLayout.addView(editCode, layoutParams);
		editCode.requestFocus();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.application_name)
				.setMessage(R.string.hint_enter_code)
				.setPositiveButton(R.string.gamification_pin_confirm, null)
				.setNegativeButton(R.string.gamification_pin_cancel, null)
				.setView(linearLayout);
		final AlertDialog dialog = builder.create();
		// The positive button gets its listener only once the dialog is shown, replacing the
		// builder's default handler, so a blank or rejected code shows a message and leaves the
		// dialog open instead of dismissing it.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Stopping the camera keeps the scanner from catching a code while the user types;
				// onDismiss restarts it.
				scannerFragment.callStopCamera();
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Whitespace-only input counts as blank, e.g. "  " trims to "" and is
						// refused with the blank-code message.
						if (TextUtils.isEmpty(editCode.getText().toString().trim())) {
							BaseActivity.showMessage(MainQRActivity.this, R.string.err_blank_code);
							return;
						}
						final String code = editCode.getText().toString().trim();
						// PROFILE_ID must parse as an integer for the self-code check below, where
						// it is compared with the profile number ProfileDAO finds for the code.
						if (!TextUtils.isEmpty(code)) {

							// Validating the QR code; the user's own code is rejected as well.
							if (!ProfileDAO.isValidQRCode(code) || ProfileDAO.getProflieInfoFORCode(code) == Integer.parseInt(EventEdgeApplication.PROFILE_ID)) {
								BaseActivity.showMessage(MainQRActivity.this, R.string.err_msg_qr_not_valid1);
								return;
							}

							processCode(code);
						} else {
							BaseActivity.showMessage(MainQRActivity.this, R.string.gamification_pin_required);
						}
						dialog.dismiss();

					}
				});
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (scannerFragment != null)
					scannerFragment.callResumeCamera();
			}
		});
		// Clearing these window flags lets the EditText inside the AlertDialog take focus and
		// raise the soft keyboard, which the next line asks to show at once.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private void processCode(String message) {
		if (!TextUtils.isEmpty(message)) {
			// Hands the typed text to the scanner fragment as if it had been scanned, wrapped in a
			// ZXing Result with no raw bytes or result points, then returns it to the caller and
			// closes.
			scannerFragment.handleResult(new Result(message, null, null, BarcodeFormat.QR_CODE));
			Intent intent = new Intent();
			intent.putExtra(QRCodeScannerActivity.EXTRA_CODE, message);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private ArrayList<Fragment> prepareFragmentList() {
		ArrayList<Fragment> fragments = new ArrayList<>();
		Bundle bundle = new Bundle();
		bundle.putInt("extra_feature_id", featureId);
		// Kept in a field so the page listener and the dialog can start and stop its camera; both
		// fragments receive the same argument bundle.
		scannerFragment = new QRCodeScannerFragment();
		scannerFragment.setArguments(bundle);
		fragments.add(scannerFragment);
		if (EventSettings.getBoolean("lead_capture_show_history_tab", EventEdgeApplication.EVENT_ID, false)) {
			historyFragment = new QRHistoryListFragment();
			historyFragment.setArguments(bundle);
			fragments.add(historyFragment);
		} else {
			tabs.setVisibility(View.GONE);
		}
		return fragments;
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

	/**
	 * Serves the prepared list; with history disabled it holds only the scanner, so getCount is 1
	 * and only the first title is ever asked for.
	 */
	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		private String[] titles = null;
		ArrayList<Fragment> fragments;

		public SampleFragmentPagerAdapter(ArrayList<Fragment> fragments) {
			super(getSupportFragmentManager());
			this.fragments = fragments;
			// Titles are indexed by page position: 0 for the scanner, 1 for history.
			this.titles = new String[]{getString(R.string.tab_qr_scanner), getString(R.string.tab_history)};

		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
