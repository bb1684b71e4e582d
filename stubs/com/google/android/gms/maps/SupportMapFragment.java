// Stand-in for Google Maps' SupportMapFragment (play-services-maps is served only for androidx).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A fragment showing a map; getMapAsync hands the map over on the main thread once its view exists. */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private final List<OnMapReadyCallback> pending = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		for (OnMapReadyCallback callback : pending) {
			deliver(callback);
		}
		pending.clear();
		return map.getView();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			pending.add(callback);
		} else {
			deliver(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
