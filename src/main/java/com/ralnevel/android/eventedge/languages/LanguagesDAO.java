/*
 * Keeps language masters and per-language translation rows received as JSON in SQLite, applies
 * those translations by writing the translated values into the columns of other tables, and
 * switches the app locale. syncLanguageData pulls pages from AccountsAPI and hands each page to
 * saveLanguagesData. That method inserts the rows into an event_language_data_<code> table,
 * created on demand, and then runs doTranslation. doTranslation copies the rows modified after a
 * per-event, per-language timestamp into their target tables. The selected language id comes from
 * shared preferences, and a per-event preference can override it. CURRENT_LANG_CODE is a static
 * value set by updateResources and cleared by resetCurrentLanguageCode.
 */
package com.ralnevel.android.eventedge.languages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LanguagesDAO {

	/**
	 * The %table_name% placeholder is replaced with a per-language table name, and IF NOT EXISTS
	 * makes repeated calls harmless.
	 */
	private static final String CREATE_LANG_TABLE = "CREATE TABLE IF NOT EXISTS %table_name%('record_id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE , 'table_name' VARCHAR, 'column_name' VARCHAR, 'pk_id' INTEGER, 'pk_name' VARCHAR, 'fk_event_id' INTEGER, 'value' TEXT, 'modified' INTEGER, 'status' CHAR)";
	/**
	 * INSERT OR REPLACE means a master resent with the same key overwrites the stored row, so
	 * repeated syncs update rows instead of duplicating them.
	 */
	private static final String INSERT_LANGUAGES_MASTER = "INSERT OR REPLACE INTO event_language_masters(language_id,name,title,code,sort_order,modified,status) values(?,?,?,?,?,?,?)";
	/**
	 * record_id is the primary key, so a translation record that is sent again replaces the
	 * earlier copy.
	 */
	private static final String INSERT_LANGUAGES_DATA = "INSERT OR REPLACE INTO %table_name%(record_id,table_name,column_name,pk_id,pk_name,fk_event_id,value,modified,status) values(?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Written by getCurrentLanguageCode and set to null by resetCurrentLanguageCode.
	 */
	private static String CURRENT_LANG_CODE;
	
	/**
	 * Reads the "event_language_masters" array, upserting each entry with its "ts" stored as
	 * modified, then recomputes the supported flag from "supported_langs".
	 */
	public static void saveLanguagesMaster(JSONObject jsonObject){
		JSONArray languagesArray = jsonObject.optJSONArray("event_language_masters");
		if(languagesArray != null && languagesArray.length() > 0){
			SQLiteStatement statement = null;
			try{
				statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_LANGUAGES_MASTER);
				JSONObject lang;
				for(int i=0;i < languagesArray.length();i++){
					lang = languagesArray.optJSONObject(i);
					if(lang != null){
						// optString yields an empty string for missing keys, so an incomplete
						// entry is still written with empty columns.
						statement.bindString(1, lang.optString("language_id"));
						statement.bindString(2, lang.optString("name"));
						statement.bindString(3, lang.optString("title"));
						statement.bindString(4, lang.optString("code"));
						statement.bindLong(5, lang.optInt("sort_order"));
						statement.bindString(6, lang.optString("ts"));
						statement.bindString(7, lang.optString("status"));
						statement.execute();
						// Clearing the bindings lets the single compiled statement be reused for
						// the next entry.
						statement.clearBindings();
					}
				}
			}catch(DbException dbException){
				dbException.printStackTrace();
			}finally{
				DatabaseUtil.closeResource(statement, null);
			}
		}
		//reset supported languages
		try{
			JSONArray supportedLang = jsonObject.optJSONArray("supported_langs");
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			// Every row is cleared first, so any language id missing from supported_langs ends up
			// unsupported, even when the array is absent or empty.
			database.execSQL("UPDATE event_language_masters SET supported = 0");
			if(supportedLang != null && supportedLang.length() > 0){
				String tmp = supportedLang.toString();
				StringBuilder builder = new StringBuilder("UPDATE event_language_masters SET supported=1 WHERE language_id IN(");
				// Dropping the brackets from the array text turns, for example, [1,2,3] into 1,2,3
				// for the IN list.
				builder.append(tmp.substring(1, tmp.length()-1));
				builder.append(")");
				database.execSQL(builder.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * languageIds is spliced into an IN list as given, for example "1,3". When it is null or
	 * empty, the supported, active languages are listed instead. An empty list is returned when
	 * nothing matches or the query fails.
	 */
	public static List<LanguageCode> getLanguages(String languageIds){
		Cursor cursor = null;
		List<LanguageCode> languages = new ArrayList<LanguageCode>();
		try{
			String query = "SELECT language_id,name,title,code FROM event_language_masters WHERE supported=1 AND status='A' ORDER BY sort_order";
			if(!TextUtils.isEmpty(languageIds)){
				query = "SELECT language_id,name,title,code FROM event_language_masters WHERE language_id IN("+languageIds+") AND status='A' ORDER BY sort_order";
			}
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(query, null);
			if(cursor.moveToFirst()){
				LanguageCode lang;
				//id,name,title
				do{
					lang = new LanguageCode();
					lang.id = cursor.getLong(0);
					lang.name = cursor.getString(1);
					lang.title = cursor.getString(2);
					languages.add(lang);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return languages;
	}
	
	/**
	 * Returns null when no master row has this id or the query fails.
	 */
	public static String getLanguageName(String languageId){
		String name = null;
		Cursor cursor = null;
		
		try {
			cursor = DatabaseUtil
					.getDatabaseInstance()
					.rawQuery(
							"SELECT name FROM event_language_masters WHERE language_id=?",
							new String[] { languageId });
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return name;
	}
	
	/**
	 * Maps a language id to its data table through the code column; for example, code "fr" gives
	 * event_language_data_fr. Returns null when no master row matches.
	 */
	public static String getLanguageTable(String languageId){
		String table = null;
		Cursor cursor = null;
		
		try {
			cursor = DatabaseUtil
					.getDatabaseInstance()
					.rawQuery(
							"SELECT code FROM event_language_masters WHERE language_id=?",
							new String[] { languageId });
			if (cursor.moveToFirst()) {
				table = "event_language_data_" + cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return table;
	}
	
	/**
	 * Resolves the table for the event's selected language and creates it when absent; the name is
	 * returned even if creation threw.
	 */
	private static String assertTableExist(String eventId){
		String table = getLanguageTable(String.valueOf(getSelectedLanguage(eventId)));
		
		SQLiteDatabase database;
		try {
			database = DatabaseUtil.getDatabaseInstance();
			String createTable = CREATE_LANG_TABLE.replace("%table_name%", table);
			database.execSQL(createTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return table;
	}
	
	/**
	 * Without an event, the global preference applies, and it defaults to language 1 when unset.
	 */
	public static int getSelectedLanguage(){
		return getSelectedLanguage(null);
	}
	
	public static int getSelectedLanguage(String eventId){
		int language = SharedPreferenceUtil.getInt("selected_language", 1);
		if(!TextUtils.isEmpty(eventId)){
			// The event's own language_id preference wins, falling back to the global value.
			language = EventPreferenceUtil.getInt("language_id", eventId, language);
		}
		return language;
	}
	
	/**
	 * Rows go into the table of the event's selected language, found through assertTableExist, not
	 * into a table chosen by the caller. Translation runs afterwards even when the array is null
	 * or empty.
	 */
	public static void saveLanguagesData(JSONArray languageArray, String eventId, boolean forceUpdate){
		if(languageArray != null && languageArray.length() > 0){
			SQLiteStatement statement = null;
			try{
				String languageTable = assertTableExist(eventId);
				String insertQuery = INSERT_LANGUAGES_DATA.replace("%table_name%", languageTable);
				statement = DatabaseUtil.getDatabaseInstance().compileStatement(insertQuery);
				JSONObject lang;
				for(int i=0;i < languageArray.length();i++){
					lang = languageArray.optJSONObject(i);
					if(lang != null){
						statement.bindString(1, lang.optString("record_id"));
						statement.bindString(2, lang.optString("table_name"));
						statement.bindString(3, lang.optString("column_name"));
						statement.bindString(4, lang.optString("pk_id"));
						statement.bindString(5, lang.optString("pk_name"));
						statement.bindString(6, lang.optString("fk_event_id"));
						statement.bindString(7, lang.optString("value"));
						statement.bindString(8, lang.optString("ts"));
						statement.bindString(9, lang.optString("status"));
						statement.execute();
						statement.clearBindings();
					}
				}
				// Recorded only after every entry has been executed without an exception escaping
				// the loop.
				CommonsDAO.updateLastModified(languageTable, eventId);
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				DatabaseUtil.closeResource(statement, null);
			}
		}
		
		doTranslation(eventId, forceUpdate);
	}
	
	/**
	 * With forceUpdate, the stored watermark is ignored and "0" is used, so every active row for
	 * the event is applied again.
	 */
	private static void doTranslation(String eventId, boolean forceUpdate){
		String table = assertTableExist(eventId);
		int languageId = getSelectedLanguage(eventId);
		String timestamp = "0";
		if(!forceUpdate){
			timestamp = EventPreferenceUtil.getString("translation_till_ts_"+languageId, eventId, "0");
		}
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery("SELECT table_name,column_name,value,pk_name,pk_id,modified FROM "+table+" WHERE fk_event_id=? AND status='A' AND modified>?", 
						new String[]{eventId,timestamp});
			if(cursor.moveToFirst()){
				String newTimestamp = null;
				do{
					try {
						// Builds the statement from the row's own fields. For example, table_name
						// events, column_name title, pk_name event_id and pk_id 42 give UPDATE
						// events SET title=? WHERE event_id=42, with the value bound. Each row has
						// its own try, so one failure does not stop the rest.
						database.execSQL("UPDATE "+cursor.getString(0)+" SET "+cursor.getString(1)+"=? WHERE "+cursor.getString(3)+"="+cursor.getString(4),
								new String[]{cursor.getString(2)});
						// The watermark becomes the modified value of the last row that succeeded
						// in cursor order, and the query has no ORDER BY.
						newTimestamp = cursor.getString(5);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}while(cursor.moveToNext());
				// Stored only when the query returned rows; if every update failed, newTimestamp
				// is still null when saved.
				EventPreferenceUtil.savePreference("translation_till_ts_"+languageId, newTimestamp, eventId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
	}
	
	/**
	 * Keeps requesting pages while the response has code 200 and has_more_data is 1. It returns
	 * true only when a 200 page reports no more data; any other code ends the loop with false.
	 */
	public static boolean syncLanguageData(String languageId, String eventId, boolean forceUpdate){
		boolean success = false;
		
		// The table name is also the key under which the response carries its rows.
		String tableName = getLanguageTable(String.valueOf(languageId));
		boolean fetch = false;
		
		do{
			JSONObject jsonObject = AccountsAPI.getLanguageData(eventId, String.valueOf(languageId), tableName);
			if(jsonObject.optInt("code") == 200){
				saveLanguagesData(jsonObject.optJSONArray(tableName), eventId, forceUpdate);
				fetch = jsonObject.optInt("has_more_data") == 1;
				success = !fetch;
			}else{
				fetch = false;
			}
		}while(fetch);
		
			
		return success;
	}
	
	/**
	 * Looks up the code and also stores it in CURRENT_LANG_CODE.
	 */
	private static String getCurrentLanguageCode(String languageId){
		CURRENT_LANG_CODE = getSelectedLanguageCode(languageId);
		return CURRENT_LANG_CODE;
	}
	
	/**
	 * Falls back to "en" when the id has no master row, but returns null if the query throws.
	 */
	public static String getSelectedLanguageCode(String languageId){
		Cursor cursor = null;
		String code = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery("SELECT code FROM event_language_masters WHERE language_id=?", 
					new String[]{languageId});
			if(cursor.moveToFirst()){
				code = cursor.getString(0);
			}else{
				code = "en";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return code;
	}
	
	public static void resetCurrentLanguageCode(){
		CURRENT_LANG_CODE = null;
	}
	
	/**
	 * Passes the event's selected language id to ErrorsDAO and applies its code as both the JVM
	 * default locale and the resource configuration locale. Nothing changes when the code is
	 * empty.
	 */
	public static void updateResources(Context context, String eventId){
		try {
			String languageId = String.valueOf(getSelectedLanguage(eventId));
			ErrorsDAO.setCurrentLanguageId(languageId);
			String langCode = getCurrentLanguageCode(languageId);
			if(!TextUtils.isEmpty(langCode)){
				Locale locale = new Locale(langCode);
				Locale.setDefault(locale);
				
				Resources resources = context.getResources();
				Configuration config = resources.getConfiguration();
				config.locale = locale;
				
				// The locale takes effect on resources only once the modified configuration is
				// pushed back through updateConfiguration.
				resources.updateConfiguration(config, resources.getDisplayMetrics());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
