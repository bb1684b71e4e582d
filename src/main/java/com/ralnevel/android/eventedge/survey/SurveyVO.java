/*
 * A plain data holder for one survey as the survey screens use it. Times, counts and ids are kept
 * as the strings they arrive in. Only attended, featuredId and position are typed values, and they
 * default to false and 0 until set.
 */
package com.ralnevel.android.eventedge.survey;

public class SurveyVO {
	private String survey_id;
	private String survey_title;
	private String survey_description;
	private String special_instructions;
	private String start_time;
	private String end_time;
	private String created;
	private String modified;
	private String completedOn;
	/**
	 * Question count kept as text; parse it before doing arithmetic, since a null or non-numeric
	 * value is stored as is.
	 */
	private String noofque;
	/**
	 * Whether the current user has completed this survey; false until set.
	 */
	private boolean attended;
	/**
	 * Feature id of the module the survey belongs to; 0 until set.
	 */
	private int featuredId;
	private int position;

	public String getSurvey_id() {
		return survey_id;
	}

	public void setSurvey_id(String survey_id) {
		this.survey_id = survey_id;
	}

	public String getSurvey_title() {
		return survey_title;
	}

	public void setSurvey_title(String survey_title) {
		this.survey_title = survey_title;
	}

	public String getSurvey_description() {
		return survey_description;
	}

	public void setSurvey_description(String survey_description) {
		this.survey_description = survey_description;
	}

	public String getSpecial_instructions() {
		return special_instructions;
	}

	public void setSpecial_instructions(String special_instructions) {
		this.special_instructions = special_instructions;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setCompletedOn(String completedOn) {
		this.completedOn = completedOn;
	}

	public String getNoofque() {
		return noofque;
	}

	public void setNoofque(String noofque) {
		this.noofque = noofque;
	}

	public boolean isAttended() {
		return attended;
	}

	public void setAttended(boolean attended) {
		this.attended = attended;
	}

	public int getFeaturedId() {
		return featuredId;
	}

	public void setFeaturedId(int featuredId) {
		this.featuredId = featuredId;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
