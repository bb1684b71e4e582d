/*
 * Reads surveys, their questions and answer options from the local SQLite database, records
 * completed responses and builds cursor loaders for the survey list and for the sessions, speakers
 * and exhibitors connected to one survey. Every query goes through the shared database from
 * DatabaseUtil. Listing queries filter by EventEdgeApplication.EVENT_ID and by the event's current
 * time from ScheduleDAO, so a survey shows only inside its start/end window or when it has neither
 * bound. Saving a response inserts a row into event_survey_responses, linked through the matching
 * event_survey_connection row, and then queues the JSON for upload. Errors are printed and
 * swallowed, so callers see null, an empty list, false or -1 instead of an exception.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyDAO {

    /**
     * SORT_BY_ON_MY_SCHEDULE and SORT_BY_TITLE share the value 0, so getAllSurveys treats either
     * one as title ordering.
     */
    public final static int SORT_BY_ON_MY_SCHEDULE = 0;
    public final static int SORT_BY_DATE = 1;
    public final static int SORT_BY_CATEGORY = 2;
    public final static int SORT_BY_TITLE = 0;
    /**
     * Question type identifiers held as plain strings.
     */
    public final static String TYPE_SINGLE_LINE = "single_line_text";
    public final static String TYPE_MULTI_LINE = "multi_line_text";

    public final static String TYPE_MULTI_CHOICE = "multiple_choice";
    public final static String TYPE_SINGLE_CHOICE = "single_choice";
    public final static String TYPE_DROPDOWN_LIST = "drop_down_list";
    public final static String TYPE_NPS = "NPS";

    /**
     * Takes one bound value, the survey id. count(survey_question_id) aggregates over the joined
     * rows, so a survey with no questions still comes back with noofque 0 through the LEFT JOIN.
     * is_attended is 1 only when a response with moduleType 0 exists.
     */
    private final static String GET_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque, survey_title, "
			+ "survey_description, special_instructions,survey_response_id IS NOT NULL AS is_attended, completed_on, "
			+ "event_survey_masters.fk_feature_id, start_time, end_time, event_survey_masters.created  "
            + "FROM event_survey_masters LEFT JOIN event_survey_questions Q ON survey_id = Q.fk_survey_id "
            + "LEFT JOIN event_survey_responses ESR ON survey_id = ESR.fk_survey_id AND ESR.moduleType = 0 "
            + "WHERE survey_id = ?";
	/**
	 * Bound values come in the order feature id, row id, survey id. Responses are matched through
	 * connection_id, so is_attended reflects the response for this one module row, not any
	 * response to the survey.
	 */
	private final static String GET_CONNECTED_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque, "
			+ "survey_title, survey_description, special_instructions,survey_response_id IS NOT NULL AS is_attended, "
			+ "completed_on,event_survey_masters.fk_feature_id, start_time, end_time, event_survey_masters.created  , "
			+ "start_time, end_time FROM event_survey_masters "
			+ "LEFT JOIN event_survey_questions Q ON survey_id = Q.fk_survey_id "
			+ "LEFT JOIN event_survey_connection C ON C.fk_survey_id = survey_id AND C.fk_feature_id=? AND row_id=? "
			+ "LEFT JOIN event_survey_responses ESR ON fk_module_survey_id = connection_id "
			+ "WHERE survey_id=?";
    /**
     * When group_by is NULL it is replaced by the EMPTY_CATEGORY marker, which pushes
     * uncategorised surveys toward the end of a case-insensitive sort. Surveys in the same
     * category are then ordered by title.
     */
    private final static String GET_ORDER_BY_CATEGORY = "ORDER BY CASE WHEN group_by IS NULL THEN 'ZZ!@' ELSE group_by END COLLATE nocase, survey_title COLLATE nocase";
    /**
     * Must stay equal to the literal inside GET_ORDER_BY_CATEGORY so that rows sorted under the
     * marker can be recognised and shown with EMPTY_CATEGORY_LABLE.
     */
    public static final String EMPTY_CATEGORY = "ZZ!@";
    public final static String EMPTY_CATEGORY_LABLE = "Other";

    /**
     * Only questions with status 'A' are returned, ordered by sort_order. The LEFT JOIN keeps a
     * question whose type id has no match, with its type columns NULL.
     */
    private final static String GET_QUESTIONS_LIST = "SELECT survey_question_id, question, question_instructions, page,sort_order,"
			+ " visible, required, default_value, minimum_value, maximum_value, type_name, type_description, "
			+ "type_code FROM event_survey_questions LEFT JOIN question_type_masters ON fk_question_type_id = question_type_id "
            + "WHERE (event_survey_questions.status = 'A' ) AND fk_survey_id =? ORDER BY sort_order";

    /**
     * The query is split so that the module type can be concatenated into the JOIN condition
     * between the two parts. Here "created" becomes the response's completed_on when exactly one
     * response of this module type exists for the survey, and stays the survey's created value
     * otherwise. Result columns are read by position: 0 title, 1 created, 2 is_attended, 3
     * survey_id, 4 modified.
     */
    private static String GET_SURVEY_CONNECTED_1 = "SELECT DISTINCT survey_title,  CASE WHEN (select COUNT(survey_response_id) FROM event_survey_responses WHERE  moduleType = ? AND event_survey_responses.fk_survey_id=survey_id) =1 THEN event_survey_responses.completed_on  ELSE created END AS created, "
            + " CASE WHEN  event_survey_responses.fk_module_id=? AND moduleType = ? THEN 1 ELSE 0 END AS is_attended, survey_id, event_survey_responses.completed_on as modified "
            + "FROM event_survey_masters "
            + "LEFT JOIN event_survey_connection on  event_survey_connection.fk_feature_id = ";

    /**
     * The time filter passes a survey when both bounds are NULL, or when the bound time lies
     * between them. With start 10:00, end 12:00 and a time of 11:00 the row passes; with only one
     * bound set, BETWEEN yields NULL and the row is dropped. Surveys with status 'I' are excluded.
     */
    private static String GET_SURVEY_CONNECTED_2 = " AND survey_id = event_survey_connection.fk_survey_id  "
            + "LEFT JOIN event_survey_responses ON (connection_id = event_survey_responses.fk_module_survey_id  AND moduleType = ?) "
            + "WHERE event_survey_connection.row_id = ? AND event_survey_masters.status<>'I' "
				+ "AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL)  OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time)) "
				+ "ORDER BY survey_title,event_survey_masters.created";

    /**
     * Counts the active connections of one row and feature that fall inside the same time window
     * as the listing queries. Bound values are row id, feature id and current time.
     */
    private static String GET_SURVEY_COUNT_FOR_SESSION = "SELECT COUNT(connection_id) "
			+ "FROM event_survey_connection eps,event_survey_masters esm "
            + "WHERE eps.row_id = ? AND eps.fk_feature_id = ? "
            + "AND eps.fk_survey_id = esm.survey_id AND esm.status <> 'I' "
            + "AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL) OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time))";

    /**
     * Join fragments for getSubSurveys. Their placeholders appear in the text in the order home
     * page (event id), then survey master (survey id), so the argument arrays must follow that
     * order.
     */
    private final static String JOIN_HOME_PAGE = "JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status IN ('A', 'H') AND hp.fk_event_id=? ";
    private final static String JOIN_OTHER_CATEGORY = " LEFT JOIN event_other_category_connection AS EOC ON EOC.row_id = survey_id AND EOC.fk_feature_id=event_survey_masters.fk_feature_id AND EOC.status = 'A' "
            + "LEFT JOIN event_other_categories  ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') ";
    /**
     * Matches app_user only on record_id -1 for the row's module. In the speaker and exhibitor
     * queries, a private home page item is shown only when such a row exists.
     */
    private final static String JOIN_PRIVATE_MODULE = "LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = moduleid ";
    private final static String JOIN_SURVEY_CONNECTION_2 = "JOIN event_survey_connection esc ON  esc.row_id = _id AND esc.fk_feature_id = moduleid AND esc.status = 'A' ";
    private final static String JOIN_SURVEY_MASTER = "JOIN event_survey_masters esm ON survey_id = esc.fk_survey_id AND esm.status = 'A' AND survey_id = ? ";
    /**
     * A LEFT JOIN, so a connected record without a response still appears, with is_attended 0.
     */
    private final static String JOIN_SURVEY_RESPONSE = "LEFT JOIN event_survey_responses AS esr ON fk_module_survey_id = esc.connection_id AND esr.status = 'A' ";

    /**
     * With feature and row both 0, the three-argument overload takes the plain branch, so
     * attendance counts only responses with moduleType 0.
     */
    public static SurveyVO getSurveyDetail(long master_id) {
        return getSurveyDetail(master_id, 0, 0);
    }

	/**
	 * Returns null when no row is found or the query throws. Otherwise it fills a SurveyVO from
	 * the first row by column name, so the column order in either query does not matter.
	 */
	public static SurveyVO getSurveyDetail(long master_id, int featureId, long rowId) {
		SurveyVO vo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

			// The connection-specific query is used only when both ids are positive. For example,
			// featureId 1 with rowId 0 falls back to GET_SURVEY_DETAIL.
			if (featureId > 0 && rowId > 0) {
				cursor = database.rawQuery(GET_CONNECTED_SURVEY_DETAIL, new String[] { featureId+"", rowId+"", master_id + ""});

			} else {
				cursor = database.rawQuery(GET_SURVEY_DETAIL, new String[] { master_id + ""});
			}

			if (cursor.moveToFirst()) {
				vo = new SurveyVO();
				int index = cursor.getColumnIndex("survey_title");
				vo.setSurvey_title(cursor.getString(index));
				index = cursor.getColumnIndex("start_time");
				vo.setStart_time(cursor.getString(index));
				index = cursor.getColumnIndex("end_time");
				vo.setEnd_time(cursor.getString(index));
				index = cursor.getColumnIndex("created");
				vo.setCreated(cursor.getString(index));
				index = cursor.getColumnIndex("survey_description");
				vo.setSurvey_description(cursor.getString(index));
				index = cursor.getColumnIndex("special_instructions");
				vo.setSpecial_instructions(cursor.getString(index));
				index = cursor.getColumnIndex("noofque");
				vo.setNoofque(cursor.getString(index));
				index = cursor.getColumnIndex("completed_on");
				vo.setCompletedOn(cursor.getString(index));
				index = cursor.getColumnIndex("is_attended");
				vo.setAttended(CommonUtil.toBoolean(cursor.getString(index)));
				// fk_feature_id is ambiguous across the joined tables, so both queries select it
				// qualified by event_survey_masters.
				vo.setFeaturedId(cursor.getInt(cursor.getColumnIndex("fk_feature_id")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is released in the finally block even when the query or a getter throws.
			// The shared database instance is not passed and stays open.
			DatabaseUtil.closeResource(null, cursor);
		}
		return vo;
	}

    /**
     * Always returns a list, never null. The list is empty when the survey has no active questions
     * or when an error occurs before the first row. Each question runs its own GET_ANSWERS query,
     * so a survey with 20 questions issues 21 queries.
     */
    static ArrayList<QuestionsVO> getQuestionList(long id) {
        ArrayList<QuestionsVO> list = new ArrayList<QuestionsVO>();
        Cursor cursor = null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

            cursor = database.rawQuery(GET_QUESTIONS_LIST, new String[]{id + ""});

            if (cursor.getCount() > 0) {
                list = new ArrayList<QuestionsVO>();
                cursor.moveToFirst();
				// Column indexes are looked up once before the loop because every row of the
				// cursor has the same layout.
				int defaultValueIndex = cursor.getColumnIndex("default_value");
				int maxValueIndex = cursor.getColumnIndex("maximum_value");
                int position = 0;
				int minValueIndex = cursor.getColumnIndex("minimum_value");
                int orderIndex = cursor.getColumnIndex("sort_order");
				int pageIndex = cursor.getColumnIndex("page");
				int questionIndex = cursor.getColumnIndex("question");
				int instructionsIndex = cursor.getColumnIndex("question_instructions");
                int requiredIndex = cursor.getColumnIndex("required");
                int questionIdIndex = cursor.getColumnIndex("survey_question_id");
                int typeDescriptionIndex = cursor.getColumnIndex("type_description");
                int typeCodeIndex = cursor.getColumnIndex("type_code");
                int typeNameIndex = cursor.getColumnIndex("type_name");
                int visibleIndex = cursor.getColumnIndex("visible");
                int count = cursor.getCount();

				// Walks the rows by moving the cursor once per pass. count is fixed before the
				// loop, so position and the cursor advance together.
				for (; position < count; position++) {
                    QuestionsVO vo = new QuestionsVO();
					vo.setDefault_value(cursor.getString(defaultValueIndex));
					vo.setMaximum_value(cursor.getInt(maxValueIndex));
					vo.setMinimum_value(cursor.getInt(minValueIndex));
                    vo.setOrder(cursor.getInt(orderIndex));
					vo.setPage(cursor.getInt(pageIndex));
					vo.setQuestion(cursor.getString(questionIndex));
					vo.setQuestion_instructions(cursor.getString(instructionsIndex));
                    // "required" and "visible" are read as ints, and it is left to QuestionsVO how
                    // it interprets them.
                    vo.setRequiered(cursor.getInt(requiredIndex));
                    vo.setSurvey_question_id(cursor.getString(questionIdIndex));
                    vo.setType_description(cursor.getString(typeDescriptionIndex));
                    vo.setType_code(cursor.getString(typeCodeIndex));
                    vo.setType_name(cursor.getString(typeNameIndex));
                    vo.setVisible(cursor.getInt(visibleIndex));

                    // Answer options are looked up by the question's id read as a string. This is
                    // the same value that is stored on the VO.
                    Cursor answers = database.rawQuery(GET_ANSWERS,
                            new String[]{cursor.getString(questionIdIndex)});

                    // setAnswers is called only when options exist, so a text question keeps
                    // QuestionsVO's default answers value.
                    if (answers.getCount() > 0) {
                        answers.moveToFirst();

                        ArrayList<AnswersVO> answer_list = new ArrayList<AnswersVO>();
                        int ansIndIndex = answers.getColumnIndex("survey_answers_id");
                        int ansLabelIndex = answers.getColumnIndex("label");
                        int ansOrderIndex = answers.getColumnIndex("sort_order");
                        int param1Index = answers.getColumnIndex("parameter_1");
                        int param2Index = answers.getColumnIndex("parameter_2");
                        int ansValIndex = answers.getColumnIndex("value");
                        for (int answerPosition = 0; answerPosition < answers.getCount(); answerPosition++) {
                            AnswersVO anv = new AnswersVO();
                            anv.setSurvey_answer_id(answers.getString(ansIndIndex));
                            anv.setLabel(answers.getString(ansLabelIndex));
                            anv.setOrder(answers.getString(ansOrderIndex));
                            anv.setParameter_1(answers.getString(param1Index));
                            anv.setParameter_2(answers.getString(param2Index));
                            anv.setValue(answers.getString(ansValIndex));
                            answer_list.add(anv);
                            answers.moveToNext();
                        }
                        vo.setAnswers(answer_list);
                    }
                    // Each answer cursor is closed as soon as its question is built, so only one
                    // answer cursor is open at a time.
                    DatabaseUtil.closeResource(null, answers);
                    list.add(vo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

	/**
	 * SELECT * is safe for the caller's reads because getQuestionList looks up every answer column
	 * by name. Only active options are returned, in sort_order.
	 */
	private final static String GET_ANSWERS = "SELECT * FROM event_survey_answers WHERE fk_survey_question_id = ? AND status = 'A' ORDER BY sort_order";

    /**
     * Inserts one response row and returns its row id, or -1 when the insert or the lookup throws.
     * moduleType is used both as the stored module type and as the feature id for the connection
     * lookup. completedOn fills both modified and completed_on.
     */
    private static long saveSurveyResponse(String survey_id, long rowId, int moduleType, String completedOn) {

        long res = -1;
        try {
            // When no connection matches, fk_module_survey_id is stored as "-1". Such a response
            // never satisfies the connected queries' join on connection_id.
            String connection_id = getConnectionSurveyID(survey_id, rowId + "", moduleType + "");

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            ContentValues cv = new ContentValues();
			cv.put("fk_survey_id", survey_id);
			cv.put("fk_module_id", rowId);
			cv.put("fk_module_survey_id", connection_id);
			cv.put("moduleType", moduleType);
            cv.put("modified", completedOn);
            cv.put("completed_on", completedOn);
			cv.put("fk_event_id", EventEdgeApplication.EVENT_ID);
			cv.put("status","A");

            res = database.insert("event_survey_responses", null, cv);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Parameters are strings and are bound as row_id, fk_survey_id, fk_feature_id in that order.
     * Returns the first matching connection_id, or "-1" when there is no match or the query fails.
     */
    private static String getConnectionSurveyID(String surveyID, String rowId,
                                                String feature) {
        String sql = "SELECT connection_id FROM event_survey_connection WHERE row_id = ? AND fk_survey_id = ? AND event_survey_connection.fk_feature_id = ?";
        Cursor cursor = null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(sql, new String[]{rowId, surveyID,
                    feature});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return "-1";
    }

    /**
     * @param entity     in JSONObject format
     */
    static void saveResponse(Context contextEdt, JSONObject entity, long rowId, int moduleType) {
        /* save the response details in local DB and queue them for upload */
        try {
            // optString returns an empty string for a missing key, so an entity without "survey"
            // is still saved with an empty survey id.
            String survey_id = entity.optString("survey");
            String completedOn = entity.optString("completedOn");
            // The returned row id is ignored, so the entity is queued for upload even when the
            // local insert fails.
            saveSurveyResponse(survey_id, rowId, moduleType, completedOn);
            // The whole entity, unchanged, is handed to QueueDAO with the target table name and
            // the "postSurvey" action.
            QueueDAO.addToQueue(contextEdt, entity, "event_survey_responses",
                    "postSurvey");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, when no survey is connected or the query throws, so callers
     * must check for null.
     */
    public static List<SurveyVO> getSurveyListForModule(Context ctxt,
                                                        long rowId, int moduleType) {

        List<SurveyVO> surveyVOs = null;
        Cursor cursor = null;
        try {
            StringBuffer sql = new StringBuffer(GET_SURVEY_CONNECTED_1);
            // moduleType is an int and is appended as the feature id in the JOIN condition. The
            // same value is also bound three times as a parameter.
            sql.append(moduleType).append(GET_SURVEY_CONNECTED_2);

			// Bound values match the placeholders in text order: moduleType for the count
			// subquery, then rowId and moduleType for is_attended, then moduleType for the
			// response join, rowId for the connection row, and the current time for the window.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql.toString(), new String[]{moduleType + "", rowId + "", moduleType + "", moduleType + "", rowId + "", ScheduleDAO.getEventCurrentTime()});

            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                surveyVOs = new ArrayList<SurveyVO>(count);
                cursor.moveToFirst();
                do {
                    SurveyVO survey = new SurveyVO();
                    String lastModified = cursor.getString(1);
                    int isAttended = cursor.getInt(2);
                    survey.setAttended(isAttended != 0);
                    try {
                        // A blank date leaves created unset. Otherwise the database date is
                        // reformatted and wrapped in the "completed on" or "added on" string
                        // depending on attendance.
                        if (!TextUtils.isEmpty(lastModified)) {

                            String modifiedDate = ScheduleDateUtil.getSurveyDisplayDate(ScheduleDateUtil.getDBDate(lastModified));
                            lastModified = ctxt.getString(
                                    survey.isAttended() ? R.string.completedon
                                            : R.string.addedon, modifiedDate);
                            survey.setCreated(lastModified);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    survey.setSurvey_title(cursor.getString(0));
                    survey.setSurvey_id(cursor.getString(3));
                    survey.setModified(cursor.getString(4));
                    surveyVOs.add(survey);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return surveyVOs;
    }

    /**
     * Returns true when at least one active, in-window survey is connected to the row under this
     * feature. It returns false on zero or on any error.
     */
    public static boolean isSurveyAvailableForModule(long row_id, int feature_id) {

        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SURVEY_COUNT_FOR_SESSION,
					new String[] { row_id + "", feature_id + "", ScheduleDAO.getEventCurrentTime() });

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return false;
    }

    /**
     * Writes one response row per element, using "feature" both as moduleType and for the
     * connection lookup. The inserts run without a transaction. An element that is not an object
     * makes optJSONObject return null, the next call throws, and the outer catch ends the loop:
     * earlier rows stay and later ones are skipped.
     */
    public static void insertCompletedSurvey(JSONArray array) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            for (int count = 0; count < array.length(); count++) {
                JSONObject object = array.optJSONObject(count);
                ContentValues cv = new ContentValues();
				cv.put("fk_survey_id", object.optString("survey"));
				cv.put("fk_module_id", object.optString("row"));
                String connection_id = getConnectionSurveyID(
						object.optString("survey"), object.optString("row"), object.optString("feature"));
				cv.put("fk_module_survey_id", connection_id);
				cv.put("moduleType", object.optString("feature"));
                cv.put("completed_on", object.optString("completedOn"));
                cv.put("modified", object.optString("modified"));
				cv.put("fk_event_id", EventEdgeApplication.EVENT_ID);
				cv.put("status", "A");
				database.insert("event_survey_responses", null, cv);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a loader over all sections' surveys for one event feature. The defaults are title
     * ordering and feature id 12, and the Bundle keys "searchText", "sortFlag" and
     * "extra_feature_id" override them. Returns null only if building the SQL throws.
     */
    static SQLiteCursorLoader getAllSurveys(Context ctxt, Bundle extra) {

        SQLiteCursorLoader loader = null;

        try {
            String where = null;
            int sortFlag = SORT_BY_TITLE;
            long featureId = 12;

            if (extra != null) {
                if (extra.containsKey("searchText")) {
                    where = "%" + extra.getString("searchText") + "%";
                }

                if (extra.containsKey("sortFlag")) {
                    sortFlag = extra.getInt("sortFlag");
                }

                if (extra.containsKey("extra_feature_id")) {
                    featureId = extra.getInt("extra_feature_id");
                }
            }

            String sortWithFeildName = null;

            // The chosen text is spliced in before " AS group_by". For category mode,
            // "other_category_id, category_name" therefore adds other_category_id as its own
            // column and aliases only category_name as group_by. SORT_BY_DATE falls through to
            // title.
            if (sortFlag == SORT_BY_TITLE) {
                sortWithFeildName = "survey_title";
            } else if (sortFlag == SORT_BY_CATEGORY) {
                sortWithFeildName = "other_category_id, category_name";
            } else {
                sortWithFeildName = "survey_title";
            }

            // has_connection and connection_count decide visibility. connection_count adds up
            // connections to active people (feature 4 or 4001–5000), active exhibitors (8 or
            // 8001–9000) and active agendas under feature 1 that are public or have an app_user
            // row. completed_count counts every response to the survey.
            String sql = "SELECT survey_id as _id,survey_title, start_time, "
                    + "end_time, created AS subtitle, "
                    + "survey_response_id IS NOT NULL AS is_attended, "
                    + "event_survey_responses.completed_on AS complete_on, "
                    + "esc.connection_id IS NOT NULL AS has_connection, "
                    + "(SELECT count(survey_response_id) FROM event_survey_responses AS esr2 WHERE esr2.fk_survey_id = survey_id) AS completed_count,"
                    + "(SELECT count(connection_id) FROM event_survey_connection as esc JOIN event_people EP ON EP.person_id = esc.row_id AND EP.status = 'A' WHERE esc.fk_survey_id = survey_id AND (esc.fk_feature_id = 4 OR  esc.fk_feature_id BETWEEN 4001 AND 5000)) "
                    + "+ (SELECT count(connection_id) FROM event_survey_connection as esc JOIN event_exhibitors EE ON EE.exhibitor_id = esc.row_id AND EE.status = 'A' WHERE esc.fk_survey_id = survey_id AND (esc.fk_feature_id = 8 OR  esc.fk_feature_id BETWEEN 8001 AND 9000)) "
                    + "+ (SELECT count(agenda_id) FROM event_agendas AS ea "
                    + "LEFT JOIN app_user ON app_user.record_id = agenda_id AND app_user.status = 'A' AND feature_id = 1 "
                    + "JOIN event_survey_connection esc ON  esc.row_id = ea.agenda_id AND esc.fk_feature_id = 1 "
                    + "AND  esc.fk_survey_id = survey_id AND esc.status = 'A' "
                    + "WHERE ea.status='A' AND (app_user.connection_id IS NOT NULL OR ea.is_private = 0)) "
                    + "AS connection_count, " + sortWithFeildName
                    + " AS group_by FROM event_survey_masters "
                    + "LEFT JOIN event_survey_responses ON survey_id = event_survey_responses.fk_survey_id  "
                    + "LEFT JOIN event_survey_connection esc ON  esc.fk_survey_id = survey_id AND esc.status = 'A'";

            // The category tables are joined only in category mode, because only that mode's
            // group_by columns refer to them.
            if (sortFlag == SORT_BY_CATEGORY) {
                sql += JOIN_OTHER_CATEGORY;
            }

            // Four placeholders, bound in order: event id, feature id, LIKE pattern and current
            // time. The last clause keeps surveys with no connections, plus connected ones with at
            // least one live connected record. For example, a survey tied only to an inactive
            // speaker has has_connection 1 and connection_count 0, so it is hidden.
            sql += " WHERE event_survey_masters.fk_event_id=? AND event_survey_masters.fk_feature_id = ? AND event_survey_masters.status = 'A'  AND survey_title LIKE ? AND show_in_section = 'Y' AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL)  OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time)) AND (has_connection = 1 AND connection_count > 0 OR has_connection = 0) ";

            // GROUP BY _id collapses the duplicate rows produced by the response and connection
            // joins. Category mode also groups by other_category_id, so a survey in two categories
            // appears once per category. A flag other than 0, 1 or 2 appends neither clause.
            if (sortFlag == SORT_BY_TITLE) {
                sql += " GROUP BY _id ORDER BY survey_title COLLATE nocase ASC";
            } else if (sortFlag == SORT_BY_CATEGORY) {
                sql += " GROUP BY _id, other_category_id " + GET_ORDER_BY_CATEGORY;
            } else {
                if (sortFlag == SORT_BY_DATE) {
                    sql += " GROUP BY _id ORDER BY  created DESC";
                }
            }

            // The loader keeps the SQL and its arguments and runs them through the shared open
            // helper.
            loader = new SQLiteCursorLoader(ctxt,
                    DatabaseUtil.getmOpenHelper(), sql, new String[]{
                    EventEdgeApplication.EVENT_ID, featureId + "",  where, ScheduleDAO.getEventCurrentTime()
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Builds one loader that holds a separate query for each module type linked to the survey. The
     * value under "extra_id" is bound to JOIN_SURVEY_MASTER's survey_id placeholder, so every
     * query lists only rows connected to that survey, with their attendance state.
     */
    static SQLiteCursorLoader getSubSurveys(Context ctxt, Bundle extra) {

        SQLiteCursorLoader loader = null;

        try {
            String where = null;
            String agenda_id = "";

            if (extra != null) {
                if (extra.containsKey("searchText")) {
                    where = "%" + extra.getString("searchText") + "%";
                }

                if (extra.containsKey("extra_id")) {
                    agenda_id = extra.getString("extra_id");
                }
            }

            // sqls and args are kept parallel: the argument array at index i belongs to the query
            // at index i.
            ArrayList<String> sqls = new ArrayList<String>();
            ArrayList<String[]> args = new ArrayList<String[]>();
            String event_id = EventEdgeApplication.EVENT_ID;

            // agenda sessions
            if (CommonsDAO.hasFeatureOrExtra(1)) {
                StringBuffer sqlBuf = new StringBuffer();

                // Agenda sessions are sorted by start time, then title. A private session appears
                // only when an app_user row exists for it, while public sessions always appear.
                sqlBuf.append("SELECT DISTINCT agenda_id AS _id, ")
                        .append("agenda_title AS title, ")
                        .append("event_agendas.start_time AS sub_title, ")
                        .append("event_agendas.end_time AS sub_title_2, ")
                        .append("listing_menu_title AS header, ")
                        .append("1 AS moduleId, 1 AS main_feature_id, ")
                        .append("survey_response_id IS NOT NULL AS is_attended ")
                        .append("FROM event_agendas ").append(JOIN_HOME_PAGE)
                        .append("LEFT JOIN app_user ON app_user.record_id = _id AND app_user.status = 'A' AND feature_id = moduleid ")
                        .append(JOIN_SURVEY_CONNECTION_2)
                        .append(JOIN_SURVEY_MASTER)
                        .append(JOIN_SURVEY_RESPONSE)
                        .append(" WHERE title LIKE ? AND event_agendas.status='A' AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0) ")
                        .append("ORDER BY sub_title, title ")
                        .append("COLLATE NOCASE");

                sqls.add(sqlBuf.toString());
                // Matches the placeholder order: event id in JOIN_HOME_PAGE, survey id in
                // JOIN_SURVEY_MASTER, and the search pattern in WHERE.
                String[] strings = new String[]{event_id, agenda_id, where};
                args.add(strings);
            }

            // speakers
            if (CommonsDAO.hasFeatureOrExtra(4)) {

                StringBuffer sqlBuf = new StringBuffer();
                // TRIM removes the stray space when one name part is empty. For example, "" and
                // "Lee" give " Lee", which becomes "Lee".
                sqlBuf.append("SELECT DISTINCT person_id AS _id, TRIM(first_name || ' ' || last_name) AS title, ")
                        .append("job_title AS sub_title, company_name AS sub_title_2, listing_menu_title AS header, ")
                        .append("event_people.fk_feature_id AS moduleId, 4 AS main_feature_id, ")
                        .append("survey_response_id IS NOT NULL AS is_attended FROM event_people ")
                        .append(JOIN_PRIVATE_MODULE)
                        .append(JOIN_HOME_PAGE)
                        .append(JOIN_SURVEY_CONNECTION_2)
                        .append(JOIN_SURVEY_MASTER)
                        .append(JOIN_SURVEY_RESPONSE)
                        .append("WHERE title LIKE ? AND event_people.status='A' AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0)")
                        .append("ORDER BY last_name, first_name ")
                        .append("COLLATE NOCASE");

                sqls.add(sqlBuf.toString());
                String[] strings = new String[]{event_id, agenda_id, where};
                args.add(strings);
            }

            // exhibitors
            if (CommonsDAO.hasFeatureOrExtra(8)) {

                StringBuffer sqlBuf = new StringBuffer();
                // sub_title_2 is the first active pin of the exhibitor, taken by pin title and
                // shown as "map title - pin title". The subquery has its own event id placeholder,
                // which comes before JOIN_HOME_PAGE's in the text.
                sqlBuf.append("SELECT DISTINCT exhibitor_id AS _id, exhibitor_name AS title, ")
                        .append("exhibitor_location AS sub_title, ")
                        .append("(SELECT em.title ||' - '||emp.title ")
                        .append("FROM event_map_pins emp  ")
                        .append("LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id  ")
                        .append("JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A'  ")
                        .append("JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=?  ")
                        .append("WHERE emp.row_id = event_exhibitors.exhibitor_id AND emp.status = 'A' AND emp.fk_feature_id=8 ")
                        .append("ORDER BY emp.title LIMIT 1)  ")
                        .append("AS sub_title_2, listing_menu_title AS header,  ")
                        .append("event_exhibitors.fk_feature_id AS moduleId, 8 AS main_feature_id, ")
                        .append("survey_response_id IS NOT NULL AS is_attended FROM event_exhibitors ")
                        .append(JOIN_PRIVATE_MODULE)
                        .append(JOIN_HOME_PAGE)
                        .append(JOIN_SURVEY_CONNECTION_2)
                        .append(JOIN_SURVEY_MASTER)
                        .append(JOIN_SURVEY_RESPONSE)
                        .append("WHERE title LIKE ? AND  event_exhibitors.status='A' AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) ")
                        .append("ORDER BY title ")
                        .append("COLLATE NOCASE");
                sqls.add(sqlBuf.toString());
                // The event id appears twice because the pin subquery's placeholder precedes the
                // home page join's.
                String[] strings = new String[]{event_id, event_id, agenda_id, where};
                args.add(strings);
            }

            // When no module qualifies, no loader is created and null is returned.
            if (args.size() > 0) {
                loader = new SQLiteCursorLoader(ctxt,
                        DatabaseUtil.getmOpenHelper(), sqls, args);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return loader;
    }

}
