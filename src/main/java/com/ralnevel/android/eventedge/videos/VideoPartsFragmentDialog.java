/*
 * Shows a dialog listing the parts of one video and plays the part the user picks. show stores the
 * activity, part list and feature id in static fields and then shows a new instance, and
 * onActivityCreated reads those fields. show must therefore be called before the dialog starts,
 * and the latest call's values apply to any open instance. Tapping a row passes that part's name
 * and URL with the feature id to VideoListActivity.playVideo, then closes the dialog.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.mic2015.R;

import java.util.ArrayList;

public class VideoPartsFragmentDialog extends SimpleDialogFragment {

	private static FragmentActivity activity;
	private static int featureId;

	public static String TAG = "VideoPartsFragmentDialog";
	private static ArrayList<VideoPartVO> partList;
	
	public VideoPartsFragmentDialog() {		
	}

	public static void show(FragmentActivity activity,ArrayList<VideoPartVO> partList, int id) {
		VideoPartsFragmentDialog.activity = activity;
		VideoPartsFragmentDialog.partList = partList;
		VideoPartsFragmentDialog.featureId = id;
		new VideoPartsFragmentDialog().show(activity.getSupportFragmentManager(),TAG);

	}
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(R.string.video_part_title);
		// The inflated layout must contain the ListView with id listview that onActivityCreated
		// fills.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.videoparts_list_fragment, null);
		builder.setView(view);
		builder.setPositiveButton(R.string.alert_btn_done,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return builder;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no part list set by show there is nothing to list, so the dialog closes at once.
		if (partList == null) {
			dismiss();
			return;
		}
		// Names are copied in list order, so row i of the adapter maps back to partList entry i on
		// click.
		String[] srcValues = new String[partList.size()];
		for (int i = 0; i < partList.size(); i++) {
			srcValues[i] = partList.get(i).getPartName();
		}
		ListView listView = (ListView) getView().findViewById(R.id.listview);
		listView.setAdapter(new popupAdapter(getActivity(),srcValues));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				VideoListActivity.playVideo(getActivity(),partList.get(position).getPartName(),partList.get(position).getVideoURL(),featureId);
				dismiss();
			}
		});
	}


	/**
	 * Each row shows a numbered label plus that part's name.
	 */
	public class popupAdapter extends ArrayAdapter<String> {

		Context context;
		String[] source;
		LayoutInflater inflater;

		public popupAdapter(Context mContext, String[] source) {
			// The same array goes to the parent adapter, so the row count equals the number of
			// names.
			super(mContext, R.layout.video_part_sorting_item, source);
			context = mContext;
			this.source = source;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.video_part_sorting_item,null);
			}
			TextView titleTxt = (TextView) convertView.findViewById(R.id.txtContactTitle);
			TextView valueTxt = (TextView) convertView.findViewById(R.id.txtvalue);
			// The label number is 1-based: position 0 shows as part 1.
			titleTxt.setText(context.getString(R.string.video_part,(position+1)));
			valueTxt.setText(source[position]);

			return convertView;
		}
	}
}
