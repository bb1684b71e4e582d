/*
 * Shows the members of one team, whose id comes from the "team_id" argument, loaded once when the
 * activity is created. init wires MembersAdapter to the list that BaseCustomListFragment provides,
 * then LoadMembers hides the list, fetches from GamificationTeamAPI, puts the member array into
 * the adapter in the background and on the main thread shows the list again with either the new
 * rows or an error snackbar. Each row shows the member's picture, name, points and, for an admin,
 * a creator label.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMembersListFragment extends BaseCustomListFragment {

    public static final String TAG = "TeamMembersListFragment";

    private MembersAdapter adapter;

    /**
     * Left null when the fragment has no arguments; it is passed unchanged to the members request.
     */
    private String teamId;
    /**
     * Prefix to which each member's "pic" value is appended to make a picture URL.
     */
    private String imageUrl;

    @Override
    public View onCreateView(
            android.view.LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);

        // init must run first, because the task uses the adapter and teamId that it sets.
        init();

        (new LoadMembers()).execute();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // Shows the list for now; LoadMembers hides it again before fetching.
        setListShownNoAnimation(true);

        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.team_member_image_base_path);

        ListView listView = getListView();

        adapter = new MembersAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // A transparent selector hides the pressed highlight, since tapping a row does nothing.
        listView.setSelector(android.R.color.transparent);

        if (getArguments() != null) {
            teamId = getArguments().getString("team_id");
        }
        setEmptyViewToListFragment(getString(R.string.team_empty_member_records), R.drawable.blank_team_indicator);
    }

    /**
     * Tapping a member is handled but has no effect.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
        }
    };

    private class MembersAdapter extends BaseAdapter {

        private JSONArray memberArray = null;

        private LayoutInflater inflater;

        MembersAdapter(Context context, JSONArray teamArray) {
            inflater = LayoutInflater.from(context);
            if (teamArray == null) {
                this.memberArray = new JSONArray();
            } else {
                this.memberArray = teamArray;
            }
        }

        @Override
        public int getCount() {
            return memberArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return memberArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject object = memberArray.optJSONObject(position);
            if (object != null) {
                return object.optLong("id");
            } else
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are recycled, so every field of a reused row is set again for the new
                // member.
                convertView = inflater.inflate(R.layout.team_member_item, null);
                holder = new ViewHolder();
                holder.iv_image = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
                holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                holder.text_points = (TextView) convertView.findViewById(R.id.text_points);
                holder.txt_creator = (TextView) convertView.findViewById(R.id.txt_creator);
                holder.iv_image.setDefaultImageResId(R.drawable.default_people);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.iv_image.setDefaultImageResId(R.drawable.default_people);
            JSONObject object = getItem(position);
            if (object != null) {
                holder.txtName.setText(object.optString("nm"));
                // An empty "pic" sets a null URL rather than a URL built from the bare base path.
                if (TextUtils.isEmpty(object.optString("pic"))) {
                    holder.iv_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
                } else {
                    holder.iv_image.setImageUrl(imageUrl + object.optString("pic"), EventEdgeApplication.mImageLoader);
                }
                holder.text_points.setText(String.format(Locale.getDefault(), "%d", object.optInt("points")));
                // "is_admin" decides the creator label; other rows hide it so a recycled row does
                // not keep it.
                if (CommonUtil.toBoolean(object.optString("is_admin")))
                {
                    holder.txt_creator.setText(getString(R.string.team_creator_lable));
                    holder.txt_creator.setVisibility(View.VISIBLE);
                }
                else holder.txt_creator.setVisibility(View.GONE);
            }

            return convertView;

        }

        /**
         * Replaces the array by reference without notifying; LoadMembers notifies in
         * onPostExecute.
         */
        public void setList(JSONArray array) {
            this.memberArray = array;
        }

        private class ViewHolder {
            RoundedImageView iv_image;
            TextView txtName;
            TextView text_points;
            TextView txt_creator;
        }
    }

    private class LoadMembers extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJSON;

        @Override
        protected Integer doInBackground(String... params) {

            // The request goes out with teamId even when it is null.
            resultJSON = GamificationTeamAPI.getMembersList(teamId);
            int statusCode = resultJSON.optInt("code");

            if (statusCode == 200) {
                JSONArray array = resultJSON.optJSONArray("members");
                // A 200 response without "members" gives an empty list; any other code leaves the
                // adapter's rows as they were.
                adapter.setList(array != null ? array : new JSONArray());
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            if (getActivity() == null) {
                return;
            }

            // The list is shown again whatever the result, so the loading state always ends.
            setListShown(true);

            if (result == 200) {

                adapter.notifyDataSetChanged();
            } else {
                // On failure the previous rows stay and only a snackbar with the response's error
                // is shown.
                ErrorsDAO.showSnackbarError(getContext(), getListView(), resultJSON);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list without animation while the request runs.
            setListShownNoAnimation(false);

        }
    }
}
