/*
 * Plain mutable holder for one map overlay, made of an integer id, an image string, a LatLngBounds
 * area and a LatLng centre, each read and written through its own getter and setter with no checks
 * or derived values.
 */
package com.ralnevel.android.eventedge.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class OverlayMapVO {
	
	/**
	 * Stays 0 until setOverlayId is called; the object fields stay null until their setters run.
	 */
	private int overlayId;
	private String image;
	private LatLngBounds newarkBounds;
	private LatLng latLngCenter;
	
	public int getOverlayId() {
		return overlayId;
	}
	public void setOverlayId(int overlayId) {
		this.overlayId = overlayId;
	}
	public LatLngBounds getNewarkBounds() {
		return newarkBounds;
	}
	public void setNewarkBounds(LatLngBounds newarkBounds) {
		this.newarkBounds = newarkBounds;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public LatLng getLatLngCenter() {
		return latLngCenter;
	}
	public void setLatLngCenter(LatLng latLngCenter) {
		this.latLngCenter = latLngCenter;
	}
}
