/*
 * Stores and queries gamification data in SQLite: tasks, task groups, redeem codes, completed
 * tasks, manual bonus logs, rule bonus logs and per-master-rule counters. Every method is static
 * and gets the database from DatabaseUtil.getDatabaseInstance, compiles or runs one of the SQL
 * constants below with positional arguments, and releases resources through
 * DatabaseUtil.closeResource. Sync methods take server JSONArrays and upsert rows with INSERT OR
 * REPLACE; insertCompletedTask also deletes rows marked with status D. List screens get
 * SQLiteCursorLoaders built from the event id in EventEdgeApplication.EVENT_ID and the event clock
 * from ScheduleDAO. Bonus-rule evaluation reads rule tiers together with the shared master
 * counters that the increase, update and save counter methods maintain. Most database errors are
 * caught and printed, so callers get empty, null or zero results instead of exceptions.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamificationDAO {
	/**
	 * These constants double as cursor column names and as the HashMap keys returned by
	 * getTypeList, getPointValueList and getPointsByTask.
	 */
	public static final String GMFN_REDEEM_TYPE_ID = "gmfn_redeem_type_id";
	public static final String GMFN_TYPE_NAME = "type_name";
	public static final String GMFN_TYPE_DESCRIPTION = "type_description";
	public static final String GMFN_REDEEM_CODE_ID = "gmfn_code_id";
	public static final String GMFN_POINT_VALUE = "point_value";
	public static final String GMFN_REDEEM_VALUE = "redeem_value";
	public static final String GMFN_TASK_ID = "gmfn_task_id";
	public static final String GMFN_IS_WRONG_ANSWER = "gmfc_wrong_ans";

	/**
	 * Values for the "sortFlag" bundle entry read by getEarnPointList. Any value other than 0 or 1
	 * sorts by start_time descending.
	 */
	public static final int SORT_BY_ON_TASKNAME = 0;
	public static final int SORT_BY_POINT = 1;
	public static final int SORT_BY_DATE = 2;

	/**
	 * Builds the completed list as four UNION ALL parts with identical columns. Part one holds
	 * completed standalone tasks: tasks in any group and completions tied to a question
	 * (fk_question_id not 0) are excluded. Part two holds groups that have a completed member
	 * (Type G): points summed over completed members, the latest completion time, and Count of
	 * matching members. The last two parts hold manual and rule bonus rows (Type B, _id -1). All
	 * four placeholders take the event id.
	 */
	private static final String SELECT_COMPLETED = "SELECT gc.fk_gmfn_task_id  as _id,a.task_name as task_name ,"
			+ "a.task_description as task_description,a.image as image ,a.start_time ,"
			+ "point_value,complete_time,'T' AS Type , 0 AS Count,a.featured as featured,a.popular as popular  "
			+ " FROM gmfn_completed_tasks gc,gmfn_task_master a JOIN gmfn_redeem_code grc ON (grc.gmfn_code_id = gc.fk_gmfn_code_id)"
			+ " WHERE a.fk_event_id=? AND a.status"
			+ " != 'D' AND a.gmfn_task_id =gc.fk_gmfn_task_id"
			+ " AND _id NOT IN (SELECT fk_gmfn_task_id FROM gmfn_group_tasks) AND fk_question_id = 0"
			+ " UNION ALL"
			+ " SELECT gmfn_group_id AS _id , group_name AS task_name, task_description ,image,start_time,(SELECT SUM(point_value) FROM"
			+ " (SELECT point_value AS point_value  "
			+ "FROM gmfn_redeem_code  JOIN gmfn_completed_tasks ON (gmfn_code_id  = gmfn_completed_tasks.fk_gmfn_code_id  )"
			+ "\t JOIN gmfn_task_master ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id  )  "
			+ "LEFT JOIN gmfn_group_tasks ON (gmfn_completed_tasks .fk_gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id) "
			+ "WHERE gmfn_redeem_code.status != 'D' AND fk_gmfn_group_id = a.gmfn_group_id  "
			+ "GROUP BY gmfn_completed_tasks.fk_gmfn_task_id)) AS point_value, (SELECT MAX(complete_time) "
			+ "FROM gmfn_completed_tasks JOIN gmfn_task_master ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id ) "
			+ "JOIN gmfn_group_tasks gt2 ON (gt2.fk_gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id) "
			+ "WHERE gt2.fk_gmfn_group_id = a.gmfn_group_id) AS complete_time,"
			+ "'G' AS Type , COUNT(fk_gmfn_task_id) AS Count,a.featured as featured,a.popular AS popular "
			+ "FROM gmfn_group_master a LEFT JOIN gmfn_group_tasks ON (gmfn_group_id = gmfn_group_tasks.fk_gmfn_group_id  )"
			+ "\tLEFT JOIN gmfn_task_master ON (gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id )"
			+ "\tWHERE a.fk_event_id=? AND a.status != 'D' AND fk_gmfn_task_id IN"
			+ " (SELECT fk_gmfn_task_id FROM gmfn_completed_tasks) GROUP BY "
			+ "fk_gmfn_group_id "
			+ " UNION ALL"
			+ " SELECT -1 AS _id, remark AS task_name, '' AS task_desciption, '' AS image, '' AS start_time, point_value, modified AS complete_time, 'B' AS Type, 0 AS Count, 'N' AS featured, 0 AS popular"
			+ " FROM gmfn_bonus_redeem_log WHERE gmfn_bonus_redeem_log.status='A' AND fk_event_id = ?"
			+ " UNION ALL"
			+ " SELECT -1 AS _id,"
			+ " CASE WHEN"
			+ " attribute = '' THEN rule_name ELSE rule_name END AS task_name, '' AS task_desciption, '' AS image, '' AS start_time, point_value, gbrl.modified AS complete_time, 'B' AS Type, 0 AS Count, 'N' AS featured, 0 AS popular FROM gmfn_bonus_rule_redeem_log gbrl"
			+ " JOIN gmfn_event_bonus_rules ON fk_bonus_rule_id = bonus_rule_id AND gbrl.status='A'"
			+ " WHERE gbrl.fk_event_id = ?" + " ORDER BY "
			+ "featured DESC, complete_time DESC, task_name";

	/**
	 * Lists the completed member tasks of one group, oldest completion first. It takes two
	 * parameters: the event id, then the group id.
	 */
	private static final String SUB_COMPLETED_LIST = "SELECT gmfn_task_id as _id , "
			+ "task_name,task_description ,image,start_time, point_value AS point_value, gmfn_completed_tasks.complete_time, "
			+ "'T' as Type,  0 AS Count ,a.featured as featured,a.popular as popular "
			+ "FROM gmfn_task_master a , gmfn_group_tasks b "
			+ "JOIN gmfn_completed_tasks ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id) "
			+ "LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = "
			+ "gmfn_completed_tasks.fk_gmfn_code_id ) WHERE a.fk_event_id=? AND a.status != 'D' "
			+ "AND _id IN (select fk_gmfn_task_id from gmfn_group_tasks) "
			+ "AND b.fk_gmfn_group_id = ? AND a.gmfn_task_id = b.fk_gmfn_task_id GROUP BY _id ORDER BY complete_time,task_name ";

	/**
	 * Returns the distinct redeem types of the active codes linked to one task, restricted to
	 * active types of the event. Parameters are the event id, then the task id.
	 */
	private static final String GET_REDEEM_TYPE = "SELECT DISTINCT gmfn_redeem_type_id , type_name , type_description FROM "
			+ "gmfn_task_redeem_codes trc  LEFT JOIN gmfn_redeem_code rc ON (trc.fk_gmfn_code_id = rc.gmfn_code_id AND rc.status = 'A' ) "
			+ "JOIN gmfn_redeem_type_master rtm ON (rc.fk_gmfn_redeem_type_id = rtm.gmfn_redeem_type_id AND rtm.status = 'A' AND rtm.fk_event_id=?) "
			+ "WHERE trc.fk_gmfn_task_id = ? ORDER BY gmfn_redeem_type_id  ";

	/**
	 * Finds the code whose redeem value matches exactly. Parameters are the type id, the task id
	 * and the value, in that order.
	 */
	private static final String GET_POINTS = "SELECT gmfn_code_id, point_value FROM gmfn_redeem_code "
			+ "JOIN gmfn_task_redeem_codes ON (fk_gmfn_code_id = gmfn_code_id) WHERE "
			+ "fk_gmfn_redeem_type_id = ? AND fk_gmfn_task_id = ? AND redeem_value=?";

	/**
	 * The answer is compared against UPPER(redeem_value), so the caller must pass it already
	 * uppercased, as getPointValueList does. Parameter order is answer, task id, type id.
	 */
	private static final String GET_REDEEM_VALUE = "SELECT gmfn_code_id, point_value FROM gmfn_redeem_code "
			+ "JOIN gmfn_task_redeem_codes ON (fk_gmfn_code_id = gmfn_code_id) WHERE "
			+ "UPPER(redeem_value) = ? AND fk_gmfn_task_id = ? AND fk_gmfn_redeem_type_id = ? COLLATE NOCASE";

	/**
	 * Selects open standalone tasks: active, name LIKE the pattern, not completed, not in a group,
	 * and inside the time window. The literal '0000-00-00 00:00:00' marks an unbounded start or
	 * end. point_value is the highest active code value. que is the joined survey question count
	 * divided by 2 using integer division, so 5 rows give 2. Parameters are event id, pattern,
	 * now, now.
	 */
	private static final String GET_EARN_POINT_Part1 = "SELECT gmfn_task_id as _id, task_name, task_description, "
			+ "image,start_time, end_time,featured,MAX(point_value) AS point_value, 'T' as Type, popular, "
			+ "0 AS Count ,a.sort_order as order1, count(survey_question_id)/2 AS que FROM gmfn_task_master a LEFT JOIN "
			+ "event_survey_questions ON (fk_survey_id = gmfn_task_id AND type = 'T' AND event_survey_questions.status = 'A') "
			+ "LEFT JOIN "
			+ "gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id AND gmfn_task_redeem_codes.status = 'A' ) AND gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id"
			+ " LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id  AND gmfn_redeem_code.status = 'A' ) WHERE a.fk_event_id=?"
			+ " AND task_name LIKE ? AND a.status = 'A' And _id NOT"
			+ " IN (select fk_gmfn_task_id from gmfn_completed_tasks)"
			+ " AND _id NOT IN (select fk_gmfn_task_id from gmfn_group_tasks) "
			+ " AND (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00')"
			+ " GROUP BY _id";
	/**
	 * Joins the task and group halves. Because of this, the sort clause appended after part 3
	 * orders the whole union, and the combined query takes ten parameters.
	 */
	private static final String GET_EARN_POINT_Part2 = " UNION ALL ";
	/**
	 * Selects groups that still have open members. start_time is the earliest member start.
	 * end_time stays the zero marker when the minimum member end is that marker, which sorts
	 * lowest as a string; otherwise it is the latest member end. point_value sums each open
	 * member's best code value, and Count counts open members. Parameters are now, now for the
	 * subquery, then event id, pattern, now, now.
	 */
	private static final String GET_EARN_POINT_Part3 = "SELECT gmfn_group_id AS _id , group_name AS task_name, group_description AS task_description, "
			+ "NULL AS image, MIN(start_time) AS start_time, "
			+ " CASE WHEN MIN(end_time) ='0000-00-00 00:00:00' THEN '0000-00-00 00:00:00'  ELSE  MAX(end_time)  END "
			+ "AS end_time, a.featured AS featured , "
			+ "(SELECT SUM(point_value) FROM (SELECT MAX(point_value) AS point_value FROM gmfn_redeem_code LEFT JOIN "
			+ "gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_code_id = gmfn_code_id AND gmfn_task_redeem_codes.status = 'A' ) "
			+ " LEFT JOIN gmfn_group_tasks ON (gmfn_task_redeem_codes.fk_gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id AND gmfn_group_tasks.status = 'A' ) "
			+ " LEFT JOIN gmfn_task_master ON (gmfn_task_redeem_codes.fk_gmfn_task_id = gmfn_task_id AND gmfn_task_master.status = 'A') "
			+ "WHERE gmfn_redeem_code.status = 'A' AND  fk_gmfn_group_id = a.gmfn_group_id AND gmfn_group_tasks.fk_gmfn_task_id "
			+ " NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks) AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') "
			+ " GROUP BY gmfn_task_redeem_codes.fk_gmfn_task_id)) AS point_value, 'G' AS Type , "
			+ "a.popular, COUNT(fk_gmfn_task_id) AS Count , a.sort_order as order1, 0 AS que FROM gmfn_group_master a LEFT JOIN gmfn_group_tasks "
			+ "ON (gmfn_group_id = gmfn_group_tasks.fk_gmfn_group_id AND gmfn_group_tasks.status = 'A' ) LEFT JOIN gmfn_task_master "
			+ "ON (gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id AND gmfn_task_master.status = 'A' ) WHERE a.fk_event_id=? AND group_name "
			+ "LIKE ? AND a.status = 'A' And fk_gmfn_task_id NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks)  "
			+ " AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') "
			+ "GROUP BY fk_gmfn_group_id ";

	/**
	 * Clears the popular flag on every task of the event. UPDATE_POPULAR then sets it per task id,
	 * so the reset must run before updatePopular for a new list to replace the old flags.
	 */
	private static final String UPDATE_POPULAR_ZERO = "UPDATE gmfn_task_master "
			+ "SET popular=0 WHERE fk_event_id=?";

	private static final String UPDATE_POPULAR = "UPDATE gmfn_task_master SET popular=1 WHERE gmfn_task_id=?";

	/**
	 * Lists the open tasks inside one group, each with its best active code value. There is no
	 * name filter. Parameters are event id, group id, now, now.
	 */
	private static final String GET_SUBTASK_POINT = "SELECT gmfn_task_id as _id , task_name,task_description ,image,start_time,end_time,featured, "
			+ "MAX(point_value) AS point_value, 'T' as Type, popular, 0 AS Count , a.sort_order as order1 FROM gmfn_task_master a ,"
			+ " gmfn_group_tasks b \tLEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id "
			+ " AND gmfn_task_redeem_codes.status = 'A') "
			+ "\tLEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id " +
			"AND gmfn_redeem_code.status = 'A') WHERE a.fk_event_id=? AND a.status = 'A' And _id NOT IN (select fk_gmfn_task_id from " +
			"gmfn_completed_tasks) AND _id IN (select fk_gmfn_task_id from gmfn_group_tasks) and  b.fk_gmfn_group_id = ? AND a.gmfn_task_id = b.fk_gmfn_task_id   " +
			"AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00')   AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') " +
			"GROUP BY _id  ";

	/**
	 * MAX(count, ?) means this update can raise the stored counter but never lower it.
	 */
	private static final String UPDATE_MASTER_RULE_COUNTER = "UPDATE gmfn_bonus_rule_master_count SET count=MAX(count, ?) WHERE fk_bonus_rule_master_id=? AND fk_event_id=?";

	/**
	 * Reads the tiers of one master rule, ascending by min_limit. earned_count counts this
	 * profile's active log rows for each tier. count is the shared master counter joined by master
	 * id. Parameters are event, profile, event, master rule id, event.
	 */
	public static final String GET_BONUS_RULE_DETAIL = "SELECT bonus_rule_id,point_value,max_limit,min_limit, fk_rule_master_id, count, "
			+ "(SELECT COUNT(bonus_rule_redeem_log_id) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = bonus_rule_id AND "
			+ "fk_event_id = ? AND fk_profile_id = ? AND status = 'A') AS earned_count,attribute FROM gmfn_event_bonus_rules a LEFT "
			+ "JOIN gmfn_bonus_rule_master_count counter ON counter.fk_bonus_rule_master_id = fk_rule_master_id AND counter.status = 'A' "
			+ "AND counter.fk_event_id=? WHERE a.fk_rule_master_id=? AND a.status='A' AND a.fk_event_id=? ORDER BY min_limit";

	private static final String INCREASE_MASTER_RULE_COUNTER = "UPDATE gmfn_bonus_rule_master_count SET count=count+1 WHERE fk_bonus_rule_master_id=? AND fk_event_id=?";

	/**
	 * Replaces the provisional log id written by insertBonusRulePoint, which equals the uid, with
	 * a new id for the row identified by that uid.
	 */
	private static final String UPDATE_BONUS_RULE_LOG_ID = "UPDATE gmfn_bonus_rule_redeem_log SET bonus_rule_redeem_log_id = ? WHERE uid=?";
	/**
	 * Seven-column upsert used for server rows, which carry no uid.
	 */
	private static final String INSERT_BONUS_RULES = "INSERT OR REPLACE into gmfn_bonus_rule_redeem_log "
			+ "(bonus_rule_redeem_log_id,fk_event_id,fk_bonus_rule_id,completed,modified,status,fk_profile_id) "
			+ "values(?,?,?,?,?,?,?)";

	/**
	 * Same upsert with a uid column, used for bonus rows created locally.
	 */
	private static final String INSERT_BONUS_RULE = "INSERT OR REPLACE into gmfn_bonus_rule_redeem_log "
			+ "(bonus_rule_redeem_log_id,fk_event_id,fk_bonus_rule_id,completed,modified,status,fk_profile_id,uid) "
			+ "values(?,?,?,?,?,?,?,?)";

	private static final String INSERT_BONUS = "INSERT OR REPLACE into gmfn_bonus_redeem_log "
			+ "(gmfn_log_id,fk_event_id,point_value,remark ,modified, status) "
			+ "values(?,?,?,?,?,?)";

	/**
	 * INSERT OR REPLACE lets a repeated completion overwrite its earlier row instead of failing on
	 * a key conflict.
	 */
	private static final String INSERT_COMPLETED = "INSERT OR REPLACE into gmfn_completed_tasks "
			+ "(fk_gmfn_task_id,fk_gmfn_code_id,complete_time,fk_question_id,fk_event_id,modified)"
			+ " values(?,?,?,?,?,?)";

	private static final String INSERT_BONUS_RULE_MASTER_COUNT = "INSERT OR REPLACE INTO gmfn_bonus_rule_master_count "
			+ "(count_id,fk_event_id,fk_bonus_rule_master_id,count,modified,status) "
			+ "values(?,?,?,?,?,?)";

	/**
	 * Loads one task with its highest active code value. When the task has a completion, the CASE
	 * limits the join to the code used at completion, so point_value is what was actually earned.
	 * is_completed is 1 or 0. Both parameters are the task id.
	 */
	private static final String GET_DETAIL = "SELECT gmfn_task_id,task_name,task_description,image,start_time,end_time,featured,"
			+ "MAX(point_value) AS point_value, completed_task_id IS NOT NULL AS  is_completed,complete_time FROM gmfn_task_master a "
			+ "LEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id AND gmfn_task_redeem_codes.status = 'A' )  "
			+ "LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id  AND gmfn_redeem_code.status = 'A' ) "
			+ "LEFT JOIN gmfn_completed_tasks AS gct ON gct.fk_gmfn_task_id = a.gmfn_task_id WHERE  CASE WHEN complete_time IS NOT NULL "
			+ "THEN gmfn_task_id=? AND gct.fk_gmfn_code_id = gmfn_code_id ELSE gmfn_task_id=? END ";

	/**
	 * Records a completion that is not tied to a question. fk_question_id is bound as "0", which
	 * SELECT_COMPLETED requires to list a standalone task. modified is left NULL, while
	 * server-synced rows carry a timestamp.
	 */
	public static void saveCompletedTask(String taskId, String codeId,
			String completeTime, String eventId) {

		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_COMPLETED);
			statement.bindString(1, taskId);
			statement.bindString(2, codeId);
			statement.bindString(3, completeTime);
			statement.bindString(4, "0");
			statement.bindString(5, eventId);
			statement.bindNull(6);
			statement.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Question-linked variant. A nonzero questionId keeps the row out of the task part of
	 * SELECT_COMPLETED.
	 */
	public static void saveCompletedTask(String taskId, String codeId,
			String completeTime, String questionId, String eventId) {

		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_COMPLETED);
			statement.bindString(1, taskId);
			statement.bindString(2, codeId);
			statement.bindString(3, completeTime);
			statement.bindString(4, questionId);
			statement.bindString(5, eventId);
			statement.bindNull(6);
			statement.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Applies a server list of completions for one event. Each object either deletes or upserts,
	 * and one statement is reused across rows with its bindings cleared after each execute.
	 */
	public static void insertCompletedTask(JSONArray array, String eventId) {
		SQLiteDatabase db = null;
		SQLiteStatement completedStatement;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			if (array != null && array.length() > 0) {
				completedStatement = db.compileStatement(INSERT_COMPLETED);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					// optString returns "" for a missing key, so an object without status falls
					// through to the upsert branch.
					if (obj.optString("status").equalsIgnoreCase("D")) {
						String[] valuesToBind =
						{ eventId, obj.optString("task") };
						// The delete matches on event and task only, so it removes every
						// completion row of that task in the event, whatever code was used.
						db.delete("gmfn_completed_tasks", "fk_event_id=? AND "
								+ "fk_gmfn_task_id=?", valuesToBind);

					} else {
						completedStatement.bindString(1,
								obj.optString("task"));
						completedStatement.bindString(2,
								obj.optString("code"));
						completedStatement.bindString(3,
								obj.optString("completedOn"));
						// When question_id is missing it defaults to "0", so synced rows without
						// it count as standalone completions.
						completedStatement.bindString(4,
								obj.optString("question_id", "0"));
						completedStatement.bindString(5, eventId);
						completedStatement.bindString(6,
								obj.optString("modified"));
						completedStatement.execute();
						completedStatement.clearBindings();
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}

	}

	/**
	 * 
	 * @param desPopular Save Task's Id for popular =1
	 */
	static void updatePopular(JSONArray desPopular) {
		// Returns at once on a null or empty list, before any statement is compiled.
		if (desPopular == null || desPopular.length() == 0)
			return;
		SQLiteStatement popularStatement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			popularStatement = db.compileStatement(UPDATE_POPULAR);

			for (int i = 0; i < desPopular.length(); i++) {
				// JSONException is caught per element, so one non-string entry is skipped and the
				// remaining ids are still flagged.
				try {
					popularStatement.bindString(1,
							desPopular.getString(i));
					popularStatement.execute();
					popularStatement.clearBindings();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(popularStatement, null);
		}
	}

	static void resetPopularWithZero() {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			statement = db.compileStatement(UPDATE_POPULAR_ZERO);

			// The event comes from EventEdgeApplication.EVENT_ID rather than from a parameter.
			statement.bindString(1, EventEdgeApplication.EVENT_ID);
			statement.execute();

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Gets tasks and groups which are not completed yet.
	 * @param args
	 * 		Bundle with search text/sorting and parent group id
	 */
	static SQLiteCursorLoader getEarnPointList(Context context, Bundle args) {
		// Stays empty when no sortFlag is given, and then no ORDER BY clause is appended.
		StringBuilder sort = new StringBuilder();
		// "%%" matches every name under LIKE. With searchText "quiz" the pattern becomes "%quiz%",
		// which matches names containing quiz in any position.
		String taskName = "%%";
		if (args != null) {
			if (args.containsKey("searchText")) {
				taskName = "%" + args.getString("searchText") + "%";
			}
			if (args.containsKey("sortFlag")) {
				int sortFlag = args.getInt("sortFlag");
				if (sortFlag == SORT_BY_ON_TASKNAME)
					sort.append("ORDER BY " + " featured DESC," + "order1," + " task_name" + " COLLATE NOCASE");
				else if (sortFlag == SORT_BY_POINT)
					sort.append("ORDER BY " + " featured DESC," + "order1," + " " + GMFN_POINT_VALUE + " DESC");
				else
					sort.append("ORDER BY " + " featured DESC," + "order1," + " start_time" + " DESC");
			}
		}
		// Both halves of the union expose order1 and point_value under the same names, so the
		// appended ORDER BY can refer to them for the whole union.
		String queryStr = GET_EARN_POINT_Part1 + GET_EARN_POINT_Part2 + GET_EARN_POINT_Part3 + sort.toString();

		// getLong returns 0 for a missing key, so only an explicit positive parent id switches to
		// the group's tasks. In that branch searchText is ignored.
		if (args != null && args.getLong("arg_parent_id") > 0) {
			long groupId = args.getLong("arg_parent_id");
			queryStr = GET_SUBTASK_POINT + sort.toString();
			String[] call = { EventEdgeApplication.EVENT_ID, groupId + "",
					ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime() };
			return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryStr, call);
		}
		// The argument order mirrors the placeholders: part 1 takes event, pattern, now, now; part
		// 3 takes now, now, event, pattern, now, now.
		String[] stringArgs = { EventEdgeApplication.EVENT_ID,
				taskName, ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime(),
				ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime(),
				EventEdgeApplication.EVENT_ID, taskName, ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime() };
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
				queryStr, stringArgs);
	}

	static SQLiteCursorLoader getCompletedList(Context context, Bundle args) {
		String queryStr = SELECT_COMPLETED;
		// Each of the four union parts of SELECT_COMPLETED filters by the same event id.
		String[] stringArgs = { EventEdgeApplication.EVENT_ID,
				EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID };
		// A positive parent id shows one group's completed members instead of the top-level list.
		if (args != null && args.getLong("arg_parent_id") > 0) {
			long groupId = args.getLong("arg_parent_id");
			queryStr = SUB_COMPLETED_LIST;
			String[] call = { EventEdgeApplication.EVENT_ID, groupId + "" };
			return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryStr, call);
		}
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryStr, stringArgs);
	}

	/**
	 * Returns the redeem types a task can be claimed with, as string maps keyed by the type
	 * constants. The list is empty when nothing matches or the query fails.
	 */
	static List<HashMap<String, String>> getTypeList(int gmfn_task_id) {
		Cursor cursor = null;
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(3);
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String[] valuesToBind = { EventEdgeApplication.EVENT_ID,
					String.valueOf(gmfn_task_id) };
			cursor = db.rawQuery(GET_REDEEM_TYPE, valuesToBind);
			// The setting is read once before the loop, not once per row.
			boolean snowShoeEnabled = EventSettings.getInt("snow_shoe_for_gamification", EventEdgeApplication.EVENT_ID) == 1;
			if (cursor.moveToFirst()) {
				do {
					// redeem type 3 is only offered when the setting is enabled
					boolean isSnowShoeType = String.valueOf(cursor.getInt(cursor.getColumnIndex
							(GMFN_REDEEM_TYPE_ID))).equalsIgnoreCase("3");
					if (snowShoeEnabled || !isSnowShoeType) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(GMFN_REDEEM_TYPE_ID,
								String.valueOf(cursor.getInt(cursor.getColumnIndex
										(GMFN_REDEEM_TYPE_ID))));
						map.put(GMFN_TYPE_NAME,
								cursor.getString(cursor.getColumnIndex(GMFN_TYPE_NAME)));
						map.put(GMFN_TYPE_DESCRIPTION, cursor.getString(cursor.getColumnIndex
								(GMFN_TYPE_DESCRIPTION)));
						list.add(map);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * return values for matching type corresponding to task.
	 */
	static HashMap<String, String> getPointValueList(String typeId,
			String answerID, int taskID) {
		Cursor cursor = null;
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String[] valuesToBind =
			{
			answerID.toUpperCase(), taskID + "", typeId };
			cursor = db.rawQuery(GET_REDEEM_VALUE, valuesToBind);
			// When several codes match, only the first row returned is used.
			if (cursor.moveToFirst()) {
				map.put(GMFN_REDEEM_CODE_ID,
						cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_CODE_ID))
								+ "");
				map.put(GMFN_POINT_VALUE, cursor.getString(cursor.getColumnIndex(GMFN_POINT_VALUE)));

			} else {
				map = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return map;
	}

	/**
	 * Exact-match counterpart of getPointValueList that returns integers. When nothing matches it
	 * returns an empty map, not null, so callers must check for the keys.
	 */
	public static HashMap<String, Integer> getPointsByTask(String typeId,
			String gamificationTaskId, String value) {
		Cursor cursor = null;
		HashMap<String, Integer> map = new HashMap<String, Integer>(2);
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String[] valuesToBind =
			{ typeId, gamificationTaskId, value };
			cursor = db.rawQuery(GET_POINTS, valuesToBind);
			if (cursor.moveToFirst()) {
				map.put(GMFN_REDEEM_CODE_ID,
						cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_CODE_ID)));
				map.put(GMFN_POINT_VALUE,
						cursor.getInt(cursor.getColumnIndex(GMFN_POINT_VALUE)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return map;
	}

	public static void clearCompletedTask(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// Removes every completion of the event, including question-linked rows.
			db.delete("gmfn_completed_tasks", "fk_event_id=?", new String[]
			{ eventId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearBonuses(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// Clears only the manual bonus log; rule bonus rows in gmfn_bonus_rule_redeem_log are
			// untouched.
			db.delete("gmfn_bonus_redeem_log", "fk_event_id=?", new String[]
			{ eventId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts manual bonus rows from the server. The event id is taken from each object's
	 * fk_event_id field, not from the eventId argument.
	 */
	public static void insertBonusPoints(JSONArray array, String eventId) {
		if (array == null || array.length() <= 0)
			return;
		SQLiteDatabase db = null;
		SQLiteStatement statement;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_BONUS);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				// A failure on one row is swallowed and the bindings are cleared anyway, so the
				// loop continues with the next object.
				try {
					statement.bindString(1, obj.optString("gmfn_log_id"));
					statement.bindString(2, obj.optString("fk_event_id"));
					statement.bindString(3, obj.optString("point_value"));
					statement.bindString(4, obj.optString("remark"));
					statement.bindString(5, obj.optString("modified"));
					statement.bindString(6, obj.optString("status"));
					statement.execute();
				} catch (Exception e) {
				}
				statement.clearBindings();
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}

	}

	/**
	 * Upserts synced rule bonus rows. As in insertBonusPoints, the event comes from each object
	 * and failing rows are skipped silently.
	 */
	public static void insertBonusRulePoints(JSONArray array, String eventId) {
		if (array == null || array.length() <= 0)
			return;
		SQLiteDatabase db = null;
		SQLiteStatement statement;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			statement = db.compileStatement(INSERT_BONUS_RULES);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				try {
					statement.bindString(1,
							obj.optString("bonus_rule_redeem_log_id"));
					statement.bindString(2, obj.optString("fk_event_id"));
					statement.bindString(3,
							obj.optString("fk_bonus_rule_id"));
					statement.bindString(4,
							obj.optString("completedOn"));
					statement.bindString(5, obj.optString("modified"));
					statement.bindString(6, obj.optString("status"));
					statement.bindString(7, obj.optString("fk_profile_id"));
					statement.execute();
				} catch (Exception e) {
				}
				statement.clearBindings();
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}

	}

	/**
	 * Logs a rule bonus earned on the device. uid fills both the log id and the uid column, so
	 * updateBonusRuleId can later swap in a new id and deleteBonusRuleId can drop the row by uid.
	 * completedOn fills both completed and modified, and the status is always A.
	 */
	static void insertBonusRulePoint(String ruleId, String completedOn, String uid) {
		SQLiteStatement statement;
		try {
			statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_BONUS_RULE);
			try {
				statement.bindString(1, uid);
				statement.bindString(2, EventEdgeApplication.EVENT_ID);
				statement.bindString(3, ruleId);
				statement.bindString(4, completedOn);
				statement.bindString(5, completedOn);
				statement.bindString(6, "A");
				statement.bindString(7, EventEdgeApplication.PROFILE_ID);
				statement.bindString(8, uid);
				statement.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}

	}

	/**
	 * Collects the tiers of a master rule that the current profile can earn next and appends them
	 * to ruleList, or to a new list when it is null. If nothing matches and null was passed, null
	 * is returned. For each tier, remaining capacity is checked first, then the attribute
	 * condition; the point value depends on whether the next counter step reaches min_limit.
	 */
	public static ArrayList<CroutonUtil.BonusRule> getEarnedBonusByRule(int masterRuleId, String attribute,
			CroutonUtil.RuleMatch ruleMatch, ArrayList<CroutonUtil.BonusRule> ruleList) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String[] args = { EventEdgeApplication.EVENT_ID,
					EventEdgeApplication.PROFILE_ID,
					EventEdgeApplication.EVENT_ID, masterRuleId + "", EventEdgeApplication.EVENT_ID };
			cursor = db.rawQuery(GET_BONUS_RULE_DETAIL, args);
			if (cursor.moveToFirst()) {
				if (ruleList == null)
					ruleList = new ArrayList<CroutonUtil.BonusRule>(cursor.getCount());

				cursor.moveToFirst();
				// Without a target attribute, attribute conditions are skipped and only the limits
				// decide eligibility.
				boolean hasAttribute = !TextUtils.isEmpty(attribute);

				int index = cursor.getColumnIndex("attribute");
				int maxLimitIndex = cursor.getColumnIndex("max_limit");
				int earnedCountIndex = cursor.getColumnIndex("earned_count");
				int bonusRuleDetailIdIndex = cursor.getColumnIndex("bonus_rule_id");
				int pointIndex = cursor.getColumnIndex("point_value");
				int minLimitIndex = cursor.getColumnIndex("min_limit");
				int countIndex = cursor.getColumnIndex("count");
				int masterRuleIDIndex = cursor.getColumnIndex("fk_rule_master_id");
				do {
					boolean isEarned = false;
					int maxLimit = cursor.getInt(maxLimitIndex);
					int earnedLimit = cursor.getInt(earnedCountIndex);
					int minLimit = cursor.getInt(minLimitIndex);
					int counter = cursor.getInt(countIndex);
					if (minLimit > 0) {// if min level set then counter should matter
						earnedLimit = counter;
					}
					if (maxLimit == -1 || maxLimit - earnedLimit > 0) {
						isEarned = true;//if max limit not set or not reach to max then it is eligible for next point
						if (hasAttribute) {
							String ruleAttribute = cursor.getString(index);
							// A tier with an empty attribute stays eligible for any target
							// attribute. Otherwise Contains uses phrase matching, and every other
							// mode uses exact, case-sensitive equality.
							if (!TextUtils.isEmpty(ruleAttribute)) {
								if (ruleMatch == CroutonUtil.RuleMatch.Contains) {
									isEarned = attributeMatch(attribute, ruleAttribute);
								} else {
									isEarned = ruleAttribute.equals(attribute);
								}
							}
						}
					}
					if (isEarned) {
						CroutonUtil.BonusRule rule = new CroutonUtil.BonusRule();
						rule.id = cursor.getString(bonusRuleDetailIdIndex);
						rule.point = cursor.getInt(pointIndex);
						rule.masterRuleId = cursor.getInt(masterRuleIDIndex);
						// Example tier with min 3 and max 5. At counter 2, the check 5-2>0 passes
						// and 2+1>=3, so the full points are kept and the tier is added because
						// 3<=5. At counter 1, it is added with 0 points. At counter 5, it fails
						// the limit check.
						if (minLimit == 0 || counter + 1 >= minLimit) {
							rule.point = cursor.getInt(pointIndex);
							// incase all are passed -1 on both min & max then point will awarded multiple time.
						} else {
							rule.point = 0;
						}

						// A tier with both limits set is only added while the next counter value
						// stays within max_limit.
						if (minLimit > 0 && maxLimit != -1) {
							if (counter + 1 <= maxLimit) {
								ruleList.add(rule);
							}
						} else {
							ruleList.add(rule);
						}
						// master rule 9 awards a single rule only
						if (masterRuleId == 9 && ruleList.size() == 1) {
							// Rows arrive in ascending min_limit order, so the single rule kept is
							// the first eligible tier.
							break;
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return ruleList;
	}

	/**
	 * Check if target attribute matched with rule attribute or not. we are not considering case sensitivity.
	 * @param attribute
	 * 			target attribute
	 * @param ruleAttribute
	 * 			attribute in rule
	 * @return
	 * 			true if fulfills condition otherwise false
	 */
	private static boolean attributeMatch(String attribute, String ruleAttribute) {
		boolean isAttributeMatch = false;
		// Normalizes the target: newlines become spaces, the listed punctuation is removed, the
		// text is lowercased and split on single spaces. "Great Keynote, today!" becomes great,
		// keynote, today.
		List<String> attributeContents = Arrays.asList(
				attribute.replaceAll("\n", " ").replaceAll("[.!,'\";:]", "").toLowerCase().split(" "));
		// j counts consecutive rule words matched so far. The match succeeds once all rule words
		// appear in order as neighbours. For example, rule "keynote today" matches at words 1 and
		// 2 of the example above.
		for (int j = 0, i = 0; i < attributeContents.size(); i++) {
			String[] attributes = ruleAttribute.trim().split(" ");
			if (j >= attributes.length) {
				break;
			} else if (attributeContents.get(i).trim().equalsIgnoreCase(attributes[j])) {
				j++;
				if (j == attributes.length) {
					isAttributeMatch = true;
					break;
				}
			} else if (j != 0) {//go back to original position
				j = 0;
				--i;
			}
		}
		return isAttributeMatch;
	}

	/**
	 * Replaces the provisional id of the locally logged rule bonus identified by uid with ruleId.
	 */
	public static void updateBonusRuleId(String uid, String ruleId) {
		SQLiteStatement statement = null;
		try {
			statement = DatabaseUtil.getDatabaseInstance()
					.compileStatement(UPDATE_BONUS_RULE_LOG_ID);
			statement.bindString(1, ruleId);
			statement.bindString(2, uid);
			statement.execute();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	public static void deleteBonusRuleId(String uid) {
		try {
			DatabaseUtil.getDatabaseInstance().delete(
					"gmfn_bonus_rule_redeem_log", "uid=?", new String[]
					{ uid });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the task id matches no row or the query fails. Columns are read by
	 * position, so the order must stay aligned with the SELECT list of GET_DETAIL.
	 */
	static GamificationVO getGamificationVO(String taskID) {
		GamificationVO gamificationVO = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String[] valuesToBind =
			{ taskID, taskID };
			cursor = db.rawQuery(GET_DETAIL, valuesToBind);
			if (cursor.moveToFirst()) {
				gamificationVO = new GamificationVO();
				gamificationVO.setGmfn_task_id(cursor.getInt(0));
				gamificationVO.setTask_name(cursor.getString(1));
				gamificationVO.setTask_description(cursor.getString(2));
				gamificationVO.setImage(cursor.getString(3));
				gamificationVO.setStart_time(cursor.getString(4));
				gamificationVO.setEnd_time(cursor.getString(5));
				gamificationVO.setFeatured(cursor.getString(6));
				gamificationVO.setPoint_value(cursor.getString(7));
				// is_completed is 1 or 0 from the SQL and is passed as a string to
				// CommonUtil.toBoolean.
				gamificationVO.setFromCompleted(CommonUtil.toBoolean(cursor.getString(8)));
				gamificationVO.setCompletedOn(cursor.getString(9));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return gamificationVO;
	}

	/**
	 * Merges server counters with local ones by keeping the higher value, except that a server
	 * count of 0 resets the counter. For example, local 4 with server 2 stores 4, and server 0
	 * stores 0. Null entries in the array are skipped.
	 */
	public static void saveBonusRuleMasterCount(JSONArray array) {
		SQLiteStatement statement;
		try {
			statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_BONUS_RULE_MASTER_COUNT);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					int totalCount = getMasterRuleCount(obj.optString("fk_bonus_rule_master_id"), obj.optString("fk_event_id"));
					int count = obj.optInt("count");
					if (count == 0) {
						totalCount = 0;
					}
					statement.bindString(1, obj.optString("count_id"));
					statement.bindString(2, obj.optString("fk_event_id"));
					statement.bindString(3, obj.optString("fk_bonus_rule_master_id"));
					statement.bindLong(4, Math.max(totalCount, count));
					statement.bindString(5, obj.optString("modified"));
					statement.bindString(6, obj.optString("status"));
					statement.execute();
					statement.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, null);
		}

	}

	/**
	 * Returns the stored counter for a master rule, or 0 when no row exists or the query fails.
	 */
	private static int getMasterRuleCount(String masterRuleId, String eventId) {
		Cursor cursor = null;
		try {
			String[] values =
			{ String.valueOf(masterRuleId), eventId };
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					"SELECT count FROM gmfn_bonus_rule_master_count WHERE " +
							"fk_bonus_rule_master_id=? AND fk_event_id=?",
					values);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return 0;
	}

	/**
	 * Increments an existing counter row. When no row exists, it inserts one with count 1, status
	 * A, a null count_id and Constants.EMPTY_DATE_STR as modified.
	 */
	static void increaseMasterConsumeCount(String masterRuleId, String eventId) {
		SQLiteStatement statement = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery("SELECT count FROM gmfn_bonus_rule_master_count WHERE " +
					"fk_bonus_rule_master_id=? AND fk_event_id=?", new String[]
							{ masterRuleId, eventId });
			if (cursor.moveToFirst()) {
				statement = db.compileStatement(INCREASE_MASTER_RULE_COUNTER);
				statement.bindString(1, String.valueOf(masterRuleId));
				statement.bindString(2, eventId);
				statement.execute();
			} else {
				statement = db.compileStatement(INSERT_BONUS_RULE_MASTER_COUNT);
				statement.bindNull(1);
				statement.bindString(2, EventEdgeApplication.EVENT_ID);
				statement.bindString(3, masterRuleId);
				statement.bindString(4, "1");
				statement.bindString(5, Constants.EMPTY_DATE_STR);
				statement.bindString(6, "A");
				statement.execute();
			}
			// The finally block releases only the statement, so the cursor is closed here on the
			// normal path.
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Raises the stored counter to count only when count is higher. For example, stored 3 with
	 * count 5 becomes 5, while count 2 changes nothing. When no counter row exists, the UPDATE
	 * matches nothing.
	 */
	public static void updateMasterConsumeCount(String masterRuleId, int count, String eventId) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			int dbValue = getMasterRuleCount(String.valueOf(masterRuleId), eventId);
			if (count > dbValue) {
				statement = db.compileStatement(UPDATE_MASTER_RULE_COUNTER);
				statement.bindString(1, String.valueOf(count));
				statement.bindString(2, masterRuleId);
				statement.bindString(3, eventId);
				statement.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	public static void clearGamificationData(String tableName, String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// tableName is concatenated into the DELETE as given. Every row of the event in that
			// table is removed, then the table's last-modified record is reset through CommonsDAO.
			db.delete(tableName, "fk_event_id=?", new String[]
			{ eventId });
			CommonsDAO.resetLastModified(tableName, eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
