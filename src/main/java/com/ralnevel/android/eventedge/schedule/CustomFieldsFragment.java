/*
 * Builds a vertical list of custom-field views for one feature row. Large text fields are added
 * first, then the small fields: images, social buttons, text items and rating bars. A background
 * request then refreshes the rating bars from the server. onCreateView must run before
 * onActivityCreated, because it creates the shared outLayout container and stores the inflater
 * that every builder method uses. Each rating view is tagged with its row and action ids.
 * updateRateViews finds the rating views by those tags after either async task writes rating data
 * to the local store.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.AutoLinkClickListener;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will push Custom Fields Data for a feature row.
 */
public class CustomFieldsFragment extends BaseFragment{

    /**
     * Bundle keys are written by getCustomFieldsFragment and read back in handleExtras.
     */
    public static final String TAG = "CustomFieldsFragment";
    private static final String ARG_FEATURE_ID = "feature_id";
    private static final String ARG_ROW_ID = "row_id";

    /**
     * Stays 0, and rowId stays null, when the fragment has no arguments.
     */
    private int featureId;
    private String rowId = null;
    private LayoutInflater inflater;
    /**
     * Base URLs for the full-size and thumbnail images. Each image field's value is appended to
     * them.
     */
    private String imageUrl = null;
    private LinearLayout outLayout=null;
    private String imageUrlThumb=null;

    /**
     * Passes the ids through fragment arguments rather than fields, so they survive the fragment
     * being recreated by the framework.
     */
    public static CustomFieldsFragment getCustomFieldsFragment(int featureId, String rowId){
        CustomFieldsFragment f = new CustomFieldsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_FEATURE_ID, featureId);
        b.putString(ARG_ROW_ID, rowId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Starts empty, so hasChild returns false until onActivityCreated adds field views.
        outLayout = new LinearLayout(getActivity());
        outLayout.setOrientation(LinearLayout.VERTICAL);
        outLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return outLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extras must be read first, because featureId and rowId feed every step below. The image
        // URLs must be built before setSmallValues passes them on.
        handleExtras();
        imageUrl = UrlUtil.EE_BASE_URL+getString(R.string.custom_image_url);
        imageUrlThumb= UrlUtil.EE_BASE_URL+getString(R.string.custom_image_url_thumb);
        
        // Large fields are added before small ones, so they appear above them in outLayout.
        setLargeValues();
        setSmallValues();
        // Started after all views exist, so that updateRateViews can find the tagged rating views
        // when the task finishes.
        new CheckRatedTask(getActivity()).execute(String.valueOf(featureId), rowId);
    }


