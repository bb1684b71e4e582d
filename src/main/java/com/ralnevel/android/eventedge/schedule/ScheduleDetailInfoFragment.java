/*
 * Builds the information tab of a session detail screen: it loads the session whose id arrives in
 * the arguments, then appends rows for check-in, location, categories, video, materials, survey,
 * custom fields and sponsors to one vertical layout, most of them gated by a feature check or by
 * data being present. Child fragments are placed by giving a new container a view id, committing a
 * replace into that id, and adding the container to the layout. When the event enables seat
 * availability, a seat panel is filled by a background request. It is then refreshed from local
 * broadcasts, which update the host activity's isInMySc flag and action buttons and end by sending
 * ACTION_DATA_CHANGED.
 */
package com.ralnevel.android.eventedge.schedule;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.SponsorFragmentDialog;
import com.ralnevel.android.eventedge.about.SponsorVO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.ui.CustomButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDetailInfoFragment extends BaseFragment {

	/**
	 * Action sent through LocalBroadcastManager at the end of every reloadSeatCount call.
	 */
	public static final String ACTION_DATA_CHANGED = "dataChanged";
	private String scheduleID;
	private LinearLayout infoLayout;
	private SessionVO sessionVO;
	private Dialog popUp;
	/**
	 * Set from ScheduleDAO in setValues; setHappeningNow copies it into canCheckIn before deciding
	 * on the time window.
	 */
	private boolean isHappeningNow = false;
	private boolean canCheckIn;
	/**
	 * Holds one sponsor image view per entry in list, by the same index; allocated in setSponsors.
	 */
	private ImageView[] images = null;
	private LayoutInflater inflater;
	private Drawable defaultDrawable;
	private List<SponsorVO> list;
	private CustomFieldsFragment customFieldsFragment;
	private String sponsorImageUrl = "";
	/**
	 * Inflated from the stub only when the available_seat setting is on, so it and the three text
	 * fields below stay null otherwise.
	 */
	private View seatsView;
	/**
	 * Stays null unless the host is ScheduleDetailsActivity; the seat code dereferences it, so
	 * that feature needs this host.
	 */
	private ScheduleDetailsActivity activity;
	private TextView txtDesc;
	private TextView txtSeats;
	private TextView txtVoucher;

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so seat updates from the my-schedule dialog only
		// reach this fragment while it is resumed.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(myscheduleBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(myscheduleBroadcastReceiver);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getActivity() instanceof ScheduleDetailsActivity)
			activity = (ScheduleDetailsActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept because every row built later in setValues is inflated with this inflater.
		this.inflater = inflater;
		return inflater.inflate(R.layout.info_tab_content, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: init prepares the default drawable and sponsor URL used by setSponsors,
		// handleArguments supplies scheduleID, and findAllViews supplies infoLayout, all before
		// setValues reads them.
		super.onActivityCreated(savedInstanceState);
		init();
		handleArguments();
		findAllViews();
		setValues();
	}

	private void init() {
		defaultDrawable = getResources().getDrawable(R.drawable.speakerstandarddetailpage);
		// Sponsor image file names are appended to this prefix in setSponsors.
		sponsorImageUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl);
	}



	private void handleArguments() {
		// The id must be a numeric string, because the video, survey and materials rows pass it to
		// Long.parseLong.
		scheduleID = getArguments().getString("scheduleid");
	}

	private void findAllViews() {
		getView();
		infoLayout = (LinearLayout) getView().findViewById(R.id.infoLayout);

	}

	private void setValues() {
		// With no stored session nothing is added, and the empty view is not shown either.
		sessionVO = ScheduleDAO.getSession(getContext(), scheduleID);
		if (sessionVO == null) {
			return;
		}

		// Seat setup runs first because it inflates a stub from the root view independently of
		// infoLayout.
		setSeatAvailabilityFeature();

		isHappeningNow = ScheduleDAO.isHappeningNow(scheduleID);
		// setHappeningNow must precede setCanCheckIn because it computes canCheckIn.
		setHappeningNow();

		setCanCheckIn();

		setLocation();

		setCategory();

		setVideo();

		setMaterials();

		setSurvey();

		setCustomField();

		setSponsors();
		
		// The child-count check is delayed 100 ms so the committed child fragment transactions,
		// including the custom fields one, have run before hasChild is asked; the check-in button
		// is posted at 400 ms and is not yet counted.
		if(infoLayout.getChildCount()>0){
			handler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					// setCustomField always adds one container, so a single child with no custom
					// fields content means nothing else was shown.
					if (infoLayout.getChildCount()==1 && !customFieldsFragment.hasChild()) { // Only child added was CustomFieldsFragment
						createEmptyView(infoLayout);
					}
				}
			}, 100);
			
		} else {		// Else add the empty view
			createEmptyView(infoLayout);
		}

	
	}

	private void createEmptyView(ViewGroup infoLayout) {
		// The delayed runnable can fire after the fragment is detached; this guard skips inflating
		// in that case.
		if (getActivity() == null) {
			return;
		}
		// Passing infoLayout as the parent attaches the blank view directly, so view here is
		// infoLayout itself and the lookups search inside it.
		View view = inflater.inflate(R.layout.blank_view, infoLayout);

		ImageView imageView = (ImageView)view.findViewById(R.id.img_blank);
		TextView emptyMessage =  (TextView)view.findViewById(R.id.txt_err);
		imageView.setImageResource(R.drawable.blank_about_indicator);
		emptyMessage.setText(getString(R.string.noinfo));
	}

	private void setHappeningNow() {
		// A live session can always be checked into; otherwise the window below decides.
		canCheckIn = isHappeningNow;
		if (isHappeningNow) {
			final CustomButton btnLive = new CustomButton(getActivity());

			// Two greens form a top-to-bottom gradient background for the live question button.
			int[] colors = {GraphicsUtil.parseColor("#1bb802"), GraphicsUtil.parseColor("#018900")};
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			btnLive.setBackgroundDrawable(gd);

			btnLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),
							LiveQuestionActivity.class);
					intent.putExtra("scheduleid", scheduleID);
					// Reads the title at click time from the session loaded in setValues.
					intent.putExtra("sctitle", sessionVO.getTitle());
					startActivity(intent);
				}
			});
			btnLive.setTextColor(Color.WHITE);
			btnLive.setText(Html.fromHtml(getString(R.string.schedule_livequetitle)));
			btnLive.setTypeface(getString(R.string.font_regular));
			infoLayout.addView(btnLive);

		} else {
			// The check-in window runs from 15 minutes before the start to 15 minutes after the
			// end: a 10:00 to 11:00 session gives 9:45 to 11:15, so 11:10 qualifies. The
			// comparisons are strict, so exactly 9:45 or 11:15 does not.
			Calendar startCal = Calendar.getInstance();
			Date startDate = new Date(sessionVO.getStartTime());
			startDate.setMinutes(startDate.getMinutes() - 15);
			startCal.setTime(startDate);

			Calendar endCal = Calendar.getInstance();
			Date endDate = new Date(sessionVO.getEndTime());
			endDate.setMinutes(endDate.getMinutes() + 15);
			endCal.setTime(endDate);

			Calendar calendar = Calendar.getInstance();
			if (calendar.after(startCal) && calendar.before(endCal))
				canCheckIn = true;
			else
				canCheckIn = false;
		}
	}

	private void setCanCheckIn() {
		// Shown only when the app-wide check-in flag is on and setHappeningNow allowed it.
		if (AppUtil.featureCheckin && canCheckIn) {
			final TextView btnCheckIn = new TextView(getActivity());
			int padding = DeviceUtil.convertDpToPixel(10, getActivity());
			btnCheckIn.setPadding(padding, padding, padding, padding);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = DeviceUtil.convertDpToPixel(10, getActivity());
			int topMargin = DeviceUtil.convertDpToPixel(5, getActivity());
			params.setMargins(margin, topMargin, margin, 0);
			btnCheckIn.setLayoutParams(params);
			btnCheckIn.setGravity(Gravity.CENTER);
			btnCheckIn.setTextColor(Color.WHITE);
			btnCheckIn.setBackgroundResource(R.drawable.round_red_selector);
			btnCheckIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Check-in needs confirmation; only the positive button records it, and the
					// negative button just dismisses.
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.alert_title_check_in)
							.setMessage(R.string.confirm_checkin)
							.setPositiveButton(R.string.alert_btn_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Stores the check-in, then mirrors it in the in-memory
									// session and locks the button so a second tap cannot repeat
									// it.
									ScheduleDAO.checkIn(getContext(), scheduleID);
									sessionVO.setCheckedIn(true);
									btnCheckIn.setText(Html.fromHtml(getString(R.string.schedule_livecheckedin)));
									btnCheckIn.setEnabled(false);
								}
							})
							.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.show();
				}
			});

			// A session already checked into starts with the disabled checked-in label.
			if (sessionVO.isCheckedIn()) {
				btnCheckIn.setText(getText(R.string.schedule_livecheckedin));
				btnCheckIn.setEnabled(false);
			} else {
				btnCheckIn.setText(getText(R.string.schedule_livecheckin));
				btnCheckIn.setEnabled(true);
			}

			// The layout transition animates the insertion; the 400 ms delay makes the button
			// appear at the top after the other rows are built.
			infoLayout.setLayoutTransition(new LayoutTransition());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					infoLayout.addView(btnCheckIn, 0);
				}
			}, 400);
		}
	}

	// Check video feature and Show Video fragment if video available for this session
	private void setVideo() {
		if (!CommonsDAO.hasFeature(6)) return;

		// Module 1 is passed both to the availability check and to the fragment, matching the
		// materials and survey rows.
		boolean isAvailable = VideosDAO.isVideoAvailableForModule(Long.parseLong(scheduleID), 1);
		if (isAvailable) {
			final LinearLayout layout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The container gets this id so the replace below can find it; commit only schedules
			// the transaction, so adding the container afterwards still works.
			layout.setId(com.facebook.R.id.disableHome);
			Bundle bundle = new Bundle();
			bundle.putLong("id", Long.parseLong(scheduleID));
			bundle.putInt("module", 1);
			VideoFragment videoFragment = new VideoFragment();
			videoFragment.setArguments(bundle);

			FragmentTransaction mFragTran = getChildFragmentManager().beginTransaction();
			mFragTran.replace(com.facebook.R.id.disableHome, videoFragment);
			mFragTran.commit();
			infoLayout.addView(layout, params);
		}
	}

	private void setLocation() {
	    LableValue location = sessionVO.getLocation();
		if (location != null) {
			String value = location.getLable();
			// Blank labels and the literal text "null" are both treated as no location.
			if (value != null && value.length() > 0 && !value.equals("null")) {
				// Only indexes 0, 1, 3 and 4 of this array are read: 0 and 1 go out as pin and map
				// ids, 3 picks the row style and target screen, 4 is the feature id for the
				// interactive map.
				final int[] values = ScheduleDAO.getInteractiveMapId(sessionVO.getLocation().getValue());
				View view = inflater.inflate(R.layout.info_text_item, null);
				(((CustomTextView) view.findViewById(R.id.txt_title)))
						.setText(R.string.info_lable_location);
				(((CustomTextView) view.findViewById(R.id.txt_detail)))
						.setText(value);
				// When index 3 is 0 the plain detail text is replaced by an icon row with a map
				// indicator; the inner row is made non-clickable so taps reach the outer row's
				// listener.
				if (values != null && values[3] == 0) {
					view.findViewById(R.id.txt_detail).setVisibility(View.GONE);
					LinearLayout parent = (LinearLayout) view
							.findViewById(R.id.mainLayout);
					View child = inflater.inflate(R.layout.info_iconable_item,
							null);
					child.findViewById(R.id.mainLayout).setClickable(false);
					(((TextView) child.findViewById(R.id.txt_title)))
							.setText(value);
					((ImageView) child.findViewById(com.facebook.R.id.icon))
							.setImageResource(R.drawable.icon_map_indicator);
					parent.addView(child);
				}
				view.findViewById(R.id.mainLayout).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                // The tap does nothing unless feature 49 is enabled, even though
                                // the row is still shown.
                                if(!CommonsDAO.hasFeature(49)){
									return;
								}
								if (values != null) {
									Intent intent = new Intent();
									try {
										// Index 3 equal to 1 opens the exhibitor map with feature
										// id 8; any other value opens the interactive map with the
										// feature id from index 4.
										if (values[3] == 1) {
											intent.setClass(getActivity(), ExhibitorMapActivity.class);
											intent.putExtra("extra_feature_id",
													8);
										} else {
											intent.setClass(getActivity(),
											InteractiveMapActivity.class);
											intent.putExtra("extra_feature_id",
													values[4]);
										}
										intent.putExtra("arg_current_tab",
												1);
										intent.putExtra("mapPinId", values[0]);
										intent.putExtra("mapId", values[1]);
										intent.putExtra("showBack", true);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
				infoLayout.addView(view);
			}
		}
	}

	private void setSurvey() {
		if (!CommonsDAO.hasFeature(12)) {
			return;
		}

		boolean isAvailable = SurveyDAO.isSurveyAvailableForModule(Long.parseLong(scheduleID), 1);
		if (isAvailable) {
			final LinearLayout layout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Tagged with ConnectedSurveyFragment.TAG so reloadFragment can find this child later.
			layout.setId(R.id.about_content);
			FragmentTransaction mFragTran = getChildFragmentManager().beginTransaction();
			ConnectedSurveyFragment surveyFragment = ConnectedSurveyFragment.newIntance(1,
					Long.parseLong(scheduleID));
			mFragTran.replace(R.id.about_content, surveyFragment,
					ConnectedSurveyFragment.TAG);
			mFragTran.commit();
			infoLayout.addView(layout, params);
		}
	}

	private void setCategory() {
		ArrayList<LableValue> category = sessionVO.getCategories();
		// Maps a category value to its color; used below to tint each category row.
		HashMap<String, Integer> catColors = ScheduleDAO.getCatColors();
		if (category != null) {
			if (category.size() > 0) {
				// Despite its name, this flag turns true after the first non-null category, so
				// only that row shows the section title.
				boolean isFirst = false;
				for (int i = 0; i < category.size(); i++) {
					LableValue lv = category.get(i);
					if (lv != null) {
						View view = inflater.inflate(
								R.layout.info_category_item, null);
						if (!isFirst) {
							view.findViewById(R.id.txt_title)
									.setVisibility(View.VISIBLE);
							(((CustomTextView) view.findViewById(R.id.txt_title)))
									.setText(R.string.info_lable_category);
							view.findViewById(R.id.txt_title).setPadding(0, 0,
									0, 8);
							isFirst = true;
						} else {
							view.findViewById(R.id.txt_title)
									.setVisibility(View.GONE);
						}
						CustomTextView txtCategory = (CustomTextView) view
								.findViewById(R.id.txt_detail);
						LinearLayout mainLayout = (LinearLayout) view
								.findViewById(R.id.mainLayout);
						// Both the row and its text carry the category value as tag;
						// categoryClickListener reads the tag of the clicked row.
						mainLayout.setTag(lv.getValue());
						txtCategory.setText(lv.getLable());
						txtCategory.setTag(lv.getValue());
						View cateogryColor = view.findViewById(R.id.cateogryColor);
						String trackId = lv.getValue();
						// Falls back to grey; a missing key unboxes null and throws, which the
						// empty catch swallows, leaving grey.
						int color = GraphicsUtil.parseColor("#999999");
						if (trackId != null) {
							try {
								color = catColors.get(trackId);
							} catch (Exception e) {
							}
						}
						cateogryColor.setBackgroundColor(color);
						cateogryColor.setVisibility(View.VISIBLE);
						mainLayout.setOnClickListener(categoryClickListener);
						infoLayout.addView(view);
					}
				}
			}
		}
	}

	// Check feature and show material fragment if material available for the session
	private void setMaterials() {
		if (!CommonsDAO.hasFeature(11)) return;

		boolean isAvailable = MaterialsDAO.isMaterialAvailableForModule(Long.parseLong(scheduleID), 1);
		if (isAvailable) {
			final LinearLayout layout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setId(com.facebook.R.id.homeAsUp);
			Bundle bundle = new Bundle();
			bundle.putLong("id", Long.parseLong(scheduleID));
			bundle.putInt("module", 1);
			MaterialConnectedFragment materialFragment = new MaterialConnectedFragment();
			materialFragment.setArguments(bundle);

			FragmentTransaction mFragTran = getChildFragmentManager().beginTransaction();
			mFragTran.replace(com.facebook.R.id.homeAsUp, materialFragment);
			mFragTran.commit();

			infoLayout.addView(layout, params);
		}
	}

	private void setCustomField() {
		final LinearLayout contentLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Always added, even when there are no custom fields; setValues relies on this container
		// being the only child to detect an empty tab.
		contentLayout.setId(R.id.abs__action_bar_container);
		customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(1, scheduleID);
		FragmentTransaction mFragTran = getChildFragmentManager().beginTransaction();
		mFragTran.replace(R.id.abs__action_bar_container, customFieldsFragment);
		mFragTran.commit();
		infoLayout.addView(contentLayout, params);
	}

	private void setSponsors() {
		if (!CommonsDAO.hasFeature(3)) {
			return;
		}

        list = ScheduleDAO.getSponsors(scheduleID);
		if (list != null) {
			if (list.size() > 0) {
				View view = inflater.inflate(R.layout.spdetail_info_container, null);
				TextView textView = ((TextView) view.findViewById(R.id.txt_title));
				// The section title is the module name configured for feature 3.
				textView.setText(CommonsDAO.getModuleNameByFeature(3));
				LinearLayout contentlayout = (LinearLayout) view.findViewById(R.id.contentlayout);
				images = new ImageView[list.size()];

				for (int x = 0; x < list.size(); x++) {
					final View childView1 = inflater.inflate(R.layout.info_sponsor_item, null);
					final SponsorVO vo = list.get(x);
					// The image views are kept in images in list order, one per sponsor.
					images[x] = (ImageView) childView1.findViewById(R.id.imageView);

					childView1
							.findViewById(R.id.mainLayout)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Each tap logs the sponsor id to both Flurry and the
											// analytics wrapper, then opens the sponsor detail
											// popup.
											HashMap<String, String> params = new HashMap<String, String>();
											params.put("sponsor_id", vo.getSponsorID());
											FlurryAgent.logEvent("SesDetSpon", params);
											AnalyticsUtil.logEvent("SesDetSpon", params);
											showSponsorPopup(vo.getSponsorID() + "", vo.getLabel());
										}
									});
					if (!TextUtils.isEmpty(vo.getSponsorImage())) {
						// Loads sponsorImageUrl plus the file name into the view, with the
						// standard drawable as fallback; sponsors without an image get the
						// fallback directly.
						EventEdgeApplication.mImageLoader.get(sponsorImageUrl + vo.getSponsorImage(), images[x], defaultDrawable);
					} else {
						images[x].setImageDrawable(defaultDrawable);
					}
					images[x].setContentDescription(list.get(x).getLabel());
					contentlayout.addView(childView1);
				}
				infoLayout.addView(view);
			}
		}
	}

	private View.OnClickListener categoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ScheduleActivity.class);
			// Opens the schedule list filtered by the category value stored as the clicked row's
			// tag.
			intent.putExtra("ARG_CATEGORY_ID", String.valueOf(v.getTag()));
			startActivity(intent);
		}
	};

	private void showSponsorPopup(String id, String label) {
		// Loads the full sponsor by id; the label argument is not used here.
		SponsorVO sponsorVO = ScheduleDAO.getSponsorDetail(id);
		SponsorFragmentDialog.show(getActivity(), sponsorVO);
	}

	public void reloadFragment(long refId, int module) {
		// Finds the survey child by the tag given in setSurvey; if the survey row was never added,
		// nothing happens.
		ConnectedSurveyFragment surveyFragment = (ConnectedSurveyFragment) getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG);
		if (surveyFragment != null) {
			surveyFragment.reloadFragment(refId);
		}
	}

	View.OnClickListener onSeatsLayoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Offline taps only show the host's offline error, because the dialog needs the
			// network.
			if (!NetworkUtil.isOnline(getActivity())) {
				activity.showOfflineError();
				return;
			}

			// The dialog gets false when the session is already in my schedule and true otherwise.
			if (activity.isInMySc) {
				MyScheduleDialog.newInstance(scheduleID, false).show(getActivity().getSupportFragmentManager(), "");
			} else {
				MyScheduleDialog.newInstance(scheduleID, true).show(getActivity().getSupportFragmentManager(), "");
			}
		}
	};

	/**
	 * Count above 0 shows the number and a plural label, so 3 shows "3 " and the plural form for
	 * 3. Exactly 0 disables the panel and hides the right action button. Negative counts show the
	 * open session text.
	 */
	private void showSeats(int seatCount) {
		seatsView.setVisibility(View.VISIBLE);
		if (seatCount > 0) {
			activity.setRightActionButtons(false);
			txtSeats.setVisibility(View.VISIBLE);
			txtSeats.setText(String.format(Locale.getDefault(), "%d ", seatCount));
			txtVoucher.setText(getResources().getQuantityString(R.plurals.seats, seatCount));
			txtDesc.setText(getText(R.string.seats_available_desc));
		} else if (seatCount == 0) {
			activity.hideRightActionButton();
			seatsView.setEnabled(false);
			txtSeats.setVisibility(View.GONE);
			txtVoucher.setText(getString(R.string.agenda_no_seats_available));
			txtDesc.setText(getText(R.string.seats_not_available_desc));
		} else {
			activity.setRightActionButtons(false);
			txtSeats.setVisibility(View.GONE);
			txtVoucher.setText(getString(R.string.open_session));
			txtDesc.setText(getText(R.string.seats_available_desc));
		}
	}

	private void setSeatAvailabilityFeature() {
		// The whole seat panel exists only when the event enables available_seat.
		if(!EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID))
			return;

		// The right action button stays hidden until the seat state is known; showSeats,
		// showInMySc or the result handlers restore it.
		activity.hideRightActionButton();
		// A ViewStub can be inflated only once, which fits because setValues runs once per
		// onActivityCreated.
		seatsView = ((ViewStub) getView().findViewById(R.id.stubSeat)).inflate();
		txtVoucher = (TextView) seatsView.findViewById(R.id.textSeatsAvailable);
		txtVoucher.setText(getString(R.string.in_my_sc));
		txtDesc = (TextView) seatsView.findViewById(R.id.textdesc);
		txtSeats = (TextView) seatsView.findViewById(R.id.textCount);
		txtSeats.setVisibility(View.VISIBLE);

		txtVoucher.setGravity(Gravity.LEFT);
		txtDesc.setGravity(Gravity.LEFT);
		txtVoucher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		seatsView.setOnClickListener(onSeatsLayoutClick);
		// Kept hidden until showSeats or showInMySc decides what to display.
		seatsView.setVisibility(View.GONE);
		// A session already in my schedule skips the network request and shows the in-schedule
		// state.
		if (activity.isInMySc) {
			showInMySc();
		} else {
			new CheckSeatsTask().execute();
		}
	}

	private class CheckSeatsTask extends AsyncTask<Void, Void, JSONObject> {
		protected JSONObject doInBackground(Void... params) {
			// If the request throws, the exception message is parsed as JSON; if that parse fails
			// too, this empty object is returned, so the result is never null.
			JSONObject result = new JSONObject();
			try {
				result = AccountsAPI.getSeatCount(scheduleID);
			} catch (Exception e) {
				try {
					result = new JSONObject(e.getMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return result;
		}

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The request can finish after the fragment leaves its activity; the result is then
			// dropped.
			if (getActivity() == null || !isAdded()) {
				return;
			}
			if (result != null) {

				// A count string is expected; a negative value hides the panel and restores the
				// action buttons, anything else goes to showSeats.
				String count = result.optString("seat_count");
				if (!TextUtils.isEmpty(count)) {
					int seatCount = Integer.parseInt(count);
					if (seatCount < 0) {
						if(seatsView != null) {
							seatsView.setVisibility(View.GONE);
							activity.setRightActionButtons(true);
						}
					} else {
						showSeats(seatCount);
					}
				} else {
					// Without a count, a code of -1 shows the no-internet message.
					if(Integer.parseInt(result.optString("code")) == -1) {
						showMessage(getActivity(), R.string.err_msg_no_internet);
					}
				}
			} else {
				Log.d("Debug", "onPostExecute: - This is error");
			}
		}
	}

	/**
	 * Branches are checked in order. -1111 hides the panel. -999 marks the session as not in my
	 * schedule and shows 0 seats. Status 1 or 2 marks it as in my schedule and shows that state
	 * unless the count is -1. 2058 marks it as in my schedule and, with a message, alerts and
	 * hides the panel. Anything else marks it as not in my schedule: a negative count hides the
	 * panel, so count 5 with status 0 shows 5 seats.
	 */
	public void reloadSeatCount(int seatCount, int status, String errorMessage) {
		if (seatCount == -1111) {
			if (seatsView != null) seatsView.setVisibility(View.GONE);
		} else if (seatCount == -999 || status == 1 || status == 2) {
			if (seatCount == -999) {
				activity.isInMySc = false;
				activity.setRightActionButtons(true);
				showSeats(0);
			} else {
				activity.isInMySc = true;
				if (seatCount != -1) showInMySc();
				activity.setRightActionButtons(true);
			}
		} else {
			if (seatCount == 2058) {
				activity.isInMySc = true;
				activity.setRightActionButtons(true);
				if (!TextUtils.isEmpty(errorMessage)) {
					showAlert(getActivity(), errorMessage);
					if (seatsView != null) seatsView.setVisibility(View.GONE);
				}
			} else {
				activity.isInMySc = false;
				activity.setRightActionButtons(true);
				if(seatCount < 0) {
					if (seatsView != null) seatsView.setVisibility(View.GONE);
				} else {
					showSeats(seatCount);
				}
			}
		}
		// Sent after every branch, so listeners are told on each seat update, including ones that
		// only hide the panel.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ACTION_DATA_CHANGED));
	}

	/**
	 * Requires the seat panel to be inflated, since the seat views are used without null checks.
	 */
	private void showInMySc() {
		activity.setRightActionButtons(true);
		seatsView.setVisibility(View.VISIBLE);
		txtSeats.setVisibility(View.GONE);
		txtVoucher.setText(getString(R.string.in_my_sc));
		txtDesc.setText(getText(R.string.remove_from_mysc));
	}

	private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the seat feature is enabled, the same setting that
			// inflates the seat panel.
			if(EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID)) {
				Bundle extras = intent.getExtras();
				int status = extras.getInt("status");
				// A missing seat count falls back to the dialog's NO_SEAT_COUNT_IN_RESPONSE
				// constant before the branching in reloadSeatCount.
				int seatCount = extras.getInt("seat_count", MyScheduleDialog.NO_SEAT_COUNT_IN_RESPONSE);
				String errorMessage = extras.getString("ErrorMessage");
				reloadSeatCount(seatCount, status, errorMessage);
			}
		}
	};

}
