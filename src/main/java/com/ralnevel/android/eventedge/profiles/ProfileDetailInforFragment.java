/*
 * Shows one attendee profile as a scrolling list of rows built at runtime from the event's field
 * settings. onCreateView keeps the inflater. onActivityCreated reads the serialized profile from
 * the arguments, finds the content layout and scroll view, loads the field settings and then calls
 * setValues, which every later row builder depends on. setValues first adds the visible custom
 * admin fields in a nested layout. It then adds email, phone, address and social rows under one
 * shared contact header, and finally sets or hides the connection hint. When the host activity is
 * a FragmentScrollListner, scroll changes are forwarded to it with this tab's position, and reload
 * rebuilds all rows from a freshly loaded profile.
 */
package com.ralnevel.android.eventedge.profiles;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.social.AdminFieldsVO;
import com.ralnevel.android.eventedge.social.FieldSettingVO;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.InfoActionbaleView;
import com.ralnevel.android.ui.MultiSelectSpinner;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;

public class ProfileDetailInforFragment extends BaseFragment implements ViewTreeObserver.OnScrollChangedListener, ScrollableHeaderFragment {

	private LinearLayout layout;
	private ProfileVO profileVO;
	/**
	 * Set by addInfoView the first time any contact, address or social row is added, so the header
	 * appears only once above all of them.
	 */
	private boolean isContactHeaderAdded=false;
	/**
	 * Turned on in setValues from the field settings with reference ids 15 and 7; addContacts
	 * reads them to decide which contact rows to add.
	 */
	private boolean showEmail;
	private boolean showPhone;
	private boolean showAddress;
	/**
	 * Vertical container for custom admin fields, created anew in each setValues call and attached
	 * to layout only when it received at least one child.
	 */
	private LinearLayout otherLayout;
	private LayoutInflater inflater;
	/**
	 * Field settings for the current event; getFiledSettingByType searches them linearly, so they
	 * must be loaded before setValues runs.
	 */
	private SparseArray<FieldSettingVO> fieldSettings;
	/**
	 * Base URL plus resource paths for full and thumbnail custom images, assigned in setValues
	 * before any admin field row is built and passed to image field rows.
	 */
	private String imageUrl=null;
	private String imageUrlThumb=null;
	/**
	 * True when the shown profile is the signed-in user's own; it lets private admin fields
	 * through in setValues.
	 */
	private boolean isMe;
	private FragmentScrollListner mFragmentScrollListner;
	private int mTabPosition;
	private ScrollView scrollView;

	public ProfileDetailInforFragment() {
		super();
	}

	/**
	 * Stores the profile under the "profile_vo" key read back in onActivityCreated; no tab
	 * position is set here, so mTabPosition stays 0 unless the arguments also carry
	 * "extra_tab_position".
	 */
	public static ProfileDetailInforFragment newInstance(ProfileVO profileVO) {
		Bundle arguments = new Bundle();
		arguments.putSerializable("profile_vo", profileVO);
		ProfileDetailInforFragment fragment = new ProfileDetailInforFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for addInfoView and addAdminField, which inflate rows after this method has
		// returned.
		this.inflater=inflater;
		return inflater.inflate(R.layout.attendee_detail_fragment, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle=getArguments();
		profileVO=(ProfileVO) bundle.getSerializable("profile_vo");
		layout = (LinearLayout)getView().findViewById(R.id.contentlayout);
		scrollView=(ScrollView) getView().findViewById(R.id.scrollView);
		if(profileVO.getProfileId().equals(EventEdgeApplication.PROFILE_ID)){
			isMe=true;
		}
		// Scroll forwarding is wired only when the host implements the listener; otherwise
		// mFragmentScrollListner stays null and onScrollChanged does nothing.
		if(getActivity() instanceof FragmentScrollListner){
			mFragmentScrollListner=(FragmentScrollListner)getActivity();
			scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
			mTabPosition = bundle.getInt("extra_tab_position");
		}
		// Must be loaded before setValues, whose getFiledSettingByType lookups iterate this array.
		fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);
		setValues();
	}

