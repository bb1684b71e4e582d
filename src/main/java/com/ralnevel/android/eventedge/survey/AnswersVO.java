/*
 * A plain data holder for one answer option of a question. Every field is a String, including
 * order, so numbers keep the text form they arrive in, and any numeric sorting or scoring must
 * parse them first.
 */
package com.ralnevel.android.eventedge.survey;

// An answer option of a survey question (quiz questions use it too)
public class AnswersVO {
	private String survey_answer_id;
	private String label;
	private String order;
	private String parameter_1;
	private String parameter_2;
	/**
	 * The answer's value as text. No parsing or checks happen here, so a null set stays null.
	 */
	private String value;

	public String getSurvey_answer_id() {
		return survey_answer_id;
	}

	public void setSurvey_answer_id(String survey_answer_id) {
		this.survey_answer_id = survey_answer_id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getParameter_1() {
		return parameter_1;
	}

	public void setParameter_1(String parameter_1) {
		this.parameter_1 = parameter_1;
	}

	public void setParameter_2(String parameter_2) {
		this.parameter_2 = parameter_2;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
