/*
 * Provides the shared screen frame for the app's activities: onCreate applies the event's locale,
 * the open transition, a secure window flag outside debug builds and the light or dark theme, then
 * inflates a base layout whose top bar holds four action buttons, a title, a right-hand text and a
 * logo flipper. The four buttons route their clicks through onClick to four abstract handlers,
 * unless setBackButton, setBackButtonVisibility or setHomeButton replace a left button's listener.
 * Unless the HIDE_ROTATION extra is set, the flipper rotates the event logo and each sponsor logo.
 * onResume registers the local broadcast receivers and onPause unregisters them and picks the
 * close transition. Every view setter depends on the views and layout params that onCreate finds
 * and creates, so they must not run before it.
 */
package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.beacon.BeaconBroadcastReceiver;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

/**
 * This is the base class for all activities. You need to extend this base class
 * from other activities and override the abstract methods onLeftActionButtonXClick() and onRightActionButtonXClick().
 * Then set the button images/drawables using the method setLeftActionBtnXResource() and setRightActionBtnXResource().
 */
public abstract class BaseActivity extends AppCompatActivity implements
		OnClickListener, RemoteBitmapCallback {
	/**
	 * Local broadcast action that croutonBroadcastReceiver listens for between onResume and
	 * onPause.
	 */
	public static final String BROADCAST_EARN_POINTS = "BaseActivity.Earn_Points";
	/**
	 * Int extra on that broadcast; a missing extra reads as 0, and only values above 0 produce a
	 * crouton.
	 */
	public static final String EXTRA_EARNED_POINTS = "extra_earned_points";

	/**
	 * Header buttons found in onCreate; each click reaches onClick unless a setter below replaces
	 * its listener.
	 */
	private CustomImageButton leftActionBtn1, leftActionBtn2,
			rightActionBtn2;

	protected CustomImageButton rightActionBtn1;

	/**
	 * lpfill (wrap width, parent height) is used when a drawable is set as the button image,
	 * lpwrap when it is set as the background; both are created in onCreate.
	 */
	private LinearLayout.LayoutParams lpfill, lpwrap;

	// The Middle layout which contains the main activity XML layout.
	private LinearLayout middlelayout;

	/**
	 * Its width, compared with rightpanel's, sets the flipper's side padding in the pre-draw
	 * listener.
	 */
	private LinearLayout leftpanel;

	private ViewGroup rightpanel;

	protected ViewGroup topBar;

	protected TextView txtModuletitle;

	/**
	 * Holds the logo views added by updateSponsors and cycles through them in the top bar.
	 */
	private ViewFlipper viewFlipper;

	/**
	 * Sponsor image base URL; each sponsor entry is appended to it in updateSponsors.
	 */
	private String imageUrl;

	/**
	 * Loaded on first use by getModuleTitleByFeature or getModuleEmptyText and then reused, so
	 * later calls return this module's data whatever featureId they pass.
	 */
	private ModuleVO moduleVo;

	/**
	 * Set from the HIDE_ROTATION extra; when true the flipper is neither animated nor filled.
	 * onCreate reads it once, so setNoSponsors after onCreate does not undo that setup.
	 */
	private boolean noSponsors;

	protected CustomTextView txtRightText;

	private CustomTextView leftTextView;

	// Progress dialog.
	protected ProgressDialog pd;
	/**
	 * Created with the constructing thread's looper, so posted work runs on the thread that built
	 * the activity.
	 */
	protected Handler handler = new Handler();

	
	/**
	 * Created only when feature 40 is present; when null, onResume and onPause skip it.
	 */
	private BeaconBroadcastReceiver beaconBroadcastReceiver;

    /**
     * Set before leaving for the dashboard so onPause chooses the slide-in-left close transition.
     */
    protected boolean isJumpToDashboard;

	/**
	 * Shared by all activities; while it is null, updateSponsors calls the sponsor load each time,
	 * and once non-null it is reused without loading again.
	 */
	public static ArrayList<String> sponsorsList;

	private int textColor = Color.WHITE;
	
	protected ProgressBar topProgressBar;
	/**
	 * Static, so it is created from the first activity's context and then reused by every later
	 * activity.
	 */
	protected static LayoutInflater inflater;
	
	/**
	 * Intent extra key; a true value turns off the sponsor logo rotation for the new activity.
	 */
	public static String HIDE_ROTATION = "hideRotation";
	

	/**
	 * Looks the module up once and reads its listing menu title; a missing module, null title or
	 * empty title all return "".
	 */
	public String getModuleTitleByFeature(int featureId) {
		if (moduleVo == null) {
			moduleVo = DashBoardDAO.getModuleVO(featureId,
					EventEdgeApplication.EVENT_ID);
		}
		String moduleTitle = null;
		if (moduleVo != null) {
			moduleTitle = moduleVo.getListing_menu_title();
		}
		// A missing title is shown as an empty string.
		return TextUtils.isEmpty(moduleTitle) ? "" : moduleTitle;
	}

	/**
	 * Locale resources are updated and the enter transition set before super.onCreate and
	 * setContentView, so the inflated layout uses the event's language.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Update the locale
		LanguagesDAO.updateResources(getBaseContext(),
				EventEdgeApplication.EVENT_ID);

		// Set the transition.
		overridePendingTransition(getEnterAnimation(), getExitAnimation());

		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and display on non-secure screens in release builds only.
		if (!EventEdgeApplication.isInDebug) {
			// Capture Secure.
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Set the style.
		if (ThemeUtil.getInstance().getBaseTheme() == 0) {
			// Use the base theme for the entire application.
			setTheme(R.style.AppBaseTheme);
		} else {
			setTheme(R.style.AppBaseThemeDark);
		}

		setContentView(R.layout.baselayout);
		
		// The extras may be absent, in which case noSponsors keeps its current value.
		Bundle b = getIntent().getExtras();
		if(b != null){
			noSponsors = b.getBoolean(HIDE_ROTATION, false);
		}

		if (inflater == null) {
			inflater = LayoutInflater.from(this);
		}
		
		lpwrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpfill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		middlelayout = (LinearLayout) findViewById(R.id.middlelayout);

		topProgressBar = (ProgressBar) findViewById(R.id.topProgressBar);

		txtRightText = (CustomTextView) findViewById(R.id.customButton);

		txtModuletitle = (TextView) findViewById(R.id.moduleName);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		
		// With rotation on, the flipper pushes a new logo up every 3000 ms.
		if (!noSponsors) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_out));
			viewFlipper.setFlipInterval(3000);
			viewFlipper.startFlipping();
		}

		leftpanel = (LinearLayout) findViewById(R.id.leftpanel);

		rightpanel = (ViewGroup) findViewById(R.id.rightpanel);

		topBar = (ViewGroup) findViewById(R.id.toplayout);
		// Before each draw, both sides of the flipper are padded with the wider panel width plus
		// 8, e.g. a left panel of 120 and a right of 96 give 128 on each side, keeping the logos
		// centered; returning true lets the draw go ahead.
		topBar.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Keep the flipper centered between the side panels.
						int widthPad = leftpanel.getWidth() > rightpanel
								.getWidth() ? leftpanel.getWidth()
								+ 8
								: rightpanel.getWidth()
										+ 8;
						viewFlipper.setPadding(widthPad, 0, widthPad, 0);
						return true;
					}
				});

		leftActionBtn1 = (CustomImageButton) findViewById(R.id.img_left_1);

		leftActionBtn2 = (CustomImageButton) findViewById(R.id.img_left_2);

		rightActionBtn1 = (CustomImageButton) findViewById(R.id.img_right_1);

		rightActionBtn2 = (CustomImageButton) findViewById(R.id.img_right_2);

		leftTextView = (CustomTextView) findViewById(R.id.leftTextView);

		// All four buttons and the right text share this activity's onClick.
		leftActionBtn1.setOnClickListener(this);
		leftActionBtn2.setOnClickListener(this);
		rightActionBtn1.setOnClickListener(this);
		rightActionBtn2.setOnClickListener(this);
		txtRightText.setOnClickListener(this);
		imageUrl = UrlUtil.EE_BASE_URL
				+ getString(R.string.sponsorsimageurl);

		// The top bar takes the theme gradient and the status bar takes the theme's top color.
		updateGradient();
		GraphicsUtil.setStatusBarColor(this, ThemeUtil.getInstance()
				.getTopColor());
		
		if(!noSponsors){
			updateSponsors();
		}


		// Beacon broadcasts are only handled when feature 40 is enabled.
		if (CommonsDAO.hasFeature(40)) {
			beaconBroadcastReceiver = new BeaconBroadcastReceiver(this);
		}
	}

	/**
	 * Hides the topBar view.
	 */
	public void hideTopBar() {
		topBar.setVisibility(View.GONE);
	}

	/**
	 * Sets the left action button 1 visibility.
	 */
	public void setLeftActionBtn1Visibility(boolean isVisible) {
		if (isVisible) {
			leftActionBtn1.setVisibility(View.VISIBLE);
		} else {
			leftActionBtn1.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the left action button 2 visibility.
	 */
	public void setLeftActionBtn2Visibility(boolean isVisible) {
		if (isVisible) {
			leftActionBtn2.setVisibility(View.VISIBLE);
		} else {
			leftActionBtn2.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the right action button 1 visibility.
	 */
	public void setRightActionBtn1Visibility(boolean isVisible) {
		if (isVisible) {
			rightActionBtn1.setVisibility(View.VISIBLE);
		} else {
			rightActionBtn1.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows the right action button 2 with the given resource.
	 */
	public void setRightActionBtn2Resource(int resId, boolean isAsBackground) {
		// Unlike the three-argument overload, this one leaves the other drawable (image or
		// background) as it was.
		rightActionBtn2.setVisibility(View.VISIBLE);
		if (isAsBackground) {
			rightActionBtn2.setLayoutParams(lpwrap);
			rightActionBtn2.setBackgroundResource(resId);
		} else {
			rightActionBtn2.setLayoutParams(lpfill);
			rightActionBtn2.setImageResource(resId);
		}
		rightActionBtn2.setDrawableAsBackground(isAsBackground);
	}

	/**
	 * Sets the right action text visibility.
	 */
	public void setRightActionTextVisible(boolean isVisible) {
		if (isVisible) {
			txtRightText.setVisibility(View.VISIBLE);
		} else {
			txtRightText.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the right action button 1 enabled.
	 */
	public void setRightActionBtn1Enabled(boolean isEnabled) {
		rightActionBtn1.setEnabled(isEnabled);
	}

	/**
	 * Sets the right action button 2 enabled.
	 */
	public void setRightActionBtn2Enabled(boolean isEnabled) {
		rightActionBtn2.setEnabled(isEnabled);
	}

	/**
	 * Sets the right action button 1 visibility.
	 */
	public void setRightActionBtn1Visible(boolean isVisible) {
		if (isVisible) {
			rightActionBtn1.setVisibility(View.VISIBLE);
		} else {
			rightActionBtn1.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the right action button 2 visibility.
	 */
	public void setRightActionBtn2Visible(boolean isVisible) {
		if (isVisible) {
			rightActionBtn2.setVisibility(View.VISIBLE);
		} else {
			rightActionBtn2.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows/Opens the soft keyboard.
	 * 
	 * @param editText
	 *            : Which EditText has focus
	 */
	public void showKeyBoard(EditText editText) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(editText, 0);
	}

	/**
	 * Hides the soft keyboard.
	 * 
	 * @param windowToken
	 *            : The token of the window that is making the request, as
	 *            returned by View.getWindowToken().
	 */
	public void hideKeyBoard(IBinder windowToken) {
		// A null token is ignored and any exception from the input manager is only printed.
		if (windowToken != null) {
			try {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(windowToken, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the launcher icon first, loading the event logo into it when the event has one, with
	 * the launcher icon as the default drawable; then adds one logo view per sponsor entry in list
	 * order.
	 */
	private void updateSponsors() {
		// Setting up sponsors.
		ImageView universalLauncherLogo = new ImageView(this);
		universalLauncherLogo.setPadding(0, 5, 0, 5);
		universalLauncherLogo.setImageResource(R.mipmap.ic_launcher);
		String eventLogo = EventDAO
				.getEventLogo(EventEdgeApplication.EVENT_ID);
		if (!TextUtils.isEmpty(eventLogo)) {
			EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
					+ getString(R.string.smalllogourl) + eventLogo,
					universalLauncherLogo,
					ContextCompat.getDrawable(this, R.mipmap.ic_launcher));
		}
		viewFlipper.addView(universalLauncherLogo);

		// Only loads when the shared list is empty; the list is checked again after the load, and
		// if it is still null only the event logo is shown.
		if (sponsorsList == null) {
			AboutSponsorsDAO.loadSponsorsListForTopBar();
		}
		if (sponsorsList != null) {
			for (int i = 0; i < sponsorsList.size(); i++) {
				String sponsorURL = sponsorsList.get(i);
				ImageView sponsorsLogo = new ImageView(this);
				sponsorsLogo.setPadding(0, 5, 0, 5);
				EventEdgeApplication.mImageLoader.get(imageUrl + sponsorURL,
						sponsorsLogo);
				viewFlipper.addView(sponsorsLogo);
			}
		}
	}

	/**
	 * Errors from theme gradient lookup are swallowed, leaving the top bar's current background.
	 */
	protected void updateGradient() {
		try {
			GraphicsUtil.setBackground(topBar, ThemeUtil.getInstance()
					.getTopBarGradient());
		} catch (Exception e) {
		}
	}
	
	protected void setTopBarColor(int color) {
		try {
			topBar.setBackgroundColor(color);
		} catch (Exception e) {
		}
	}

	/**
	 * The left checks are independent ifs while the right ones form an else-if chain; any other
	 * view id, including the right text, does nothing here.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.img_left_1) {
			onLeftActionButton1Click();
		}
		if (view.getId() == R.id.img_left_2) {
			onLeftActionButton2Click();
		}
		if (view.getId() == R.id.img_right_1) {
			onRightActionButton1Click();
		} else if (view.getId() == R.id.img_right_2) {
			onRightActionButton2Click();
		}
	}

	abstract public void onLeftActionButton1Click();

	abstract public void onLeftActionButton2Click();

	abstract public void onRightActionButton1Click();

	abstract public void onRightActionButton2Click();

	/**
	 * Resolves the theme's back and home attributes (-1 if missing) and replaces both left
	 * listeners, so the first button finishes the activity and the second goes to the dashboard
	 * instead of calling the abstract handlers.
	 */
	public void setBackButton() {
		leftActionBtn1.setVisibility(View.VISIBLE);
		TypedArray typearr = getTheme().obtainStyledAttributes(
				new int[] { R.attr.back, R.attr.home });
		leftActionBtn1.setImageResource(typearr.getResourceId(0, -1));
		leftActionBtn2.setImageResource(typearr.getResourceId(1, -1));
		typearr.recycle();
		leftActionBtn2.setVisibility(View.VISIBLE);
		
		leftActionBtn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToDashboard();
			}
		});
		
		leftActionBtn1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * CLEAR_TOP removes the activities above an existing dashboard in the task, "sync" false is
	 * passed to it, and this activity finishes.
	 */
	public void jumpToDashboard() {
		isJumpToDashboard = true;
		Intent intent = new Intent(BaseActivity.this,
				DashBoardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("sync", false);
		startActivity(intent);
		finish();
	}

	/**
	 * Hiding only hides the first button; the second button's listener is replaced with
	 * jumpToDashboard either way, while the first keeps its current listener.
	 */
	public void setBackButtonVisibility(boolean isVisible) {
		if (isVisible) {
			TypedArray typearr = getTheme().obtainStyledAttributes(
					new int[] { R.attr.back, R.attr.home });
			leftActionBtn1.setVisibility(View.VISIBLE);
			leftActionBtn1.setImageResource(typearr.getResourceId(0, -1));
			leftActionBtn2.setImageResource(typearr.getResourceId(1, -1));
			typearr.recycle();
			leftActionBtn2.setVisibility(View.VISIBLE);
		} else {
			leftActionBtn1.setVisibility(View.GONE);
		}
		leftActionBtn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToDashboard();
			}
		});
	}

	/**
	 * Shows the themed home image and navigates up to the dashboard with ARG_HOME_MENU set.
	 */
	public void setHomeButton() {
		leftActionBtn2.setVisibility(View.VISIBLE);
		leftActionBtn2.setImageDrawable(this.getDrawableByTheme(R.drawable.home,
				R.drawable.home_black));
		leftActionBtn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isJumpToDashboard = true;
				Intent intent = new Intent(BaseActivity.this, DashBoardActivity.class);
				intent.putExtra("ARG_HOME_MENU", true);
				NavUtils.navigateUpTo(BaseActivity.this, intent);
			}
		});
	}

	/**
	 * With isAttribute, resId names a theme attribute resolved to a drawable, or -1 if absent; the
	 * button is shown in every case, but a resolved id of 0 or less changes nothing else.
	 * Background mode clears the image, image mode makes the background transparent.
	 */
	public void setLeftActionBtn1Resource(int resId, boolean isAsBackground,
			boolean isAttribute) {
		leftActionBtn1.setVisibility(View.VISIBLE);
		if (isAttribute) {
			TypedArray typearr = getTheme().obtainStyledAttributes(
					new int[] { resId });
			resId = typearr.getResourceId(0, -1);
		}
		if (resId > 0) {
			if (isAsBackground) {
				leftActionBtn1.setLayoutParams(lpwrap);
				leftActionBtn1.setBackgroundResource(resId);
				leftActionBtn1.setImageDrawable(null);
			} else {
				leftActionBtn1.setLayoutParams(lpfill);
				leftActionBtn1.setImageResource(resId);
				leftActionBtn1.setBackgroundColor(Color.TRANSPARENT);
			}
			leftActionBtn1.setDrawableAsBackground(isAsBackground);
		}
	}

	public void setLeftActionBtn2Resource(int resId, boolean isAsBackground,
			boolean isAttribute) {
		leftActionBtn2.setVisibility(View.VISIBLE);
		if (isAttribute) {
			TypedArray typearr = getTheme().obtainStyledAttributes(
					new int[] { resId });
			resId = typearr.getResourceId(0, -1);
		}
		if (resId > 0) {
			if (isAsBackground) {
				leftActionBtn2.setLayoutParams(lpwrap);
				leftActionBtn2.setBackgroundResource(resId);
				leftActionBtn2.setImageDrawable(null);
			} else {
				leftActionBtn2.setLayoutParams(lpfill);
				leftActionBtn2.setImageResource(resId);
				leftActionBtn2.setBackgroundColor(Color.TRANSPARENT);
			}
			leftActionBtn2.setDrawableAsBackground(isAsBackground);
		}
	}

	public void setRightActionBtn1Resource(int resId, boolean isAsBackground,
			boolean isAttribute) {
		rightActionBtn1.setVisibility(View.VISIBLE);
		if (isAttribute) {
			TypedArray typearr = getTheme().obtainStyledAttributes(
					new int[] { resId });
			resId = typearr.getResourceId(0, -1);
		}
		if (resId > 0) {
			if (isAsBackground) {
				rightActionBtn1.setLayoutParams(lpwrap);
				rightActionBtn1.setBackgroundResource(resId);
				rightActionBtn1.setImageDrawable(null);
			} else {
				rightActionBtn1.setLayoutParams(lpfill);
				rightActionBtn1.setImageResource(resId);
				rightActionBtn1.setBackgroundColor(Color.TRANSPARENT);
			}
			rightActionBtn1.setDrawableAsBackground(isAsBackground);
		}
	}

	public void setRightActionBtn2Resource(int resId, boolean isAsBackground,
			boolean isAttribute) {
		rightActionBtn2.setVisibility(View.VISIBLE);
		if (isAttribute) {
			TypedArray typearr = getTheme().obtainStyledAttributes(
					new int[] { resId });
			resId = typearr.getResourceId(0, -1);
		}
		if (resId > 0) {
			if (isAsBackground) {
				rightActionBtn2.setLayoutParams(lpwrap);
				rightActionBtn2.setBackgroundResource(resId);
				rightActionBtn2.setImageDrawable(null);

			} else {
				rightActionBtn2.setLayoutParams(lpfill);
				rightActionBtn2.setImageResource(resId);
				rightActionBtn2.setBackgroundColor(Color.TRANSPARENT);
			}
			rightActionBtn2.setDrawableAsBackground(isAsBackground);
		}

	}

	/**
	 * Base theme 0 (light) uses identifierLight, any other value uses identifierDark.
	 */
	public void setRightActionBtn2Resource(int identifierDark,
			int identifierLight) {
		rightActionBtn2.setVisibility(View.VISIBLE);
		rightActionBtn2
				.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? identifierLight
						: identifierDark);
	}

	public Drawable getDrawableByTheme(int identifierDark, int identifierLight) {
		return ContextCompat.getDrawable(this, ThemeUtil.getInstance().getBaseTheme() == 0 ? identifierLight
				: identifierDark);
	}

	public void setRightActionBtn1Resource(int identifierDark,
			int identifierLight) {
		rightActionBtn1.setVisibility(View.VISIBLE);
		rightActionBtn1
				.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? identifierLight
						: identifierDark);
	}

	public void setLeftActionBtn1Resource(int identifierDark,
			int identifierLight) {
		leftActionBtn1.setVisibility(View.VISIBLE);
		leftActionBtn1
				.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? identifierLight
						: identifierDark);
	}

	public void setLeftActionBtn2Resource(int identifierDark,
			int identifierLight) {
		leftActionBtn2.setVisibility(View.VISIBLE);
		leftActionBtn2
				.setImageResource(ThemeUtil.getInstance().getBaseTheme() == 0 ? identifierLight
						: identifierDark);

	}

	public CustomImageButton getRightActionBtn2() {
		return rightActionBtn2;
	}

	public CustomImageButton getRightActionBtn1() {
		return rightActionBtn1;
	}

	protected LinearLayout getLeftPanel() {
		return leftpanel;
	}

	protected ViewGroup getRightPanel() {
		return rightpanel;
	}

	public LinearLayout getMiddleContent() {
		return middlelayout;
	}

	public void setModuleName(int resId) {
		txtModuletitle.setText(resId);
	}
	
	public void setModuleNameByFeature(int featureId) {
		txtModuletitle.setText(getModuleTitleByFeature(featureId));
	}

	/**
	 * Falls back to defaultText when the module is missing or its empty text is null or empty.
	 */
	public String getModuleEmptyText(int featureId, String defaultText) {
		if (moduleVo == null) {
			moduleVo = DashBoardDAO.getModuleVO(featureId,
					EventEdgeApplication.EVENT_ID);
		}
		if (moduleVo != null) {
			String moduleEmptyText = moduleVo.getEmptyText();
			return (TextUtils.isEmpty(moduleEmptyText) ? defaultText
					: moduleEmptyText);
		} else {
			return defaultText;
		}
	}

	/**
	 * No-op if the title view was not found.
	 */
	public void setDetailModuleName() {
		if (txtModuletitle != null) {
			txtModuletitle.setText(getString(R.string.module_detail));
		}
	}

	public String getModuleName() {
		return txtModuletitle.getText().toString();
	}

	/**
	 * Null or empty names are ignored, so the current title stays.
	 */
	public void setModuleName(String moduleName) {
		if (txtModuletitle != null && !TextUtils.isEmpty(moduleName)) {
			txtModuletitle.setText(moduleName);
		}
	}

	public void startFlipping() {
		viewFlipper.startFlipping();
	}

	public void stopFlipping() {
		viewFlipper.stopFlipping();
	}

	/**
	 * One dialog is created on first use and reused; each call replaces its message and shows it.
	 */
	public void showProgressDialog(String message) {
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setMessage(message);
		pd.show();
	}

	/**
	 * Does nothing if no dialog has been shown yet.
	 */
	public void stopProgressDialog() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	public void showProgressBar() {
		if (topProgressBar != null) {
			topProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void stopProgressBar() {
		if (topProgressBar != null) {
			topProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Pixel width of the default display as reported by its metrics.
	 */
	protected int getDisplayWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	protected int getDisplayHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	protected static void showMessage(final Context context,
			final String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	protected static void showMessage(final Context context,
			final int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The OK handler is empty; tapping it just closes the dialog.
	 */
	protected static void showAlert(final Context context,
			final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.alert_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Image downloads need no handling here; subclasses may override.
	 */
	@Override
	public void onImageDownload(final int downloadId) {

	}

	public void setLeftText(String text) {
		leftTextView.setText(text);
		leftTextView.setVisibility(View.VISIBLE);
	}

	public void hideLeftText() {
		leftTextView.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Shows the earned points as a crouton on top of this activity; non-positive values are
	 * ignored and any failure is only printed.
	 */
	BroadcastReceiver croutonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int points = intent.getIntExtra(EXTRA_EARNED_POINTS, 0);
				if(points > 0){
					CroutonUtil.showCroutonOnTop(BaseActivity.this, String.valueOf(points));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setNoSponsors(boolean noSponsors) {
		this.noSponsors = noSponsors;
	}

	/**
	 * When finishing, the close transition depends on the screen: universal search slides
	 * right-in, a dashboard jump slides left-in, and any other screen uses the right-open
	 * translate.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (this.isFinishing()) {
			if (this instanceof UniversalSearchActivity) {
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else if (isJumpToDashboard) {
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.activity_close_translate);
			} else {
				overridePendingTransition(R.anim.activity_open_translate_right,
						R.anim.activity_close_translate);
			}
		}

		// Unregistering here pairs with the registration in onResume, so the receivers only run
		// while the activity is in the foreground.
		if (beaconBroadcastReceiver != null) {
			LocalBroadcastManager
					.getInstance(this)
					.unregisterReceiver(beaconBroadcastReceiver);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				croutonBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (beaconBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).registerReceiver(
					beaconBroadcastReceiver,
					BeaconBroadcastReceiver.intentFilter);
		}

		// Registered on every resume with a new filter for the earn-points action.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				croutonBroadcastReceiver,
				new IntentFilter(BROADCAST_EARN_POINTS));
	}

	/**
	 * Show a network error snackbar.
	 */
	public void showOfflineError() {
		// Skipped when the middle layout was not found.
		if (middlelayout != null) {
			CommonUtil
					.showSnackbar(
							BaseActivity.this,
							middlelayout,
							getString(R.string.err_msg_no_internet));
		}
	}

	/**
	 * Subclasses may override these two to change the transition applied in onCreate.
	 */
	protected int getEnterAnimation() {
		return R.anim.activity_open_translate;
	}

	protected int getExitAnimation() {
		return R.anim.activity_close_translate_left;
	}
}
