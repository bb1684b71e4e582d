/*
 * Holds SQL text and static helpers that read survey data from the SQLite database supplied by
 * DatabaseUtil. getEventSurvey hands a fixed query to an SQLiteCursorLoader. getQuestionList
 * builds QuestionsVO objects, running a second query per question to attach its AnswersVO options.
 * isMinimunCheckInPerformed compares the count of active check-ins with a task's threshold.
 * Several constants are SQL fragments with ? placeholders that must be joined with other fragments
 * before they can run.
 */
package com.ralnevel.android.eventedge.gamification.quiz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class QuizDAO {
	
	/**
	 * Ends with "fk_feature_id = ", so a value and then GET_SURVEY_CONNECTED_2 must follow. The
	 * fragment binds three parameters, in the order moduleType, fk_module_id, moduleType. created
	 * becomes the response's modified time when the survey has exactly one response for that
	 * module type, and the master's created time otherwise.
	 */
	private static String GET_SURVEY_CONNECTED_1 = "SELECT DISTINCT survey_title, "
															+ " CASE WHEN "
															+ "(select COUNT(survey_response_id) FROM event_survey_responses WHERE  moduleType = ?"
																+"AND"
															+ " event_survey_responses.fk_survey_id=survey_id) =1 THEN "
															+ "event_survey_responses.modified ELSE created END AS created, " 
															+ " CASE WHEN  event_survey_responses.fk_module_id=? "
															+ "AND moduleType = ? THEN 1 ELSE 0 END AS is_attended, survey_id, event_survey_responses.modified"
															+ " FROM event_survey_masters LEFT JOIN event_survey_connection "
															+ "on  fk_feature_id = ";
															

	
	/**
	 * Lists active surveys flagged show_in_section = 'Y', leaving out any survey connected to
	 * feature id 12. is_attended is 1 when the left join finds a response row. The key is aliased
	 * as _id, the column name Android cursor adapters look for.
	 */
	private static final String GET_EVENT_SURVEY = new StringBuilder("SELECT survey_id as _id,survey_title,survey_description,start_time,end_time,")
													.append("created, event_survey_responses.modified, survey_response_id IS NOT NULL AS is_attended ")
													.append(" FROM event_survey_masters ")
													.append("LEFT JOIN event_survey_responses ON survey_id = fk_survey_id ")
													.append("WHERE (event_survey_masters.status = 'A') ")
													.append("AND _id NOT IN (SELECT fk_survey_id FROM event_survey_connection ")
													.append("WHERE fk_feature_id = 12) ")
													.append("AND show_in_section = 'Y'").toString();
	
	private static final String GET_MY_SURVEY = "\tSELECT survey_id as _id, '' as agenda_id, survey_title, '' as agenda_title, "
												+ "  0 AS is_attended ";
	private static final String GET_MY_SURVEY_LINE2 = " FROM event_survey_masters ";
	private static final String GET_MY_SURVEY_LINE2_CATEGORY =   " LEFT JOIN event_other_category_connection "
																+ "ON event_other_category_connection.fk_feature_id = 12 "
																+ "AND event_other_category_connection.row_id = survey_id "
																+ " LEFT JOIN event_other_categories "
																+ "ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') ";
	/**
	 * group_by is not a table column here, so one of FOR_CATEGORY or FOR_AGENDA must already be in
	 * the select list.
	 */
	private static final String GET_MY_SURVEY_LINE3 = "WHERE(event_survey_masters.status = 'A') AND group_by IS NOT NULL";
	/**
	 * Both ? placeholders take a LIKE pattern, so the search text is matched against agenda and
	 * survey titles.
	 */
	private static final String GET_MY_SURVEY_LINE4 = " AND  (agenda_title LIKE ? OR survey_title LIKE ?) AND show_in_section = 'Y' ";
	/**
	 * group_by is category_name when the survey has a category connection whose status is not 'I',
	 * and 'ZZ!@' otherwise. That literal duplicates EMPTY_CATEGORY, so the two must be changed
	 * together.
	 */
	private static final String FOR_CATEGORY = " , CASE WHEN (SELECT COUNT(*) FROM   "
												+ "event_other_categories a, event_other_category_connection AS b "
												+ "WHERE a.fk_feature_id = 12 AND survey_id = b.row_id "
												+ "AND a.other_category_id = b.fk_other_category_id "
												+ "AND a.status IS NOT 'I') > 0 "
												+ " THEN category_name ELSE 'ZZ!@' END AS group_by";
	
	/**String constant to group by agenda*/
	private static final String FOR_AGENDA = " , 0 AS group_by  ";
	
	/** default category id and heading*/
	public static final String EMPTY_CATEGORY = "ZZ!@";
	public static final String EMPTY_CATEGORY_LABLE = "Other";
	
	
	
	/**
	 * Because this is an aggregate with no GROUP BY, it always yields exactly one row. A survey
	 * with no questions gives noofque 0, and an unknown id gives a row of nulls.
	 */
	private static final String GET_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque,"
														+ " survey_title, survey_description, "
														+ "special_instructions FROM event_survey_masters "
														+ "LEFT JOIN event_survey_questions ON "
														+ "survey_id = fk_survey_id "
														+ "WHERE survey_id = ?";
	
	private static final String ORDER_BY_SURVEY = " ORDER BY group_by,survey_title  COLLATE nocase";
	private static final String ORDER_BY_CATEGORY = " ORDER BY group_by,survey_title COLLATE nocase";
	/**
	 * allowed is 1 when the number of active check-ins is at least aux1 of the given task. If aux1
	 * is NULL, the comparison yields NULL.
	 */
	private static final String IS_MINIMUM_CHECKIN_DONE = "SELECT (SELECT COUNT(agenda_checkIn_id) "
															+ "FROM event_check_in WHERE status = 'A') >= aux1 AS allowed "
															+ "FROM gmfn_task_master "
															+ "WHERE gmfn_task_id = ?";
	
	/**
	 * Reads only active questions of type 'T' for one survey, ordered by sort_order. Because the
	 * type table is left-joined, type_code is null when no type row matches.
	 */
	private static final String GET_QUESTIONS_LIST = "SELECT survey_question_id, question, question_instructions, page,"
			+ "sort_order, visible, required, default_value, minimum_value, maximum_value, type_name, type_description, type_code"+
			" FROM event_survey_questions"+
			" LEFT JOIN question_type_masters ON fk_question_type_id = question_type_id"+
			" WHERE (event_survey_questions.status = 'A' ) AND fk_survey_id =? AND type='T'"+
			" ORDER BY sort_order";
	
	
	private static final String GET_ANSWERS = "SELECT * FROM event_survey_answers"
			+ " WHERE fk_survey_question_id = ?"
			+ " AND (status = 'A')"
			+ " ORDER BY sort_order";
	
	
	//question types
	public static final String TYPE_SINGLE_LINE="single_line_text";
	public static final String TYPE_MULTI_LINE="multi_line_text";
	public static final String TYPE_MULTI_CHOICE="multiple_choice";
	/**
	 * Drop-down and single-choice questions pass through validateResponse with no checks.
	 */
	public static final String TYPE_DROPDOWN_LIST="drop_down_list";
	public static final String TYPE_SINGLE_CHOICE="single_choice";

	public static final int SORT_BY_ON_MY_SCHEDULE = 0;
	public static final int SORT_BY_CATEGORY = 1;
	/**
	 * Counts connections between one row and one feature id whose survey status is not 'I'.
	 * Parameters are bound in the order row_id, fk_feature_id.
	 */
	private static String GET_SURVEY_COUNT_FOR_SESSION="SELECT COUNT(connection_id) "
			+ "FROM event_survey_connection eps,event_survey_masters esm "
			+ "WHERE eps.row_id = ? AND eps.fk_feature_id = ? "
			+ "AND eps.fk_survey_id = esm.survey_id AND esm.status <> 'I'";
	
	/**
	 * Binds two parameters, moduleType and then row_id. These follow the three parameters of
	 * GET_SURVEY_CONNECTED_1.
	 */
	private static String GET_SURVEY_CONNECTED_2 = " AND survey_id = event_survey_connection.fk_survey_id "
			+ " LEFT JOIN event_survey_responses ON (connection_id = event_survey_responses.fk_module_survey_id "
			+ " AND moduleType = ?) WHERE event_survey_connection.row_id = ? AND event_survey_masters.status<>'I' ORDER BY event_survey_masters.created";
	
	/**
	 * Returns null when building the loader throws, so callers have to handle a null loader.
	 */
	public static SQLiteCursorLoader getEventSurvey(Context context, Bundle mainBundle){
		try {
			return new SQLiteCursorLoader(context, 
					DatabaseUtil.getmOpenHelper(), GET_EVENT_SURVEY, null);
		} catch (Exception exe) {
			exe.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Never returns null. The list is empty when the survey has no matching questions or the first
	 * query fails, and it holds the questions built so far if a later step throws.
	 */
	public static ArrayList<QuestionsVO> getQuestionList(String surveyid){
		ArrayList<QuestionsVO> questions = new ArrayList<QuestionsVO>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db	=	DatabaseUtil.getDatabaseInstance();
			cursor	=	db.rawQuery(GET_QUESTIONS_LIST, new String[]{surveyid});
			int count = cursor.getCount();
			// The loop steps exactly count times after moveToFirst, advancing with moveToNext at
			// the end of each pass.
			if(count > 0){
				questions = new ArrayList<QuestionsVO>();
				cursor.moveToFirst();
				for(int index = 0; index < count; index++){
					QuestionsVO qvo = new QuestionsVO();
					qvo.setDefault_value(cursor.getString(cursor.getColumnIndex("default_value")));
					qvo.setMaximum_value(cursor.getInt(cursor.getColumnIndex("maximum_value")));
					qvo.setMinimum_value(cursor.getInt(cursor.getColumnIndex("minimum_value")));
					qvo.setOrder(cursor.getInt(cursor.getColumnIndex("sort_order")));
					qvo.setPage(cursor.getInt(cursor.getColumnIndex("page")));
					qvo.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
					qvo.setQuestion_instructions(cursor.getString(cursor.getColumnIndex("question_instructions")));
					qvo.setRequiered(cursor.getInt(cursor.getColumnIndex("required")));
					qvo.setSurvey_question_id(cursor.getString(cursor.getColumnIndex("survey_question_id")));
					qvo.setType_description(cursor.getString(cursor.getColumnIndex("type_description")));
					qvo.setType_code(cursor.getString(cursor.getColumnIndex("type_code")));
					qvo.setType_name(cursor.getString(cursor.getColumnIndex("type_name")));
					qvo.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
					// Runs one extra query per question, so a survey with 20 questions costs 21
					// queries.
					Cursor optionsCursor	=	db.rawQuery(GET_ANSWERS, new String[]{cursor.getString(cursor.getColumnIndex("survey_question_id"))});
					int optionCount=optionsCursor.getCount();
					// A question with no active options keeps answers as null, so getAnswers
					// returns null rather than an empty list.
					if(optionCount>0){
						optionsCursor.moveToFirst();
						ArrayList<AnswersVO> options=new ArrayList<AnswersVO>();
						for(int j=0;j<optionCount;j++){
							AnswersVO av=new AnswersVO();
							av.setSurvey_answer_id(optionsCursor.getString(optionsCursor.getColumnIndex("survey_answers_id")));
							av.setLabel(optionsCursor.getString(optionsCursor.getColumnIndex("label")));
							// sort_order is stored on AnswersVO as a string.
							av.setOrder(optionsCursor.getString(optionsCursor.getColumnIndex("sort_order")));
							av.setParameter_1(optionsCursor.getString(optionsCursor.getColumnIndex("parameter_1")));
							av.setParameter_2(optionsCursor.getString(optionsCursor.getColumnIndex("parameter_2")));
							av.setValue(optionsCursor.getString(optionsCursor.getColumnIndex("value")));
							
							options.add(av);
							optionsCursor.moveToNext();
						}
						qvo.setAnswers(options);
					}
					optionsCursor.close();
					questions.add(qvo);
					cursor.moveToNext();
					}
				}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return questions;
	}
	
	/**
	 * groupId is bound as gmfn_task_id. The result is false when the task row is missing or an
	 * error occurs. With 3 active check-ins, aux1 = 5 gives false and aux1 = 3 gives true.
	 */
	public static boolean isMinimunCheckInPerformed(String groupId){
		Cursor cursor = null;
		boolean isMinCheckIn = false;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().
					rawQuery(IS_MINIMUM_CHECKIN_DONE, new String[]{groupId});
			if(cursor.moveToFirst()){
				// A NULL allowed value reads as 0 through getInt, so it also gives false.
				if(cursor.getInt(0) > 0){
					isMinCheckIn = true;
				}
			}
		} catch (Exception exe) {
			exe.printStackTrace();
		} finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return isMinCheckIn;
	}
	
	

}
