/*
 * Shows the detail screen for one exhibitor, picked by the id in the launching intent, under a
 * header image that moves with a parallax effect as the content scrolls. onCreate first runs init,
 * which inflates the layout, reads the extras, loads the exhibitor record and sizes the header by
 * whether chat is available. It then runs setAllVews, which appends one section after another into
 * the infoLayout column. Tapping the favorite icon flips the record's flag and hands the new state
 * to AccountsAPI and CommonsDAO. It then sends a local broadcast that every open instance of this
 * screen receives, so screens showing the same exhibitor update their icon. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.InfoActionbaleView;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnScrollChangedListener so that init can register the activity on the scroll view's
 * tree observer; onScrollChanged then runs on every scroll step.
 */
public class ExhibitorDetailActivity extends BaseActivity implements ViewTreeObserver.OnScrollChangedListener {
    public static String TAG = "ExhibitorDetailActivity";
    /**
     * The same action string is used to send and to filter favorite changes; its extras are
     * "fav_sts" for the new state and "extra_id" for the exhibitor.
     */
    public static final String BROADCAST_FAV_EXHIBITOR = "com.ralnevel.android.eventedge.exhibitor_favorite";
    public static final String EXTRA_INTERACTIVE_MAP = "interactiveMap";
    /**
     * Stays 0 when the intent carries no "extra_id" extra, because getIntentArguments only assigns
     * it when the key is present.
     */
    private long exhibitorID;
    private ScrollView scrollView;
    /**
     * Full header height in pixels, chosen in initParralaxHeader by chat availability and passed
     * to ParallaxUtil on each scroll.
     */
    private int mHeaderHeight;
    /**
     * Negative lower bound on the header's vertical translation, so the header stops moving up
     * once this offset is reached.
     */
    private int mMinHeaderTranslation;
    private View mHeader;
    private ParallaxImageView mHeaderPicture;
    private View view;
    private LinearLayout infoLayout;
    private LayoutInflater inflater;
    private ExhibitorVO exhibitorVO;
    private int padding;
    /**
     * Module key for the DAO lookups; it starts at 8 and is replaced by the record's feature id
     * once the record loads.
     */
    private int featureId = 8;
    private ImageView favorite;
    private boolean isChatAvailable;
    private boolean isInterativeMap;
    /**
     * Makes sure the contact heading is inserted only once, just before the first contact row that
     * has a value.
     */
    private boolean isContactHeaderAdded = false;

    /**
     * Builds the launch intent; its keys must match the ones getIntentArguments reads.
     */
    public static Intent getIntent(Context context, long id, boolean isInteractiveMap) {
        Intent intent = new Intent(context, ExhibitorDetailActivity.class);
        intent.putExtra("extra_id", id);
        intent.putExtra(EXTRA_INTERACTIVE_MAP, isInteractiveMap);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before setAllVews, because setAllVews relies on view, infoLayout,
        // exhibitorVO, padding and isChatAvailable, which init sets up.
        init();
        setAllVews();
        // Registration happens even when setAllVews has already called finish; onDestroy removes
        // it either way.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(BROADCAST_FAV_EXHIBITOR));
    }

