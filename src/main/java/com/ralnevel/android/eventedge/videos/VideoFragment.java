/*
 * Builds a view that lists the videos linked to the record named in the fragment's arguments. Each
 * video becomes a clickable row with its title and a default icon, appended to the info layout
 * under a title taken from the module name. When the list is null or empty, the inflated layout is
 * returned untouched. Clicking a row reads the video back from the row's tag and plays it through
 * VideoListActivity.
 */
package com.ralnevel.android.eventedge.videos;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.util.ArrayList;

/**
 * Fragment to show the videos connected to a record (args "id" = row id, "module" = its feature id)
 */
public class VideoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_fragment, container, false);
		// The fragment must be created with arguments that hold both keys, because getArguments()
		// is read directly.
		long id = getArguments().getLong("id");
		int moduleType = getArguments().getInt("module");
		ArrayList<VideosVO> videos = VideosDAO.getVideoListForModule(id, moduleType);
		if (videos != null && videos.size() > 0) {
			TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
			LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			// module name of the videos feature
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(6));
			txtTitle.setVisibility(View.VISIBLE);
			for (VideosVO video : videos) {
				View item = inflater.inflate(R.layout.info_iconable_item, null);
				((TextView) item.findViewById(R.id.txt_title)).setText(video.getTitle());
				((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.video_default_small);
				// The row carries its video as its tag, so the click handler gets the video from
				// the clicked view.
				item.setTag(video);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VideosVO vo = (VideosVO) v.getTag();
						// The video's string id must parse as a long, or the click throws
						// NumberFormatException; 6 is the same feature value passed to
						// getModuleNameByFeature above.
						VideoListActivity.onPlayVideo(getActivity(), Long.parseLong(vo.getId()), 6);
					}
				});
				infoLayout.addView(item);
			}
		}
		return view;
	}
}