    private void handleExtras() {
        if(getArguments()!=null){
            this.featureId = getArguments().getInt(ARG_FEATURE_ID);
            this.rowId = getArguments().getString(ARG_ROW_ID);
        }
    }
    private void setSmallValues(){
    	CommonsDAO.CustomFields smallLables = CommonsDAO.getSmallLable(featureId);
    	ArrayList<CustomFieldVO> labelList = smallLables.list;
    	if(labelList != null && labelList.size()>0){
    		try
    		{
    			String small_field_ids = smallLables.ids;
    			// An empty id list means no values are fetched, so no small field is added at all.
    			if(!TextUtils.isEmpty(small_field_ids)){
    				HashMap<String, String> smallValueInfo = CommonsDAO.getSmallValueInfo(rowId,small_field_ids);
                    FragmentActivity activity = getActivity();
                    for(int i=0;i<labelList.size();i++){
			    		CustomFieldVO customFieldVo = labelList.get(i);
			    		String fk_field_type_id = customFieldVo.getFk_field_type_id();
			    		String label= customFieldVo.getField_name();
			    		// A null flag throws here, and the catch below ends the loop, so later
			    		// fields are skipped.
			    		boolean showLabel= customFieldVo.getShow_label().equalsIgnoreCase("Y");
			    		boolean showValue= customFieldVo.getShow_value().equalsIgnoreCase("Y");
			    		// Rating fields have no entry in this map, because their values come from
			    		// ScheduleDAO in addRatingBar.
			    		if(smallValueInfo.get(customFieldVo.getSmall_field_id())!=null){
			    			String value=smallValueInfo.get(customFieldVo.getSmall_field_id());
				    		if(!showValue)
							{
								// "10" is the image field type
								if(fk_field_type_id.equals("10"))
								{
									// The label is passed only when shown. addImageCustomField
									// hides the title for a null or empty label.
									addImageCustomField(activity, inflater, outLayout, showLabel?label:null, value, imageUrlThumb, imageUrl);
								}
								else
								{
									// For the social types, addCustomField ignores showValue and
									// still builds the button.
									addCustomField(activity, inflater, outLayout, fk_field_type_id, label, value, showLabel, false);
								}
							}
							else if(!TextUtils.isEmpty(value))
							{
								if(fk_field_type_id.equals("10"))
								{
									addImageCustomField(activity, inflater, outLayout, showLabel?label:null, value, imageUrlThumb, imageUrl);
								}
								else
								{
									addCustomField(activity, inflater, outLayout, fk_field_type_id, label, value, showLabel, true);
								}								
							}

                        } else {
                            // "28" is the rating bar field type
                            if(fk_field_type_id.equals("28"))
							{
                                addRatingBar(inflater, outLayout, showLabel ? label : null, customFieldVo.getSmall_field_id(), rowId, showLabel, showValue);
                            }
                        }
			    	}
    			}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
    	}
    }

    /**
     * Used to tell whether any field view was produced. It is false before onCreateView runs or
     * when every field was skipped.
     */
    public boolean hasChild() {
        return outLayout!=null && outLayout.getChildCount() > 0;
    }

    /**
     * Each large field gets a title and detail item. It is added only when its value is non-empty
     * and at least one of label or value is shown. Links in the detail text open in
     * WebViewActivityNew.
     */
    public void setLargeValues(){
    	CommonsDAO.CustomFields customFields = CommonsDAO.getLargeLabelInfo(featureId);
    	ArrayList<CustomFieldVO> labelList = customFields.list;
    	if(labelList != null && labelList.size()>0){
    		
    		try
    		{
    			String large_field_ids = customFields.ids;
    			// Unlike the small fields, only null is rejected here, so an empty id string is
    			// still queried.
    			if(large_field_ids!=null)
				{
    				HashMap<String, String> largeValueInfo = CommonsDAO.getLargeValueInfo(rowId,large_field_ids); 
    				for(int i=0;i<labelList.size();i++){
						// A view is inflated for every label, even those skipped below.
						View view = inflater.inflate(R.layout.info_text_item, null);
						CustomTextView titleView=(CustomTextView)view.findViewById(R.id.txt_title);
						LinkEnabledTextView detailView=(LinkEnabledTextView)view.findViewById(R.id.txt_detail);
						detailView.setAutoLinkMask(Linkify.ALL);
						detailView.setOnTextLinkClickListener(new TextLinkClickListener() {
							
							@Override
							public void onTextLinkClick(View textView, String clickedString) {
								getActivity().startActivity(WebViewActivityNew.getIntent(getActivity(), clickedString, null, true));
								
							}
						});
						CustomFieldVO customLableVO = labelList.get(i);
						String label = customLableVO.getField_name();
			    		String show_label = customLableVO.getShow_label();
			    		String show_value = customLableVO.getShow_value();
			    		if(!TextUtils.isEmpty(largeValueInfo.get(customLableVO.getLarge_field_id())))
						{
							// Counts the shown parts. Example: show_label "N" and show_value "n"
							// gives 0, so the row is never added.
							int visibleCount=0;
							if(show_label.equalsIgnoreCase("Y")){
								titleView.setText(label);
								visibleCount++;
							} else
								titleView.setVisibility(View.GONE);

							if(show_value.equalsIgnoreCase("Y")){
								visibleCount++;
								detailView.setText(largeValueInfo.get(customLableVO.getLarge_field_id()));
								detailView.gatherLinksForText();
							} else
								detailView.setVisibility(View.GONE);

							if(visibleCount > 0)
								outLayout.addView(view);
						}
			    	}
				}
    			
        	}catch(Exception e){
        		e.printStackTrace();
        	}
    	}    	
    }
    
    /**
     * Uses only its parameters. Example: value "a.png" loads smallImageUrl + "a.png" as the
     * thumbnail, and a tap opens ImageViewActivity with largeImageUrl + "a.png".
     */
    public static void addImageCustomField(final Context context,LayoutInflater inflater, LinearLayout outLayout,String label, final String value,String smallImageUrl, final String largeImageUrl){
        View view=inflater.inflate(R.layout.info_image_item, null);
        NetworkImageView imageView=(NetworkImageView)view.findViewById(R.id.customImage);
        CustomTextView titleView=(CustomTextView)view.findViewById(R.id.txt_title);
        if(TextUtils.isEmpty(label))
        	titleView.setVisibility(View.GONE);
        else
        	titleView.setText(label);
        imageView.setImageUrl(smallImageUrl + value, EventEdgeApplication.mImageLoader);
        imageView.setOnClickListener(new ImageClickListener(context, largeImageUrl + value));
        outLayout.addView(view);
	}
    
    /**
     * Adds a social profile button for the social field types ("21" Facebook, "22" LinkedIn,
     * "24" Google, "23" Twitter), otherwise a title/detail text item.
     */
    public static void addCustomField(final Context context,LayoutInflater inflater, LinearLayout outLayout,String fieldType,String label, String value, boolean showLabel, boolean showValue) {
		// The social branch ignores showLabel and showValue, and always shows a button.
		if (fieldType.equals("21") || fieldType.equals("22") || fieldType.equals("24")
				|| fieldType.equals("23")) {
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.social_button_layout, null, false);
			ImageView socialIcon = (ImageView) view.findViewById(R.id.socialIcon);
			switch (fieldType) {
				case "21":
					if(!(value.startsWith("http://") || value.startsWith("https://")))
						value = context.getString(R.string.facebook_profile_url, value);
					socialIcon.setImageResource(R.drawable.social_button_facebook);
					GraphicsUtil.setSelector(view, ContextCompat.getColor(context, R.color.social_button_background_facebook));
					break;
				case "22":
					socialIcon.setImageResource(R.drawable.social_button_linked_in);
					GraphicsUtil.setSelector(view, ContextCompat.getColor(context, R.color.social_button_background_linkedin));
					break;
				case "24":
					if(!(value.startsWith("http://") || value.startsWith("https://")))
						value = context.getString(R.string.google_profile_url, value);
					socialIcon.setImageResource(R.drawable.social_button_google);
					GraphicsUtil.setSelector(view, ContextCompat.getColor(context, R.color.social_button_background_google));
					break;
				case "23":
					// Example: "@example" has its first "@" removed and "example" is formatted
					// into the Twitter URL. Plain "example" is formatted the same way. An http(s)
					// URL is kept.
					if(value.startsWith("@"))
						value = context.getString(R.string.twitter_handle_url, value.replaceFirst("@",""));
                    else if(!(value.startsWith("http://") || value.startsWith("https://")))
						value = context.getString(R.string.twitter_handle_url, value);
					socialIcon.setImageResource(R.drawable.social_button_twitter);
					GraphicsUtil.setSelector(view, ContextCompat.getColor(context, R.color.social_button_background_twitter));
					break;
			}
			// The listener receives the label. The tags set below store the field type and the
			// resolved URL on the same view.
			view.setOnClickListener(new AutoLinkClickListener(context, null, label));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The bottom margin separates social buttons stacked one after another.
			params.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.default_view_padding));
			view.setTag(R.string.tag_type, fieldType);
			view.setTag(R.string.tag_url, value);
			outLayout.addView(view, params);
		} else {
			View view = inflater.inflate(R.layout.info_text_item, null);
			CustomTextView titleView = (CustomTextView) view.findViewById(R.id.txt_title);
			CustomTextView detailView = (CustomTextView) view.findViewById(R.id.txt_detail);
			LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
			if (showLabel)
				titleView.setText(label);
			else
				titleView.setVisibility(View.GONE);
			if (showValue)
				detailView.setText(value);
			else
				detailView.setVisibility(View.GONE);

			// Type "1" rows get no tags and no click handler. Every other non-social type becomes
			// clickable.
			if (!fieldType.equals("1")) {
				mainLayout.setTag(R.string.tag_type, fieldType);
				mainLayout.setTag(R.string.tag_url, value);
				mainLayout.setOnClickListener(new AutoLinkClickListener(context, null, label));
			}
			outLayout.addView(view);
		}
	}

    /**
     * Opens the full-size image URL built in addImageCustomField.
     */
    private static class ImageClickListener implements android.view.View.OnClickListener {

        private Context context;
        private String url;

        ImageClickListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(ImageViewActivity.getIntent(context, url));
        }
    }

    /**
     * Adds nothing when both parts are hidden. The row and action ids are stored as tags, so that
     * updateRateViews and the rating listeners can find this view later.
     */
    private void addRatingBar(LayoutInflater inflater, LinearLayout layout, String label, String actionId, String rowId, boolean showLabel, boolean showValue) {
        if(!showLabel && !showValue)
            return;

        float userRate= ScheduleDAO.getMyRating(actionId,rowId);
        float averageRate=ScheduleDAO.getAvgRating(actionId,rowId);
        View view = inflater.inflate(R.layout.rating_dialog, null);
        if(showLabel){
            if(TextUtils.isEmpty(label))
                view.findViewById(R.id.txt_rate_label).setVisibility(View.GONE);
            else
                ((CustomTextView) view.findViewById(R.id.txt_rate_label)).setText(label);
        } else
            view.findViewById(R.id.txt_rate_label).setVisibility(View.GONE);

        // With both bars gone, setRatings returns early, so later refreshes leave them hidden.
        if(!showValue) {
            view.findViewById(R.id.rating_bar).setVisibility(View.GONE);
            view.findViewById(R.id.rating_bar_red).setVisibility(View.GONE);
        } else
            setRatings(view, userRate==0?-1:userRate, averageRate);

        view.setTag(R.id.key_tag_id,rowId);
        view.setTag(R.id.key_tag_actionId,actionId);
        layout.addView(view);
    }

    /**
     * Walks only the direct children of outLayout. Only views built by addRatingBar carry
     * key_tag_id, and their ratings are re-read from ScheduleDAO. Called from both tasks'
     * onPostExecute, after the rating data is stored.
     */
    private void updateRateViews() {
        if(outLayout == null)
            return;
        if(outLayout.getChildCount() == 0)
            return;

        for(int i=0;i<outLayout.getChildCount();i++){
            if(outLayout.getChildAt(i).getTag(R.id.key_tag_id)!=null){
                String rowId = (String) outLayout.getChildAt(i).getTag(R.id.key_tag_id);
                String tag_actionId = (String) outLayout.getChildAt(i).getTag(R.id.key_tag_actionId);
                setRatings(outLayout.getChildAt(i), ScheduleDAO.getMyRating(tag_actionId,rowId), ScheduleDAO.getAvgRating(tag_actionId,rowId));
            }
        }
    }

    /**
     * A user rating above 0 shows the normal bar with that rating. Otherwise an average above 0
     * shows the red bar with the average. Otherwise an empty normal bar is shown. Example: user 0
     * and average 3.5 shows the red bar at 3.5.
     */
    private void setRatings(View layout, float userRate, float averageRate){
        if(layout==null)
            return;
        final RatingBar ratingBar= (RatingBar) layout.findViewById(R.id.rating_bar);
        final RatingBar ratingBarRed= (RatingBar) layout.findViewById(R.id.rating_bar_red);
        if(ratingBar.getVisibility()==View.GONE && ratingBarRed.getVisibility()==View.GONE)
            return;
        if(userRate>0)
        {
            ratingBar.setRating(userRate);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBarRed.setVisibility(View.GONE);
        } else {
            if(averageRate>0){
                ratingBarRed.setRating(averageRate);
                ratingBar.setVisibility(View.GONE);
                ratingBarRed.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBarRed.setVisibility(View.GONE);
            }
        }

        // Setting a listener replaces the previous one, so repeated refreshes do not stack
        // listeners. The action id is read from the parent's tag, so the bar must stay a direct
        // child of the view tagged in addRatingBar.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar _ratingBar, float rating, boolean fromUser) {
                System.out.println("RATE:"+ratingBar.getRating()+", "+ratingBarRed.getRating());
                // Ratings set from code arrive with fromUser false and are not posted.
                if(fromUser)
                    new PostRatingTask().execute(String.valueOf(featureId), CustomFieldsFragment.this.rowId, ratingBar.getRating() + "", (String) ((View) _ratingBar.getParent()).getTag(R.id.key_tag_actionId));
            }
        });
        ratingBarRed.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar _ratingBar, float rating, boolean fromUser) {
                // A touch on the average bar switches to the normal bar, carrying the touched
                // value. That setRating call reaches the other listener with fromUser false, so
                // only this listener posts.
                ratingBar.setVisibility(View.VISIBLE);
                ratingBarRed.setVisibility(View.GONE);
                ratingBar.setRating(ratingBarRed.getRating());
                System.out.println("RATE:RED:"+ratingBar.getRating()+", "+ratingBarRed.getRating());
                if(fromUser)
                    new PostRatingTask().execute(String.valueOf(featureId), CustomFieldsFragment.this.rowId, ratingBar.getRating() + "", (String) ((View) _ratingBar.getParent()).getTag(R.id.key_tag_actionId));
            }
        });
    }

    /**
     * Takes featureId, rowId, rating and actionId in that order. A 200 response stores the
     * returned rating data. No response stores the rating offline with its arguments ordered row,
     * action, rating. Any other response stores nothing.
     */
    private class PostRatingTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject jsonObject = AccountsAPI.postRatingInfo(getContext(), params[0], params[1], params[2], params[3]);
                if(jsonObject!=null){
                    if(jsonObject.optInt("code")==200){

                        JSONArray array = jsonObject.optJSONArray("data");
                        CommonsDAO.insertRatingData(array, false);
                    }
                } else {
                    // no response: keep the rating for a later sync
                    CommonsDAO.insertRatingOfflineData(params[1], params[3], params[2]);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Refreshes on the UI thread even after a failure, so the bars show whatever the local
            // store now holds.
            updateRateViews();
        }
    }

    /**
     * Fetches ratings for the featureId and rowId pair. A JSONRPCException yields null, which
     * skips the update.
     */
    private class CheckRatedTask extends AsyncTask<String, Void, JSONObject> {

        private Activity activity;

        CheckRatedTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                return AccountsAPI.getRatingInfo(params[0], params[1]);
            } catch (JSONRPCException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Skips the work when the activity is gone or finishing, or when the task was
            // cancelled.
            if(activity==null || activity.isFinishing() || isCancelled())
                return;

            if(jsonObject!=null && jsonObject.optInt("code")==200 && jsonObject.has("data")){
                JSONArray array = jsonObject.optJSONArray("data");
                if(array!=null && array.length()>0)
                    CommonsDAO.insertRatingData(array,false);
                // Runs for any 200 response with a "data" key, even if the array is empty, so the
                // bars reflect the local store.
                updateRateViews();
            }
        }
    }

}
