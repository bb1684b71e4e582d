/*
 * Holds one exhibitor's profile for display: contact details, social links, image, and the
 * featured and favourite flags. Categories, booth locations and a feature id are attached after
 * construction. Only the favourite flag, feature id, categories and locations can change once
 * built; every other field is fixed by the constructor. The nested Location pairs a booth with the
 * map it sits on.
 */
package com.ralnevel.android.eventedge.exhibitor;

import com.ralnevel.android.eventedge.schedule.LableValue;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorVO {
	private long id;
	private String title;
	private String locationName;
	private String phoneNo;
	private String email;
	private String website;
	private String description;
	private String imageURL;
	private String facebook_url;
	private String twitter_tag;
	private String linkedin_url;
	/**
	 * Of the constructor fields, only favorited has a setter, so it can be flipped on an existing
	 * object.
	 */
	private boolean featured;
	private boolean favorited;
	/**
	 * Stays 0 until setFeatureId is called.
	 */
	private int featureId;
	/**
	 * Both lists stay null until their setters run, so callers must check before iterating.
	 */
	private ArrayList<LableValue> categories;
	private List<Location> locations;

	// subTitle: the exhibitor query has no such column and passes ''
	public ExhibitorVO(long id, String title, String subTitle, String locationName,
			String phoneNo, String email, String website, String description,
			String imageURL, String facebook_url, String twitter_tag,
			String linkedin_url, boolean featured, boolean favorited) {
		this.id = id;
		this.title = title;
		this.locationName = locationName;
		this.phoneNo = phoneNo;
		this.email = email;
		this.website = website;
		this.description = description;
		this.imageURL = imageURL;
		this.facebook_url = facebook_url;
		this.twitter_tag = twitter_tag;
		this.linkedin_url = linkedin_url;
		this.featured = featured;
		this.favorited = favorited;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public String getDescription() {
		return description;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getFacebook_url() {
		return facebook_url;
	}

	public String getTwitter_tag() {
		return twitter_tag;
	}

	public String getLinkedin_url() {
		return linkedin_url;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public int getFeatureId() {
		return featureId;
	}

	public void setFeatureId(int featureId) {
		this.featureId = featureId;
	}

	public ArrayList<LableValue> getCategories() {
		return categories;
	}

	/**
	 * Stores the given list reference itself; no copy is made.
	 */
	public void seCategories(ArrayList<LableValue> categories) {
		this.categories = categories;
	}

	public List<Location> getLocations() {
		return locations;
	}

	/**
	 * Accepts only an ArrayList, though the field and getter are typed as List.
	 */
	public void setLocations(ArrayList<Location> locations) {
		this.locations = locations;
	}

	// A booth (map pin) of the exhibitor on one of the event maps
	public static class Location {
		private String boothID;
		private String boothName;
		private String mapName;
		private String mapID;
		/**
		 * These three ints stay 0 until their setters run; the constructor sets only booth and map
		 * identity.
		 */
		private int featureId;
		private int showInExhibitor;
		private int featureIdForInteractiveMap;

		public Location(String boothID, String boothName, String mapName, String mapID) {
			this.boothID = boothID;
			this.boothName = boothName;
			this.mapName = mapName;
			this.mapID = mapID;
		}

		public String getBoothID() {
			return boothID;
		}

		public String getBoothName() {
			return boothName;
		}

		public String getMapName() {
			return mapName;
		}

		public String getMapID() {
			return mapID;
		}

		public int getFeatureId() {
			return featureId;
		}

		public void setFeatureId(int featureId) {
			this.featureId = featureId;
		}

		public int getShowInExhibitor() {
			return showInExhibitor;
		}

		public void setShowInExhibitor(int showInExhibitor) {
			this.showInExhibitor = showInExhibitor;
		}

		public int getFeatureIdForInteractiveMap() {
			return featureIdForInteractiveMap;
		}

		public void setFeatureIdForInteractiveMap(int featureIdForInteractiveMap) {
			this.featureIdForInteractiveMap = featureIdForInteractiveMap;
		}
	}
}
