/*
 * Shows a downloadable venue map image with tappable pins, a detail popup for the chosen pin and
 * an optional category filter. When the activity is created, the fragment reads its arguments,
 * binds views, looks up the map record and loads the image. The image comes from the app files
 * directory, or is downloaded first and then reloaded through the handler. PhotoViewAttacher
 * supplies zoom and pan; its matrix changes are copied into mapView, and taps are converted to
 * image pixels for pin hit-testing. Categories load through a LoaderManager cursor into a
 * MultiChoiceDialog, whose selection reloads the pins.
 */
package com.ralnevel.android.eventedge.maps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.localbitmap.DownloadFileToSD;
import com.ralnevel.android.ui.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class InteractiveImageFragment extends BaseFragment implements DownloadFileToSD.Callback, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Message codes posted to handler; arg1 always carries the map id, and for progress arg2
     * carries the percentage.
     */
    private static final int MSG_MAP_DOWNLOADED = 1;
    private static final int MSG_MAP_LOADING_FAIL = 2;
    private static final int MSG_MAP_PROGRESS = 3;
    private FragmentActivity activity;
    private PhotoViewAttacher mAttacher;
    private InteractiveImageMap mapView;
    /**
     * Decoded map bitmap, kept so onDestroy can recycle it.
     */
    private Bitmap _bitmap;
    private ProgressBar progressMapLoading;
    private View btnTryAgain;
    /**
     * featureId, mapId and defaultMapPinId stay 0 when the matching argument key is absent.
     */
    private int featureId;
    private int mapId;
    private MapVO mapVO;
    /**
     * Pin to open automatically once the image is shown; 0 means none, and showDefaultMapPin
     * resets it to 0 so it opens only once.
     */
    private int defaultMapPinId;
    /**
     * Stays null until the category loader delivers its first cursor, so the category button does
     * nothing before then.
     */
    private MultiChoiceDialog multiChoiceDialog;
    // locations popup
    private View lytLocationDetail, lytLocationDetailContent, txtSeeDetail;
    private TextView txtName, txtDesc;
    private RoundedImageView ivPopup;
    private FloatingActionButton fabCategory;
    private TextView textCatCountBadge;
    private int categoryCount;
    /**
     * Current category selection string; starts null, is compared with the dialog's string to
     * detect changes, and is sent to the pin loader as "catIds".
     */
    private String selectedCatIds = null;
    /**
     * Replaced by mapId in loadData when the map has categories, so each map gets its own loader
     * slot.
     */
    private int LOADER_ID = 51;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so the layout root's own layout params are not applied.
        return inflater.inflate(R.layout.interactive_image_layout, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters: arguments must be read before loadData uses mapId, and views must be
        // bound before loadData shows or hides the category button. prepareAttacher can run after
        // loadData because the image task's onPostExecute, which calls mAttacher.update, is posted
        // to the main thread and runs only after this method returns.
        activity = getActivity();
        handleIntentExtras();
        findAllViews();
        loadData();
        prepareAttacher();
        handleBackEvent();
    }


    private void handleIntentExtras() {
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("extra_feature_id")) {
                featureId = extras.getInt("extra_feature_id");
            }
            if (extras.containsKey("mapId")) {
                mapId = extras.getInt("mapId");
            }
            if (extras.containsKey("mapPinId")) {
                defaultMapPinId = extras.getInt("mapPinId");
            }
        }
    }

    private void findAllViews() {
        // Not null here because onCreateView has already returned the inflated layout.
        View view = getView();
        btnTryAgain = view.findViewById(R.id.btnTryAgain);
        GraphicsUtil.setDefaultSelector(btnTryAgain);
        btnTryAgain.setOnClickListener(this);

        lytLocationDetail = view.findViewById(R.id.lytLocationDetail);
        lytLocationDetailContent = view.findViewById(R.id.lytLocationDetailContent);

        mapView = (InteractiveImageMap) view.findViewById(R.id.mapView);
        mapView.setOnClickListener(this);
        progressMapLoading = (ProgressBar) view.findViewById(R.id.progressMapLoading);
        progressMapLoading.setIndeterminate(false);

        // Location Detail Popup
        txtName = (TextView) view.findViewById(R.id.txtName);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        ivPopup = (RoundedImageView) view.findViewById(R.id.ivPopup);
        txtSeeDetail = view.findViewById(R.id.txtSeeDetail);
        // setOnClickListener marks the view clickable even with a null listener, so taps on the
        // popup are consumed instead of falling through to the map.
        lytLocationDetail.setOnClickListener(null);// to avoid complete image click event
        // when full transparent part of placed click
        txtSeeDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailPopup();
                // Tags are written by setMapPinDetail for the pin shown; this local featureId
                // shadows the fragment field.
                int featureId = Integer.parseInt(v.getTag(R.id.key_tag_feature_id).toString());
                // Feature 1 opens the schedule filtered by this location id; any other feature
                // opens its generic detail screen for the row.
                if (featureId == 1) {//agenda/session
                    int locationId = Integer.parseInt(v.getTag(R.id.key_tag_row_id).toString());
                    Intent intent = new Intent(activity, ScheduleActivity.class);
                    intent.putExtra("agenda", true);
                    intent.putExtra("sortmode", 2);
                    intent.putExtra("ARG_LOCATION_ID", String.valueOf(locationId));
                    intent.putExtra("showBack", true);
                    startActivity(intent);
                } else {
                    int rowId = Integer.parseInt(v.getTag(R.id.key_tag_row_id).toString());
                    ModuleUtil.openDetail(activity, featureId, rowId, true);
                }
            }
        });

        fabCategory = (FloatingActionButton) view.findViewById(R.id.fabCategory);
        textCatCountBadge = (TextView) view.findViewById(R.id.textCatCountBadge);
        fabCategory.setOnClickListener(this);
    }

    private void loadData() {
        // With no map record nothing is loaded, and the views stay in their layout defaults.
        mapVO = MapDAO.getMap(mapId);
        if (mapVO == null) {
            return;
        }
        requestToSetImage();

        // The category button appears only when at least one category is assigned; the loader then
        // receives the fragment arguments, which hold the feature and map ids.
        categoryCount = MapDAO.getAssignedCategoryCount(featureId, mapId);
        if (categoryCount > 0) {
            fabCategory.setVisibility(View.VISIBLE);

            LOADER_ID = mapId;
            // loadCategories
            loadCategories(getArguments());
        } else {
            fabCategory.setVisibility(View.GONE);
            textCatCountBadge.setVisibility(View.GONE);
        }
    }

    private void requestToSetImage() {
        try {
            // Also reached from the handler after a download finishes, when the fragment may
            // already be detached.
            if (activity == null || !isAdded()) {
                return;
            }
            // The local copy is named after the map's image field inside the app files directory.
            // If it exists it is decoded in the background. Otherwise a download thread writes it
            // to the same path and reports to this fragment, and a successful download calls back
            // here, which then finds the file.
            final File file = new File(activity.getFilesDir() + "/" + mapVO.getImg());
            if (file.exists()) {
                new ReadLocalFileTask(mapId, file, activity).execute();
            } else {
                new Thread(new DownloadFileToSD(mapId,
                        UrlUtil.EE_BASE_URL + getString(R.string.url_map) + mapVO.getImg(), file.getPath(), this))
                        .start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments for mapView.loadMap, which reloads the pins for this feature, map and category
     * selection.
     */
    private Bundle getBundleForMapPins() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_feature_id", featureId);
        bundle.putInt("mapId", mapId);
        bundle.putString("catIds", selectedCatIds);
        return bundle;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Retry hides the button, shows the progress bar again and repeats the local check or
            // download.
            case R.id.btnTryAgain:
                btnTryAgain.setVisibility(View.GONE);
                progressMapLoading.setVisibility(View.VISIBLE);
                requestToSetImage();
                break;
            case R.id.fabCategory:
                if (multiChoiceDialog == null)
                    break;
                multiChoiceDialog.setSelectedCategories(selectedCatIds);
                multiChoiceDialog.show(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pins reload only when the selection string differs from the stored one;
                        // a null stored value always counts as a change. The badge reads its count
                        // from the dialog, so updating it before selectedCatIds is assigned does
                        // not matter.
                        if (!multiChoiceDialog.getSelectionString().equals(selectedCatIds)) {// if change found
                            showHideCatCountBadge();
                            selectedCatIds = multiChoiceDialog.getSelectionString();
                            mapView.loadMap(getBundleForMapPins());

                            mapView.invalidate();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownload(boolean isSuccessfully, int mapId, String localPath, String url) {
        if (isSuccessfully) {
            Message message = new Message();
            message.what = MSG_MAP_DOWNLOADED;
            message.arg1 = mapId;
            handler.sendMessage(message);

        } else {
            Message message = new Message();
            message.what = MSG_MAP_LOADING_FAIL;
            message.arg1 = mapId;
            handler.sendMessage(message);
        }

    }

    @Override
    public void onProgress(int mapId, int progress) {
        Message message = new Message();
        message.what = MSG_MAP_PROGRESS;
        message.arg1 = mapId;
        message.arg2 = progress;
        handler.sendMessage(message);
    }

    /**
     * Created with the fragment, so it runs messages on that thread's looper, the main thread for
     * a fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                // Success re-enters requestToSetImage, which now finds the downloaded file and
                // decodes it.
                case MSG_MAP_DOWNLOADED:
                    requestToSetImage();
                    break;
                case MSG_MAP_LOADING_FAIL:
                    // Failure hides the map and progress bar and offers the retry button.
                    mapView.setVisibility(View.GONE);
                    progressMapLoading.setVisibility(View.GONE);
                    btnTryAgain.setVisibility(View.VISIBLE);

                    break;
                case MSG_MAP_PROGRESS:
                    progressMapLoading.setProgress(m.arg2);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs after the image is set; the 250 ms delay lets the new image and attacher settle before
     * centring on the pin. Clearing defaultMapPinId stops later reloads from reopening the same
     * pin.
     */
    private void showDefaultMapPin() {
        if (defaultMapPinId != 0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    mapView.centerAndShowArea(defaultMapPinId);
                    loadSelectedPin(defaultMapPinId);
                    defaultMapPinId = 0;
                }
            }, 250);
        }
    }

    /**
     * PhotoViewAttacher reports taps as fractions of the displayed image, so they are scaled by
     * the drawable's bounds into image pixels. For example, x = 0.25 on a 2000 px wide image gives
     * 500.
     */
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            Rect bounds = mapView.getDrawable().getBounds();

            float viewWidth = bounds.width();
            float viewHeight = bounds.height();
            float xPercent = x * viewWidth;
            float yPercent = y * viewHeight;

            mapView.onScreenTapped((int) xPercent, (int) yPercent);
        }
    }

    /**
     * If a popup is already up, it slides down first and the new content is filled in and shown
     * only when that animation ends, so the text never changes while visible. An unknown location
     * id shows a "no location" message instead.
     */
    private void loadSelectedPin(int locationId) {
        final MapPinDetailVO mapPinDetail = MapDAO.getMapPinDetail(locationId);
        if (mapPinDetail != null) {
            if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pull_down);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setMapPinDetail(mapPinDetail);
                        showDetailPopup();
                    }
                });
                lytLocationDetail.startAnimation(animation);
                lytLocationDetail.setVisibility(View.GONE);
            } else {
                setMapPinDetail(mapPinDetail);
                showDetailPopup();
            }
        } else {
            showMessage(activity, R.string.venuemap_noloc);
        }
    }

    /**
     * The see-detail link starts hidden and is shown only when there is something to open. For
     * feature 1 the description is replaced by the session count at this location, and the link
     * appears only if that count is above zero. For feature 8 the link appears only if the
     * exhibitor row exists. Other features never show it.
     */
    private void setMapPinDetail(final MapPinDetailVO mapPinDetail) {
        if (mapPinDetail != null) {
            txtName.setText(mapPinDetail.getTitle());
            if (!TextUtils.isEmpty(mapPinDetail.getDescription())) {
                txtDesc.setText(mapPinDetail.getDescription());
                txtDesc.setVisibility(View.VISIBLE);
            } else {
                txtDesc.setVisibility(View.GONE);
            }

            txtSeeDetail.setVisibility(View.GONE);
            if (mapPinDetail.getFeatureId() == 1) {
                int sessionCount = ScheduleDAO.getAgendaCountByLocId(mapPinDetail.getRowId());
                if (sessionCount > 0) {
                    txtSeeDetail.setVisibility(View.VISIBLE);
                    txtDesc.setText(getString(R.string.sessions_count, sessionCount));
                    txtDesc.setVisibility(View.VISIBLE);
                } else {
                    txtDesc.setVisibility(View.GONE);
                }
            } else if (mapPinDetail.getFeatureId() == 8) {
                if (ModuleUtil.checkDetailExist("event_exhibitors", "exhibitor_id", mapPinDetail.getRowId(),
                        featureId)) {
                    txtSeeDetail.setVisibility(View.VISIBLE);
                }
            }

            ivPopup.setDefaultImageResId(R.drawable.map_popup_img_default);
            ivPopup.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.url_map_popup_icon)
                    + mapPinDetail.getIcon(), EventEdgeApplication.mImageLoader);

            // These tags are what the see-detail click handler parses to choose the screen to
            // open.
            txtSeeDetail.setTag(R.id.key_tag_feature_id, mapPinDetail.getFeatureId());
            txtSeeDetail.setTag(R.id.key_tag_row_id, mapPinDetail.getRowId());

            int defaultBorderColor = Color.LTGRAY;
            // The pin's outline colour falls back to light grey when it cannot be parsed, and is
            // applied as a 2 dp stroke on the popup background.
            int borderColor = GraphicsUtil.parseColor(mapPinDetail.getOutlineColor(), defaultBorderColor);
            GradientDrawable drawable = (GradientDrawable) lytLocationDetailContent.getBackground();
            int borderWidth = DeviceUtil.convertDpToPixel(2f, activity);
            drawable.setStroke(borderWidth, borderColor);
        }
    }

    private void showDetailPopup() {
        if (lytLocationDetail != null) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pull_up);
            lytLocationDetail.startAnimation(animation);
            lytLocationDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only while the popup is visible, so repeated calls, such as from a missed tap and then
     * back, are harmless.
     */
    protected void hideDetailPopup() {
        if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pull_down);
            lytLocationDetail.startAnimation(animation);
            lytLocationDetail.setVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the loader; later calls restart it with the new bundle. Both branches
     * call forceLoad so the query always runs. Errors are only printed.
     */
    public void loadCategories(Bundle bundle) {
        try {
            Loader categoryLoader = getLoaderManager().getLoader(LOADER_ID);
            if (categoryLoader == null) {
                categoryLoader = getLoaderManager().initLoader(LOADER_ID, bundle, this);
                categoryLoader.forceLoad();
            } else {
                categoryLoader = getLoaderManager().restartLoader(LOADER_ID, bundle, this);
                categoryLoader.forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the bundle passed to loadCategories, carrying the feature and map ids.
        return MapDAO.getAssignedCategories(activity, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A fresh dialog is built for every cursor, preselecting the current selection so a reload
        // keeps the user's choice.
        multiChoiceDialog = new MultiChoiceDialog(activity, cursor, "category_name", "_id", selectedCatIds);
        multiChoiceDialog.setTitle(getString(R.string.choose_category));
        showHideCatCountBadge();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The badge is hidden when all or none of the categories are selected, which both mean an
     * unfiltered map. For example, with 5 categories and 2 checked it shows "2".
     */
    private void showHideCatCountBadge() {
        int checkCount = multiChoiceDialog.getSelectedCount();
        if (checkCount == categoryCount || checkCount == 0) {// all
            textCatCountBadge.setVisibility(View.GONE);
        } else {
            textCatCountBadge.setText(String.valueOf(checkCount));
            textCatCountBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The share text comes from CommonsDAO for this map id. Unless the sharing type is custom, it
     * is wrapped in the venue-map template with the map title. The current map bitmap, if any, is
     * saved to storage and only its path is passed to the post screen.
     */
    protected void shareMap() {
        String customMessage = CommonsDAO.getSharingText(49, String.valueOf(mapId));
        if (!CommonsDAO.isSharingTypeCustom() && mapVO != null) {
            customMessage = getString(R.string.social_share_venue_maps, mapVO.getTitle(), customMessage);
        }
        Bitmap imageBitmap = null;
        if (mapView.getDrawable() != null && mapView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) mapView.getDrawable();
            if (drawable != null) {
                imageBitmap = drawable.getBitmap();
            }
        }
        Bundle args = new Bundle();
        args.putInt("extra_feature_id", featureId);
        args.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        args.putString("arg_message", customMessage);
        args.putString("arg_bitmap_path", CommonUtil.saveImageInSdCard(imageBitmap,
                "default_share_image_name"));
        startActivity(SocialStreamPostActivity.getSocialShareIntent(activity, args));
    }

    /**
     * Decodes the cached map file off the main thread, then installs it in mapView and refreshes
     * the attacher.
     */
    private class ReadLocalFileTask extends AsyncTask<Void, Void, Bitmap> {

        private int mapId;
        private Context context;
        private File file = null;

        ReadLocalFileTask(int mapId, File file, Context context) {
            this.context = context;
            this.mapId = mapId;
            this.file = file;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            synchronized (ReadLocalFileTask.this) {
                try {
                    bitmap = decodeFile();
                } catch (Exception ex) {

                }
            }

            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any open bubble before the image is replaced.
            mapView.clearBubble();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result also follows a failed decode, where decodeFile has deleted the file,
            // so the retry button downloads it again.
            if (bitmap == null) {
                Message message = new Message();
                message.what = MSG_MAP_LOADING_FAIL;
                message.arg1 = mapId;
                handler.sendMessage(message);
            } else {
                // A cancelled task must not touch the views.
                if (isCancelled())
                    return;
                mapView.setVisibility(View.VISIBLE);
                progressMapLoading.setVisibility(View.GONE);
                mapView.setImageBitmap(bitmap);
                mapView.loadMap(getBundleForMapPins());

                // Lets the attacher recompute its matrix for the new drawable; the resulting
                // matrix change also refreshes mapView's scroll and scale fields.
                mAttacher.update();
                mapView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade));
                _bitmap = bitmap;
                // Once detached there is no activity for the delayed pin display, so it is
                // skipped.
                if (getActivity() == null) {
                    return;
                }
                showDefaultMapPin();
            }
        }

        private Bitmap decodeFile() {
            File f = file;
            try {
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // The pixel budget is the device's available memory divided by 200.
                int freeMemory = (int) (memoryInfo.availMem / 200);

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeStream(new FileInputStream(f), null, o);
                // grow the sample size until the pixel count fits the memory budget
                int scale = 1;
                // The loop stops at the first scale whose reduced pixel count fits the budget, and
                // the decode below then uses one less than that. For example, a 4000x3000 image
                // (12,000,000 px) with a 4,000,000 budget stops at scale 2 (3,000,000 px), so it
                // is decoded with inSampleSize 1.
                while ((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) > freeMemory) {
                    scale++;
                }
                Bitmap b;
                if (scale > 1) {
                    scale--;
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
                } else {
                    b = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
                }
                // An undecodable file is deleted so the next attempt downloads it afresh.
                if (b == null) {
                    if (f.exists()) {
                        f.delete();
                    }
                } else {
                    Log.d("TAG", "Scale:" + scale + b.getWidth() + ", height: " + b.getHeight());
                }
                System.gc();
                return b;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.gc();
            return null;
        }

    }

    private void prepareAttacher() {
        // The map starts centred at its natural size, can zoom out to 0.3x, and pin taps open or
        // close the popup.
        mAttacher = new PhotoViewAttacher(mapView);
        mAttacher.setScaleType(ImageView.ScaleType.CENTER);
        mAttacher.setMinScale(0.3f);
        mAttacher.setZoomable(true);
        mapView.addOnImageMapClickedHandler(new InteractiveImageMap.OnImageMapClickedHandler() {

            @Override
            public void onImageMapClicked(int locationId) {
                loadSelectedPin(locationId);
            }

            @Override
            public void onMissedClicked() {
                hideDetailPopup();
            }

            @Override
            public void onBubbleClicked(int id) {
                // do nothing
            }
        });

        // Keeps mapView's copy of the visible rectangle and scale current for its pin drawing and
        // hit-testing.
        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
        // Any zoom closes the bubble, whose position would no longer match the map.
        mAttacher.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                mapView.hideBubble();
            }
        });
        mapView.setAttacher(mAttacher);
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        /**
         * Copies the displayed image's size and offset in view pixels, plus the attacher's scale.
         * The same scale is used for both axes because the attacher zooms uniformly.
         */
        @Override
        public void onMatrixChanged(RectF rect) {
            mapView.mExpandWidth = (int) rect.width();
            mapView.mExpandHeight = (int) rect.height();
            mapView.mScrollLeft = rect.left;
            mapView.mScrollTop = rect.top;
            mapView.mResizeFactorX = mAttacher.getScale();
            mapView.mResizeFactorY = mAttacher.getScale();

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Hides the popup when the fragment becomes invisible in its container while currently on
        // screen.
        if (isVisible() && !isVisibleToUser) {
            hideDetailPopup();
        }
    }

    private void handleBackEvent() {
        // The view must be focusable and focused to receive key events. Back first closes the
        // popup and bubble; a second press finishes the activity. Only ACTION_DOWN is consumed,
        // and other keys fall through.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
                            hideDetailPopup();
                            mapView.hideBubble();
                        } else {
                            activity.finish();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Frees the decoded map's pixels and releases the attacher when the fragment is destroyed.
        if (_bitmap != null) {
            _bitmap.recycle();
        }
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
        super.onDestroy();
    }
}
