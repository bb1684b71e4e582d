/*
 * Loads the module's video list through a Loader into a sticky-header list and handles taps and
 * long presses on its rows. onActivityCreated reads the feature id, sets the empty view, attaches
 * listeners and starts a first load sorted by title; the activity later calls load(true, bundle)
 * with search text and sort flag. Each finished load builds a new adapter, records column indexes
 * in public static fields, and enables the activity's sort control only when rows came back. A tap
 * plays the video through the activity; a long press, when sharing is on, opens the share screen.
 */
package com.ralnevel.android.eventedge.videos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Initial sort, 0 (by title); the activity also starts its sort control here.
     */
    public static final int SORT_MODE = VideoListFragment.BY_TITLE;
    public static final int BY_TITLE = 0;
    public static final int BY_CREATED = 1;
    public static final int BY_CATEGORY = 2;
    private static final String GROUP_BY = "group_by";
    private static final String CREATED_DATE = "created";
    private static final String IMAGE = "video_screen";
    private static final String VIDEO_TITLE = "video_title";
    public static String TAG = "VideoListFragment";
    /**
     * Column indexes of the latest cursor, set in onLoadFinished and shared by every instance.
     */
    public static int COLUMN_IMAGE;
    public static int COLUMN_TITLE;
    public static int COLUMN_CREATED;
    static final int LOADER_ID = 1;
    public VideoListStickyListHeaderAdapter listAdapter;
    private StickyListHeadersListView stickyList;
    public int sortBy;
    private VideosVO videosVO;

    private VideoListActivity videolistactivity;
    private LinearLayout emptyView;
    private TextView e_textView;
    private ImageView e_imageView;
    private int featureId = 6;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        emptyView = (LinearLayout)view.findViewById(R.id.empty);
        e_imageView = (ImageView)emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView)emptyView.findViewById(R.id.txt_err);

        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        // The list shows this view whenever its adapter has no rows.
        stickyList.setEmptyView(emptyView);
        return view;
    }

    private void setEmptyViewToListFragment(String message, int resId) {

        e_imageView.setImageResource(resId);
        e_textView.setText(message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            if(getArguments().containsKey("extra_feature_id")){
                featureId = getArguments().getInt("extra_feature_id");

            }
        }
        init();
        setListeners();
        setAllViews();
    }

    void init() {
        videolistactivity = (VideoListActivity) getActivity();
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId,getString(R.string.no_entries)), R.drawable.blank_video_indicator);
    }

    public void setListeners() {
        // Long press to share is only wired when the feature has sharing.
        if (CommonsDAO.isHasSharing(featureId)) {
            stickyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Cursor data = listAdapter.getCursor();
                        // Moves to the pressed row by stepping from the first: position 3 lands on
                        // the fourth row. Its _ID loads the full video for its title.
                        data.moveToFirst();
                        data.move(position);
                        videosVO = VideosDAO.getVideoVO(Long.parseLong(data.getString(data.getColumnIndex(BaseColumns._ID))));
                        shareVideo(id, (NetworkImageView) view.findViewById(R.id.iv_screen));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true keeps the long press from also firing a tap.
                    return true;
                }
            });
        }
        stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's row id is passed as the video id.
                VideoListActivity.onPlayVideo(getActivity(), id, featureId);
            }
        });
    }

    void setAllViews() {
        Bundle arg = new Bundle();
        // First load uses the title sort and no search text.
        arg.putInt("sortFlag", SORT_MODE);
        arg.putInt("extra_feature_id", featureId);
        load(false, arg);
    }

    public void load(boolean restart, Bundle bundle) {
        try {
            if (restart) {
                // restartLoader drops the old loader so the new bundle takes effect; forceLoad
                // starts loading at once in both branches.
                getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
            }
        } catch (Exception e) {
            // Failures are only printed; the list keeps what it showed.
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        // Kept so onLoadFinished gives the adapter the sort that produced the cursor.
        sortBy = arg.getInt("sortFlag");

        return VideosDAO.getVideoList(getActivity(), arg);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A fresh adapter replaces the previous one on every finished load.
        initAdapter();
        if (data.getCount() == 0) {
            ((VideoListActivity) getActivity()).getSearchView().setSortEnable(false);
        } else {
            ((VideoListActivity) getActivity()).getSearchView().setSortEnable(true);
        }
        VideoListFragment.COLUMN_TITLE = data.getColumnIndex(VIDEO_TITLE);
        VideoListFragment.COLUMN_CREATED = data.getColumnIndex(CREATED_DATE);
        VideoListFragment.COLUMN_IMAGE = data.getColumnIndex(IMAGE);
        // getColumnIndex gives -1 when the query has no group_by column.
        int groupColumn = data.getColumnIndex(GROUP_BY);
        listAdapter.setSortBy(sortBy);
        listAdapter.setGroupBy(groupColumn);
        listAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader is reset.
        listAdapter.changeCursor(null);
    }

    private void initAdapter() {
        listAdapter = new VideoListStickyListHeaderAdapter(getActivity(), null, videolistactivity.imageUrl);
        stickyList.setAdapter(listAdapter);
    }

    /**
     * With custom sharing the configured text is used as is; otherwise it fills the last slot of
     * the share string after the title and the first part's URL. A BitmapDrawable thumbnail is
     * saved under a fixed name and its path sent with the text to the social post screen.
     */
    private void shareVideo(long videoId, final NetworkImageView imageView) {

        ArrayList<VideoPartVO> parts = VideosDAO.getParts(videoId);
        String sharingText = CommonsDAO.getSharingText(featureId, videoId + "");
        if (!CommonsDAO.isSharingTypeCustom()) {
            sharingText = getString(R.string.social_share_video, videosVO.getTitle(), parts.get(0).getVideoURL(), sharingText);
        }
        Bitmap bitmap = null;
        if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
            if (bitmapDrawable != null) {
                bitmap = bitmapDrawable.getBitmap();
            }

        }
        Bundle extras = new Bundle();
        extras.putInt("extra_feature_id", featureId);
        extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        extras.putString("arg_message", sharingText);
        extras.putString("arg_bitmap_path", CommonUtil.saveImageInSdCard(bitmap, "default_share_image_name"));
        startActivity(SocialStreamPostActivity.getSocialShareIntent(getActivity(), extras));

    }

}