	private void setValues(){
		// Clearing first lets reload call setValues again without duplicating rows.
		if(layout!=null)
			layout.removeAllViews();

		// The hint is hidden for the user's own profile and for statuses "C" and "P"; a null
		// status leaves it visible here, though the login and feature check at the end can still
		// hide it.
		if(EventEdgeApplication.PROFILE_ID != null && EventEdgeApplication.PROFILE_ID.equals(profileVO.getProfileId())){
			hideAttendeeOptions();
		} else if (profileVO.getConnectionStatus() != null) {
			final String status = profileVO.getConnectionStatus();
			if (status.equals("C") || status.equals("P")) {
				hideAttendeeOptions();
			}
		}
		otherLayout =new LinearLayout(getActivity());
		otherLayout.setOrientation(LinearLayout.VERTICAL);


		otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		int padding = getResources().getDimensionPixelSize(R.dimen.default_view_padding);
		otherLayout.setPadding(padding, 0, padding, 0);

		ArrayList<FieldSettingVO> fieldSettingsOrder =  ProfileDAO.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);

		final String status = profileVO.getConnectionStatus();
		// Only status "C" counts as connected; "P", for example, gives false, so a pending contact
		// sees only public admin fields.
		final boolean isConnected = !TextUtils.isEmpty(status) && status.equals("C");

		// Without an order list no admin fields are added, otherLayout stays empty and is not
		// attached below.
		if(fieldSettingsOrder!=null){
			imageUrl = UrlUtil.EE_BASE_URL
					+ getString(R.string.custom_image_url);
			imageUrlThumb = UrlUtil.EE_BASE_URL
					+ getString(R.string.custom_image_url_thumb);
			for(int i=0;i<fieldSettingsOrder.size();i++){
				FieldSettingVO fieldSetting=fieldSettingsOrder.get(i);
				// Admin-only settings are skipped before the reference id is checked.
				if(fieldSetting.isOnlyForAdmin())
					continue;
				if(fieldSetting.getFieldRefId()==10){
					// private admin fields are only shown to the owner or a connected contact
					ArrayList<AdminFieldsVO> fields = ProfileDAO.getAdminFiledData(profileVO.getProfileId(), fieldSetting.getFieldId());
					if (fields != null && fields.size() > 0) {
						// Only the first stored value for the field is shown; any later entries
						// are ignored.
						AdminFieldsVO adminFieldsVO=fields.get(0);
						if(isMe || isConnected || adminFieldsVO.getIsPublic()){
							// The setting's type id is copied onto the value so addAdminField can
							// choose how to render it.
							adminFieldsVO.setFkFieldTypeId(fieldSetting.getFieldTypeId());
							addAdminField(adminFieldsVO);
						}
					}
				}
			}
		}

		// Attached before any contact rows are added, so custom fields come above the contact
		// header.
		if (otherLayout != null && otherLayout.getChildCount() > 0)
			layout.addView(otherLayout);
		// Any showOnDevice value other than "H" enables the row; a missing setting leaves the flag
		// as it was.
		FieldSettingVO fieldSetting=getFiledSettingByType(15);
		if(fieldSetting!=null && !fieldSetting.getShowOnDevice().equals("H")){
			showEmail=true;
		}
		fieldSetting=getFiledSettingByType(7);
		if(fieldSetting!=null && !fieldSetting.getShowOnDevice().equals("H")){
			showPhone=true;
		}

		// Runs after showEmail and showPhone are set, because addContacts reads them.
		addContacts(profileVO.getContactsList());

		fieldSetting=getFiledSettingByType(9);
		if(fieldSetting!=null && !fieldSetting.getShowOnDevice().equals("H")){
			setAddress(profileVO.getContactsList());
		}

		fieldSetting=getFiledSettingByType(8);
		if(fieldSetting!=null && !fieldSetting.getShowOnDevice().equals("H")){
			addSocial(profileVO.getContactsList(), getString(R.string.info_lable_social));
		}

		getView().findViewById(R.id.disconnect).setVisibility(View.GONE);