    /**
     * Reacts only to broadcasts for this screen's exhibitor; a broadcast without an id reads as -1
     * and is ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("fav_sts") && intent.getLongExtra("extra_id", -1L) == exhibitorID) {
                // Only the local flag and icon change here; the server and database calls stay in
                // the click handler of the sending screen. The sender also receives its own
                // broadcast and simply reapplies the same state.
                exhibitorVO.setFavorited(intent.getBooleanExtra("fav_sts", false));
                favorite.setImageResource(exhibitorVO.isFavorited() ? R.drawable.ic_action_favorite_on
                        : R.drawable.ic_action_favorite_off);

            }
        }
    };

    private void init() {
        // When a parent is given, inflate attaches the layout to it and returns that parent, so
        // view is the middle container that later findViewById calls search.
        view = LayoutInflater.from(this).inflate(R.layout.exhibitor_detail, getMiddleContent());
        padding = getResources().getDimensionPixelSize(R.dimen.default_view_padding);
        mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);
        mHeader = view.findViewById(R.id.header);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Without this registration onScrollChanged would never run and the header would not move.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        infoLayout = (LinearLayout) view.findViewById(R.id.content);
        startFlipping();
        setBackButton();
        setDetailModuleName();
        // Must come before the ExhibitorDAO lookup, since exhibitorID is only set here.
        getIntentArguments();
        inflater = LayoutInflater.from(this);
        exhibitorVO = ExhibitorDAO.getExhibitorVO(exhibitorID);
        // When no record exists, featureId keeps its starting value; setAllVews later detects the
        // null record and closes the screen.
        if (exhibitorVO != null) {
            featureId = exhibitorVO.getFeatureId();
        }
        // Relies on exhibitorID and featureId, both set by the lines above.
        initParralaxHeader();
        // The share button shows only when the module allows sharing; pressing it reaches
        // onRightActionButton2Click.
        if (CommonsDAO.isHasSharing(featureId)) {
            setRightActionBtn2Resource(R.attr.share, false, true);
        }
        // The same event name and exhibitor id go to both analytics loggers.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("exhibitor_id", String.valueOf(exhibitorID));
        FlurryAgent.logEvent("ExhibitorDetail", data);
        AnalyticsUtil.logEvent("ExhibitorDetail", data);
    }

    /**
     * Leaves exhibitorID and isInterativeMap at their defaults when the intent has no extras or
     * lacks a key.
     */
    private void getIntentArguments() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("extra_id")) {
                exhibitorID = bundle.getLong("extra_id", -1L);
            }
            if(bundle.containsKey(EXTRA_INTERACTIVE_MAP)) {
                isInterativeMap = bundle.getBoolean(EXTRA_INTERACTIVE_MAP);
            }
        }

    }

    private void initParralaxHeader() {

        // This one flag picks every header size below and the placeholder layout, and
        // setChatButton uses it again.
        isChatAvailable = CommonsDAO.isChatAvailable(String.valueOf(exhibitorID), String.valueOf(featureId));

        int minHeaderHeight = getResources().getDimensionPixelSize(isChatAvailable ? R.dimen.min_header_with_chat_height
                : R.dimen.min_header_height);

        mHeaderHeight = getResources().getDimensionPixelSize(isChatAvailable ? R.dimen.header_with_chat_height
                : R.dimen.header_height);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.header);
        // Sets the header frame to the same height that is stored in mHeaderHeight.
        frameLayout.getLayoutParams().height = isChatAvailable ? getResources().getDimensionPixelSize(R.dimen.header_with_chat_height)
                : getResources().getDimensionPixelSize(R.dimen.header_height);

        // For example, a minimum header of 120 px and a top bar of 56 px give -64, so the header
        // never moves up more than 64 px.
        mMinHeaderTranslation = -minHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height);

        // Added before any section, so it stays the first child of infoLayout; the same chat flag
        // that sized the header chooses its layout.
        infoLayout.addView(View.inflate(this, isChatAvailable ? R.layout.view_header_chat_placeholder
                : R.layout.view_header_placeholder, null));
    }

    /**
     * The order of the calls sets the order of the sections in infoLayout: locations, categories,
     * video, materials, survey, description, custom fields, then contact rows. The title, chat
     * button and image go into the header instead.
     */
    private void setAllVews() {
        if (exhibitorVO != null) {
            featureId = exhibitorVO.getFeatureId();
            ((TextView) view.findViewById(R.id.txt_ex_title)).setText(exhibitorVO.getTitle());
            setChatButton();
            setExhibitorImage();
            setAddress();
            setCategory();
            setVideo();
            setMaterials();
            setSurvey();
            setDescription();
            setGroupedFields();
        } else {
            // A missing record shows a message and closes the screen, so none of the section
            // builders run.
            exitExhibitor();
        }
    }

    /**
     * The button shows only when chat is available for this exhibitor and the user is logged in
     * for the current event; otherwise it is removed from the layout. A tap opens a conversation
     * with the profile id that CommonsDAO maps from this row.
     */
    private void setChatButton() {
        TextView btnChat = (TextView) view.findViewById(R.id.btnChat);
        if (isChatAvailable && AppUtil.isUserLoggedIn(EventEdgeApplication.EVENT_ID)) {
            btnChat.setVisibility(View.VISIBLE);
            GraphicsUtil.setDefaultSelector(btnChat);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ExhibitorDetailActivity.this, ChatConversationActivity.class);
                    intent.putExtra("attendeeId", CommonsDAO.getProfileIdForRowId(
                            String.valueOf(exhibitorID), String.valueOf(featureId)));
                    startActivity(intent);
                }
            });
        } else {
            btnChat.setVisibility(View.GONE);
        }
    }

    /**
     * The custom fields frame always comes first. Each contact value then goes through
     * addInfoView, which skips empty values, so the contact heading appears only if at least one
     * value is non-empty.
     */
    private void setGroupedFields() {
        setCustomField();
        addInfoView(exhibitorVO.getEmail(), "2", exhibitorVO.getEmail());

        addInfoView(exhibitorVO.getPhoneNo(), "3", exhibitorVO.getPhoneNo());

        addInfoView(exhibitorVO.getFacebook_url(), "15", exhibitorVO.getFacebook_url());

        addInfoView(exhibitorVO.getTwitter_tag(), "17", exhibitorVO.getTwitter_tag());

        addInfoView(exhibitorVO.getLinkedin_url(), "16", exhibitorVO.getLinkedin_url());

        addInfoView(exhibitorVO.getWebsite(), "4", exhibitorVO.getWebsite());
    }

    /**
     * Only info is tested for emptiness; value and the type code are passed on to
     * InfoActionbaleView unchanged. For example, with an empty email and a set phone number, the
     * heading is added while the phone is handled, right before the phone row.
     */
    private void addInfoView(String info, String type, String value) {
        if (TextUtils.isEmpty(info)) {
            return;
        }

        if (!isContactHeaderAdded) {
            View contactHeader = inflater.inflate(R.layout.info_header_bar, null);
            ((CustomTextView) contactHeader.findViewById(R.id.txtLabel)).setText(R.string.lbl_contact_info);
            infoLayout.addView(contactHeader);
            isContactHeaderAdded = true;
        }
        infoLayout.addView(InfoActionbaleView.getActionbaleView(this, info, type, value,
                CommonsDAO.getModuleNameByFeature(featureId)));
    }

    /**
     * Does nothing unless feature 6 is enabled and the DAO reports videos for this exhibitor and
     * module.
     */
    private void setVideo() {
        if (!CommonsDAO.hasFeature(6)) {
            return;
        }
        if (VideosDAO.isVideoAvailableForModule(exhibitorID, featureId)) {
            LinearLayout videoFrame = new LinearLayout(this);
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The fragment transaction finds its container through this id.
            videoFrame.setId(1);

            Bundle videoArguments = new Bundle();
            videoArguments.putLong("id", exhibitorID);
            videoArguments.putInt("module", featureId);
            VideoFragment videoFragment = new VideoFragment();
            videoFragment.setArguments(videoArguments);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(1, videoFragment);
            // commit only schedules the transaction, so the frame is already attached to
            // infoLayout when the replace actually runs.
            transaction.commit();
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.default_view_padding);
            int topPadding = 0;
            // Puts padding on the sides and bottom but not the top.
            videoFrame.setPadding(bottomPadding, topPadding, bottomPadding, bottomPadding);
            infoLayout.addView(videoFrame, videoParams);
        }
    }

    private void setExhibitorImage() {
        // The image URL is the base URL, then the exhibitor image path resource, then the record's
        // image value; with no image value, a flat grey drawable fills the header instead.
        if (exhibitorVO.getImageURL() != null && exhibitorVO.getImageURL().length() > 0) {
            mHeaderPicture.setImageUrl(UrlUtil.EE_BASE_URL + (getString(R.string.exhibitor_image_url))
                    + exhibitorVO.getImageURL(), EventEdgeApplication.mImageLoader);
        } else {
            mHeaderPicture.setImageDrawable(new ColorDrawable(0xFF888888));
        }

        View featured = view.findViewById(R.id.tagFeatured);
        featured.setVisibility(exhibitorVO.isFeatured() ? View.VISIBLE : View.GONE);

        favorite = (ImageView) view.findViewById(R.id.tagFavorited);
        // The flag is flipped first, so the API call, the database update, the icon and the
        // broadcast all see the new state.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exhibitorVO.setFavorited(!exhibitorVO.isFavorited());

                AccountsAPI.postFavorite(ExhibitorDetailActivity.this, String.valueOf(featureId),
                        String.valueOf(exhibitorVO.getId()), exhibitorVO.isFavorited() ? 1 : 0, "favorite");

                CommonsDAO.updateFavorites(String.valueOf(exhibitorVO.getId()), String.valueOf(featureId),
                        exhibitorVO.isFavorited());

                favorite.setImageResource(exhibitorVO.isFavorited() ? R.drawable.ic_action_favorite_on
                        : R.drawable.ic_action_favorite_off);

                Intent intent = new Intent(BROADCAST_FAV_EXHIBITOR);
                intent.putExtra("fav_sts", exhibitorVO.isFavorited());
                intent.putExtra("extra_id", exhibitorID);
                LocalBroadcastManager.getInstance(ExhibitorDetailActivity.this).sendBroadcast(intent);
            }
        });
        // Sets the icon to match the stored state when the screen opens, before any tap.
        favorite.setImageResource(exhibitorVO.isFavorited() ? R.drawable.ic_action_favorite_on
                : R.drawable.ic_action_favorite_off);
    }

    /**
     * Builds one "category" section holding a row for each non-null category label; the detail
     * text is hidden. For example, categories [A, null, B] give two rows, A and B.
     */
    private void setCategory() {
        ArrayList<LableValue> categorys = exhibitorVO.getCategories();
        if (categorys != null && categorys.size() > 0) {
            View catLayout = inflater.inflate(R.layout.info_text_item, null);
            ((TextView) catLayout.findViewById(R.id.txt_title)).setText(R.string.info_lable_category);
            catLayout.findViewById(R.id.txt_detail).setVisibility(View.GONE);
            LinearLayout categoryLayout = (LinearLayout) catLayout.findViewById(R.id.mainLayout);
            catLayout.setPadding(padding, 0, padding, padding);
            for (int i = 0; i < categorys.size(); i++) {
                LableValue category = categorys.get(i);
                TextView categoryText = (TextView) inflater.inflate(R.layout.text_item, null);
                if (category != null) {
                    categoryText.setText(category.getLable());
                    categoryLayout.addView(categoryText);
                }
            }
            catLayout.setPadding(padding, 0, padding, padding);
            infoLayout.addView(catLayout);
        }
    }

    /**
     * Adds the description section only when the text is non-null and non-empty.
     */
    private void setDescription() {
        if (exhibitorVO.getDescription() != null && exhibitorVO.getDescription().length() > 0) {
            View descIcon = inflater.inflate(R.layout.info_text_item, null);
            ((TextView) descIcon.findViewById(R.id.txt_title)).setText(R.string.info_lable_description);
            ((TextView) descIcon.findViewById(R.id.txt_detail)).setText(exhibitorVO.getDescription());
            descIcon.setPadding(padding, 0, padding, padding);
            infoLayout.addView(descIcon);
        }
    }

    /**
     * Unlike the video, material and survey sections, this frame is always added; the fragment
     * gets the module and the exhibitor id as text. It is committed before the frame is attached,
     * and that works because commit runs later.
     */
    private void setCustomField() {
        LinearLayout customFieldFrame = new LinearLayout(this);
        LinearLayout.LayoutParams customFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        customFieldFrame.setId(R.id.abs__action_bar_container);
        int bottomPadding = 0;
        int topPadding = 0;
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.default_view_padding);
        // Only horizontal margins are set; top and bottom stay 0.
        customFieldParams.setMargins(horizontalPadding, topPadding, horizontalPadding, bottomPadding);

        CustomFieldsFragment customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(featureId,
                String.valueOf(exhibitorID));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.abs__action_bar_container, customFieldsFragment);
        transaction.commit();
        infoLayout.addView(customFieldFrame, customFieldParams);

    }

    /**
     * Shows the message before finish so the user sees why the screen closed.
     */
    private void exitExhibitor() {
        showMessage(this, R.string.details_not_available);
        finish();
    }

    /**
     * Coming from the interactive map gives a list of booth rows you can tap; otherwise the screen
     * shows a single plain location line.
     */
    private void setAddress() {
        if(isInterativeMap) {
            addLocations();
        }
        else {
            addAddress();
        }

    }

    /**
     * Does nothing unless feature 11 is enabled and the DAO reports materials for this exhibitor;
     * the frame's id is the target of the replace.
     */
    private void setMaterials() {
        if (!CommonsDAO.hasFeature(11)) {
            return;
        }
        if (MaterialsDAO.isMaterialAvailableForModule(exhibitorID, featureId)) {
            LinearLayout materialFrame = new LinearLayout(this);
            LinearLayout.LayoutParams materialParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            materialFrame.setId(R.id.homeAsUp);

            Bundle exhibitorArgument = new Bundle();
            exhibitorArgument.putLong("id", exhibitorID);
            exhibitorArgument.putInt("module", featureId);
            MaterialConnectedFragment materialFragment = new MaterialConnectedFragment();
            materialFragment.setArguments(exhibitorArgument);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.homeAsUp, materialFragment);
            transaction.commit();
            materialFrame.setPadding(padding, 0, padding, padding);
            infoLayout.addView(materialFrame, materialParams);
        }

    }

    /**
     * Does nothing unless feature 12 is enabled and a survey exists. The fragment is added under
     * ConnectedSurveyFragment.TAG so that onActivityResult can find it again.
     */
    private void setSurvey() {
        if (!CommonsDAO.hasFeature(12)) {
            return;
        }
        if (SurveyDAO.isSurveyAvailableForModule(exhibitorID, featureId)) {
            LinearLayout surveyFrame = new LinearLayout(this);
            LinearLayout.LayoutParams surveyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            surveyFrame.setId(R.id.abs__action_bar);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.abs__action_bar,
                    ConnectedSurveyFragment.newIntance(featureId, exhibitorID), ConnectedSurveyFragment.TAG);
            transaction.commit();
            surveyFrame.setPadding(padding, 0, padding, padding);
            infoLayout.addView(surveyFrame, surveyParams);
        }

    }

    /**
     * Returns the location name, or "" when it is missing, so the result is never null and
     * addAddress can call length on it.
     */
    private String getLocationAndVenuAddress() {
        StringBuffer address = new StringBuffer();
        if (exhibitorVO.getLocationName() != null && exhibitorVO.getLocationName().length() > 0) {
            address.append(exhibitorVO.getLocationName());
        }
        if (address.length() > 0) {
            return address.toString();
        }
        return "";
    }

    /**
     * Adds a "location" section with the name as its text, or nothing when the name is empty.
     */
    private void addAddress() {
        String locString = getLocationAndVenuAddress();
        if (locString.length() > 0) {
            View locIcon = inflater.inflate(R.layout.info_text_item, null);
            ((TextView) locIcon.findViewById(R.id.txt_title)).setText(R.string.info_lable_location);
            ((TextView) locIcon.findViewById(R.id.txt_detail)).setText(locString);

            locIcon.setPadding(padding, 0, padding, padding);
            infoLayout.addView(locIcon);
        }
    }

    /**
     * Builds one "location" section holding a row for each location, labelled "map name - booth
     * name". Each row stores its Location as the view tag, and the click handler reads it back
     * from there.
     */
    private void addLocations() {
        List<ExhibitorVO.Location> locations = exhibitorVO.getLocations();
        if(locations!= null && locations.size() > 0) {
            View locations_header = inflater.inflate(R.layout.info_text_item, null);
            LinearLayout mainLayout = (LinearLayout) locations_header.findViewById(R.id.mainLayout);

            LinearLayout locationFrame = new LinearLayout(this);
            LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            locationFrame.setOrientation(LinearLayout.VERTICAL);
            locationFrame.setLayoutParams(locationParams);

            locations_header.setPadding(padding, 0, padding, padding);
            ((CustomTextView) locations_header.findViewById(R.id.txt_title)).setText(R.string.info_lable_location);
            locations_header.findViewById(R.id.txt_detail).setVisibility(View.GONE);
            for(int i = 0; i < locations.size(); i++)
            {
                final ExhibitorVO.Location location = locations.get(i);
                View locationView = inflater.inflate(R.layout.info_iconable_item, null);
                ((TextView) locationView.findViewById(R.id.txt_title)).setText(new SpannableString(location.getMapName() + " - " +location.getBoothName()));
                ((ImageView)locationView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_map_indicator);
                locationView.setTag(location);
                locationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ExhibitorVO.Location location = (ExhibitorVO.Location)v.getTag();
                        Intent intent = new Intent();
                        // A showInExhibitor value of 1 opens ExhibitorMapActivity with the
                        // location's feature id; any other value opens InteractiveMapActivity with
                        // the interactive map feature id.
                        if(location.getShowInExhibitor()==1) {
                            intent.setClass(ExhibitorDetailActivity.this, ExhibitorMapActivity.class);
                            intent.putExtra("extra_feature_id", location.getFeatureId());
                        } else {
                            intent.setClass(ExhibitorDetailActivity.this, InteractiveMapActivity.class);
                            intent.putExtra("extra_feature_id", location.getFeatureIdForInteractiveMap());
                        }
                        intent.putExtra("arg_current_tab", ExhibitorMapActivity.MAP_TAB);
                        // Booth and map ids are stored as strings and are parsed to int for the
                        // map screen.
                        intent.putExtra("mapPinId", Integer.parseInt(location.getBoothID()));
                        intent.putExtra("mapId", Integer.parseInt(location.getMapID()));
                        intent.putExtra("showBack", true);
                        ExhibitorDetailActivity.this.startActivity(intent);
                    }
                });
                locationFrame.addView(locationView);
            }


            // The rows are nested inside the section's mainLayout before the section is added to
            // infoLayout.
            locationFrame.setPadding(padding, 0, padding, padding);
            mainLayout.addView(locationFrame);
            infoLayout.addView(locations_header);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            long result = data.getLongExtra("extra_survey_id", -1L);
            ConnectedSurveyFragment fragment = (ConnectedSurveyFragment) getSupportFragmentManager().findFragmentByTag(
                    ConnectedSurveyFragment.TAG);
            if (fragment != null) {
                fragment.reloadFragment(result);
            }

        }
    }

    /**
     * This screen does nothing for the left buttons or the first right button.
     */
    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    /**
     * This is the share button that init enables when the module allows sharing.
     */
    @Override
    public void onRightActionButton2Click() {
        shareExhibitor();
    }

    /**
     * The sharing text comes from CommonsDAO; unless the sharing type is custom, it is wrapped in
     * a formatted message together with the exhibitor title. A bitmap is taken only from a
     * BitmapDrawable, so the grey placeholder gives null. The result of saving it is passed to the
     * post screen as a path.
     */
    public void shareExhibitor() {

        String sharingMessage = CommonsDAO.getSharingText(featureId, "" + exhibitorID);

        if (!CommonsDAO.isSharingTypeCustom()) {
            sharingMessage = getString(R.string.social_share_exhibitor, exhibitorVO.getTitle(), sharingMessage);
        }
        Bitmap bitmap = null;
        if (mHeaderPicture.getDrawable() != null && (mHeaderPicture.getDrawable() instanceof BitmapDrawable)) {
            BitmapDrawable drawable = (BitmapDrawable) mHeaderPicture.getDrawable();
            if (drawable != null) {
                bitmap = drawable.getBitmap();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        bundle.putString("arg_message", sharingMessage);
        String path = CommonUtil.saveImageInSdCard(bitmap, "default_share_image_name");
        bundle.putString("arg_bitmap_path", path);
        startActivity(SocialStreamPostActivity.getSocialShareIntent(ExhibitorDetailActivity.this, bundle));
    }

    /**
     * The header moves by the negated offset, but never past mMinHeaderTranslation. For example,
     * an offset of 30 gives -30, while an offset of 200 with a bound of -64 gives -64. The picture
     * gets the same value so its parallax stays in step with the header.
     */
    @Override
    public void onScrollChanged() {
        final int headerYOffset = ParallaxUtil.getScrollY(null, mHeaderHeight, scrollView.getScrollY(),0);

        ViewHelper.setTranslationY(mHeader, Math.max(-headerYOffset, mMinHeaderTranslation));
        mHeaderPicture.setCurrentTranslation(Math.max(-headerYOffset, mMinHeaderTranslation));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate, so a closed screen no longer
        // gets favorite broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
