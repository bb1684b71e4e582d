/*
 * Shows a scrollable grid of photos loaded page by page from the photo service, either everyone's
 * photos or the user's own, chosen by the "phototype" argument. loadImages starts a
 * GetAllPhotoTask; on a 200 response parseResponse merges the page into the shared array, which is
 * then handed to GridAdapters. Scrolling to the bottom fetches the next page, using the last
 * item's "modified" value as the "before" parameter, and pull-to-refresh starts again from the
 * fixed start value. Tapping a photo opens PhotoStreamDetailActivity with the whole array, and
 * changes it sends back are written into the adapter's list. Removing a photo goes through a
 * confirm dialog and RemovePhotoTask, then asks the hosting PhotoStreamActivity to reload.
 */
package com.ralnevel.android.eventedge.photostream;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPhotosFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult when the detail screen is opened.
     */
    private static final int REQ_UPDATE = 100;

    /**
     * Photo JSON objects gathered across all pages so far. Its last element supplies the paging
     * cursor, and the whole array is sent to the detail screen. Null or empty means the next load
     * starts from the beginning.
     */
    private JSONArray array;

    private GridView gridView;

    /**
     * Only one fetch is meant to be in flight: loadImages cancels this task before starting a new
     * one, and a 200 response sets it back to null.
     */
    private GetAllPhotoTask allPhotosTask;
    private GridAdapters adapters;

    private ProgressBar progressBar;

    /**
     * isLoading is set by the scroll listener before a paging load and cleared when the response
     * arrives. isLastImageFetched is set when a page comes back with no photos, which blocks
     * further scroll loads; pull-to-refresh clears it.
     */
    private boolean isLoading, isLastImageFetched;

    private TextView headerStatus;

    private ErrorView errorView;

    private RetryErrorView retryErrorView;

    private LinearLayout loadinglayout;

    private Button mButtonTryagain;

    /**
     * Sent to the service as the photo type: 0 asks for all photos and any other value for the
     * user's own. A value of 1 also picks the "my photos" blank text and shows the remove buttons
     * in the adapter.
     */
    private int type;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the id between opening the confirm dialog and the tap on yes, because the dialog
     * listener reads it from here.
     */
    private String removePhotoId;

    private View loading;

    /**
     * Stores the type under "phototype". handleArguments reads it back, with 0 as the default.
     */
    public static AllPhotosFragment newInstance(int type) {

        AllPhotosFragment fragment = new AllPhotosFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("phototype", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AllPhotosFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout is given MATCH_PARENT params explicitly
        // below.
        View rootView = inflater.inflate(R.layout.photostream_grid, null);
        RelativeLayout mainlayout = (RelativeLayout) rootView.findViewById(R.id.root);
        mainlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadinglayout = (LinearLayout) rootView.findViewById(R.id.headerlayout);
        headerStatus = (TextView) rootView.findViewById(R.id.txt_headerstatus);
        loading = rootView.findViewById(R.id.loading);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mButtonTryagain = (Button) rootView.findViewById(R.id.btn_tryagain);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        errorView = (ErrorView) rootView.findViewById(R.id.errorView);
        retryErrorView = (RetryErrorView) rootView.findViewById(R.id.offlineView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handleArguments();
        init();
        setListners();
        setValues();

    }

    private void handleArguments() {
        if (getArguments() != null) {
            type = getArguments().getInt("phototype", 0);
        }
    }

    private void init() {
        adapters = new GridAdapters(getActivity(), new JSONArray(), type, this);
    }

    private void setListners() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while the full-screen progress bar shows the first load.
                // Otherwise paging is re-enabled, and loadImages, seeing isRefreshing, restarts
                // from the beginning.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                isLastImageFetched = false;
                loadImages();
            }
        });
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the offline view and loads again, starting from whatever the array
                // already holds.
                retryErrorView.hideError();
                showProgress();
                loadImages();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the whole array as a string plus the tapped position, so the detail screen
                // can page through the same photos.
                if (array != null && array.length() > 0) {
                    Intent detailIntent = new Intent(getActivity(), PhotoStreamDetailActivity.class);
                    detailIntent.putExtra("photoArray", array.toString());
                    detailIntent.putExtra("currentIndex", position);
                    detailIntent.putExtra("extra_feature_id", 32);
                    startActivityForResult(detailIntent, REQ_UPDATE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getSerializableExtra("likedJsonMap") != null) {
                @SuppressWarnings("unchecked")
                HashMap<Integer, String> LikedJsonMap = (HashMap<Integer, String>) data.getSerializableExtra("likedJsonMap");
                if (LikedJsonMap != null) {

                    //for updating adapter
                    JSONArray tempArray=adapters.getList();

                    try {

                        for (Map.Entry<Integer,String> entry: LikedJsonMap.entrySet()){
                            tempArray.put(entry.getKey(),new JSONObject(entry.getValue()));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (adapters != null) {
                        adapters.setList(tempArray);
                        adapters.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Chooses the blank-state text by type, then binds the adapter, shows the progress bar and
     * starts the first load before attaching the paging scroll listener.
     */
    private void setValues() {
        if (type == 1) {
            //my photos
            setErrorView(getString(R.string.blank_my_photos));
        } else {
            //all photos
            setErrorView(CommonsDAO.getModuleEmptyText(32, getString(R.string.blank_photos)));
        }

        GraphicsUtil.setDefaultSelector(mButtonTryagain);
        mButtonTryagain.setTextColor(ThemeUtil.getInstance().getControllerTextColor());
        gridView.setAdapter(adapters);
        showProgress();
        loadImages();
        gridView.setOnScrollListener(scrollListener);
    }


    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // check if list has reached the bottom of the list
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                // don't trigger while loading
                if (isLoading) {
                    return;
                }
                //don't trigger when refreshing
                if (refreshLayout.isRefreshing()) {
                    return;
                }
                //don't trigger when all the images are fetched
                if (isLastImageFetched) {
                    return;
                }

                isLoading = true;
                loadinglayout.setVisibility(View.VISIBLE);
                loadImages();
            }

        }
    };

    /**
     * Returns false for a null response, a non-200 code or any exception; in those cases isLoading
     * is left unchanged. A missing or empty "photos" array marks the last page. An empty array is
     * replaced by the page, which may be null when "photos" is missing. During a refresh the array
     * is replaced as well; otherwise the page is appended, so 20 held plus a page of 10 gives 30.
     */
    private boolean parseResponse(JSONObject resultJSon) {
        try {
            if (resultJSon == null || resultJSon.optInt("code") != 200) {
                return false;
            }
            final JSONArray newArray = resultJSon.optJSONArray("photos");
            if (newArray == null || newArray.length() == 0) {
                isLastImageFetched = true;
            }
            if (array == null || array.length() == 0) {
                array = newArray;
            } else {
                if (refreshLayout.isRefreshing()) {
                    array = null;
                    array = newArray;
                } else if (newArray != null && newArray.length() > 0) {
                    for (int i = 0; i < newArray.length(); i++) {
                        array.put(newArray.opt(i));
                    }
                }
            }
            isLoading = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Clear the current images and load them again from the service
     */

    public void reloadImages() {
        // Clearing the array makes loadImages send the start value instead of the cursor. The
        // adapter keeps its old list until the response arrives.
        array = new JSONArray();
        loadImages();
    }

    /**
     * Picks the "before" value. A refresh clears the array and sends the start value. A non-empty
     * array sends its last item's "modified" field. Otherwise the start value is sent. The type
     * goes as a string and is parsed back in doInBackground.
     */
    private void loadImages() {
        if (allPhotosTask != null) {
            allPhotosTask.cancel(true);
        }
        allPhotosTask = new GetAllPhotoTask();
        if (refreshLayout.isRefreshing()) {                 //fetch all photo first
            array = null;
            array = new JSONArray();
            allPhotosTask.execute("0000-00-00 00:00:00", String.valueOf(type));
        } else if (array != null && array.length() > 0) {
            allPhotosTask.execute(array.optJSONObject(array.length() - 1).optString("modified"), String.valueOf(type));
        } else {
            allPhotosTask.execute("0000-00-00 00:00:00", String.valueOf(type));
        }
    }

    private void showBlankView(boolean isBlank) {
        if (isBlank) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);

        }
    }

    /**
     * Remove the photo
     */
    public void removePhoto(String photoId) {
        // An empty id shows an error message and opens no dialog.
        if(TextUtils.isEmpty(photoId)){
            showMessage(getActivity(),R.string.photo_remove_error);
            return;
        }
        this.removePhotoId=photoId;

        // The confirm dialog is only offered when online; otherwise a no-internet message is
        // shown.
        if (NetworkUtil.isOnline(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.photo_delete_title)
                    .setMessage(R.string.dilaog_cinfrm_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new RemovePhotoTask().execute(removePhotoId);
                        }
                    })
                    .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            showMessage(getActivity(), R.string.err_msg_no_internet);
        }
    }

    /**
     * Shows a progress dialog while deleteMyPhoto runs. On code 200 it clears the array and calls
     * reloadImages on the host, which must be a PhotoStreamActivity for the cast to work. If the
     * fragment is detached, nothing is done.
     */
    private class RemovePhotoTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.msg_removing_photo));
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return PhotoStreamAPI.deleteMyPhoto(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            stopProgressDialog();
            if (result.optInt("code") == 200) {
                array = new JSONArray();
                ((PhotoStreamActivity) getActivity()).reloadImages();
                showMessage(getActivity(), R.string.photo_removed);
            } else {
                ErrorsDAO.showResponseError(getContext(), result, R.string.photo_delete_title);
            }
        }
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also makes the error view visible; the 200 branch of GetAllPhotoTask then shows or hides it
     * through showBlankView, depending on whether any photos are held.
     */
    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Fills the blank-state image and text inside errorView; showBlankView only toggles its
     * visibility.
     */
    private void setErrorView(String message) {
        ImageView img_blank = (ImageView) errorView.findViewById(R.id.img_blank);
        TextView txt_blank_message = (TextView) errorView.findViewById(R.id.txt_err);
        img_blank.setImageResource(R.drawable.blank_photo_indicator);
        txt_blank_message.setText(message);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the running fetch so no page is requested for a destroyed fragment.
        if (allPhotosTask != null) {
            allPhotosTask.cancel(true);
        }
    }

    /**
     * params[0] is the "before" value and params[1] the type as a string. Only the code is
     * returned, so the full response is kept in resultJSON for onPostExecute.
     */
    class GetAllPhotoTask extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJSON;

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJSON = PhotoStreamAPI.getAllPhotos(params[0], Integer.parseInt(params[1]));
            return resultJSON.optInt("code");
        }

        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // The spinners and footer are reset before the detached or cancelled check, so they
            // stop even when the result is dropped.
            hideProgress();
            refreshLayout.setRefreshing(false);
            loadinglayout.setVisibility(View.GONE);
            if (getActivity() == null || isCancelled()) {
                return;
            }
            isLoading = false;

            // With nothing shown yet, the grid is hidden and the retry view offered. With photos
            // already shown, they stay, and only a no-internet snackbar appears.
            if (code == -1) {

                errorView.setVisibility(View.GONE);
                if (array == null || array.length() == 0) {
                    gridView.setVisibility(View.GONE);
                    retryErrorView.setVisibility(View.VISIBLE);
                    loadinglayout.setVisibility(View.GONE);
                } else {
                    CommonUtil.showSnackbar(getActivity(), gridView, getString(R.string.err_msg_no_internet));

                }
            } else if (code == 200) {
                gridView.setVisibility(View.VISIBLE);
                if (parseResponse(resultJSON)) {
                    if (array == null) {
                        array = new JSONArray();
                    }
                    // setList already notifies the grid; a second notify is posted 200 ms later
                    // through handler.
                    adapters.setList(array);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapters.notifyDataSetChanged();
                        }
                    }, 200);
                } else {
                    gridView.setVisibility(View.GONE);
                    retryErrorView.setVisibility(View.VISIBLE);
                    retryErrorView.showError(R.drawable.blank_photo_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
                    loadinglayout.setVisibility(View.GONE);
                }
                // The finished task is cleared only on this 200 path; other codes leave the
                // reference in place.
                allPhotosTask = null;

                if (array == null || array.length() == 0) {
                    showBlankView(true);
                } else {
                    showBlankView(false);
                }
            } else {
                // For any other code, the retry view shows the response's error message, and the
                // grid's visibility is not changed.
                retryErrorView.showError(R.drawable.blank_photo_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
            }

        }
    }

}