		// Without the logged_in preference or the contact_swap social feature the hint is hidden;
		// otherwise its text depends on whether feature 28 is present.
		if(!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)
				|| !CommonsDAO.isSocialFeatureAvailale("contact_swap")){
			hideAttendeeOptions();
		} else {
			View view = getView();
			if (CommonsDAO.hasFeature(28)) {
				((TextView)view.findViewById(R.id.attendeeConnectionHint)).setText(getString(R.string.attendee_connect_guide_with_chat));
			} else {
				((TextView)view.findViewById(R.id.attendeeConnectionHint)).setText(getString(R.string.attendee_connect_guide));
			}
		}
	}

	/**
	 * Walks the SparseArray by position through keyAt and returns the first setting whose
	 * reference id matches. It returns null when none matches or the array is empty; for example,
	 * a lookup of 9 with settings only for 7 and 15 returns null, so setValues adds no address
	 * rows.
	 */
	private FieldSettingVO getFiledSettingByType(int fieldRefId){
		FieldSettingVO fieldSetting=null;
		for(int i=0;i<fieldSettings.size();i++){
			int index=fieldSettings.keyAt(i);
			fieldSetting=fieldSettings.get(index);
			if(fieldSetting!=null && fieldSetting.getFieldRefId()==fieldRefId){
				return fieldSetting;
			}
			else
				fieldSetting=null;
		}
		return fieldSetting;
	}

	private void addAdminField(AdminFieldsVO adminFieldsVO) {
		if (adminFieldsVO != null) {
			// A null or empty value adds no row at all.
			if(TextUtils.isEmpty(adminFieldsVO.getValue()))
				return;
			FragmentActivity activity = getActivity();
			
			final String fieldType = adminFieldsVO.getFkFieldTypeId();
			final String label = adminFieldsVO.getLabel();
			String value = adminFieldsVO.getValue();
			// A literal "null" string is shown as blank.
			if("null".equals(value)) value = "";
			
			// Type "10" adds an image row here and then, like every other type, still reaches the
			// addCustomField call at the end.
			if(fieldType.equals("10")) {				
				CustomFieldsFragment.addImageCustomField(activity, inflater, otherLayout, label, value, imageUrlThumb, imageUrl);
			} else {
				switch (fieldType) {
					case "27":
						// Type "27" maps "Y" in any letter case to the localized yes text, and
						// anything else, blank included, to no.
						if (value.equalsIgnoreCase("Y")) {
							value = getString(R.string.alert_btn_yes);
						} else {
							value = getString(R.string.alert_btn_no);
						}
						break;
					case "25": {
						// single choice: show the label of the selected option
						MultiSelectSpinner.LabelValue[] optionText = ProfileDAO.getOptionText(adminFieldsVO.getFkfieldId());
						// Matching uses the raw stored value; when no option matches, the shown
						// text stays as it was set above.
						String compareValue = adminFieldsVO.getValue();
						if (optionText != null && optionText.length > 0) {
							for (MultiSelectSpinner.LabelValue optionItem : optionText) {
								if (optionItem.getValue().equals(compareValue)) {
									value = optionItem.getLabel();
									break;
								}
							}
						}
						break;
					}
					case "26": {
						// multiple choice: comma separated values become a list of labels
						MultiSelectSpinner.LabelValue[] optionTexts = ProfileDAO.getOptionText(adminFieldsVO.getFkfieldId());
						if (optionTexts != null && optionTexts.length > 0) {
							// For example, "a, b, x" with options a mapped to Red and b mapped to
							// Blue yields "Red, Blue": each piece is trimmed, values with no
							// option are dropped, and a separator is written only between matched
							// labels.
							String[] allValues = adminFieldsVO.getValue().split(",");
							StringBuilder builder = new StringBuilder();
							if (allValues.length > 0) {
								boolean displayDelim = false;
								for (String val : allValues) {
									for (MultiSelectSpinner.LabelValue optionItem : optionTexts) {
										if (optionItem.getValue().equals(val.trim())) {
											if (displayDelim) {
												builder.append(", ");
											}
											builder.append(optionItem.getLabel());
											displayDelim = true; break;
										}
									}
								}
								value = builder.toString();
							}
						}
						break;
					}
				}
			}

			// Label and value visibility come from the stored field and are applied by
			// CustomFieldsFragment.
			boolean isShowLabel = adminFieldsVO.isShowLabel();
			boolean isShowValue = adminFieldsVO.isShowValue();
			CustomFieldsFragment.addCustomField(activity, inflater, otherLayout, fieldType, label, value, isShowLabel, isShowValue);
		}
	}

	private void addContacts(ArrayList<ProfileContactVO> contactsList) {
		if (contactsList != null) {
			for (int i = 0; i < contactsList.size(); i++) {
				ProfileContactVO profileContactVO = contactsList.get(i);
				// && binds tighter than ||, so a row is added for type "3" when showPhone is set,
				// or for type "2" when showEmail is set; empty values are skipped.
				if (profileContactVO.getFk_field_type_id().equals("3")
						&& showPhone || profileContactVO.getFk_field_type_id().equals("2")
						&& showEmail) {
					if(TextUtils.isEmpty(profileContactVO.getValue()))
						continue;
					// The value serves as both the shown text and the action link.
					addInfoView(profileContactVO.getValue(), profileContactVO.getFk_field_type_id(), profileContactVO.getValue());
				}
			}
		}
	}

	private void addInfoView(String text, String option, String link) {
		// The shared header is inflated only before the first row; every row goes into layout, not
		// otherLayout.
		if (!isContactHeaderAdded) {
			View view = inflater.inflate(R.layout.info_header_bar, null);
			CustomTextView txtHeader = (CustomTextView) view.findViewById(R.id.txtLabel);
			txtHeader.setText(R.string.lbl_contact_info);
			layout.addView(view);
			isContactHeaderAdded=true;
		}
		layout.addView(InfoActionbaleView.getActionbaleView(getActivity(), text, option, link, CommonsDAO.getModuleNameByFeature(26)));
	}
	
	private void addSocial(ArrayList<ProfileContactVO> contactsList, String title) {

		if (contactsList != null) {
			for (int i = 0; i < contactsList.size(); i++) {
				ProfileContactVO contactVO = contactsList.get(i);
				// Only field types "15" to "18" are treated as social links.
				if (contactVO.getFk_field_type_id().equals("15")
						|| contactVO.getFk_field_type_id().equals("17")
						|| contactVO.getFk_field_type_id().equals("16")
						|| contactVO.getFk_field_type_id().equals("18")) {
					String value = contactVO.getValue();
					
					if (value != null && value.length() > 0) {
						String pagePath = value;
						int pathIndex =value.indexOf("facebook.com");
						if (pathIndex >= 0 && value.startsWith("/")) {
							pagePath = value.substring(value.indexOf('/', pathIndex));
						}
						addInfoView(pagePath, contactVO.getFk_field_type_id() , pagePath);
					}
				}
			}
		}
	}

	private void setAddress(ArrayList<ProfileContactVO> contactsList) {
		if (contactsList != null) {
			for (int i = 0; i < contactsList.size(); i++) {
				ProfileContactVO profileContactVO = contactsList.get(i);
				if (profileContactVO.getFk_field_type_id().equals("14")) {
					if(TextUtils.isEmpty(profileContactVO.getValue()))
						continue;
					// The address becomes a geo query URI for the row's action while the raw
					// address stays the shown text, so "12 Main St" links to "geo:0,0?q=12 Main
					// St".
					String uri = "geo:0,0?q=" + profileContactVO.getValue(); 
					addInfoView(profileContactVO.getValue(), "14", uri);
				}
			}
		}
	}

	@Override
	public void adjustScroll(int scrollHeight, int offset) {
		// Only the offset is applied, negated, so an offset of -120 scrolls this view to 120
		// pixels.
		scrollView.setScrollY(-offset);
	}

	@Override
	public void onScrollChanged() {
		// Reports the current scroll position with this fragment's tab index; no view is passed,
		// and the last argument is 0.
		if (mFragmentScrollListner != null) {
			mFragmentScrollListner.onScroll(null,
					scrollView.getScrollY(), mTabPosition, 0);
		}
	}

	public void hideAttendeeOptions() {
			// Called from setValues and reload, so the fragment's view must already exist.
			getView().findViewById(R.id.attendeeConnectionHint).setVisibility(View.GONE);
	}
	public void reload(){
		// The profile is fetched again by id before the rows are rebuilt; once hidden here, the
		// hint stays hidden, because setValues only sets its text and never makes it visible
		// again.
		profileVO = ProfileDAO.getProfile(profileVO.getProfileId(), true);
		hideAttendeeOptions();
		setValues();
	}

}
