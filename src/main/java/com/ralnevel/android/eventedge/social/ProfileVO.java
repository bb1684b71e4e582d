/*
 * Serializable holder for one attendee profile as ProfileDAO reads it: the acnt_profiles columns
 * as strings, a connection status and a list of contacts. Basic lookups fill only the column
 * fields. getProfile also appends contacts and sets the connection status. The contact list is
 * created with the object and has no setter, so callers add to the list that getContactsList
 * returns. Serializing a profile also serializes each ProfileContactVO in that list.
 */
package com.ralnevel.android.eventedge.social;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Attendee profile (row of acnt_profiles with its contacts).
 */
public class ProfileVO implements Serializable {

	private String profileId;
	private String salutation;
	private String firstName;
	private String lastName;
	private String nickName;
	private String picture;
	private String company;
	private String designation;
	/**
	 * Raw column text; ProfileDAO.isProfileSearchable treats only "N" as not searchable.
	 */
	private String searchable;
	/**
	 * Stays null for profiles from getBasicProfile; only getProfile fills it.
	 */
	private String connectionStatus;
	/**
	 * Never null, since it starts empty and cannot be replaced.
	 */
	private ArrayList<ProfileContactVO> contactsList = new ArrayList<ProfileContactVO>();

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getSearchable() {
		return searchable;
	}

	public void setSearchable(String searchable) {
		this.searchable = searchable;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	/**
	 * Returns the live list, so additions by the caller change this profile.
	 */
	public ArrayList<ProfileContactVO> getContactsList() {
		return contactsList;
	}
}
