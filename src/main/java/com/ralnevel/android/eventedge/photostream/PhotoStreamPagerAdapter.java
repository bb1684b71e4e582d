/*
 * Pages through a JSON array of photos, creating an image fragment for each position from its
 * "image" value. It also keeps a position-to-fragment map of the pages currently alive, so callers
 * can reach a page's fragment directly.
 */
package com.ralnevel.android.eventedge.photostream;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * One PhotoStreamImageFragment per photo ("image") of the array
 */
public class PhotoStreamPagerAdapter extends FragmentStatePagerAdapter {

	private final JSONArray photos;
	private final SparseArray<PhotoStreamImageFragment> fragments = new SparseArray<PhotoStreamImageFragment>();
	/**
	 * The count is set apart from the array and starts at 0, so the pager shows no pages until
	 * setCount runs. It must not exceed photos.length(), or getItem receives a null object.
	 */
	private int count;

	public PhotoStreamPagerAdapter(FragmentManager fm, JSONArray photos) {
		super(fm);
		this.photos = photos;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		return PhotoStreamImageFragment.newInstance(photos.optJSONObject(position).optString("image"));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may hand back a fragment restored from saved state rather than one from getItem,
		// and the map records whichever it returns.
		PhotoStreamImageFragment fragment = (PhotoStreamImageFragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The entry is removed before super destroys the item, so getFragment returns null for a
		// page that is being torn down.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	// the fragment shown at position, null when it is not instantiated
	public PhotoStreamImageFragment getFragment(int position) {
		return fragments.get(position);
	}
}
