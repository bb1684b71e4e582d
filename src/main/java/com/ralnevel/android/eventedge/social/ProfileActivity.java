/*
 * Shows a form for creating or editing the user's event profile, built at run time from per-event
 * field settings. onCreate reads preferences and starts GetProfileTask, which syncs the field
 * settings in the background; its onPostExecute calls init to inflate one row group per setting in
 * the configured order, then either fills the rows from the stored profile (edit) or adds the
 * minimum number of empty rows (create). Each row keeps its field id, reference id and stored
 * record id in view tags, and isValid, getContacts and getAdminFieldsData read those tags back at
 * save time. doSave validates the form and runs CreateProfileTask or UpdateProfileTask, which
 * upload a chosen picture, send the JSON from getProfileData, save the response through
 * ProfileSync, and then finish or move on to the dashboard. Per-kind counters such as addedEmail
 * are shared by the add, remove and minimum-fill methods so that delete buttons and minimum counts
 * stay in step.
 */
package com.ralnevel.android.eventedge.social;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.PatternsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeleteFileTask;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.MultiSelectSpinner;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements
		SyncProfileListener, ChoosePhotoFragment.OnPhotoChooseListener {

	/**
	 * Extra key used only on the result intent that moveToDashboard returns to the caller.
	 */
	public static final String ARG_EVENT_ID = "arg_event_id";
	/**
	 * An absent or empty value under this key puts the screen in create mode; a non-empty one
	 * loads and edits that profile.
	 */
	public static final String ARG_A_PROFILE_ID = "arg_profile_id";
	/**
	 * When true the screen shows its own Done button instead of the cancel and save actions, and a
	 * successful save goes through moveToDashboard.
	 */
	public static final String ARG_FROM_LOGIN = "arg_from_login";
	/**
	 * Prefixes kept at the start of social rows by SocialTextWatcher; getSocialValueWithoutPrefix
	 * cuts them off again before length checks and before deciding whether a row is empty.
	 */
	private static final String FACEBOOK_DEFAULT_TEXT = "facebook.com/";
	private static final String TWITTER_DEFAULT_TEXT = "@";
	private static final String LINKED_IN_DEFAULT_TEXT = "linkedin.com/";
	private static final String GOOGLE_PLUS_IN_DEFAULT_TEXT = "plus.google.com/+";
	/**
	 * Keys for View.setTag(int, Object), which needs resource ids as keys, so existing ids are
	 * reused. TAG_FIELD_ID holds the Integer field id, TAG_FIELD_DATA_ID the stored record id
	 * String, and TAG_FIELD_REF_ID the Integer ref id on admin rows but the SocialTextWatcher on
	 * social edit texts.
	 */
	private static final int TAG_FIELD_ID = R.id.editText;
	private static final int TAG_IS_REQ = R.id.edit_query;
	private static final int TAG_FIELD_DATA_ID = R.id.linearLayoutPrivate;
	private static final int TAG_FIELD_REF_ID = R.id.ch_public;
	/**
	 * First view that failed validation; setTobeFocused keeps only the first one, and isValid
	 * focuses it and clears it at the end of each run.
	 */
	View firstTobeFocused = null;
	CustomTextView btnAddMoreAddreess;
	CustomTextView btnAddMoreSocial;
	LinearLayout profileFieldInfoLayout;
	private View view;
	private LayoutInflater inflater;
	private RoundedImageView imgProfile;
	private RoundedImageView imgProfileLocal;
	private ActionProcessButton btnDone;
	private LinearLayout emailLayout;
	private LinearLayout phoneLayout;
	private LinearLayout addressLayout;
	private LinearLayout socialLayout;
	private EditText etSalut, etFnm, etLnm, etNickName, etCompany, etJob;
	private TextInputLayout inputSalut, inputFnm, inputLnm, inputNickName,
			inputCompany, inputJob;
	private SwitchCompat chSearchable;
	/**
	 * True once a cropped picture decodes or when the loaded profile already has a picture; it
	 * drives the picture upload and the required-picture check in isValid.
	 */
	private boolean isPicSet = false;
	/**
	 * True when a profile id was passed, that is when an existing profile is edited rather than a
	 * new one created.
	 */
	private boolean isInEdit = false;
	/**
	 * Server contact ids removed by the delete listeners; getProfileData sends them under
	 * "deleted", but only together with at least one remaining contact.
	 */
	private JSONArray deletedContactsArray = new JSONArray();
	private boolean isFromLogin = false;
	private String lblPrivate;
	private String deviceKey;
	/**
	 * Starting state of the public switch on rows that have no stored value.
	 */
	private boolean defaultPublic;
	private String accessToken;
	private Bitmap profileImage;
	/**
	 * Set in init: 26 when there is no profile id, otherwise read from the DAO. Contact groups and
	 * admin rows are built and validated only when it equals 26.
	 */
	private int featureId;
	/**
	 * Settings keyed by field id. GetProfileTask loads it before any row is built, and init and
	 * isValid reload it; getFiledSettingByType scans it by reference id.
	 */
	private SparseArray<FieldSettingVO> fieldSettings;
	private String profileId;
	/**
	 * When set, the private switches on contact and admin rows are hidden.
	 */
	private boolean preConnected;
	/**
	 * Login email read from preferences; updateProfile shows the stored email contact with this
	 * value as the fixed primary row.
	 */
	private String primaryEmail;
	/**
	 * Set once the primary email row exists, so that showPrimaryEmail and showMiniumFields never
	 * add a second one.
	 */
	private boolean isPrimaryEmailAdded;
	/**
	 * Built once, only to copy its untinted default background when setErrorForOptionField clears
	 * an error.
	 */
	private AppCompatEditText dummy;
	/**
	 * Positions in the type_choice spinner; getContactTypeCode turns the selected position into
	 * the "H", "W" or "O" code sent to the server.
	 */
	private static final int TYPE_HOME = 1;
	private static final int TYPE_WORK = 0;
	private static final int REQUEST_CROP = 100;
	private Uri mCropImageUri;
	/**
	 * Cached list of social type labels; the spinner adapters, getSocialTypePos and
	 * SocialTypeChangeListener all index into this same array, so its order must not change once
	 * built.
	 */
	private String[] socialArraylist;

	/**
	 * Finds the fragment by the tag that onCreate uses when adding it; returns null before that
	 * transaction has been applied.
	 */
	private ChoosePhotoFragment getChoosePhotoFragment() {
		return (ChoosePhotoFragment) getSupportFragmentManager()
				.findFragmentByTag("ChoosePhotoFragment");

	}

	/**
	 * Number of rows of each kind currently in the form. Add methods increment and remove
	 * listeners decrement them; they decide whether a new row gets a delete button and how many
	 * empty rows showMiniumFields still adds.
	 */
	private int addedEmail;
	private int addedPhone;
	private int addedAddress;
	private int addedSocialFB;
	private int addedSocialTwiter;
	private int addedSocialLI;
	private int addedSocialGoogle;

	/**
	 * ===========================================================================
	 * Object life cycle events
	 * ===========================================================================
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen layout is inflated straight into the base activity's middle content
		// container, so later findViewById calls on view see the whole form.
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.profile_add_edit_main,
				getMiddleContent());
		imgProfile = (RoundedImageView) view.findViewById(R.id.imgProfile);
		imgProfileLocal = (RoundedImageView) findViewById(R.id.imgProfileLocal);
		imgProfileLocal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				choosePicture();
			}
		});
		imgProfile.setDefaultImageResId(R.drawable.default_people);
		imgProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePicture();
			}
		});
		// Both picture views open the chooser through this fragment; the tag given to replace() is
		// the one getChoosePhotoFragment looks up.
		ChoosePhotoFragment fragment = ChoosePhotoFragment.getInstance(
				Constants.UploadImage.mDstWidth,
				Constants.UploadImage.mDstHeight,
				Constants.UploadImage.mThumbImageDimension,
				Constants.UploadImage.mThumbImageDimension);
		fragment.setImagePathWithoutProcess(true);
		FragmentManager mFragmentManager = getSupportFragmentManager();
		mFragmentManager
				.beginTransaction()
				.replace(R.id.choosePhotoFragment, fragment,
						"ChoosePhotoFragment").commit();

		// Profile id, device key, access token and the public default are all read before any task
		// starts, because the tasks and row builders use them.
		Bundle bundle = getIntent().getExtras();
		profileId = bundle.getString(ARG_A_PROFILE_ID);
		deviceKey = EventPreferenceUtil.getPreference(
				"device_key", EventEdgeApplication.EVENT_ID);
		defaultPublic = EventSettings.getBoolean(
				"default_is_public", EventEdgeApplication.EVENT_ID);
		preConnected = EventSettings.getBoolean(
				"acnt_preconnected", EventEdgeApplication.EVENT_ID);
		// The public switch label depends on whether the contact_swap social feature is available.
		if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
			lblPrivate = getString(R.string.lbl_show_before_connecting);
		} else {
			lblPrivate = getString(R.string.lbl_show_publicly);
		}
		primaryEmail = null;

		// For the Pre login type the email and access token are kept under the "-1" scope instead
		// of the current event id.
		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
			primaryEmail = EventPreferenceUtil.getPreference("user_email", "-1");
		} else {
			primaryEmail = EventPreferenceUtil.getPreference("user_email",
					EventEdgeApplication.EVENT_ID);
		}

		isInEdit = !TextUtils.isEmpty(profileId);

		isFromLogin = getIntent().getExtras().getBoolean(ARG_FROM_LOGIN);
		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
			accessToken = EventPreferenceUtil.getPreference("access_token",
					"-1");
		} else {
			accessToken = EventPreferenceUtil.getPreference("access_token",
					EventEdgeApplication.EVENT_ID);
		}

		btnDone = (ActionProcessButton) view.findViewById(R.id.btnDone);
		btnDone.setTypeface(CommonUtil.getTypeface(ProfileActivity.this,
				R.string.font_regular));

		// From login the Done button starts disabled; GetProfileTask enables it once the form has
		// been built, and the click disables it again so a second tap cannot start another save.
		if (isFromLogin) {
			setModuleName(getString(R.string.create_profile_lbl));
			view.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			view.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
			btnDone.setVisibility(View.VISIBLE);
			btnDone.setEnabled(false);
			btnDone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					btnDone.setEnabled(false);
					doSave();
				}
			});

			txtModuletitle.setTextColor(Color.WHITE);
			setTopBarColor(ThemeUtil.appColor);
			setNoSponsors(true);

		} else {
			btnDone.setVisibility(View.GONE);
			view.findViewById(R.id.layoutDone).setVisibility(View.GONE);
			setModuleName(R.string.module_profile_title);
			setLeftActionBtn1Resource(R.attr.cancel, false, true);
			setRightActionBtn1Resource(R.attr.save, false, true);

		}
		// Both paths hide the form and show the progress bar until init makes the scroll view
		// visible again, overriding the visibility set just above for the login path.
		view.findViewById(R.id.scrollView).setVisibility(View.GONE);
		view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		// Both modes start the same task; edit mode also hides the save action until updateProfile
		// shows it again after filling the rows.
		if (isInEdit) {
			setRightActionBtn1Visibility(false);
			new GetProfileTask().execute();
		} else {
			new GetProfileTask().execute();
		}

	}

	/**
	 * Does nothing while the photo fragment is not attached yet.
	 */
	private void choosePicture() {
		ChoosePhotoFragment frag = getChoosePhotoFragment();
		if (null != frag) {
			frag.chooseNewPhoto(ProfileActivity.this);
		}
	}

	/**
	 * Called from the Done button and from the save action. Every path that does not start a task
	 * re-enables Done, since its click handler disabled it; the update path runs without a network
	 * check.
	 */
	protected void doSave() {
		hideKeyBoard(view.getWindowToken());
		if (isValid()) {

			if (!isInEdit) {
				if (NetworkUtil.isOnline(ProfileActivity.this)) {
					new CreateProfileTask().execute();
				} else {
					btnDone.setEnabled(true);
					CommonUtil.showOKAlert(ProfileActivity.this,
							R.string.signup_no_network);
				}
			} else {
				new UpdateProfileTask().execute();
			}

		} else {
			btnDone.setEnabled(true);
		}

	}

	/**
	 * Only the "R" mode changes the admin control, disabling it; any other mode leaves it as
	 * built.
	 */
	private void checkVisibilityAdminField(View item,
			FieldSettingVO fieldSettingVO) {
		if (fieldSettingVO.getShowOnDevice().equalsIgnoreCase("R")) {
			item.setEnabled(false);
			item.setOnKeyListener(null);
		}
	}

	/**
	 * "E" shows the view, "R" shows it disabled and without key handling, and any other mode hides
	 * it; a null view is ignored.
	 */
	private void checkVisibility(View item, FieldSettingVO fieldSettingVO) {
		if (item == null) {
			return;
		}
		if (fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			item.setVisibility(View.VISIBLE);
		} else if (fieldSettingVO.getShowOnDevice().equalsIgnoreCase("R")) {
			item.setVisibility(View.VISIBLE);
			item.setOnKeyListener(null);
			item.setEnabled(false);
		} else {
			item.setVisibility(View.GONE);
		}
	}

	/**
	 * False when no setting exists for that reference id.
	 */
	private boolean checkIsAllowAddMore(int fieldRefId) {
		FieldSettingVO objFieldSettings = getFiledSettingByType(fieldRefId);
		return objFieldSettings != null ? objFieldSettings.isAllowAddMore()
				: false;
	}

	/**
	 * Returns true when the field has an error, not when it is valid: the setting must be required
	 * and in "E" mode and the text empty. With a null layout it returns true whenever the field is
	 * required and editable, which isValid uses for the picture check (ref id 16).
	 */
	private boolean checkRequired(int fieldRefId, TextInputLayout inputLayout,
			String txtVal) {
		FieldSettingVO fieldSettingVO = getFiledSettingByType(fieldRefId);
		if (fieldSettingVO != null && fieldSettingVO.isRequired()
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			if (inputLayout != null) {
				if (TextUtils.isEmpty(txtVal)) {
					inputLayout
							.setError(getString(R.string.err_field_empty,
									fieldSettingVO.getFieldLabel()));
					return true;
				} else {
					inputLayout.setError(null);
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each single-value builder inflates the same layout and keeps its EditText and
	 * TextInputLayout in fields; init skips the builder for "H" settings, so those fields stay
	 * null and isValid, getProfileData and updateProfile skip them.
	 */
	public void addSalutationItem(FieldSettingVO fieldSettingVO) {
		View profileSingleEditField = inflater.inflate(
				R.layout.profile_single_edit_field, null);
		etSalut = (EditText) profileSingleEditField
				.findViewById(R.id.editTexName);

		inputSalut = (TextInputLayout) profileSingleEditField
				.findViewById(R.id.inputTexName);
		setHintTypeface(inputSalut);
		setHint(inputSalut, fieldSettingVO);
		checkVisibility(etSalut, fieldSettingVO);
		profileFieldInfoLayout.addView(profileSingleEditField);
	}

	private void setHintTypeface(TextInputLayout inputLayout) {
		inputLayout.setTypeface(FontManager.getInstance().getFont(
				getString(R.string.font_regular)));
	}

	/**
	 * Same pattern as the salutation row, storing etFnm and inputFnm for the first-name value.
	 */
	public void addFirstNameItem(FieldSettingVO fieldSettingVO) {
		View profileSingleEditField = inflater.inflate(
				R.layout.profile_single_edit_field, null);
		etFnm = (EditText) profileSingleEditField
				.findViewById(R.id.editTexName);
		inputFnm = (TextInputLayout) profileSingleEditField
				.findViewById(R.id.inputTexName);
		setHintTypeface(inputFnm);
		setHint(inputFnm, fieldSettingVO);
		checkVisibility(etFnm, fieldSettingVO);
		profileFieldInfoLayout.addView(profileSingleEditField);
	}

	/**
	 * The hint is the configured label with the required marker appended for required fields.
	 */
	private void setHint(TextInputLayout inputLayout,
			FieldSettingVO fieldSettingVO) {
		inputLayout.setHint(fieldSettingVO.getFieldLabel()
				+ (fieldSettingVO.isRequired() ? getString(R.string.profile_field_required_label)
						: ""));
	}

	public void addLastNameItem(FieldSettingVO fieldSettingVO) {
		View profileSingleEditField = inflater.inflate(
				R.layout.profile_single_edit_field, null);
		etLnm = (EditText) profileSingleEditField
				.findViewById(R.id.editTexName);
		inputLnm = (TextInputLayout) profileSingleEditField
				.findViewById(R.id.inputTexName);
		setHintTypeface(inputLnm);
		setHint(inputLnm, fieldSettingVO);
		checkVisibility(etLnm, fieldSettingVO);
		profileFieldInfoLayout.addView(profileSingleEditField);
	}

	public void addNickNameItem(FieldSettingVO fieldSettingVO) {
		View profileSingleEditField = inflater.inflate(
				R.layout.profile_single_edit_field, null);
		etNickName = (EditText) profileSingleEditField
				.findViewById(R.id.editTexName);
		inputNickName = (TextInputLayout) profileSingleEditField
				.findViewById(R.id.inputTexName);
		setHintTypeface(inputNickName);
		setHint(inputNickName, fieldSettingVO);
		checkVisibility(etNickName, fieldSettingVO);
		profileFieldInfoLayout.addView(profileSingleEditField);
	}

	public void addCompanyNameItem(FieldSettingVO fieldSettingVO) {
		View profileSingleEditField = inflater.inflate(
				R.layout.profile_single_edit_field, null);
		etCompany = (EditText) profileSingleEditField
				.findViewById(R.id.editTexName);
		inputCompany = (TextInputLayout) profileSingleEditField
				.findViewById(R.id.inputTexName);
		setHintTypeface(inputCompany);
		setHint(inputCompany, fieldSettingVO);
		checkVisibility(etCompany, fieldSettingVO);
		profileFieldInfoLayout.addView(profileSingleEditField);
	}

	public void addJobTitleNameItem(FieldSettingVO fieldSettingVO) {
		View profileSingleEditField = inflater.inflate(
				R.layout.profile_single_edit_field, null);
		etJob = (EditText) profileSingleEditField
				.findViewById(R.id.editTexName);
		inputJob = (TextInputLayout) profileSingleEditField
				.findViewById(R.id.inputTexName);
		setHintTypeface(inputJob);
		setHint(inputJob, fieldSettingVO);
		checkVisibility(etJob, fieldSettingVO);
		profileFieldInfoLayout.addView(profileSingleEditField);
	}

	/**
	 * Builds a multi-choice admin row. The options come from the DAO for this field id, and the
	 * stored answer, if any, is preselected from its first record.
	 */
	private void addAdminMultiSelectItem(FieldSettingVO fieldSettingVO) {
		View profileField = inflater.inflate(
				R.layout.profile_admin_multi_dropdown_item, null);
		LinearLayout privateLayout = (LinearLayout) profileField
				.findViewById(R.id.linearLayoutPrivate);
		SwitchCompat privateSwitch = (SwitchCompat) profileField
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		// The public switch is offered only when accounts are not pre-connected and the field is
		// not admin-only.
		if (!preConnected && !fieldSettingVO.isOnlyForAdmin()) {
			privateLayout.setVisibility(View.VISIBLE);
		} else
			privateLayout.setVisibility(View.GONE);

		TextView labeltextView = (TextView) profileField
				.findViewById(R.id.txtSpinnerHint);
		labeltextView.setText(fieldSettingVO.getFieldLabel()
				+ (fieldSettingVO.isRequired() ? getString(R.string.profile_field_required_label)
						: ""));

		MultiSelectSpinner spinner = (MultiSelectSpinner) profileField
				.findViewById(R.id.btn_multi_choice);
		spinner.setFieldTitle(fieldSettingVO.getFieldLabel());
		// Labels are copied into a plain array for display while the full label-value list is kept
		// on the spinner for getSelectedIds; with no options neither is set.
		MultiSelectSpinner.LabelValue[] socialList = ProfileDAO
				.getOptionText(fieldSettingVO.getFieldId());

		if (socialList != null && socialList.length > 0) {
			String[] strings = new String[socialList.length];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = socialList[i].getLabel();
			}
			spinner.setItems(strings);
			spinner.setList(socialList);
		}
		ArrayList<AdminFieldsVO> adminFieldDataList = ProfileDAO
				.getAdminFiledData(profileId, fieldSettingVO.getFieldId());
		if (adminFieldDataList != null && adminFieldDataList.size() > 0) {
			AdminFieldsVO adminFieldsVO = adminFieldDataList.get(0);

			// An empty stored value or the literal text "null" shows the default text; otherwise
			// the comma-separated value is split and its parts are passed to setSelection, e.g.
			// "3,7" becomes {"3","7"}.
			if (TextUtils.isEmpty(adminFieldsVO.getValue())
					|| adminFieldsVO.getValue().equals("null")) {
				spinner.setDefaultString(getString(R.string.profile_field_default_value));
			} else {
				String[] selectedName = adminFieldsVO.getValue().split(",");
				if (selectedName.length > 0) {
					spinner.setSelection(selectedName);
				}
			}
			privateSwitch.setChecked(adminFieldsVO.getIsPublic());
			profileField.setTag(TAG_FIELD_DATA_ID,
					adminFieldsVO.getData_id());
		} else {
			privateSwitch.setChecked(defaultPublic);
			spinner.setDefaultString(getString(R.string.profile_field_default_value));
		}

		// These tags are how isValid and getAdminFieldsData later find this row among the
		// container's children and look up its setting; TAG_FIELD_DATA_ID is set only for an
		// existing record, so a save updates that record instead of adding one.
		profileField.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		profileField.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
		profileFieldInfoLayout.addView(profileField);
		// Runs after the row is attached, so an "R" setting leaves the chooser visible but
		// disabled.
		checkVisibilityAdminField(spinner, fieldSettingVO);
	}

	/**
	 * Builds a single-choice admin row; the label on the closed spinner is drawn by
	 * MySpinnerAdapter from the field name set below.
	 */
	private void addAdminSingleSelectItem(FieldSettingVO fieldSettingVO) {
		View profileField = inflater.inflate(
				R.layout.profile_admin_spinner_field, null);

		LinearLayout privateLayout = (LinearLayout) profileField
				.findViewById(R.id.linearLayoutPrivate);
		SwitchCompat privateSwitch = (SwitchCompat) profileField
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (!preConnected && !fieldSettingVO.isOnlyForAdmin()) {
			privateLayout.setVisibility(View.VISIBLE);
		} else
			privateLayout.setVisibility(View.GONE);

		Spinner spinner = (Spinner) profileField.findViewById(R.id.btn_choice);

		// The DAO is given the default label as well; isValid and getAdminFieldsData treat
		// position 0 as nothing chosen.
		MySpinnerAdapter spinnerAdapter = new MySpinnerAdapter(
				ProfileActivity.this, R.layout.profile_admin_spinner_item,
				R.id.txtSponsorText, ProfileDAO.getOptionText(
						fieldSettingVO.getFieldId(),
						getString(R.string.profile_field_default_value)));

		spinner.setAdapter(spinnerAdapter);
		if (!TextUtils.isEmpty(fieldSettingVO.getFieldLabel())) {
			spinnerAdapter.setFieldName(fieldSettingVO.getFieldLabel()
					+ (fieldSettingVO.isRequired() ? getString(R.string.profile_field_required_label)
							: ""));
		}
		// A stored value selects the option with that value; a missing one keeps position 0 and
		// the default public state.
		ArrayList<AdminFieldsVO> adminFieldDataList = ProfileDAO
				.getAdminFiledData(profileId, fieldSettingVO.getFieldId());
		if (adminFieldDataList != null && adminFieldDataList.size() > 0) {
			AdminFieldsVO adminFieldsVO = adminFieldDataList.get(0);
			if (!TextUtils.isEmpty(adminFieldsVO.getValue())) {
				setValueById(spinner, spinnerAdapter, adminFieldsVO.getValue());
			}
			privateSwitch.setChecked(adminFieldsVO.getIsPublic());
			profileField.setTag(TAG_FIELD_DATA_ID,
					adminFieldsVO.getData_id());
		} else {
			privateSwitch.setChecked(defaultPublic);
		}
		profileField.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		profileField.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
		profileFieldInfoLayout.addView(profileField);
		checkVisibilityAdminField(spinner, fieldSettingVO);
	}

	/**
	 * Linear search over the adapter comparing option values, not labels; when no option matches,
	 * the selection is left unchanged.
	 */
	private void setValueById(Spinner spinner,
			MySpinnerAdapter spinnerAdapter, String value) {
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			if (spinnerAdapter.getItem(i).getValue().equals(value)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Builds a yes/no admin row; the stored value checks the switch only when it is "Y" in any
	 * case, and no stored record leaves it unchecked.
	 */
	private void addAdminSwitchItem(FieldSettingVO fieldSettingVO) {
		View profileField = inflater.inflate(R.layout.profile_admin_switch_field,
				null);
		LinearLayout privateLayout = (LinearLayout) profileField
				.findViewById(R.id.linearLayoutPrivate);

		SwitchCompat mainSwitch = (SwitchCompat) profileField
				.findViewById(R.id.ch_switch);
		TextView mainTestview = (TextView) profileField
				.findViewById(R.id.lbl_switch);
		// The required flag is stored on the switch itself under TAG_IS_REQ.
		mainSwitch.setTag(TAG_IS_REQ, fieldSettingVO.isRequired());

		SwitchCompat privateSwitch = (SwitchCompat) profileField
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (!preConnected && !fieldSettingVO.isOnlyForAdmin()) {
			privateLayout.setVisibility(View.VISIBLE);
		} else
			privateLayout.setVisibility(View.GONE);

		mainTestview.setText(fieldSettingVO.getFieldLabel()
				+ (fieldSettingVO.isRequired() ? getString(R.string.profile_field_required_label)
						: ""));
		ArrayList<AdminFieldsVO> adminFieldDataList = ProfileDAO
				.getAdminFiledData(profileId, fieldSettingVO.getFieldId());
		if (adminFieldDataList != null && adminFieldDataList.size() > 0) {
			AdminFieldsVO adminFieldsVO = adminFieldDataList.get(0);
			if (!TextUtils.isEmpty(adminFieldsVO.getValue())) {
				mainSwitch.setChecked(isTrue(adminFieldsVO.getValue()));
			}
			if (adminFieldsVO.getIsPublic()) {
				privateSwitch.setChecked(true);
			} else {
				privateSwitch.setChecked(false);
			}
			profileField.setTag(TAG_FIELD_DATA_ID,
					adminFieldsVO.getData_id());
		} else {
			mainSwitch.setChecked(false);
			privateSwitch.setChecked(defaultPublic);
		}
		profileField.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		profileField.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
		profileFieldInfoLayout.addView(profileField);
		checkVisibilityAdminField(mainSwitch, fieldSettingVO);
	}

	/**
	 * Builds a free-text admin row whose keyboard depends on the field type id; isValid and
	 * getAdminFieldsData find the value through the editValue id.
	 */
	private void addAdminSimpleEditItem(FieldSettingVO fieldSettingVO) {
		View profileField = inflater.inflate(R.layout.profile_admin_editfield,
				null);
		LinearLayout privateLayout = (LinearLayout) profileField
				.findViewById(R.id.linearLayoutPrivate);

		EditText mainEditText = (EditText) profileField
				.findViewById(R.id.editValue);
		TextInputLayout mainInputLayout = (TextInputLayout) profileField
				.findViewById(R.id.inputValue);

		SwitchCompat privateSwitch = (SwitchCompat) profileField
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (!preConnected && !fieldSettingVO.isOnlyForAdmin()) {
			privateLayout.setVisibility(View.VISIBLE);
		} else
			privateLayout.setVisibility(View.GONE);

		setHintTypeface(mainInputLayout);
		mainInputLayout.setHint(fieldSettingVO.getFieldLabel()
				+ (fieldSettingVO.isRequired() ? getString(R.string.profile_field_required_label)
						: ""));
		// Type "3" gets the phone keypad, "19" a multi-line text box without an enter action, and
		// every other type a one-line text field.
		switch (fieldSettingVO.getFieldTypeId()) {
		case "3":
			// phone number keypad
			mainEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case "19":
			mainEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mainEditText.setSingleLine(false);
			mainEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			mainEditText.setMaxLines(1000);
			break;
		case "1":
		case "9":
		case "14":
		case "4":
		case "20":
		case "2":
		default:
			// normal text
			mainEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mainEditText.setMaxLines(1);
			break;

		}
		// Only the first stored record for this field is shown; its public flag and record id go
		// onto the row.
		ArrayList<AdminFieldsVO> adminFieldDataList = ProfileDAO
				.getAdminFiledData(profileId, fieldSettingVO.getFieldId());
		if (adminFieldDataList != null && adminFieldDataList.size() > 0) {
			AdminFieldsVO adminFieldsVO = adminFieldDataList.get(0);
			if (!TextUtils.isEmpty(adminFieldsVO.getValue())) {
				mainEditText.setText(adminFieldsVO.getValue());
			}
			if (adminFieldsVO.getIsPublic()) {
				privateSwitch.setChecked(true);
			} else {
				privateSwitch.setChecked(false);
			}
			profileField.setTag(TAG_FIELD_DATA_ID,
					adminFieldsVO.getData_id());
		} else {
			privateSwitch.setChecked(defaultPublic);
		}
		profileField.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		profileField.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
		profileFieldInfoLayout.addView(profileField);
		checkVisibilityAdminField(mainEditText, fieldSettingVO);
	}

	/**
	 * Builds the whole form and must run after fieldSettings has been loaded, which GetProfileTask
	 * guarantees by calling it from onPostExecute.
	 */
	private void init() {
		view.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
		view.findViewById(R.id.progressBar).setVisibility(View.GONE);
		profileFieldInfoLayout = (LinearLayout) view
				.findViewById(R.id.basicInfo);

		// The ordered list decides the order of rows, while each row's full settings are looked up
		// by field id in the keyed map.
		ArrayList<FieldSettingVO> fieldList = ProfileDAO
				.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
		fieldSettings = ProfileDAO
				.getFieldSettings(EventEdgeApplication.EVENT_ID);
		featureId = (TextUtils.isEmpty(profileId)) ? 26 : ProfileDAO
				.getAttendeeFeatureId(profileId);
		if (fieldList != null) {

			for (int i = 0; i < fieldList.size(); i++) {
				int fieldRefId = fieldList.get(i).getFieldRefId();
				FieldSettingVO filedSettingVO = fieldSettings.get(fieldList
						.get(i).getFieldId());

				// Dispatch on reference id: 1 to 6 are single-value rows, 7, 8, 9 and 15 are
				// contact groups, 10 are admin rows and 16 is handled after the loop as the
				// picture; groups and admin rows appear only when featureId is 26.
				switch (fieldRefId) {
				case 16:
					break;
				case 15:
					if (featureId == 26) {
						addEmailLayout();
					}
					break;
				case 1:
					if (!filedSettingVO.getShowOnDevice().equals("H")) {
						addSalutationItem(filedSettingVO);
					}
					break;
				case 2:
					if (!filedSettingVO.getShowOnDevice().equals("H")) {
						addFirstNameItem(filedSettingVO);
					}
					break;
				case 3:
					if (!filedSettingVO.getShowOnDevice().equals("H")) {
						addLastNameItem(filedSettingVO);
					}
					break;
				case 4:
					if (!filedSettingVO.getShowOnDevice().equals("H")) {
						addNickNameItem(filedSettingVO);
					}
					break;
				case 5:
					if (!filedSettingVO.getShowOnDevice().equals("H")) {
						addCompanyNameItem(filedSettingVO);
					}
					break;
				case 6:
					if (!filedSettingVO.getShowOnDevice().equals("H")) {
						addJobTitleNameItem(filedSettingVO);
					}
					break;
				case 7:
					if (featureId == 26) {
						addPhoneLayout();
					}
					break;
				case 8:
					if (featureId == 26) {
						addSocialLayout();
					}
					break;
				case 9:
					if (featureId == 26) {
						addAddressLayout();
					}
					break;
				case 10:
					if (featureId == 26) {
						if (filedSettingVO.getShowOnDevice().equals("H")) {
							break;
						}
						// Admin rows are chosen by type id: "26" multi-choice, "25" single-choice,
						// "27" switch, supported text types an edit row; any other type id gets no
						// row.
						if (filedSettingVO.getFieldTypeId().equals("26")) {
							addAdminMultiSelectItem(filedSettingVO);
						} else if (filedSettingVO.getFieldTypeId().equals("25")) {
							addAdminSingleSelectItem(filedSettingVO);
						} else if (filedSettingVO.getFieldTypeId().equals("27")) {
							addAdminSwitchItem(filedSettingVO);
						} else if (isSupportedAdminField(filedSettingVO
								.getFieldTypeId())) {

							addAdminSimpleEditItem(filedSettingVO);
						}
					}

					break;

				}
			}

			// Picture setting in "H" mode hides the picture area, "R" disables the image and hides
			// its hint, any other mode enables it with the hint; no picture setting at all also
			// hides the area.
			FieldSettingVO fieldSettingVO = getFiledSettingByType(16);
			imgProfile.setDefaultImageResId(R.drawable.default_people);
			imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
			if (fieldSettingVO != null) {
				switch (fieldSettingVO.getShowOnDevice()) {
				case "H":
					imgProfile.setEnabled(true);
					findViewById(R.id.layoutProfilePicture)
							.setVisibility(View.GONE);

					break;
				case "R":
					imgProfile.setEnabled(false);
					findViewById(R.id.lblProfilePicHint).setVisibility(
							View.GONE);
					break;
				default:
					imgProfile.setEnabled(true);
					findViewById(R.id.lblProfilePicHint).setVisibility(
							View.VISIBLE);
					break;

				}
			} else {
				imgProfile.setEnabled(true);
				findViewById(R.id.layoutProfilePicture).setVisibility(
						View.GONE);
			}

		}

		// The searchable switch is hidden and checked, so a new profile always sends "Y";
		// updateProfile later sets it from the stored profile.
		chSearchable = (SwitchCompat) view.findViewById(R.id.chIsSearchable);
		chSearchable.setVisibility(View.GONE);
		chSearchable.setChecked(true);
	}

	/**
	 * Only the first call since the last isValid run takes effect, so the earliest failing field
	 * in order gets focus.
	 */
	private void setTobeFocused(View error) {
		if (firstTobeFocused == null) {
			firstTobeFocused = error;
		}
	}

	/**
	 * Walks the settings in display order and checks every shown field, marking each error on its
	 * row instead of stopping at the first, so all problems are visible at once; it returns false
	 * if any check failed.
	 */
	private boolean isValid() {
		ArrayList<FieldSettingVO> fieldList = ProfileDAO
				.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
		fieldSettings = ProfileDAO
				.getFieldSettings(EventEdgeApplication.EVENT_ID);
		boolean isValid = true;
		if (fieldList != null) {
			for (int i = 0; i < fieldList.size(); i++) {
				int fieldRefId = fieldList.get(i).getFieldRefId();
				switch (fieldRefId) {
				case 15:
					if (featureId == 26) {
						FieldSettingVO fieldSettingVO = getFiledSettingByType(15);

						if (fieldSettingVO != null
								&& !fieldSettingVO.getShowOnDevice()
										.equalsIgnoreCase("E")) {
							continue;
						}
						// A missing setting means no minimum, so empty rows are then accepted.
						int minReq = fieldSettingVO == null ? 0
								: fieldSettingVO.getMinAdd();
						int childCount = emailLayout.getChildCount();
						for (int child = 0; child < childCount; child++) {
							View toBeUpdated = emailLayout.getChildAt(child);
							EditText editText = (EditText) toBeUpdated
									.findViewById(R.id.editText);
							EditText txtError = (EditText) toBeUpdated
									.findViewById(R.id.txtError);
							String txt = editText.getText().toString().trim();

							if (TextUtils.isEmpty(txt)) {
								if (minReq > 0) {
									setTobeFocused(txtError);
									setErrorForOptionField(
											editText,
											txtError,
											getString(R.string.err_msg_email_required));
									isValid = false;
								} else {
									setErrorForOptionField(editText, txtError,
											null);
								}
							} else if (CommonUtil.isEmailValid(txt)) {
								minReq--;
								setErrorForOptionField(editText, txtError, null);
							} else {
								setErrorForOptionField(
										editText,
										txtError,
										getString(R.string.err_msg_email_invalid));
								setTobeFocused(txtError);
								isValid = false;
							}

						}
					}

					break;
				// Phones follow the same counting rule; a non-empty number shorter than 10
				// characters after trimming, e.g. "12345", is marked invalid and does not count
				// toward the minimum.
				case 7:
					if (featureId != 26) {
						continue;
					}
					FieldSettingVO fieldSettingVO = getFiledSettingByType(7);

					if (fieldSettingVO != null
							&& !fieldSettingVO.getShowOnDevice()
									.equalsIgnoreCase("E")) {
						continue;
					}
					int minReq = fieldSettingVO == null ? 0 : fieldSettingVO
							.getMinAdd();

					int childCount = phoneLayout.getChildCount();
					for (int child = 0; child < childCount; child++) {
						View toBeUpdated = phoneLayout.getChildAt(child);
						EditText editText = (EditText) toBeUpdated
								.findViewById(R.id.editText);
						EditText txtError = (EditText) toBeUpdated
								.findViewById(R.id.txtError);
						String txt = editText.getText().toString().trim();
						if (TextUtils.isEmpty(txt)) {
							if (minReq > 0) {
								setTobeFocused(txtError);
								setErrorForOptionField(editText, txtError,
										getString(R.string.err_msg_required));
								isValid = false;
							} else {
								setErrorForOptionField(editText, txtError, null);
							}
						} else if (txt.length() < 10) {
							setErrorForOptionField(editText, txtError,
									getString(R.string.err_msg_phone_invalid));
							setTobeFocused(txtError);
							isValid = false;
						} else {
							minReq--;
							setErrorForOptionField(editText, txtError, null);
						}

					}

					break;

				// Social checks run only while nothing earlier in the order has failed; isValid is
				// still true there, so it simply becomes the result of the four per-type checks,
				// whose second arguments are the social reference ids.
				case 8:
					if (featureId != 26) {
						continue;
					}
					if (!isValid) {
						continue;
					}
					boolean isFaceBookValid = validateSocial(
							getString(R.string.social_type_choice_facebook), 11);
					boolean isTwitterValid = validateSocial(
							getString(R.string.social_type_choice_twitter), 13);
					boolean isLinkedInValid = validateSocial(
							getString(R.string.social_type_choice_linkedIn), 12);
					boolean isGoogleValid = validateSocial(
							getString(R.string.social_type_choice_google), 14);
					if (isFaceBookValid && isTwitterValid && isLinkedInValid
							&& isGoogleValid) {
						isValid = true;
					} else {
						isValid = false;
					}
					break;

				// Addresses follow the same counting rule, with any non-empty value shorter than
				// two characters rejected.
				case 9: {
					if (featureId != 26) {
						continue;
					}
					FieldSettingVO addressSettingVO = getFiledSettingByType(9);

					if (addressSettingVO != null
							&& !addressSettingVO.getShowOnDevice()
									.equalsIgnoreCase("E")) {
						continue;
					}
					int minAddressReq = addressSettingVO == null ? 0
							: addressSettingVO.getMinAdd();

					int addressCount = addressLayout.getChildCount();
					for (int child = 0; child < addressCount; child++) {
						View toBeUpdated = addressLayout.getChildAt(child);
						EditText editText = (EditText) toBeUpdated
								.findViewById(R.id.editText);
						EditText txtError = (EditText) toBeUpdated
								.findViewById(R.id.txtError);
						String txt = editText.getText().toString().trim();
						if (TextUtils.isEmpty(txt)) {
							if (minAddressReq > 0) {
								setTobeFocused(txtError);
								setErrorForOptionField(editText, txtError,
										getString(R.string.err_msg_required));
								isValid = false;
							} else {
								setErrorForOptionField(editText, txtError, null);
							}
						} else if (txt.length() < 2) {
							setErrorForOptionField(editText, txtError,
									getString(R.string.err_msg_invalid_value));
							setTobeFocused(txtError);
							isValid = false;
						} else {
							minAddressReq--;
							setErrorForOptionField(editText, txtError, null);
						}

					}

					break;
				}

				// The single-value rows rely on checkRequired, which also sets or clears the error
				// on their TextInputLayout; a null field means the row was never built.
				case 6:
					if (etJob == null) {
						continue;
					}
					String empval_title = etJob.getText().toString().trim();

					if (checkRequired(6, inputJob, empval_title)) {
						setTobeFocused(etJob);
						isValid = false;
					}

					break;
				case 5:
					if (etCompany == null) {
						continue;
					}
					String empval_company = etCompany.getText().toString()
							.trim();

					if (checkRequired(5, inputCompany, empval_company)) {
						setTobeFocused(etCompany);
						isValid = false;

					}

					break;
				case 4:
					if (etNickName == null) {
						continue;
					}
					String empval_nickName = etNickName.getText().toString()
							.trim();

					if (checkRequired(4, inputNickName, empval_nickName)) {
						setTobeFocused(etNickName);
						isValid = false;

					}

					break;
				case 3:
					if (etLnm == null) {
						continue;
					}
					String empval_lastName = etLnm.getText().toString().trim();

					if (checkRequired(3, inputLnm, empval_lastName)) {
						setTobeFocused(etLnm);
						isValid = false;

					}

					break;
				case 2:
					if (etFnm == null) {
						continue;
					}
					String empval_firstName = etFnm.getText().toString().trim();

					if (checkRequired(2, inputFnm, empval_firstName)) {
						if (TextUtils.isEmpty(empval_firstName)) {
							setTobeFocused(etFnm);
							isValid = false;
						}

					}

					break;

				case 1:
					if (etSalut == null) {
						continue;
					}
					String empval_salute = etSalut.getText().toString().trim();
					if (checkRequired(1, inputSalut, empval_salute)) {
						setTobeFocused(etSalut);
						isValid = false;

					}

					break;

				// Admin rows are found by scanning the container rather than the settings, because
				// each row carries its own field id and ref id tags.
				case 10:
					if (featureId != 26) {
						continue;
					}

					// Starts at child index 1, the same start getAdminFieldsData uses, so the
					// container's first child is never read as an admin row.
					for (int child = 1; child < profileFieldInfoLayout
							.getChildCount(); child++) {

						View toBeUpdated = profileFieldInfoLayout
								.getChildAt(child);
						try {
							// Rows without a ref tag (single-value rows and contact groups) and
							// rows tagged with any ref id other than 10 are skipped.
							if (toBeUpdated.getTag(TAG_FIELD_REF_ID) == null) {
								continue;
							}
							int adminTag = ((Integer) toBeUpdated
									.getTag(TAG_FIELD_REF_ID)).intValue();
							if (adminTag != 10) {
								continue;
							}

							int fieldId = ((Integer) toBeUpdated
									.getTag(TAG_FIELD_ID)).intValue();
							FieldSettingVO fieldSettingVO2 = fieldSettings
									.get(fieldId);
							if (fieldSettingVO2.getFieldTypeId()
									.equals("25")) {
								Spinner spinner = (Spinner) toBeUpdated
										.findViewById(R.id.btn_choice);
								EditText txtError = (EditText) toBeUpdated
										.findViewById(R.id.txtError);
								View imageViewLine = toBeUpdated
										.findViewById(R.id.imageViewLine);

								// A required, editable single-choice row fails only when it has
								// options and still shows position 0; the error turns the divider
								// red and thicker, and passing restores the normal color and
								// 0.75dp height.
								if (fieldSettingVO2.isRequired()
										&& fieldSettingVO2.getShowOnDevice()
												.equalsIgnoreCase("E")
										&& spinner.getCount() != 0
										&& spinner.getSelectedItemPosition() == 0) {

									txtError.setText(getString(R.string.err_msg_admin_empty));
									txtError.setVisibility(View.VISIBLE);
									setTobeFocused(txtError);
									isValid = false;

									imageViewLine.setBackgroundColor(ContextCompat
											.getColor(
													ProfileActivity.this,
													R.color.profile_field_error_red));
									imageViewLine
											.getLayoutParams().height = (int) DeviceUtil
											.convertDpToPixel(1.5f,
													ProfileActivity.this);
								} else {
									txtError.setVisibility(View.GONE);
									imageViewLine
											.setBackgroundColor(ContextCompat
													.getColor(ProfileActivity.this,
															R.color.profile_field_divider_color));
									imageViewLine
											.getLayoutParams().height = (int) DeviceUtil
											.convertDpToPixel(0.75f,
													ProfileActivity.this);
								}
							} else if (fieldSettingVO2.getFieldTypeId().equals("26")) {
								MultiSelectSpinner multiSelect = (MultiSelectSpinner) toBeUpdated
										.findViewById(R.id.btn_multi_choice);
								EditText txtError = (EditText) toBeUpdated
										.findViewById(R.id.txtError);
								View imageViewLine = toBeUpdated
										.findViewById(R.id.imageViewLine);

								if (fieldSettingVO2.isRequired()
										&& fieldSettingVO2.getShowOnDevice()
												.equalsIgnoreCase("E")
										&& TextUtils.isEmpty(multiSelect
												.getSelectedIds())) {
									txtError.setText(getString(R.string.err_msg_admin_empty));
									txtError.setVisibility(View.VISIBLE);
									setTobeFocused(txtError);
									isValid = false;

									imageViewLine.setBackgroundColor(ContextCompat
											.getColor(
													ProfileActivity.this,
													R.color.profile_field_error_red));
									imageViewLine
											.getLayoutParams().height = (int) DeviceUtil
											.convertDpToPixel(1.5f,
													ProfileActivity.this);
								} else {
									txtError.setVisibility(View.GONE);
									imageViewLine
											.setBackgroundColor(ContextCompat
													.getColor(ProfileActivity.this,
															R.color.profile_field_divider_color));
									imageViewLine
											.getLayoutParams().height = (int) DeviceUtil
											.convertDpToPixel(0.75f,
													ProfileActivity.this);
								}

							} else {
								// Text rows of unsupported types are skipped; supported types "4"
								// and "20" must also match the WEB_URL pattern when they are not
								// empty, while an empty optional value clears the error.
								if (!isSupportedAdminField(fieldSettingVO2.getFieldTypeId())) {
									continue;
								}
								EditText mainEditText = (EditText) toBeUpdated
										.findViewById(R.id.editValue);
								TextInputLayout mainInputLayout = (TextInputLayout) toBeUpdated
										.findViewById(R.id.inputValue);
								String txtVal = mainEditText.getText()
										.toString().trim();
								if (fieldSettingVO2.isRequired()
										&& fieldSettingVO2.getShowOnDevice()
												.equalsIgnoreCase("E")
										&& TextUtils.isEmpty(txtVal)) {
									mainInputLayout
											.setError(getString(R.string.err_msg_admin_empty));
									setTobeFocused(mainEditText);
									isValid = false;
								} else if (((fieldSettingVO2.getFieldTypeId()
										.equals("4") || fieldSettingVO2
										.getFieldTypeId().equals("20")))) {
									if (TextUtils.isEmpty(txtVal)) {
										mainInputLayout.setError(null);
									} else if (!PatternsCompat.WEB_URL.matcher(
											txtVal).matches()) {
										setTobeFocused(mainEditText);
										isValid = false;
										mainInputLayout
												.setError(getString(R.string.err_msg_invalid_url));
									} else {
										mainInputLayout.setError(null);
									}

								} else {
									mainInputLayout.setError(null);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					break;

				default:
					break;

				}
			}

			// Focus moves to the first failing field, and the marker is cleared so the next
			// validation starts fresh.
			if (firstTobeFocused != null) {
				firstTobeFocused.requestFocus();
				firstTobeFocused = null;
			}

			// Checked last and only when everything else passed: a required, editable picture
			// setting with no picture chosen shows a snackbar whose action opens the picture
			// chooser, and saving stops.
			if (isValid && checkRequired(16, null, null) && !isPicSet) {
				Snackbar.make(profileFieldInfoLayout,
						R.string.profile_picture_required_message,
						Snackbar.LENGTH_LONG)
						.setAction(R.string.profile_picture_required_choose_button,
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										choosePicture();
									}
								}).show();
				return false;
			}
		}
		return isValid;
	}

	/**
	 * Type ids that addAdminSimpleEditItem shows as a plain text row; isValid and
	 * getAdminFieldsData use the same list to decide which rows to read.
	 */
	private boolean isSupportedAdminField(String fieldType) {
		return fieldType.equals("1") || fieldType.equals("19")
				|| fieldType.equals("9") || fieldType.equals("14")
				|| fieldType.equals("4") || fieldType.equals("20")
				|| fieldType.equals("3") || fieldType.equals("2");
	}

	/**
	 * Checks only the first row whose chosen type label matches fieldTitle and returns false if
	 * that row is empty while a minimum is set, or if it has fewer than three characters after the
	 * prefix is removed. No social group, a setting that is not "E", or no matching row all count
	 * as valid.
	 */
	private boolean validateSocial(String fieldTitle, int tag) {
		if (socialLayout == null) {
			return true;
		}

		boolean isValid = false;
		FieldSettingVO fieldSettingVO = getFiledSettingByType(tag);
		if (fieldSettingVO != null
				&& !fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			return true;
		}
		int minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();

		int childCount = socialLayout.getChildCount();
		lastFor: for (int child = 0; child < childCount; child++) {
			View toBeUpdated = socialLayout.getChildAt(child);
			Spinner spinner = (Spinner) toBeUpdated
					.findViewById(R.id.btn_choice_type);
			if (spinner.getSelectedItem().toString().equalsIgnoreCase(fieldTitle)) {

				EditText editText = (EditText) toBeUpdated
						.findViewById(R.id.editText);
				EditText txtError = (EditText) toBeUpdated
						.findViewById(R.id.txtError);
				String txt = editText.getText().toString().trim();
				// The prefix is removed before measuring: "@ab" becomes "ab", two characters,
				// which is rejected; "facebook.com/" alone becomes empty.
				txt = getSocialValueWithoutPrefix(tag, txt);

				if (TextUtils.isEmpty(txt)) {
					if (minReq > 0) {
						setErrorForOptionField(editText, txtError,
								getString(R.string.err_msg_required));
						setTobeFocused(txtError);
						return isValid;
					} else {
						setErrorForOptionField(editText, txtError, null);
						break lastFor;
					}
				} else if (txt.length() < 3) {
					setErrorForOptionField(editText, txtError,
							getString(R.string.err_msg_invalid_value));
					setTobeFocused(txtError);
					return isValid;
				} else {
					setErrorForOptionField(editText, txtError, null);
					break lastFor;

				}

			}

		}

		return true;
	}

	/**
	 * A message shows the error text and tints the field's background red; a null or empty message
	 * clears the error, but only when an error is currently shown.
	 */
	private void setErrorForOptionField(EditText editText, EditText txtError,
			String errorMsg) {
		if (!TextUtils.isEmpty(errorMsg)) {
			txtError.setVisibility(View.VISIBLE);
			txtError.setText(errorMsg);
			Drawable wrappedDrawable = editText.getBackground();
			DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(
					ProfileActivity.this, R.color.profile_field_error_red));
		} else {
			if (txtError.getVisibility() == View.VISIBLE) {
				txtError.setVisibility(View.GONE);
				if (dummy == null) {
					dummy = new CustomEditText(ProfileActivity.this);
					dummy.setTypeface(FontManager.getInstance().getFont(
							getString(R.string.font_regular)));
				}

				// Clearing replaces the background with a new drawable built from the dummy
				// field's constant state, which carries no red tint, so the default look comes
				// back.
				ViewCompat.setBackground(editText, dummy.getBackground()
						.getConstantState().newDrawable());
			}

		}
	}

	private String getSocialValueWithoutPrefix(int fieldRefId, String txt) {
		if (fieldRefId == 11) {
			if (txt.contains(FACEBOOK_DEFAULT_TEXT)) {
				txt = txt.substring(FACEBOOK_DEFAULT_TEXT.length());
			}
		} else if (fieldRefId == 13) {
			if (txt.contains(TWITTER_DEFAULT_TEXT)) {
				txt = txt.substring(TWITTER_DEFAULT_TEXT.length());
			}
		} else if (fieldRefId == 12) {
			if (txt.contains(LINKED_IN_DEFAULT_TEXT)) {
				txt = txt.substring(LINKED_IN_DEFAULT_TEXT.length());
			}
		} else if (fieldRefId == 14) {
			if (txt.contains(GOOGLE_PLUS_IN_DEFAULT_TEXT)) {
				txt = txt.substring(GOOGLE_PLUS_IN_DEFAULT_TEXT.length());

			}
		}
		return txt;
	}

	/**
	 * Records the profile as logged in for this event, then either restarts the dashboard or
	 * returns RESULT_OK to the caller and finishes.
	 */
	private void moveToDashboard(String pId) {
		ProfileDAO.saveLoggedInProfileIdForEvent(pId,
				EventEdgeApplication.EVENT_ID);
		// The status and logged-in flags are saved under the current event's preference scope.
		EventPreferenceUtil.savePreference("profile_status",
				String.valueOf(2), EventEdgeApplication.EVENT_ID);

		EventPreferenceUtil.savePreference("logged_in", "1",
				EventEdgeApplication.EVENT_ID);
		// When opened from the dashboard, the dashboard is restarted with CLEAR_TOP and reload
		// flags instead of returning a result.
		if (getIntent().getSerializableExtra("arg_transition_from") == Constants.TransitionFrom.Dashboard) {
			Intent intent = new Intent(ProfileActivity.this,
					DashBoardActivity.class);
			intent.putExtra("arg_reload", true);
			intent.putExtra("arg_relogin", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra(ARG_EVENT_ID, EventEdgeApplication.EVENT_ID);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Adds the email group container; a missing or "H" setting leaves emailLayout null, and
	 * addEmailItem then adds nothing.
	 */
	public void addEmailLayout() {

		FieldSettingVO fieldSettingVO = getFiledSettingByType(15);
		if (fieldSettingVO == null
				|| fieldSettingVO.getShowOnDevice().equals("H")) {
			return;
		}
		View emailListLayout = inflater.inflate(
				R.layout.profile_add_custom_layout, null);
		emailLayout = (LinearLayout) emailListLayout
				.findViewById(R.id.lytNewProfileInfo);
		CustomTextView btnAddMorEmail = (CustomTextView) emailListLayout
				.findViewById(R.id.btnAddMoreItem);
		btnAddMorEmail.setText(getString(R.string.profile_label_add_more,
				fieldSettingVO.getFieldLabel()));
		btnAddMorEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmailItem(null, true, true, false);

			}

		});

		// The add-more link is shown only when the setting allows extra entries and is not
		// read-only.
		if (fieldSettingVO.isAllowAddMore()
				&& !fieldSettingVO.getShowOnDevice().equals("R")) {
			btnAddMorEmail.setVisibility(View.VISIBLE);
		} else {
			btnAddMorEmail.setVisibility(View.GONE);
		}

		profileFieldInfoLayout.addView(emailListLayout);

	}

	/**
	 * Same structure as the email group, filling phoneLayout; new phone rows added by the link get
	 * a delete button.
	 */
	public void addPhoneLayout() {
		FieldSettingVO phoneSettings = getFiledSettingByType(7);
		if (phoneSettings == null
				|| phoneSettings.getShowOnDevice().equals("H")) {
			return;
		}
		View phoneListLayout = inflater.inflate(
				R.layout.profile_add_custom_layout, null);
		phoneLayout = (LinearLayout) phoneListLayout
				.findViewById(R.id.lytNewProfileInfo);
		CustomTextView btnAddMorPhone = (CustomTextView) phoneListLayout
				.findViewById(R.id.btnAddMoreItem);
		btnAddMorPhone.setText(getString(R.string.profile_label_add_more,
				phoneSettings.getFieldLabel()));
		if (phoneSettings.isAllowAddMore()
				&& !phoneSettings.getShowOnDevice().equals("R")) {
			btnAddMorPhone.setVisibility(View.VISIBLE);
		} else {
			btnAddMorPhone.setVisibility(View.GONE);
		}
		btnAddMorPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhoneItem(null, true, true);

			}
		});
		profileFieldInfoLayout.addView(phoneListLayout);

	}

	/**
	 * The social group takes its label and add-more rule from the ref id 8 setting and, unlike the
	 * other groups, is built without an "H" check.
	 */
	public void addSocialLayout() {
		FieldSettingVO facebookSetting = getFiledSettingByType(8);
		View socialListLayout = inflater.inflate(
				R.layout.profile_add_custom_layout, null);
		socialLayout = (LinearLayout) socialListLayout
				.findViewById(R.id.lytNewProfileInfo);
		btnAddMoreSocial = (CustomTextView) socialListLayout
				.findViewById(R.id.btnAddMoreItem);
		btnAddMoreSocial
				.setText(getString(R.string.profile_label_add_more,
						facebookSetting != null ? facebookSetting
								.getFieldLabel() : ""));

		if (checkIsAllowAddMore(8)) {
			btnAddMoreSocial.setVisibility(View.VISIBLE);
		} else {
			btnAddMoreSocial.setVisibility(View.GONE);
		}

		btnAddMoreSocial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row added by the link starts with type "15", the type id addSocialItem maps to
				// reference id 11.
				addSocialItem(null, "15", true, true);

			}
		});
		profileFieldInfoLayout.addView(socialListLayout);

	}

	/**
	 * Same structure as the email group, filling addressLayout.
	 */
	public void addAddressLayout() {
		FieldSettingVO fieldSettingVO = getFiledSettingByType(9);
		if (fieldSettingVO == null
				|| fieldSettingVO.getShowOnDevice().equals("H")) {
			return;
		}
		View errorAddressListLayout = inflater.inflate(
				R.layout.profile_add_custom_layout, null);
		addressLayout = (LinearLayout) errorAddressListLayout
				.findViewById(R.id.lytNewProfileInfo);
		btnAddMoreAddreess = (CustomTextView) errorAddressListLayout
				.findViewById(R.id.btnAddMoreItem);
		btnAddMoreAddreess.setText(getString(R.string.profile_label_add_more,
				fieldSettingVO.getFieldLabel()));

		if (fieldSettingVO.isAllowAddMore()
				&& !fieldSettingVO.getShowOnDevice().equals("R")) {
			btnAddMoreAddreess.setVisibility(View.VISIBLE);
		} else {
			btnAddMoreAddreess.setVisibility(View.GONE);
		}

		btnAddMoreAddreess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAddressItem(null, true, true);

			}
		});
		profileFieldInfoLayout.addView(errorAddressListLayout);

	}

	/*
	 * ---------------------------------------------------------------------
	 * dynamic view methods
	 * ----------------------------------------------------------
	 * -----------------------
	 */

	private void addEmailItem(final ProfileContactVO contact,
			boolean isNewItem, boolean removable, boolean isPrimary) {
		// Adds one email row to the email group. isNewItem marks rows added by the add-more link,
		// which get no required marker and are added with a delay and focused; isPrimary marks the
		// fixed login email row.
		if (emailLayout == null) {
			return;
		}
		if (isPrimary) {
			isPrimaryEmailAdded = true;
		}
		View emailFieldContainer = inflater.inflate(
				R.layout.profile_edit_field_with_options, null);
		Spinner spinner = (Spinner) emailFieldContainer
				.findViewById(R.id.btn_choice_type);
		spinner.setAdapter(ArrayAdapter.createFromResource(this,
				R.array.type_choice,
				R.layout.profile_field_option_spinner_item));
		EditText editText = (EditText) emailFieldContainer
				.findViewById(R.id.editText);
		TextInputLayout inputLayout = (TextInputLayout) emailFieldContainer
				.findViewById(R.id.inputText);
		setHintTypeface(inputLayout);
		FieldSettingVO fieldSettingVO = getFiledSettingByType(15);
		if (fieldSettingVO != null) {
			inputLayout
					.setHint(fieldSettingVO.getFieldLabel()
							+ (fieldSettingVO.isRequired() && !isNewItem ? getString(R.string.profile_field_required_label)
									: ""));
		}
		TextView deleteButton = (TextView) emailFieldContainer
				.findViewById(R.id.btn_delete);
		deleteButton.setText(getString(R.string.profile_remove_field,
				fieldSettingVO.getFieldLabel()));
		SwitchCompat privateSwitch = (SwitchCompat) emailFieldContainer
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (preConnected) {
			privateSwitch.setVisibility(View.GONE);
		}
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (fieldSettingVO.getShowOnDevice().equals("R")) {
			spinner.setEnabled(false);
			editText.setEnabled(false);
			editText.setFocusable(false);
			deleteButton.setVisibility(View.GONE);
		}
		// The delete button is kept invisible, still taking its space, for the primary row and
		// while the count is below the minimum. With a minimum of 1 the first row (count 0) cannot
		// be deleted and the second (count 1) can.
		int minReq = fieldSettingVO.getMinAdd();
		if (isPrimary || addedEmail < minReq) {
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			deleteButton.setOnClickListener(new RemoveClickListener(
					ProfileActivity.this, new RemoveEmailListener(contact,
							emailFieldContainer), fieldSettingVO
							.getFieldLabel()));
		}

		// An existing contact fills the value, type and public flag, and its contact id is tagged
		// so the save updates it instead of creating a new one.
		if (contact != null) {
			editText.setText(contact.getValue());
			int choicePos = getChoicePos(contact.getContact_type());
			if (choicePos >= 0) {
				spinner.setSelection(choicePos);
			}
			privateSwitch.setChecked(isTrue(contact.getIspublic()));
			editText.setTag(TAG_FIELD_DATA_ID, contact.getContact_id());
			// The primary email cannot be edited: keys are disabled, the text is grey, and the
			// type spinner and divider are hidden.
			if (isPrimary) {
				editText.setKeyListener(null);
				editText.setFocusable(false);
				editText.setTextColor(Color.GRAY);
				editText.setCompoundDrawablePadding(0);
				emailFieldContainer.findViewById(R.id.imageViewLine)
						.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				editText.setPadding(editText.getPaddingLeft(),
						editText.getPaddingTop(), editText.getPaddingLeft(),
						editText.getPaddingBottom());

			}
		} else {
			privateSwitch.setChecked(defaultPublic);
		}
		// New rows go through addView, so they appear after a short delay; the counter below is
		// incremented at once either way.
		if (isNewItem) {
			addView(emailLayout, emailFieldContainer);
			editText.requestFocus();
		} else {
			emailLayout.addView(emailFieldContainer);
		}
		addedEmail++;
	}

	private void addAddressItem(final ProfileContactVO contact,
			boolean isNewItem, boolean removable) {
		// Adds one address row; needs both the group container and the address setting, otherwise
		// nothing is added and the counter is unchanged.
		if (addressLayout == null) {
			return;
		}

		FieldSettingVO fieldSettingVO = getFiledSettingByType(9);
		if (fieldSettingVO == null) {
			return;
		}

		new LinearLayout(ProfileActivity.this).setOrientation(LinearLayout.VERTICAL);
		View addressFieldContainer = inflater.inflate(
				R.layout.profile_edit_field_with_options, null);
		Spinner spinner = (Spinner) addressFieldContainer
				.findViewById(R.id.btn_choice_type);
		spinner.setAdapter(ArrayAdapter.createFromResource(this,
				R.array.type_choice,
				R.layout.profile_field_option_spinner_item));
		EditText editText = (EditText) addressFieldContainer
				.findViewById(R.id.editText);
		TextInputLayout inputLayout = (TextInputLayout) addressFieldContainer
				.findViewById(R.id.inputText);
		setHintTypeface(inputLayout);
		inputLayout
				.setHint(fieldSettingVO.getFieldLabel()
						+ (fieldSettingVO.isRequired() && !isNewItem ? getString(R.string.profile_field_required_label)
								: ""));

		TextView deleteButton = (TextView) addressFieldContainer
				.findViewById(R.id.btn_delete);
		deleteButton.setText(getString(R.string.profile_remove_field,
				fieldSettingVO.getFieldLabel()));
		SwitchCompat privateSwitch = (SwitchCompat) addressFieldContainer
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (preConnected) {
			privateSwitch.setVisibility(View.GONE);
		}
		if (fieldSettingVO.getShowOnDevice().equals("R")) {
			spinner.setEnabled(false);
			editText.setEnabled(false);
			deleteButton.setVisibility(View.GONE);
		}
		int minReq = fieldSettingVO.getMinAdd();

		// No delete button when the caller asks for a fixed row or while the count is below the
		// minimum; otherwise deleting asks for confirmation first.
		if (!removable || addedAddress < minReq) {
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			deleteButton.setOnClickListener(new RemoveClickListener(
					ProfileActivity.this, new RemoveAddressListener(contact,
							addressFieldContainer), fieldSettingVO
							.getFieldLabel()));
		}

		if (contact != null) {
			editText.setText(contact.getValue());
			int choicePos = getChoicePos(contact.getContact_type());
			if (choicePos >= 0) {
				spinner.setSelection(choicePos);
			}
			privateSwitch.setChecked(isTrue(contact.getIspublic()));
			editText.setTag(TAG_FIELD_DATA_ID, contact.getContact_id());
		} else {
			privateSwitch.setChecked(defaultPublic);
		}
		// The field id tag lets getFieldObject look up this row's setting when building the
		// request.
		editText.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		if (isNewItem) {
			addView(addressLayout, addressFieldContainer);
			editText.requestFocus();
		} else {
			addressLayout.addView(addressFieldContainer);
		}
		addedAddress++;

	}

	/**
	 * Adds one phone row with the phone keypad; the same delete, prefill and counting rules as
	 * addresses apply.
	 */
	private void addPhoneItem(final ProfileContactVO contact,
			boolean isNewItem, boolean removable) {
		FieldSettingVO fieldSettingVO = getFiledSettingByType(7);
		if (phoneLayout == null || fieldSettingVO == null) {
			return;
		}
		View phoneFieldContainer = inflater.inflate(
				R.layout.profile_edit_field_with_options, null);
		Spinner spinner = (Spinner) phoneFieldContainer
				.findViewById(R.id.btn_choice_type);
		spinner.setAdapter(ArrayAdapter.createFromResource(this,
				R.array.type_choice,
				R.layout.profile_field_option_spinner_item));
		EditText editText = (EditText) phoneFieldContainer
				.findViewById(R.id.editText);
		TextInputLayout inputLayout = (TextInputLayout) phoneFieldContainer
				.findViewById(R.id.inputText);
		inputLayout
				.setHint(fieldSettingVO.getFieldLabel()
						+ (fieldSettingVO.isRequired() && !isNewItem ? getString(R.string.profile_field_required_label)
								: ""));
		setHintTypeface(inputLayout);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView deleteButton = (TextView) phoneFieldContainer
				.findViewById(R.id.btn_delete);
		deleteButton.setText(getString(R.string.profile_remove_field,
				fieldSettingVO.getFieldLabel()));

		SwitchCompat privateSwitch = (SwitchCompat) phoneFieldContainer
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (preConnected) {
			privateSwitch.setVisibility(View.GONE);
		}
		if (fieldSettingVO.getShowOnDevice().equals("R")) {
			spinner.setEnabled(false);
			editText.setEnabled(false);
			deleteButton.setVisibility(View.GONE);
		}
		int minReq = fieldSettingVO.getMinAdd();

		if (!removable || addedPhone < minReq) {
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			deleteButton.setOnClickListener(new RemoveClickListener(
					ProfileActivity.this, new RemovePhoneListener(contact,
							phoneFieldContainer), fieldSettingVO
							.getFieldLabel()));
		}

		if (contact != null) {
			editText.setText(contact.getValue());
			int choicePos = getChoicePos(contact.getContact_type());
			if (choicePos >= 0) {
				spinner.setSelection(choicePos);
			}
			privateSwitch.setChecked(isTrue(contact.getIspublic()));
			editText.setTag(TAG_FIELD_DATA_ID, contact.getContact_id());
		} else {
			privateSwitch.setChecked(defaultPublic);
		}
		editText.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		if (isNewItem) {
			addView(phoneLayout, phoneFieldContainer);
			editText.requestFocus();
		} else {
			phoneLayout.addView(phoneFieldContainer);
		}
		addedPhone++;

	}

	/**
	 * Linear scan over the map for the first setting with this reference id; SparseArray keys are
	 * in ascending order, so the lowest field id wins when several match, and null comes back when
	 * none do.
	 */
	private FieldSettingVO getFiledSettingByType(int fieldRefId) {
		for (int i = 0; i < fieldSettings.size(); i++) {
			int fieldId = fieldSettings.keyAt(i);
			FieldSettingVO fieldSettingVO = fieldSettings.get(fieldId);
			if (fieldSettingVO != null
					&& fieldSettingVO.getFieldRefId() == fieldRefId) {
				return fieldSettingVO;
			}
		}
		return null;
	}

	/**
	 * Adds one social row for the given social type id, with the type spinner limited to
	 * getSocialListArray and a prefix kept in the text by SocialTextWatcher.
	 */
	private void addSocialItem(final ProfileContactVO contact,
			String fieldTypeId, boolean isNewItem, boolean removable) {
		if (socialLayout == null) {
			return;
		}
		// Type ids map to reference ids: "15" to 11, "16" to 12, "17" to 13, "18" to 14. Any other
		// id leaves 0, which normally finds no setting and returns early.
		int fieldRefId = 0;
		switch (fieldTypeId) {
		case "18":
			fieldRefId = 14;
			break;
		case "17":
			fieldRefId = 13;

			break;
		case "16":
			fieldRefId = 12;
			break;
		case "15":
			fieldRefId = 11;
			break;
		}

		FieldSettingVO fieldSettingVO = getFiledSettingByType(fieldRefId);
		if (fieldSettingVO == null
				|| fieldSettingVO.getShowOnDevice().equalsIgnoreCase("H")) {
			return;
		}

		View socialFieldContainer = inflater.inflate(
				R.layout.profile_edit_field_with_options, null);
		Spinner spinner = (Spinner) socialFieldContainer
				.findViewById(R.id.btn_choice_type);
		spinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.profile_field_option_spinner_item,
				getSocialListArray()));

		// The hint and delete label come from the general ref id 8 setting, while the required
		// marker and minimum come from the per-type setting.
		FieldSettingVO socialTypeFieldSettings = getFiledSettingByType(8);
		EditText editText = (EditText) socialFieldContainer
				.findViewById(R.id.editText);
		editText.setMaxLines(1);
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		TextInputLayout inputLayout = (TextInputLayout) socialFieldContainer
				.findViewById(R.id.inputText);
		inputLayout.setHint(socialTypeFieldSettings.getFieldLabel()
				+ (fieldSettingVO.isRequired() && !isNewItem ? getString(R.string.profile_field_required_label)
						: ""));
		setHintTypeface(inputLayout);
		TextView deleteButton = (TextView) socialFieldContainer
				.findViewById(R.id.btn_delete);
		deleteButton.setText(getString(R.string.profile_remove_field,
				socialTypeFieldSettings.getFieldLabel()));
		SwitchCompat privateSwitch = (SwitchCompat) socialFieldContainer
				.findViewById(R.id.ch_public);
		privateSwitch.setText(lblPrivate);
		if (preConnected) {
			privateSwitch.setVisibility(View.GONE);
		}
		// Unlike the other kinds, the per-type counter is incremented here before the row is
		// added; a row is deletable only if the caller allows it and enough rows of that type
		// already exist.
		int minReq = fieldSettingVO.getMinAdd();
		String defaultText = null;
		if (fieldRefId == 11) {
			removable = removable && addedSocialFB >= minReq ? true : false;
			addedSocialFB++;
			defaultText = FACEBOOK_DEFAULT_TEXT;
		} else if (fieldRefId == 13) {
			removable = removable && addedSocialTwiter >= minReq ? true : false;
			addedSocialTwiter++;
			defaultText = TWITTER_DEFAULT_TEXT;
		} else if (fieldRefId == 12) {
			removable = removable && addedSocialLI >= minReq ? true : false;
			addedSocialLI++;
			defaultText = LINKED_IN_DEFAULT_TEXT;
		} else if (fieldRefId == 14) {
			removable = removable && addedSocialGoogle >= minReq ? true : false;
			addedSocialGoogle++;
			defaultText = GOOGLE_PLUS_IN_DEFAULT_TEXT;
		}
		// The watcher is also stored on the edit text so SocialTypeChangeListener can change its
		// prefix when another type is chosen.
		if (!TextUtils.isEmpty(defaultText)) {
			SocialTextWatcher socialTextWatcher = new SocialTextWatcher(
					editText, defaultText);
			editText.addTextChangedListener(socialTextWatcher);
			editText.setTag(TAG_FIELD_REF_ID, socialTextWatcher);

		}

		if (removable) {
			deleteButton.setOnClickListener(new RemoveClickListener(
					ProfileActivity.this, new DeleteSocialListener(fieldTypeId,
							contact, socialFieldContainer),
					socialTypeFieldSettings.getFieldLabel()));
		} else {
			deleteButton.setVisibility(View.INVISIBLE);
		}

		if (fieldSettingVO.getShowOnDevice().equals("R")) {
			spinner.setEnabled(false);
			editText.setEnabled(false);
			deleteButton.setVisibility(View.GONE);
		}
		if (contact != null) {
			String contactValue = contact.getValue();

			// A stored value without the prefix is shown with it, e.g. "jane" for type "17"
			// becomes "@jane"; empty or already-prefixed values are shown as they are.
			if (TextUtils.isEmpty(contactValue)
					|| contactValue.startsWith(defaultText)) {
				editText.setText(contactValue);
			} else {
				editText.setText(defaultText + contactValue);
			}
			int typePos = getSocialTypePos(contact.getFk_field_type_id());
			if (typePos >= 0) {
				spinner.setSelection(typePos);
			}
			privateSwitch.setChecked(isTrue(contact.getIspublic()));
			editText.setTag(TAG_FIELD_DATA_ID, contact.getContact_id());
		} else {
			// A new row preselects the position of the requested type within the filtered list.
			spinner.setSelection(getSocialTypePos(fieldTypeId));
			privateSwitch.setChecked(defaultPublic);
		}
		editText.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
		if (isNewItem) {
			addView(socialLayout, socialFieldContainer);
			editText.requestFocus();
		} else {
			socialLayout.addView(socialFieldContainer);
		}
		// Setting an empty text again fires SocialTextWatcher, which puts the prefix in; a value
		// that is only the prefix is shown grey.
		String trim = editText.getText().toString().trim();
		if (trim.length() == 0) {
			editText.setText(trim);
		} else if (trim.equals(defaultText)) {
			editText.setTextColor(Color.GRAY);

		}
		// Attached last, after the initial type and text are in place.
		spinner.setOnItemSelectedListener(new SocialTypeChangeListener(
				editText));
	}

	/*
	 * ---------------------------------------------------------------------
	 * data json methods
	 * ----------------------------------------------------------
	 * -----------------------
	 */

	public JSONObject getProfileData(String picture) {
		// Builds the save request: device and session fields at the top level, the single-value
		// fields under "profile", and contacts and admin fields only when there are any. Any
		// exception is printed and the partly filled object is returned.
		JSONObject profileData = new JSONObject();
		try {
			// The application-wide device id is loaded from preferences on first use and kept in
			// the static field.
			if (EventEdgeApplication.APP_DEVICE_ID == null) {
				EventEdgeApplication.APP_DEVICE_ID = EventPreferenceUtil
						.getPreference("app_device_id",
								EventEdgeApplication.EVENT_ID);
			}
			profileData.put("app_device_id",
					EventEdgeApplication.APP_DEVICE_ID);
			profileData.put("event_id",
					EventEdgeApplication.EVENT_ID);
			profileData.put("device_key", deviceKey);
			profileData.put("app_version",
					EventEdgeApplication.versionName);
			profileData.put("access_token", accessToken);
			JSONObject profile = new JSONObject();
			// Only rows that were built are sent, so fields hidden by their settings are absent
			// from the request rather than empty.
			if (etSalut != null) {
				profile.put("salut", etSalut.getText()
						.toString().trim());
			}
			if (etFnm != null) {
				profile.put("fname", etFnm.getText().toString()
						.trim());
			}
			if (etLnm != null) {
				profile.put("lname", etLnm.getText().toString()
						.trim());
			}
			if (etNickName != null) {
				profile.put("nname", etNickName.getText()
						.toString().trim());
			}
			if (etCompany != null) {
				profile.put("company", etCompany.getText()
						.toString().trim());
			}
			if (etJob != null) {
				profile.put("title", etJob.getText().toString()
						.trim());
			}
			if (chSearchable != null) {
				profile.put("search",
						(chSearchable.isChecked()) ? "Y" : "N");
			}

			profile.put("fk_event_id",
					EventEdgeApplication.EVENT_ID);
			// A picture name is sent only when the caller has a non-empty one.
			if (!TextUtils.isEmpty(picture)) {
				profile.put("pic", picture);
			}
			profileData.put("profile", profile);

			JSONArray contacts = getContacts();
			if (contacts != null && contacts.length() > 0) {
				JSONObject contactjsonData = new JSONObject();
				contactjsonData.put("data", contacts);
				// Deleted ids are attached only inside the contacts object, so they are sent only
				// when at least one contact remains.
				if (deletedContactsArray != null
						&& deletedContactsArray.length() > 0) {
					contactjsonData.put("deleted", deletedContactsArray);
				}
				profileData.put("contacts", contactjsonData);
			}
			JSONArray adminFields = getAdminFieldsData();
			if (adminFields != null && adminFields.length() > 0) {
				JSONObject adminFieldsData = new JSONObject();
				adminFieldsData.put("data", adminFields);
				profileData.put("admin_fields", adminFieldsData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return profileData;
	}

	/**
	 * Empty string when there is no bitmap, otherwise the Base64 encoding from CommonUtil.
	 */
	private String getProfilePic(Bitmap bitmap) {
		return (bitmap != null) ? CommonUtil.getBitmapBase64(bitmap) : "";
	}

	/**
	 * Collects one JSON entry per admin row (ref tag 10), reading the value according to the row's
	 * type id; "order" is the row's index in the container.
	 */
	private JSONArray getAdminFieldsData() {
		JSONArray adminFields = new JSONArray();
		for (int child = 1; child < profileFieldInfoLayout.getChildCount(); child++) {

			View toBeUpdated = profileFieldInfoLayout.getChildAt(child);
			try {
				if (toBeUpdated.getTag(TAG_FIELD_REF_ID) == null) {
					continue;
				}
				int adminTag = ((Integer) toBeUpdated
						.getTag(TAG_FIELD_REF_ID)).intValue();
				if (adminTag != 10) {
					continue;
				}
				SwitchCompat privateSwitch = (SwitchCompat) toBeUpdated
						.findViewById(R.id.ch_public);

				String adminTxt = null;
				int fieldId = ((Integer) toBeUpdated.getTag(TAG_FIELD_ID))
						.intValue();
				String data_id = (String) toBeUpdated
						.getTag(TAG_FIELD_DATA_ID);
				// The row's own field id tag selects the setting that decides how to read its
				// value.
				FieldSettingVO fieldSettingVO = fieldSettings.get(fieldId);
				if (fieldSettingVO.getFieldTypeId().equals("26")) {
					MultiSelectSpinner spinner = (MultiSelectSpinner) toBeUpdated
							.findViewById(R.id.btn_multi_choice);
					adminTxt = spinner.getSelectedIds();
				} else if (fieldSettingVO.getFieldTypeId().equals("25")) {
					Spinner spinner = (Spinner) toBeUpdated
							.findViewById(R.id.btn_choice);
					// Position 0 yields no value; putting a null "val" into org.json's JSONObject
					// removes that key, so such an entry carries no "val".
					if (spinner.getSelectedItemPosition() > 0) {
						MultiSelectSpinner.LabelValue item = (MultiSelectSpinner.LabelValue) spinner
								.getSelectedItem();
						adminTxt = item.getValue();
					}
				} else if (fieldSettingVO.getFieldTypeId().equals("27")) {
					SwitchCompat mainSwitch = (SwitchCompat) toBeUpdated
							.findViewById(R.id.ch_switch);
					if (mainSwitch.isChecked()) {
						adminTxt = "Y";
					} else {
						adminTxt = "N";
					}
				} else if (isSupportedAdminField(fieldSettingVO.getFieldTypeId())) {
					EditText editText = (EditText) toBeUpdated
							.findViewById(R.id.editValue);
					adminTxt = editText.getText().toString().trim();
				}
				// A row with neither a value nor a stored record id is left out; a row with a
				// record id is still sent even when its value is now empty.
				if (TextUtils.isEmpty(adminTxt)
						&& TextUtils.isEmpty(data_id)) {
					continue;
				}
				JSONObject adminFieldData = new JSONObject();
				try {
					if (!TextUtils.isEmpty(data_id)) {
						adminFieldData.put("id", data_id);
					}
					adminFieldData.put("ftype",
							fieldSettingVO.getFieldTypeId());
					adminFieldData.put("field_id", fieldId);
					adminFieldData.put("val", adminTxt);
					if (privateSwitch != null) {
						adminFieldData.put("pub", privateSwitch.isChecked()
								? "Y"
								: "N");
					}
					adminFieldData.put("order", child);
					adminFields.put(adminFieldData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return adminFields;
	}

	/**
	 * The same array is passed through all four calls, so the result is one list: emails typed
	 * "2", then phones "3", addresses "14", and socials with per-row types.
	 */
	private JSONArray getContacts() {
		JSONArray emails = new JSONArray();
		emails = getFieldObject(emailLayout, emails, "2", false);
		JSONArray phone = getFieldObject(phoneLayout, emails, "3", false);
		JSONArray addresses = getFieldObject(addressLayout, phone, "14", false);
		return getFieldObject(socialLayout, addresses, null,
				true);

	}

	/**
	 * Appends one contact entry per row of the group to toBeUpdated and returns it; a null group
	 * returns the array untouched.
	 */
	private JSONArray getFieldObject(LinearLayout parentLayout,
			JSONArray toBeUpdated, String fType, boolean isSocial) {
		if (parentLayout == null) {
			return toBeUpdated;
		}
		for (int i = 0; i < parentLayout.getChildCount(); i++) {
			View view = parentLayout.getChildAt(i);

			EditText txt = (EditText) view.findViewById(R.id.editText);
			String orgTxt = txt.getText().toString().trim();
			String data = orgTxt;
			FieldSettingVO fieldSettingVO = null;
			// Email rows carry no field id tag, so their setting stays null; social rows use
			// theirs to strip the prefix and to choose the type code.
			if (txt.getTag(R.id.editText) != null) {
				fieldSettingVO = fieldSettings
						.get(((Integer) txt.getTag(R.id.editText)).intValue());
				if (isSocial && fieldSettingVO != null) {
					data = getSocialValueWithoutPrefix(
							fieldSettingVO.getFieldRefId(), orgTxt);
				}
			}

			String data_id = (String) txt.getTag(R.id.linearLayoutPrivate);
			// Emptiness uses the value without prefix, so a social row holding only
			// "facebook.com/" is skipped unless it has a stored id, but "val" below sends the full
			// text.
			if (TextUtils.isEmpty(data) && TextUtils.isEmpty(data_id)) {
				continue;
			}
			JSONObject contact = new JSONObject();
			Spinner contactType = (Spinner) view
					.findViewById(R.id.btn_choice_type);
			SwitchCompat mainSwitch = (SwitchCompat) view
					.findViewById(R.id.ch_public);
			try {
				if (!TextUtils.isEmpty(data_id)) {
					contact.put("id", data_id);
				}
				contact.put("val", orgTxt);

				if (fType != null) {
					contact.put("ftype", fType);
				} else if (fieldSettingVO != null) {
					contact.put("ftype",
							getSocialTypeCode(fieldSettingVO.getFieldRefId()));
				}
				// Only non-social rows send a contact type code, taken from the position of their
				// type spinner.
				if (!isSocial) {
					contact.put("ctype",
							getContactTypeCode(contactType.getSelectedItemPosition()));
				}

				if (mainSwitch != null) {
					contact.put("pub", mainSwitch.isChecked() ? "Y" : "N");
				}
				// "order" is the row's index within its own group, so it restarts at 0 for each
				// kind.
				contact.put("order", i);
				toBeUpdated.put(contact);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toBeUpdated;
	}

	/**
	 * Only "Y" in any case counts as true; null and empty are false.
	 */
	private boolean isTrue(String txt) {
		return !TextUtils.isEmpty(txt) && txt.equalsIgnoreCase("Y");
	}

	private void addView(LinearLayout layout, View view) {
		// On newer platforms the view is attached 400 ms later through the handler; code that
		// counts children within that delay does not see it, while the row counters have already
		// changed.
		if (Build.VERSION.SDK_INT > 11) {
			final LinearLayout final_layout = layout;
			final View final_view = view;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					final_layout.addView(final_view);
				}
			}, 400);

		} else {
			// Older platforms attach at once with a fade animation.
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));
			layout.addView(view);
		}
	}

	/**
	 * Case-insensitive lookup of a stored type code in the value_choice array; -1 for empty or
	 * unknown codes, which the callers skip.
	 */
	private int getChoicePos(String contactVal) {
		if (!TextUtils.isEmpty(contactVal)) {
			String[] valArray = getResources().getStringArray(
					R.array.value_choice);
			for (int i = 0; i < valArray.length; i++) {
				if (contactVal.equalsIgnoreCase(valArray[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Finds where the label for a social type id sits in the filtered list; -1 when that type is
	 * not offered.
	 */
	private int getSocialTypePos(String socialValue) {
		String[] socailArray = getSocialListArray();
		for (int i = 0; i < socailArray.length; i++) {
			if (socialValue.equals("15")
					&& socailArray[i]
							.equals(getString(R.string.social_type_choice_facebook))) {
				return i;
			} else if (socialValue.equals("16")
					&& socailArray[i]
							.equals(getString(R.string.social_type_choice_linkedIn))) {
				return i;
			} else if (socialValue.equals("17")
					&& socailArray[i]
							.equals(getString(R.string.social_type_choice_twitter))) {
				return i;
			} else if (socialValue.equals("18")
					&& socailArray[i]
							.equals(getString(R.string.social_type_choice_google))) {
				return i;
			}
		}
		return -1;
	}

	// Social types shown in the chooser: those with a minimum count or editable on device
	private String[] getSocialListArray() {
		// Built once on first use, which must come after fieldSettings is loaded; the order is
		// always Facebook, LinkedIn, Twitter, Google.
		if (socialArraylist == null) {
			ArrayList<String> socialList = new ArrayList<String>();
			FieldSettingVO facebookSettings = getFiledSettingByType(11);
			if (facebookSettings != null
					&& (facebookSettings.getMinAdd() > 0 || facebookSettings
							.getShowOnDevice().equalsIgnoreCase("E"))) {
				socialList.add(getString(R.string.social_type_choice_facebook));
			}
			FieldSettingVO linkedInSettings = getFiledSettingByType(12);
			if (linkedInSettings != null
					&& (linkedInSettings.getMinAdd() > 0 || linkedInSettings
							.getShowOnDevice().equalsIgnoreCase("E"))) {
				socialList.add(getString(R.string.social_type_choice_linkedIn));
			}
			FieldSettingVO twitterSettings = getFiledSettingByType(13);
			if (twitterSettings != null
					&& (twitterSettings.getMinAdd() > 0 || twitterSettings
							.getShowOnDevice().equalsIgnoreCase("E"))) {
				socialList.add(getString(R.string.social_type_choice_twitter));
			}
			FieldSettingVO googleSettings = getFiledSettingByType(14);
			if (googleSettings != null
					&& (googleSettings.getMinAdd() > 0 || googleSettings
							.getShowOnDevice().equalsIgnoreCase("E"))) {
				socialList.add(getString(R.string.social_type_choice_google));
			}
			socialArraylist = socialList.toArray(new String[0]);
		}
		return socialArraylist;
	}

	/**
	 * Keeps the prefix and the field id tag of a social row in step with the type chosen in its
	 * spinner.
	 */
	private class SocialTypeChangeListener implements
			AdapterView.OnItemSelectedListener {

		private final EditText editValue;

		SocialTypeChangeListener(EditText editValue) {
			this.editValue = editValue;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			String newDefaultText = null;
			String oldDefaultText = null;
			int fieldRefId = 0;
			if (socialArraylist[position]
					.equals(getString(R.string.social_type_choice_facebook))) {
				newDefaultText = FACEBOOK_DEFAULT_TEXT;
				fieldRefId = 11;
			} else if (socialArraylist[position]
					.equals(getString(R.string.social_type_choice_twitter))) {
				newDefaultText = TWITTER_DEFAULT_TEXT;
				fieldRefId = 13;
			} else if (socialArraylist[position]
					.equals(getString(R.string.social_type_choice_linkedIn))) {
				newDefaultText = LINKED_IN_DEFAULT_TEXT;
				fieldRefId = 12;
			} else if (socialArraylist[position]
					.equals(getString(R.string.social_type_choice_google))) {
				newDefaultText = GOOGLE_PLUS_IN_DEFAULT_TEXT;
				fieldRefId = 14;
			}
			// The watcher's prefix is changed before the text is set, so the watcher sees the new
			// prefix and does not reset the field.
			if (!TextUtils.isEmpty(newDefaultText)) {
				SocialTextWatcher tag = ((SocialTextWatcher) editValue
						.getTag(R.id.ch_public));
				oldDefaultText = tag.getDefaultText();
				tag.setDefaultText(newDefaultText);

			}

			String text = !TextUtils.isEmpty(oldDefaultText) ? editValue
					.getText().toString()
					.replaceAll(Pattern.quote(oldDefaultText), "") : "";
			text = newDefaultText + text;
			editValue.setText(text);
			editValue.setSelection(editValue.length());
			// The row's field id tag is moved to the new type's setting, so getFieldObject sends
			// the matching type code.
			FieldSettingVO fieldSettingVO = getFiledSettingByType(fieldRefId);
			editValue.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Runs when removal of an address is confirmed: remembers the server id if the row had one,
	 * removes the row, decrements the count and lets showMiniumFields add rows back up to the
	 * minimum.
	 */
	private class RemoveAddressListener implements DialogInterface.OnClickListener {

		private final View toBeRemoved;
		private final ProfileContactVO contactVO;

		RemoveAddressListener(ProfileContactVO contactVO, View toBeRemoved) {
			this.contactVO = contactVO;
			this.toBeRemoved = toBeRemoved;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (contactVO != null && contactVO.getContact_id() != null) {
					deletedContactsArray.put(contactVO.getContact_id());
				}
				toBeRemoved.setVisibility(View.GONE);
				addressLayout.removeView(toBeRemoved);
				addedAddress--;
				// Errors during removal are caught and ignored.
				showMiniumFields();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Same removal steps for an email row.
	 */
	private class RemoveEmailListener implements DialogInterface.OnClickListener {

		private final View toBeRemoved;
		private final ProfileContactVO contactVO;

		RemoveEmailListener(ProfileContactVO contactVO, View toBeRemoved) {
			this.contactVO = contactVO;
			this.toBeRemoved = toBeRemoved;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (contactVO != null && contactVO.getContact_id() != null) {
					deletedContactsArray.put(contactVO.getContact_id());
				}
				toBeRemoved.setVisibility(View.GONE);
				emailLayout.removeView(toBeRemoved);
				addedEmail--;
				showMiniumFields();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Same removal steps for a phone row.
	 */
	private class RemovePhoneListener implements DialogInterface.OnClickListener {

		private final View toBeRemoved;
		private final ProfileContactVO contactVO;

		RemovePhoneListener(ProfileContactVO contactVO, View toBeRemoved) {
			this.contactVO = contactVO;
			this.toBeRemoved = toBeRemoved;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (contactVO != null && contactVO.getContact_id() != null) {
					deletedContactsArray.put(contactVO.getContact_id());
				}
				toBeRemoved.setVisibility(View.GONE);
				phoneLayout.removeView(toBeRemoved);
				addedPhone--;
				showMiniumFields();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Same removal steps for a social row, decrementing the counter of the type id given when the
	 * row was created.
	 */
	private class DeleteSocialListener implements DialogInterface.OnClickListener {

		private View toBeRemoved = null;
		private ProfileContactVO contactVO = null;
		private String socialFieldType;

		DeleteSocialListener(String socialFieldType, ProfileContactVO contactVO,
				View toBeRemoved) {
			this.contactVO = contactVO;
			this.toBeRemoved = toBeRemoved;
			this.socialFieldType = socialFieldType;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (contactVO != null && contactVO.getContact_id() != null) {
					deletedContactsArray.put(contactVO.getContact_id());
				}
				socialLayout.removeView(toBeRemoved);
				if ("15".equals(socialFieldType)) {
					addedSocialFB--;
				} else if ("17".equals(socialFieldType)) {
					addedSocialTwiter--;
				} else if ("16".equals(socialFieldType)) {
					addedSocialLI--;
				} else if ("18".equals(socialFieldType)) {
					addedSocialGoogle--;
				}
				showMiniumFields();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Saves an edited profile: uploads a newly cropped picture if there is one, sends the form
	 * through manageProfile with the profile id, stores the response locally, and reports the
	 * result code to onPostExecute.
	 */
	private class UpdateProfileTask extends AsyncTask<Object, Void, Integer> {

		private JSONObject result;

		private String currentImageName;
		private ProgressDialog dialog;

		/**
		 * Entry point doSave calls.
		 */
		private void execute() {

			String picture = (isPicSet) ? getProfilePic(profileImage) : null;
			execute(picture);
		}

		/**
		 * Edit mode hides the save action and shows the bar progress; a modal, non-cancelable
		 * dialog covers the screen in both modes.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isInEdit) {
				setRightActionBtn1Visible(false);
				showProgressBar();
			} else {
				btnDone.setText(getString(R.string.msg_saving));
				btnDone.setEnabled(false);
			}
			try {
				dialog = ProgressDialog.show(ProfileActivity.this, "",
						getString(R.string.please_wait), true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The current picture name was tagged on the image by updateProfile; it is read here
			// on the main thread for reuse in the background.
			currentImageName = (String) imgProfile.getTag(R.id.imgProfile);
		}

		@Override
		protected Integer doInBackground(Object... objects) {
			String pic_name = "";
			try {
				// isPicSet alone is not enough, since it is also true for an existing picture;
				// profileImage is non-null only after a crop result, so only then is a new upload
				// made.
				if (isInEdit && isPicSet && profileImage != null) {
					String picture = getProfilePic(profileImage);
					if (picture != null) {
						pic_name = AccountsAPI.imageUpload(
								ProfileActivity.this, picture, profileId,
								deviceKey);
						if (!TextUtils.isEmpty(pic_name)) {
							ProfileDAO.updateMyProfilePicture(pic_name);
						}
					}
				} else {
					if (!TextUtils.isEmpty(currentImageName)) {
						pic_name = currentImageName;
					}
				}

			} catch (JSONRPCException e) {
				e.printStackTrace();
			}

			JSONObject profileData = getProfileData(pic_name);
			try {
				profileData.put("profile_id", profileId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = AccountsAPI.manageProfile(profileData);

			ProfileSync sync = new ProfileSync(EventEdgeApplication.EVENT_ID,
					profileId);
			// The response is saved locally before the code is checked; optInt returns 0 when
			// "code" is missing.
			sync.saveProfile(result, false);

			return result.optInt("code");
		}

		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isInEdit) {
				setRightActionBtn1Visible(true);
				stopProgressBar();
			} else {
				btnDone.setText(getString(R.string.btn_done));
				btnDone.setEnabled(true);
			}
			// RESULT_OK is set before the code is checked, so the caller gets it whatever the
			// outcome.
			setResult(RESULT_OK);

			// -1 from the login flow shows the no-network alert, 200 finishes with a message or
			// moves to the dashboard, and any other code shows the server's error.
			if (isFromLogin && res == -1) {
				CommonUtil.showOKAlert(ProfileActivity.this,
						R.string.signup_no_network);
			} else if (res == 200) {
				consumePoint();
				if (!isFromLogin) {
					showMessage(ProfileActivity.this,
							getString(R.string.msg_profile_updated));
					finish();
				} else {
					moveToDashboard(profileId);
				}
			} else {
				ErrorsDAO.showResponseError(ProfileActivity.this, result,
						getModuleName());
			}

		}
	}

	private void consumePoint() {
	}

	/**
	 * Creates a new profile: uploads a chosen picture without a profile id, sends the form, and on
	 * code 200 reads the new profile id from the response and saves the profile locally.
	 */
	private class CreateProfileTask
			extends AsyncTask<Object, Void, JSONObject> {

		private String currentImageName;
		private String newProfileId;
		private ProgressDialog dialog;

		private void execute() {
			// An empty string rather than null is passed when no picture was chosen, because
			// doInBackground calls toString on the argument.
			String picture = (isPicSet) ? getProfilePic(profileImage) : "";
			currentImageName = (String) imgProfile.getTag(R.id.imgProfile);
			execute(picture);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btnDone.setText(getString(R.string.msg_saving));
			btnDone.setEnabled(false);
			try {
				dialog = ProgressDialog.show(ProfileActivity.this, "",
						getString(R.string.please_wait), true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONObject doInBackground(Object... args) {
			String pic_name = null;
			try {

				// With no new picture, an existing picture name from the image tag is reused if
				// one is set.
				if (!TextUtils.isEmpty(args[0].toString())) {
					pic_name = AccountsAPI.imageUpload(ProfileActivity.this,
							args[0].toString(), null, deviceKey);
				} else {
					if (!TextUtils.isEmpty(currentImageName)) {
						pic_name = currentImageName;
					}
				}
			} catch (JSONRPCException e) {
				e.printStackTrace();
			}

			JSONObject profileData = getProfileData(pic_name);
			JSONObject result = AccountsAPI.manageProfile(profileData);
			// Only a 200 response with a "profile" object yields newProfileId; moveToDashboard
			// uses it afterward.
			if (result.optInt("code") == 200) {
				JSONObject newProfileObj = result.optJSONObject("profile");
				if (newProfileObj != null) {
					newProfileId = newProfileObj.optString("profile_id");
					ProfileSync sync = new ProfileSync(
							EventEdgeApplication.EVENT_ID, newProfileId);

					sync.saveProfile(result, false);

				}
			}
			return result;
		}

		/**
		 * The Done button is restored before the code is checked, so a failed save can be retried.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			btnDone.setText(getString(R.string.btn_done));
			btnDone.setEnabled(true);
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			int res = result.optInt("code");
			if (isFromLogin && res == -1) {
				CommonUtil.showOKAlert(ProfileActivity.this,
						R.string.signup_no_network);
			} else if (res == 200) {
				consumePoint();
				moveToDashboard(newProfileId);
			} else {
				ErrorsDAO.showResponseError(ProfileActivity.this, result,
						getModuleName());
			}

		}
	}

	/**
	 * Syncs the field settings in the background and then builds the form on the main thread; it
	 * also runs again from stateChange.
	 */
	private class GetProfileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {

				ProfileSync sync = new ProfileSync(
						EventEdgeApplication.EVENT_ID, profileId);
				sync.syncAndSaveProfileFieldSettings();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The settings are reloaded from the local store even when the sync throws, so
				// init always finds a map.
				fieldSettings = ProfileDAO
						.getFieldSettings(EventEdgeApplication.EVENT_ID);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			btnDone.setEnabled(true);
			// Edit mode fills the rows from the stored profile, which calls init itself; create
			// mode builds the form and adds the minimum empty rows.
			if (isInEdit) {
				updateProfile();
			} else {
				init();
				showMiniumFields();
			}
		}
	}

	/**
	 * Builds the form with init, then fills it from the stored profile, adding one row per stored
	 * contact before topping up to the minimums.
	 */
	private void updateProfile() {
		ProfileVO profile = ProfileDAO.getProfile(profileId, true);
		setRightActionBtn1Visibility(true);
		init();
		if (isFromLogin) {
			view.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
		}
		if (etSalut != null) {
			etSalut.setText(profile.getSalutation());

		}
		if (etFnm != null) {
			etFnm.setText(profile.getFirstName());

		}
		if (etLnm != null) {
			etLnm.setText(profile.getLastName());

		}
		if (etNickName != null) {
			etNickName.setText(profile.getNickName());

		}
		if (etCompany != null) {
			etCompany.setText(profile.getCompany());

		}
		if (etJob != null) {
			etJob.setText(profile.getDesignation());

		}
		// Only "N" unchecks the searchable switch; any other stored value leaves it checked.
		if (chSearchable != null) {
			chSearchable.setChecked((profile.getSearchable()
					.equals("N")) ? false : true);
		}
		// The stored picture name is tagged on the image so the save tasks can resend it when no
		// new picture is chosen.
		imgProfile.setTag(R.id.imgProfile, profile.getPicture());
		String prevContactId = null;
		if (!TextUtils.isEmpty(profile.getPicture())) {
			isPicSet = true;
			imgProfile.setImageUrl(
					UrlUtil.EE_BASE_URL
							+ getString(R.string.profile_image_path)
							+ profile.getPicture(),
					EventEdgeApplication.mImageLoader);
		} else {
			imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
		}

		ArrayList<ProfileContactVO> contactsList = profile.getContactsList();

		if (contactsList != null && contactsList.size() > 0) {

			// The first stored email equal to the login email is added first as the fixed primary
			// row, and its contact id is remembered so the loop below skips it.
			if (!TextUtils.isEmpty(primaryEmail)) {
				for (int i = 0; i < contactsList.size(); i++) {
					ProfileContactVO profileContactVO = contactsList.get(i);
					if (profileContactVO.getFk_field_type_id().equals("2")
							) {
						if (primaryEmail.equals(profileContactVO.getValue())){
							prevContactId = profileContactVO.getContact_id();
							addEmailItem(profileContactVO, false, true, true);
							break;
						}

					}
				}
			}
			// With no matching stored email, a primary row is built from preferences instead.
			if (!isPrimaryEmailAdded) {
				showPrimaryEmail();
			}

			// Remaining contacts are routed by type id: "2" email, "3" phone, "14" address, "15"
			// to "18" social; other type ids add nothing.
			for (int i = 0; i < contactsList.size(); i++) {
				ProfileContactVO profileContactVO = contactsList.get(i);
				switch (profileContactVO.getFk_field_type_id()) {
				case "2":
					if (!TextUtils.isEmpty(prevContactId)
							&& prevContactId.equals(profileContactVO
									.getContact_id())) {
						continue;
					}
					addEmailItem(profileContactVO, false, true, false);
					break;
				case "3":
					addPhoneItem(profileContactVO, false, true);
					break;
				case "14":
					addAddressItem(profileContactVO, false, true);
					break;
				case "15":
				case "16":
				case "17":
				case "18":
					addSocialItem(profileContactVO,
							profileContactVO.getFk_field_type_id(), false,
							true);
					break;
				}

			}

		}

		showMiniumFields();

	}

	/**
	 * Adds the login email as a fixed primary row with no contact id, so a save sends it as a new
	 * contact; it does nothing once a primary row exists.
	 */
	private void showPrimaryEmail() {
		if (isPrimaryEmailAdded) {
			return;
		}
		ProfileContactVO primaryEmailVo = new ProfileContactVO();
		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
			primaryEmailVo.setValue(EventPreferenceUtil.getPreference(
					"user_email", "-1"));
		} else {
			primaryEmailVo.setValue(EventPreferenceUtil.getPreference(
					"user_email", EventEdgeApplication.EVENT_ID));
		}
		// Work type and the default public state are used because there is no stored contact to
		// copy them from.
		primaryEmailVo.setContact_type("W");
		primaryEmailVo.setIspublic((defaultPublic) ? "Y" : "N");
		addEmailItem(primaryEmailVo, false, false, true);
	}

	/**
	 * Tops up each contact kind to its configured minimum with empty fixed rows; phone, address
	 * and each social type also get one empty row when they have none and their setting is "E".
	 * For example a phone minimum of 2 with one stored phone adds one row.
	 */
	private void showMiniumFields() {
		FieldSettingVO fieldSettingVO = getFiledSettingByType(15);
		// The primary email is added first when there is no email row yet, so it counts toward the
		// email minimum.
		if (!isPrimaryEmailAdded && addedEmail == 0) {
			showPrimaryEmail();
		}
		int minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedEmail;
		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addEmailItem(null, false, false, false);
			}
		}

		fieldSettingVO = getFiledSettingByType(7);
		minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedPhone;

		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addPhoneItem(null, false, false);
			}

		}
		if (addedPhone == 0 && fieldSettingVO != null
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			addPhoneItem(null, false, false);
		}

		fieldSettingVO = getFiledSettingByType(9);
		minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedAddress;
		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addAddressItem(null, false, false);
			}
		}

		if (addedAddress == 0 && fieldSettingVO != null
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			addAddressItem(null, false, false);
		}

		fieldSettingVO = getFiledSettingByType(11);
		minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedSocialFB;
		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addSocialItem(null, "15", false, false);
			}
		}
		if (addedSocialFB == 0 && fieldSettingVO != null
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			addSocialItem(null, "15", false, false);
		}

		fieldSettingVO = getFiledSettingByType(13);
		minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedSocialTwiter;
		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addSocialItem(null, "17", false, false);
			}
		}
		if (addedSocialTwiter == 0 && fieldSettingVO != null
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			addSocialItem(null, "17", false, false);
		}

		fieldSettingVO = getFiledSettingByType(12);
		minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedSocialLI;
		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addSocialItem(null, "16", false, false);
			}
		}
		if (addedSocialLI == 0 && fieldSettingVO != null
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			addSocialItem(null, "16", false, false);
		}

		fieldSettingVO = getFiledSettingByType(14);
		minReq = fieldSettingVO == null ? 0 : fieldSettingVO.getMinAdd();
		minReq = minReq - addedSocialGoogle;
		if (minReq > 0) {
			for (int i = 0; i < minReq; i++) {
				addSocialItem(null, "18", false, false);
			}
		}
		if (addedSocialGoogle == 0 && fieldSettingVO != null
				&& fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
			addSocialItem(null, "18", false, false);
		}

		// With no social rows of any type, the social add-more link is hidden.
		if (addedSocialFB + addedSocialGoogle + addedSocialLI
				+ addedSocialTwiter == 0 && btnAddMoreSocial != null) {
			btnAddMoreSocial.setVisibility(View.GONE);
		}
	}

	/**
	 * The save action runs the same validation and save path as the Done button.
	 */
	@Override
	public void onRightActionButton1Click() {
		doSave();
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	/**
	 * A profile state change rebuilds the form by running GetProfileTask again.
	 */
	@Override
	public void stateChange(int code, String message) {
		new GetProfileTask().execute();
	}

	/**
	 * Keeps the current prefix at the start of a social field and shows the text grey while it
	 * holds nothing but the prefix.
	 */
	private class SocialTextWatcher implements TextWatcher {

		private final EditText editText;
		private String defaultText;

		SocialTextWatcher(EditText editText, String defaultText) {
			this.editText = editText;
			this.defaultText = defaultText;
		}

		String getDefaultText() {
			return defaultText;
		}

		void setDefaultText(String defaultText) {
			this.defaultText = defaultText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * If an edit removes the prefix, the text becomes the prefix alone with the cursor at its
		 * end; the nested change this causes starts with the prefix, so it stops there.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = s.toString();
			if (!text.startsWith(defaultText)) {
				editText.setText(defaultText);
				editText.setSelection(defaultText.length());
			}

		}

		/**
		 * Black when more than the prefix is typed, grey when only the prefix or less is present.
		 */
		@Override
		public void afterTextChanged(Editable e) {
			String txt = e.toString().trim();
			if (txt.length() >= defaultText.length()
					&& !txt.equals(defaultText)) {
				editText.setTextColor(Color.BLACK);
			} else {
				editText.setTextColor(Color.GRAY);
			}

		}
	};

	/**
	 * Spinner position 1 gives "H", position 0 gives "W", and any other position gives "O".
	 */
	private String getContactTypeCode(int pos) {
		if (pos == TYPE_HOME) {
			return "H";
		} else if (pos == TYPE_WORK) {
			return "W";
		} else {
			return "O";
		}

	}

	/**
	 * Inverse of the mapping in addSocialItem: 11 to "15", 12 to "16", 13 to "17", 14 to "18"; any
	 * other ref id gives an empty string.
	 */
	private String getSocialTypeCode(int fieldRefId) {
		switch (fieldRefId) {
		case 13:
			return "17";
		case 14:
			return "18";

		case 12:
			return "16";
		case 11:
			return "15";

		}
		return "";

	}

	/**
	 * Asks for confirmation before a row is removed; only Yes runs the given removal listener, and
	 * Cancel just closes the dialog.
	 */
	private class RemoveClickListener implements OnClickListener {

		private final Context context;
		private final DialogInterface.OnClickListener onSuccssClickListener;
		private final String fieldLabel;

		RemoveClickListener(Context context,
				DialogInterface.OnClickListener onSuccssClickListener,
				String fieldLabel) {
			this.context = context;
			this.onSuccssClickListener = onSuccssClickListener;
			this.fieldLabel = fieldLabel;
		}

		@Override
		public void onClick(View v) {

			new AlertDialog.Builder(context)
					.setMessage(
							getString(R.string.profile_remove_field_message,
									fieldLabel)).setCancelable(true)
					.setNegativeButton(R.string.alert_btn_cancel, null)
					.setPositiveButton(R.string.alert_btn_yes,
							this.onSuccssClickListener).show();
		}
	}

	/**
	 * Spinner adapter over label-value options; the closed view shows the field name above the
	 * chosen label, and the dropdown shows labels only.
	 */
	private class MySpinnerAdapter
			extends ArrayAdapter<MultiSelectSpinner.LabelValue> {

		private String fieldName = null;

		MySpinnerAdapter(Context context, int resource, int textViewResourceId,
				MultiSelectSpinner.LabelValue[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// A recycled convertView is reused and only inflated when absent.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.profile_admin_spinner_dropdown_item,
								parent, false);

			}
			MultiSelectSpinner.LabelValue data = getItem(position);
			((TextView) convertView.findViewById(R.id.txtSpinner))
					.setText(data.getLabel());

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.profile_admin_spinner_item, parent,
								false);

			}
			MultiSelectSpinner.LabelValue data = getItem(position);
			((TextView) convertView.findViewById(R.id.txtSpinner))
					.setText(data.getLabel());
			((TextView) convertView.findViewById(R.id.txtSpinnerLabel))
					.setText(fieldName);

			return convertView;
		}

	}

	/**
	 * Opens the crop screen for the chosen file; the result comes back in onActivityResult under
	 * REQUEST_CROP.
	 */
	private void moveToCrop(final String path, boolean hasPermission) {
		Intent mIntent = new Intent(this, ImageCropActivity.class);
		mIntent.putExtra(ImageCropActivity.IMAGE_PATH, path);
		this.startActivityForResult(mIntent, REQUEST_CROP);
	}

	/**
	 * The chosen bitmap is not used here; the file path goes to cropping, and the cropped file
	 * becomes the picture.
	 */
	@Override
	public void onImageSelect(Bitmap bitmap, String filePath) {
		moveToCrop(filePath, true);
		return;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CROP) {
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				String imagePath = b.getString("croppedImage");
				// The cropped file is decoded and then deleted, so only the in-memory bitmap
				// remains.
				profileImage = CommonUtil.getLargeEfficientBitmap(this,
						imagePath);
				DeleteFileTask fileTask = new DeleteFileTask();
				fileTask.delete(imagePath);
				// A successful decode marks the picture as set and shows it in the local image
				// view in place of the network image; a failed decode leaves isPicSet as it was
				// and shows a message.
				if (null != profileImage) {
					isPicSet = true;
					imgProfile.setVisibility(View.GONE);
					imgProfileLocal.setVisibility(View.VISIBLE);
					imgProfileLocal.setImageBitmap(profileImage);
				} else {
					showMessage(this,
							getString(R.string.msg_profile_pic_load_fail));
				}
			}
		}
	}

}
