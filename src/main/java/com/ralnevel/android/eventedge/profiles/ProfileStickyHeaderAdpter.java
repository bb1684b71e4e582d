/*
 * Binds a cursor of profiles to a list whose rows are grouped under sticky section headers. The
 * caller passes the cursor and a base image URL, then sets each column index through the setters
 * before the list draws, since every bind reads the cursor by those indexes. getView moves the
 * cursor to the row, fills a recycled ViewHolder and derives a pending label and a connected icon
 * from the status column; getHeaderView and getHeaderId read the column chosen by setGroupBy to
 * label and group rows. changeCursor swaps in new data and asks the list to redraw.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class ProfileStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;

    private Cursor cursor;

    /**
     * Column positions in the cursor, not values; each is 0 until its setter runs, and id is the
     * column holding the profile id.
     */
    private int id, fnameIndex, lnameIndex, salutationIndex, typeIndex, companyIndex, imageIndex
            , groupIndex, nickNameIndex, responceNeededIndex , statusIndex;

    /**
     * Sort mode from the caller; getHeaderId computes the same id whatever its value.
     */
    private int sortBy = 1;
    /**
     * Cursor column index whose value both labels the headers and decides which rows share one.
     */
    private int groupBy;
    /**
     * Read once at construction from whether the "contact_swap" social feature is available; gates
     * the connected icon in every row.
     */
    private boolean showConnections;

    public ProfileStickyHeaderAdpter(Context context, Cursor cursor) {

        inflater = LayoutInflater.from(context);
        showConnections = CommonsDAO.isSocialFeatureAvailale("contact_swap");
    }

    private Context context;
    /**
     * Holds the base image URL followed by the current row's image part; baseUrlLength marks where
     * the base ends so each bind can cut back to it and reuse one builder.
     */
    private StringBuilder imageUrl;
    private int baseUrlLength = 0;

    ProfileStickyHeaderAdpter(Context context, Cursor cursor, int sortBy, String baseImageurl) {
        this.context = context;
        this.sortBy = sortBy;
        this.cursor = cursor;
        imageUrl = new StringBuilder(baseImageurl);
        baseUrlLength = baseImageurl.length();

        inflater = LayoutInflater.from(context);
        showConnections = CommonsDAO.isSocialFeatureAvailale("contact_swap");
    }

    public void setGroupBy(int groupBy) {
        this.groupBy = groupBy;
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public int getCount() {
        // Reports zero for a null or empty cursor, since moveToFirst fails when there are no rows.
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the shared cursor positioned at the row, so the caller must read it before
        // anything moves the cursor again.
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {

        // Without a cursor the position itself is returned; otherwise the id column read as a
        // long.
        if (cursor == null) {
            return position;
        }
        cursor.moveToPosition(position);
        return cursor.getLong(id);
    }


    /**
     * Caches a row's views and reusable char buffers, so recycled rows need no new view lookups
     * and most text columns are copied without building a String.
     */
    class ViewHolder {

        CharArrayBuffer salutationBuffer = new CharArrayBuffer(100),
                firstNameBuffer = new CharArrayBuffer(128),
                jobBuffer = new CharArrayBuffer(128),
                companyBuffer = new CharArrayBuffer(128),
                profileBuffer = new CharArrayBuffer(100);

        CustomTextView salutation, speaking, last_name, first_name, job_title, company_name , txt_pendding , label;
        RoundedImageView person_image;
        ImageView ivConnected;
        String lastNameText;
    }

    class HeaderViewHolder {
        TextView text;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // All later reads in this method assume the cursor stays on this row.
        cursor.moveToPosition(position);

        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.profile_listitem_new, null);

            viewHolder.salutation = (CustomTextView) convertView.findViewById(R.id.txt_salutation);
            viewHolder.first_name = (CustomTextView) convertView.findViewById(R.id.txt_fname);
            viewHolder.last_name = (CustomTextView) convertView.findViewById(R.id.txt_lname);
            viewHolder.job_title = (CustomTextView) convertView.findViewById(R.id.txt_subTitle);
            viewHolder.company_name = (CustomTextView) convertView.findViewById(R.id.txt_email);
            viewHolder.speaking = (CustomTextView) convertView.findViewById(R.id.iv_speaking);
            viewHolder.label = (CustomTextView) convertView.findViewById(R.id.txt_label);
            viewHolder.txt_pendding = (CustomTextView) convertView.findViewById(R.id.txt_pendding);
            viewHolder.person_image = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
            viewHolder.ivConnected = (ImageView) convertView.findViewById(R.id.ivFavorite);
            viewHolder.person_image.setDefaultImageResId(R.drawable.default_people);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A sizeCopied of zero means the column was null or empty, which hides the view instead of
        // showing a blank.
        cursor.copyStringToBuffer(salutationIndex, viewHolder.salutationBuffer);

        if (viewHolder.salutationBuffer.sizeCopied > 0) {
            viewHolder.salutation.setVisibility(View.VISIBLE);
            viewHolder.salutation.setText(viewHolder.salutationBuffer.data, 0, viewHolder.salutationBuffer.sizeCopied);
        } else {
            viewHolder.salutation.setVisibility(View.GONE);
        }

        cursor.copyStringToBuffer(fnameIndex, viewHolder.firstNameBuffer);

        if (viewHolder.firstNameBuffer.sizeCopied > 0) {
            viewHolder.first_name.setVisibility(View.VISIBLE);
            viewHolder.first_name.setText(viewHolder.firstNameBuffer.data, 0, viewHolder.firstNameBuffer.sizeCopied);
        } else {
            viewHolder.first_name.setVisibility(View.GONE);
        }

        // A non-empty nickname is appended in parentheses: last name "Stone" with nickname "Rocky"
        // shows "Stone (Rocky)".
        viewHolder.lastNameText = cursor.getString(lnameIndex);
        if (cursor.getString(nickNameIndex).length() > 0) {
            viewHolder.lastNameText += " (" + cursor.getString(nickNameIndex) + ")";
        }

        if (viewHolder.lastNameText.length() > 0) {
            viewHolder.last_name.setVisibility(View.VISIBLE);
            viewHolder.last_name.setText(viewHolder.lastNameText);
        } else {
            viewHolder.last_name.setVisibility(View.GONE);
        }

        cursor.copyStringToBuffer(typeIndex, viewHolder.jobBuffer);

        if (viewHolder.jobBuffer.sizeCopied > 0) {
            viewHolder.job_title.setVisibility(View.VISIBLE);
            viewHolder.job_title.setText(viewHolder.jobBuffer.data, 0, viewHolder.jobBuffer.sizeCopied);
        } else {
            viewHolder.job_title.setVisibility(View.GONE);
        }

        cursor.copyStringToBuffer(companyIndex, viewHolder.companyBuffer);

        if (viewHolder.companyBuffer.sizeCopied > 0) {
            viewHolder.company_name.setVisibility(View.VISIBLE);
            viewHolder.company_name.setText(viewHolder.companyBuffer.data, 0, viewHolder.companyBuffer.sizeCopied);
        } else {
            // Company uses INVISIBLE instead of GONE, so its space in the row is kept when the
            // value is empty.
            viewHolder.company_name.setVisibility(View.INVISIBLE);
        }



        // A missing status is treated as "N"; "C" hides the pending label, "P" shows it with one
        // of two texts chosen by whether the response-needed column is 0, and any other status
        // hides it.
        String status = cursor.getString(statusIndex);
        if (TextUtils.isEmpty(status)) {
            status = "N";
        }

        if (status.equalsIgnoreCase("C")) {
            viewHolder.txt_pendding.setVisibility(View.GONE);
        } else if (status.equalsIgnoreCase("P")) {
            viewHolder.txt_pendding.setVisibility(View.VISIBLE);

            if(cursor.getInt(responceNeededIndex) == 0) {
                viewHolder.txt_pendding.setText(context.getString(R.string.profile_label_padding));
            }
            else{
                viewHolder.txt_pendding.setText(context.getString(R.string.profile_label_requested));
            }
        } else {
            viewHolder.txt_pendding.setVisibility(View.GONE);
        }

        cursor.copyStringToBuffer(imageIndex, viewHolder.profileBuffer);

        if (viewHolder.profileBuffer.sizeCopied > 0) {
            // Cuts the builder back to the base URL before appending this row's image name; with a
            // 30-character base, delete(30, length) leaves only the base.
            imageUrl.delete(baseUrlLength, imageUrl.length());
            imageUrl.append(viewHolder.profileBuffer.data, 0, viewHolder.profileBuffer.sizeCopied);
            viewHolder.person_image.setImageUrl(imageUrl.toString(), EventEdgeApplication.mImageLoader);
        } else {
            viewHolder.person_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
        }


        // The icon shows only when the feature is on and the row is not the app's current
        // PROFILE_ID; status "C" picks the connected drawable and any other status the
        // not-connected one.
        if (showConnections && !cursor.getString(id).equals(EventEdgeApplication.PROFILE_ID)) {
            viewHolder.ivConnected.setVisibility(View.VISIBLE);
            if (status.equalsIgnoreCase("C")) {
                viewHolder.ivConnected.setBackgroundResource(R.drawable.connected_icon);
            } else {
                viewHolder.ivConnected.setBackgroundResource(R.drawable.not_connected_icon);
            }
        } else {
            viewHolder.ivConnected.setVisibility(View.GONE);
        }

        return convertView;

    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        cursor.moveToPosition(position);
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_speaker, null);
            holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }


        // The "ZZZ9-$" group value is shown as the localized unassigned title; any other value is
        // shown as it is.
        String headerText = String.valueOf(cursor.getString(groupBy));
        if ("ZZZ9-$".equals(headerText)) {
            headerText = context.getString(R.string.UnAssignedHeaderTitle);
        }

        holder.text.setText(headerText);

        return convertView;
    }

    /**
     * Rows share a header when their group strings are equal, since the id is the string's hash
     * code; a null cursor or an empty group value gives 0.
     */
    @Override
    public long getHeaderId(final int position) {

        if (cursor == null) {
            return 0;
        }
        cursor.moveToPosition(position);

        String groupByString = cursor.getString(groupBy);
        if (!TextUtils.isEmpty(groupByString)) {
            int id = 0;
            switch (sortBy) {
                case 2:
                    id = groupByString.hashCode();
                    break;
                case 3:
                    id = groupByString.hashCode();
                    break;
                default:
                    id =groupByString.hashCode();
                    break;
            }
            return id;
        }
        return 0;
    }

    /**
     * Only the cursor reference changes; the column indexes are kept, so the new cursor must have
     * the same column layout.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Index of the profile id column, used by getItemId and by the own-profile check in getView.
     */
    public void setIdIndex(int index) {
        id = index;
    }

    public void setFnameIndex(int index) {
        this.fnameIndex = index;
    }

    public void setLnameIndex(int index) {
        this.lnameIndex = index;
    }

    public void setTypeIndex(int index) {
        this.typeIndex = index;
    }

    public void setCompanyIndex(int index) {
        this.companyIndex = index;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Stored and returned by getGroup only; header text and ids come from the groupBy index
     * instead.
     */
    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getGroup() {
        return groupIndex;
    }

    public void setNickNameIndex(int index) {
        this.nickNameIndex = index;
    }

    public void setStatusIndex(int index) {
        this.statusIndex = index;
    }

    /**
     * Column whose value, 0 or not, picks between the two pending texts shown for status "P".
     */
    public void setResponceNeededIndex(int index) {
        this.responceNeededIndex = index;
    }

    private int favorited;

    public void setFavoritedIndex(int favorited) {
        this.favorited = favorited;
    }

    public void setSalutationIndex(int salutationIndex) {
        this.salutationIndex = salutationIndex;
    }
}
