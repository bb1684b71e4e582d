/*
 * Backs the photo grid with a JSONArray of photo objects. Each cell is an ImageView whose height
 * is one third of the screen width. It loads base URL + thumbs path + the item's "image" field
 * through the app-wide image loader, with a grey placeholder. When type is 1, each cell also shows
 * a cancel icon that calls the fragment's removePhoto with that item's "photo_id". The list is
 * swapped with setList, which notifies the grid.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdapters extends BaseAdapter {

    private JSONArray list;

    private LayoutInflater inflater;

    private String image;

    private AllPhotosFragment  callback;

    private String imageUrl;

    private Drawable placeHolder;


    /**
     * Full screen width in pixels, read once from the default display in the constructor.
     */
    private int type,width;

    public GridAdapters(Context context, JSONArray list, int type, AllPhotosFragment  callback) {
        this.callback = callback;
        this.list = list;
        this.type=type;
        inflater = LayoutInflater.from(context);
        imageUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.url_photostream_thumbs);
        placeHolder = context.getResources().getDrawable(R.drawable.shape_flat_gray_light);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;
    }

    /**
     * Returns the adapter's own instance, so callers that change it (as onActivityResult does)
     * change what the grid shows.
     */
    public JSONArray getList(){
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.length();
    }

    @Override
    public Object getItem(int position) {
        return list.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every element must be a JSONObject; its "photo_id" is read as a long.
        return ((JSONObject)list.opt(position)).optLong("photo_id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.photostream_grid_item,null);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.imgCancel = (ImageView)view.findViewById(R.id.imageCancel);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Set on every bind, so recycled cells also get it; a 1080-pixel-wide screen gives
        // 360-pixel-high thumbnails.
        viewHolder.imageView.getLayoutParams().height = width/3;

        if(type==1){
            viewHolder.imgCancel.setVisibility(View.VISIBLE);
            // The position is stored in the tag so the one shared listener knows which item was
            // tapped; recycled cells are retagged on each bind.
            viewHolder.imgCancel.setTag(position);
            viewHolder.imgCancel.setOnClickListener(clickListener);
        }else{
            viewHolder.imgCancel.setVisibility(View.GONE);
        }

        image = ((JSONObject) list.opt(position)).optString("image");
        // With no image name the placeholder is set directly, which also clears any old thumbnail
        // on a recycled cell.
        if (!TextUtils.isEmpty(image)) {
            EventEdgeApplication.mImageLoader.get(imageUrl + image, viewHolder.imageView, placeHolder);
        } else {
            viewHolder.imageView.setImageDrawable(placeHolder);        }

        return view;
    }

    class ViewHolder{
        private ImageView imageView,imgCancel;
    }

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position=(int)v.getTag();
            callback.removePhoto(list.optJSONObject(position).optString("photo_id"));
        }
    };

}
