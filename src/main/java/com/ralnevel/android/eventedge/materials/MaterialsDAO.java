/*
 * Builds and runs the SQLite queries behind the materials screens. It assembles the grouped,
 * searchable list query for a cursor loader, and reads single materials, per-module material lists
 * and counts. It also records per-language download state in material_downloads and maps URL
 * hashes to local file names in localfiles. Download state and on-disk file paths are both keyed
 * by the selected language, so a material marked downloaded in one language is not marked in
 * another. Every method catches its own exceptions and falls back to null, false or no change
 * instead of throwing.
 */
package com.ralnevel.android.eventedge.materials;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaterialsDAO {
    /**
     * Same literal as the ifnull fallback in GET_CATEGORY_GROUP_BY, so a row with no category can
     * be recognised by its group_by value.
     */
    public static final String EMPTY_CATEGORY = "ZZ!@";
    public static final String EMPTY_CATEGORY_LABLE = "Other";

    /**
     * Suffixes that follow the WHERE clause (and the optional search clause) and pick the grouping
     * and order for sort modes 0, 1 and any other value.
     */
    private static final String FOR_NAME = "   GROUP BY _id ORDER BY group_by COLLATE NOCASE,title COLLATE nocase";
    private static final String FOR_CATEGORY = "  AND group_by IS NOT NULL ORDER BY group_by COLLATE NOCASE,title COLLATE NOCASE ";
    /**
     * DESC on the boolean group_by puts downloaded rows (1) before rows not yet downloaded (0).
     */
    private static final String FOR_DOWNLOADED = "  GROUP BY _id ORDER BY group_by COLLATE NOCASE DESC, title COLLATE nocase ";
    private static final String FOR_SEARCH = " AND title LIKE ? ";
    /**
     * Alternative group_by columns spliced between GET_MATERIALS_LIST1 and GET_MATERIALS_LIST2:
     * first letter of the trimmed title, category name, or a 0/1 download flag.
     */
    private static final String GET_TITLE_GROUP_BY = " upper(substr(TRIM(title),1,1)) AS group_by  ";
    private static final String GET_CATEGORY_GROUP_BY = " ifnull(category_name, 'ZZ!@')  AS group_by ";
    private static final String GET_DOWNLOAD_GROUP_BY = " download_status IS NOT NULL  AS group_by  ";

    private static final String GET_ALL_MATERIALS = "SELECT material_id, file  FROM event_materials";
    private static final String GET_MATERIALS_COUNT_FOR_CONNECTION = "SELECT COUNT(material_id) FROM event_material_connection  LEFT JOIN event_materials on fk_material_id = material_id where  row_id = ? AND event_material_connection.fk_feature_id = ? AND event_materials.status = 'A'";
    private static final String GET_MATERIALS_CONNECTED = "SELECT material_id,title,description,file,type,event_materials.modified, download_status IS NOT NULL AS download_status,event_material_connection.fk_feature_id FROM event_material_connection  LEFT JOIN event_materials on event_material_connection.fk_material_id = material_id LEFT JOIN material_downloads ON material_downloads.fk_material_id = material_id AND material_downloads.fk_language_id = ? WHERE event_materials.fk_event_id = ? AND row_id = ? AND event_material_connection.fk_feature_id = ?  AND event_materials.status = 'A' Group by material_id ORDER BY title COLLATE NOCASE";
    private static final String GET_MATERIALS_LIST1 = "SELECT distinct material_id AS _id, title, description, file, type, download_status IS NOT NULL AS download_status, event_materials.modified AS created_date,";
    /**
     * Takes four bind values in this order: language id, feature id for the category join, feature
     * id for the materials filter, event id.
     */
    private static final String GET_MATERIALS_LIST2 = " FROM event_materials LEFT JOIN material_downloads ON material_downloads.fk_material_id = material_id AND material_downloads.fk_language_id = ? LEFT JOIN event_other_category_connection ON event_other_category_connection.fk_feature_id = ?  AND row_id = material_id LEFT JOIN event_other_categories ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') WHERE  event_materials.status = 'A' AND show_in_section = 'Y' AND event_materials.fk_feature_id = ? AND event_materials.fk_event_id = ?  ";
    private static final String GET_MATERIAL_DETAIL = "SELECT material_id,title,description,file,type,event_materials.modified, download_status,fk_feature_id FROM event_materials LEFT JOIN material_downloads ON material_downloads.fk_material_id = material_id  WHERE material_id = ?";

    /**
     * Reads "search", "sort_mode" and "extra_feature_id" from the bundle; a null bundle gives an
     * empty search, sort mode 0 and a null feature id.
     */
    static SQLiteCursorLoader getMaterialsList(Context context, Bundle bundle) {
        String search = "";
        int sort_mode = 0;
        String featureID = null;
        if (bundle != null) {
            search = bundle.getString("search");
            sort_mode = bundle.getInt("sort_mode");
            if (bundle.containsKey("extra_feature_id"))
                featureID = bundle.getString("extra_feature_id");
        }
        // The query is built in a fixed order: select list, group_by expression, FROM/WHERE,
        // optional title filter, then the GROUP BY/ORDER BY suffix; the search clause must come
        // before the suffix because it extends the WHERE clause.
        StringBuilder queryBuilder = new StringBuilder(GET_MATERIALS_LIST1);
        if (sort_mode == 1)
            queryBuilder.append(GET_CATEGORY_GROUP_BY);
        else if (sort_mode == 0)
            queryBuilder.append(GET_TITLE_GROUP_BY);
        else
            queryBuilder.append(GET_DOWNLOAD_GROUP_BY);
        queryBuilder.append(GET_MATERIALS_LIST2);
        String[] strs = null;
        // Both branches bind the same four values, matching the four placeholders in
        // GET_MATERIALS_LIST2.
        if (sort_mode == 1) {
            strs = new String[]{
                    String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID)),
                    featureID,
                    featureID,
                    EventEdgeApplication.EVENT_ID
            };
        } else {
            strs = new String[]{
                    String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID)),
                    featureID,
                    featureID,
                    EventEdgeApplication.EVENT_ID
            };
        }
        // With a search term a fifth bind value is added for FOR_SEARCH's placeholder; for example
        // "pdf" becomes "%pdf%", matching any title that contains it.
        if (!TextUtils.isEmpty(search)) {
            if (sort_mode == 1) {
                strs = new String[]{
                        String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID)),
                        featureID,
                        featureID,
                        EventEdgeApplication.EVENT_ID,
                        "%" + search + "%"
                };
            } else {
                strs = new String[]{
                        String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID)),
                        featureID,
                        featureID,
                        EventEdgeApplication.EVENT_ID,
                        "%" + search + "%"
                };
            }
            queryBuilder.append(FOR_SEARCH);
        }
        if (sort_mode == 0)
            queryBuilder.append(FOR_NAME);
        else if (sort_mode == 1)
            queryBuilder.append(FOR_CATEGORY);
        else
            queryBuilder.append(FOR_DOWNLOADED);

        // The loader runs the query with the shared open helper, so the cursor is produced when
        // the loader starts, not here.
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryBuilder.toString(),
                strs);
    }

    /**
     * Returns the first matching row as a MaterialsVO, or null when the id has no row or the query
     * throws.
     */
    static MaterialsVO getMaterialDetail(String materialId) {
        MaterialsVO materialVO = null;
        Cursor myCur = null;
        try {
            SQLiteDatabase mDatabases = DatabaseUtil.getDatabaseInstance();
            myCur = mDatabases.rawQuery(
                    GET_MATERIAL_DETAIL,
                    new String[]{materialId}
            );
            if (myCur.moveToFirst()) {
                materialVO = new MaterialsVO();
                materialVO.setMaterial_id(myCur.getLong(0));
                materialVO.setTitle(myCur.getString(1));
                materialVO.setDescription(myCur.getString(2));
                materialVO.setFile(myCur.getString(3));
                materialVO.setType(myCur.getString(4));
                materialVO.setModified(myCur.getString(5));
                materialVO.setDownloadStatus(myCur.getInt(6));
                // The feature id is assigned to the field directly because no setter is used for
                // it here.
                materialVO.fk_feature_id = myCur.getLong(7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, myCur);
        }

        return materialVO;
    }

    /**
     * Lists active materials of the current event connected to a given row and feature, with
     * download status for the selected language; bind order is language, event, row id, feature
     * id.
     */
    static List<MaterialsVO> getMaterialListForModule(long rowId, int featureId) {
        List<MaterialsVO> list = null;
        Cursor myCur = null;
        try {
            SQLiteDatabase mDatabases = DatabaseUtil.getDatabaseInstance();
            myCur = mDatabases.rawQuery(
                    GET_MATERIALS_CONNECTED,
                    new String[]{
                            String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID)),
                            EventEdgeApplication.EVENT_ID,
                            rowId + "",
                            featureId + ""
                    }
            );
            // Returns null rather than an empty list when no rows match or the query fails, so
            // callers must check for null.
            if (myCur.moveToFirst()) {
                int count = myCur.getCount();
                list = new ArrayList<>(count);
                MaterialsVO row = null;
                myCur.moveToFirst();
                do {
                    row = new MaterialsVO();
                    row.setMaterial_id(myCur.getLong(0));
                    row.setTitle(myCur.getString(1));
                    row.setDescription(myCur.getString(2));
                    row.setFile(myCur.getString(3));
                    row.setType(myCur.getString(4));
                    row.setModified(myCur.getString(5));
                    row.setDownloadStatus(myCur.getInt(6));
                    row.fk_feature_id = myCur.getInt(7);
                    list.add(row);
                } while (myCur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, myCur);
        }
        return list;
    }

    /**
     * True only when the count of active materials linked to this row and feature is above zero;
     * any error yields false.
     */
    public static boolean isMaterialAvailableForModule(long rowId, int featureId) {
        Cursor myCur = null;
        int count = 0;
        boolean isAvailable = false;
        try {
            SQLiteDatabase mDatabases = DatabaseUtil.getDatabaseInstance();
            myCur = mDatabases.rawQuery(
                    GET_MATERIALS_COUNT_FOR_CONNECTION,
                    new String[]{
                            rowId + "",
                            featureId + ""
                    }
            );
            if (myCur.moveToFirst()) {
                count = myCur.getInt(0);
                if (count > 0)
                    isAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, myCur);
        }
        return isAvailable;
    }

    /**
     * Marks a material as downloaded with status 1 for the selected language.
     */
    static void changeDownloadStatus(String id) {
        changeDownloadStatus(id, 1);
    }

    static void changeDownloadStatus(String id, int downloadStatus) {
        try {
            SQLiteDatabase sq = DatabaseUtil.getDatabaseInstance();
            ContentValues values = new ContentValues();
            values.put("download_status", downloadStatus);
            values.put("fk_material_id", id);
            values.put("fk_language_id", String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID)));
            // CONFLICT_IGNORE means that if the new row hits a uniqueness constraint, the insert
            // is skipped and the stored row stays as it was.
            sq.insertWithOnConflict("material_downloads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes download records for every material of the given event, across all languages.
     */
    public static void resetDownloadchangeDownloadStatus(String event_id) {
        try {
            SQLiteDatabase sq = DatabaseUtil.getDatabaseInstance();
            sq.execSQL("DELETE FROM material_downloads WHERE fk_material_id IN (SELECT material_id FROM event_materials WHERE fk_event_id=?)", new String[] {event_id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getFilePath(String name) {
        // The name is appended directly to rootDir; no separator is inserted.
        return EventEdgeApplication.rootDir + name;
    }

    /**
     * Returns the stored local file name for the given key, or null when none is stored or the
     * lookup fails.
     */
    static String getLocalFileNameByUrlHash(String url) {
        Cursor myCur = null;
        String name = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            myCur = db.rawQuery(
                    "SELECT local_file_name FROM localfiles WHERE url_hash=?",
                    new String[]{
                            url
                    }
            );
            if (myCur.moveToFirst()) {
                name = myCur.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, myCur);
        }
        return name;
    }

    public static void setLocalFileNameByUrlHash(String url, String name) {
        try {
            SQLiteDatabase sq = DatabaseUtil.getDatabaseInstance();
            ContentValues values = new ContentValues();
            values.put("url_hash", url);
            values.put("local_file_name", name);
            // CONFLICT_REPLACE overwrites an existing mapping for the same key instead of keeping
            // the old one.
            sq.insertWithOnConflict("localfiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every material and marks as downloaded those whose language-specific file already
     * exists on disk, using the language selected at the start of the scan.
     */
    public static void updateAlreadyDownloadedMaterialStatus() {
        Cursor cursor = null;
        try {
            SQLiteDatabase sq = DatabaseUtil
                    .getDatabaseInstance();
            cursor = sq.rawQuery(GET_ALL_MATERIALS, null);
            if(cursor.moveToFirst()) {
                int languageId = LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID);
                do {
                    File file = new File(getMaterialFullPathLanguageWise(cursor.getString(0), languageId, cursor.getString(1)));
                    if(file.exists()) {
                        changeDownloadStatus(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds rootDir + id + "_" + languageId + "_" + name; for example id "12", language 2 and
     * name "a.pdf" give rootDir + "12_2_a.pdf".
     */
    public static String getMaterialFullPathLanguageWise(final String id, int languageId, String name) {
        return EventEdgeApplication.rootDir + id + "_" + languageId + "_" + name;
    }
}
