/*
 * Holds one survey question read from the local database (its text, type, page, order, required
 * flag, length or selection limits and answer options) together with the user's answer in the
 * public response field. isResponseValid checks that answer against the required flag and the type
 * code and returns a localized error message, or null when the answer is accepted. getResponse
 * wraps the question id and the answer in a JSON object.
 */
package com.ralnevel.android.eventedge.gamification.quiz;

import android.content.Context;

import com.ralnevel.android.eventedge.mic2015.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsVO {
	
	private String question,question_instructions,default_value,type_name,type_description,type_code;
	private String survey_question_id;
	private int page,order,visible,requiered,minimum_value,maximum_value;
	private ArrayList<AnswersVO> answers;
	/**
	 * Starts as "" rather than null so the trim() calls in isResponseValid work before any answer
	 * is given.
	 */
	public String response="";

	public String getType_code() {
		return type_code;
	}

	public void setType_code(String type_code) {
		this.type_code = type_code;
	}

	public String getSurvey_question_id() {
		return survey_question_id;
	}

	public void setSurvey_question_id(String survey_question_id) {
		this.survey_question_id = survey_question_id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getQuestion_instructions() {
		return question_instructions;
	}

	public void setQuestion_instructions(String question_instructions) {
		this.question_instructions = question_instructions;
	}

	public String getDefault_value() {
		return default_value;
	}

	public void setDefault_value(String default_value) {
		this.default_value = default_value;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public int getRequiered() {
		return requiered;
	}

	public void setRequiered(int requiered) {
		this.requiered = requiered;
	}

	public int getMinimum_value() {
		return minimum_value;
	}

	public void setMinimum_value(int minimum_value) {
		this.minimum_value = minimum_value;
	}

	public int getMaximum_value() {
		return maximum_value;
	}

	public void setMaximum_value(int maximum_value) {
		this.maximum_value = maximum_value;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getType_description() {
		return type_description;
	}

	public void setType_description(String type_description) {
		this.type_description = type_description;
	}

	public ArrayList<AnswersVO> getAnswers() {
		return answers;
	}

	public void setAnswers(ArrayList<AnswersVO> answers) {
		this.answers = answers;
	}

    /**
     * Returns null for an accepted answer and an error string otherwise. A blank answer to a
     * required question (requiered == 1) is rejected, and a blank answer to an optional one
     * (requiered == 0) is accepted without limit checks. Every other case, including a requiered
     * value other than 0 or 1, goes on to validateResponse.
     */
    public String isResponseValid(Context context) {
        if (getRequiered() == 1 && response.trim().length() <= 0) {
            return context.getString(R.string.question_compulsory);
        } else if (getRequiered() == 0 && response.trim().length() == 0) {
            return null;
        } else {
            return validateResponse(context);
        }
    }

    /**
     * type_code must be non-null here, because equals is called on it.
     */
    private String validateResponse(Context context) {
        if(type_code.equals(QuizDAO.TYPE_MULTI_LINE)||type_code.equals(QuizDAO.TYPE_SINGLE_LINE)){
			/*
			  minimum_value - min char count
			  maximum_value 0 --- no upper limit
			  maximum_value non-zero --- response length must not exceed it
			 */
            if(response.length()>=minimum_value){
                // The length is measured on the untrimmed response, so spaces count. With minimum
                // 3 and maximum 10, "hello" passes and an 11-character answer returns the exceed
                // message for 10.
                if(maximum_value!=0&&response.length()>maximum_value){
                    //error limit is  crossed
                    return context.getString(R.string.question_res_exceed_limit, maximum_value);
                }else{
                    //all ok;
                    return null;
                }
            }else{
                //response shorter than minimum
                return context.getString(R.string.question_min_char_limit, minimum_value);
            }
        }else if(type_code.equals(QuizDAO.TYPE_MULTI_CHOICE)){
            //minimum selectable options;
            String[] selectedOptions=response.split(",");
            // Selected options are comma-separated, so "a,b,c" counts as 3. String.split drops
            // trailing empty pieces, so "a,b," counts as 2.
            int selectedCount=selectedOptions.length;
            if(selectedCount>=minimum_value){
                if(maximum_value!=0&&selectedCount>maximum_value){
                    //error limit is  crossed
                    return context.getString(R.string.question_select_max_limit,maximum_value);
                }else{
                    //all ok;
                    return null;
                }
            }else {
                //fewer options selected than minimum
                return context.getString(R.string.question_select_min_option, minimum_value);
            }
        }else{
            // Drop-down, single-choice and any other type codes get no limit checks.
            return null;
        }
    }

    /**
     * If put throws, the error is only logged and the object is returned with whatever was already
     * stored.
     */
    public JSONObject getResponse() {
        JSONObject res =new JSONObject();
        try {
            res.put("question",survey_question_id);
            res.put("value",response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
