/*
 * Reads and writes rows of the Area table in the shared koc.db SQLite file. Each lookup method
 * opens a readable database from the helper, turns each row into an Area through its Cursor
 * constructor, and closes the database in finally, so every call opens and closes it on its own.
 * Writes go through saveAreas instead. It works on a database passed in by the caller and leaves
 * that database open, and each Area's flags choose insert, update or delete. Errors raised inside
 * the query and write bodies are logged and become false, an empty list or the empty string.
 */
package com.dramenex.koc.utils.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.lib.log.LoggerProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

public class AreaDatabase extends KocDatabaseHelper {

    private final Logger logger = LoggerProvider.getInstance().getLogger(AreaDatabase.class);
    /**
     * Used only to read the localized "all" label for the first entry of findParentAreas.
     */
    private final Context context;
    private final String allAreasQuery = "SELECT * FROM Area";

    public AreaDatabase(Context context) {
        // Same file name and version as CuisineDatabase, so whichever DAO opens the file first
        // runs the helper's onCreate for all tables.
        super(context, "koc.db", null, 1);
        this.context = context;
    }

    /**
     * Writes all four columns, including AreaID, so an update also rewrites the key with the same
     * value it matched on; the timestamp is stored as the text DateUtils2 produces.
     */
    private void putAreaValues(Area area, ContentValues areaValues) {
        areaValues.put("AreaID", area.getAreaId());
        areaValues.put("ParentAreaID", area.getParentAreaId());
        areaValues.put("AreaName", area.getAreaName());
        areaValues.put("UpdateDateTime", DateUtils2.toDateTimeString(area.getLastUpdateTime()));
    }

    //insert 記錄
    private boolean insertArea(Area area, SQLiteDatabase mDatabase) {
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, which is why
        // success is taken from recId. The Area table declares no key, so inserting an AreaID that
        // already exists adds another row instead of failing.
        logger.info("Start AddArea into db");
        boolean success = false;

        // A null area or database gives false without touching the table.
        if (area == null || mDatabase == null) return success;

        try {
            ContentValues values = new ContentValues();
            values.put("AreaID", area.getAreaId());
            putAreaValues(area, values);

            //執行存檔動作
            long recId = mDatabase.insert("Area", null, values);
            success = recId != -1;

            logger.info("Add Area into db succeed:" + success);
        } catch (Exception ex) {
            logger.error("Function AddArea() Error:" + ex.toString());
        }

        return success;
    }

    //刪除資料---------------------------------------------------------------------
    private boolean deleteArea(String areaId, SQLiteDatabase mDatabase) {

        logger.info("Start DeleteArea into db");
        // Only an exception clears this flag, so deleting an AreaID with no matching row still
        // returns true.
        boolean success = true;

        try {
            String strSQL = "delete from Area where AreaID=?";
            mDatabase.execSQL(strSQL, new Object[]{areaId});

            logger.info("delete Area");
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
            logger.error("Function DeleteArea() Error:" + ex.toString());
        }

        return success;
    }

    //更新資料---------------------------------------------------------------------
    private boolean updateArea(Area area, SQLiteDatabase mDatabase) {

        logger.info("Start UpdateArea into db");
        boolean success = true;
        if (area == null || mDatabase == null) return false;
        try {

            ContentValues values = new ContentValues();
            putAreaValues(area, values);
            //執行存檔動作

            int recId = mDatabase.update("Area", values, "AreaID=?", new String[]{area.getAreaId()});
            // update returns the number of rows changed. Zero means no row had this AreaID and is
            // reported as false; if several rows share the id, all of them receive the same
            // values.
            if (recId <= 0) {
                success = false;
            }

            logger.info("Update Area into db succeed:" + success);
        } catch (Exception ex) {
            logger.error("Function UpdateArea() Error:" + ex.toString());
            return false;
        }

        return success;
    }

    //取得上次同步時間
    public String getLastUpdateDate() {
        logger.info("Start Get LastUpdateDate");

        String LastUpdateDate = "";
        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            // max over this text column compares strings, so it gives the latest time only when
            // the stored format sorts chronologically. On an empty table the aggregate still
            // returns one row holding NULL, so the method returns null; the empty string is
            // returned only when an exception occurs.
            String strSQL = "Select max(UpdateDateTime) as LastUpdateDate FROM Area";
            logger.debug(strSQL);

            //Querying Data
            Cursor cursor = mDatabase.rawQuery(strSQL, null);

            if (cursor.moveToFirst()) {
                LastUpdateDate = cursor.getString(cursor.getColumnIndex("LastUpdateDate"));
            }
            cursor.close();

            logger.info("Check result:" + cursor.getCount());

        } catch (Exception e) {
            logger.error("Function CheckRecord() Error:" + e.toString());
            e.printStackTrace();
        } finally {
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }

        return LastUpdateDate;
    }

    //檢查是否存在資料
    public boolean hasRecord(String areaId) {
        logger.info("Start check record");
        boolean result = false;

        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            // Counts the rows with this AreaID. Because duplicates are possible here, a count of 2
            // also gives true.
            String strSQL = "Select count(*) as RecordQty FROM Area Where AreaID=?";
            logger.debug(strSQL);


            //Querying Data
            Cursor cursor = mDatabase.rawQuery(strSQL, new String[]{areaId});

            if (cursor.moveToFirst()) {
                int qty = cursor.getInt(cursor.getColumnIndex("RecordQty"));
                result = qty > 0;
            }
            cursor.close();

            logger.info("Check result:" + cursor.getCount());

        } catch (Exception e) {
            logger.error("Function CheckRecord() Error:" + e.toString());
            e.printStackTrace();
        } finally {
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }

        return result;
    }


    //寫入資料庫
    public boolean saveAreas(List<Area> areas, SQLiteDatabase db) {

        // Flags are tested in the order selected, expanded, deleted, so an Area that is both
        // selected and deleted is only inserted. An Area with none of the flags is skipped and
        // leaves save as it was. The loop stops at the first false, and writes made before that
        // stay in db unless the caller wraps this in a transaction. Example: for [A selected, B
        // deleted], A is inserted, then B is deleted, and the result is true; if A's insert
        // returns false, B is never touched. A null element throws inside the try and yields
        // false.
        Boolean save = true;
        try {
            if (areas != null) {
                for (Area area : areas) {
                    if (area.getSelected())
                        save = insertArea(area, db);
                    else if (area.getExpanded())
                        save = updateArea(area, db);
                    else if (area.isDeleted())
                        save = deleteArea(area.getAreaId(), db);

                    if (!save) break;
                }
            }
        } catch (Exception ex) {
            save = false;
            ex.printStackTrace();
        }

        return save;
    }

    //搜尋區域
    public ArrayList<Area> searchAreas(String richTextArea) {
        logger.info("Start search by pID");
        //Result
        ArrayList<Area> findTags = new ArrayList<>();

        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            //Querying Data

            String strWhere = "";
            String[] whereArgs = null;
            // An empty string returns every row, and any other value returns the rows with exactly
            // that AreaID. A null argument throws here inside the try, so the empty list is
            // returned.
            if (!richTextArea.isEmpty()) {
                strWhere = "AreaID=?";
                whereArgs = new String[]{richTextArea};
            }

            String strSQL = "SELECT * FROM Area";
            strSQL += (strWhere.isEmpty()) ? "" : " where ";
            strSQL += strWhere;
            logger.debug(strSQL);

            // whereArgs stays null when there is no WHERE clause, which rawQuery accepts because
            // the SQL then has no placeholders.
            Cursor cursor = mDatabase.rawQuery(strSQL, whereArgs);
            if (cursor.moveToFirst()) {
                do {
                    findTags.add(new Area(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            logger.info("Search result by pID :" + findTags.size());
        } catch (Exception e) {
            logger.error("Function search(String pID) Error:" + e.toString());
        } finally {
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }

        return findTags;
    }

    // 查詢所有母地區
    public ArrayList<Area> findParentAreas(String parentID) {
        logger.info("Start findAllParentArea ");
        //Result

        ArrayList<Area> findParentTags = new ArrayList<>();
        // A placeholder with empty ids, the localized "all" label and the current time always sits
        // at index 0, so real areas start at index 1. The list is never empty, even when the query
        // fails.
        Area subTag = new Area("", "", context.getResources().getString(R.string.all), new Date(), false);
        findParentTags.add(subTag);

        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            //Querying Data

            String strSQL = "SELECT * FROM Area WHERE ParentAreaID=? order by AreaID asc";
            logger.debug(strSQL);

            Cursor cursor = mDatabase.rawQuery(strSQL, new String[]{parentID});
            if (cursor.moveToFirst()) {
                do {
                    findParentTags.add(new Area(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            logger.info("Search findAllParentArea  :" + findParentTags.size());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Function findAllParentArea() Error:" + e.toString());
        } finally {
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }
        return findParentTags;
    }


    // 搜母地區的所有子地區
    public ArrayList<Area> findChildAreas(String parentID) {
        logger.info("Start findAllChildArea ");
        //Result
        ArrayList<Area> findChildTags = new ArrayList<>();

        // An empty parentID returns an empty list without opening the database. A null parentID
        // throws here because this check is outside the try.
        if (!parentID.equals("")) {


            //Open Database
            SQLiteDatabase mDatabase = this.getReadableDatabase();

            try {
                //Querying Data

                String strSQL = "SELECT * FROM Area WHERE ParentAreaID=? order by AreaID asc";
                logger.debug(strSQL);

                Cursor cursor = mDatabase.rawQuery(strSQL, new String[]{parentID});
                if (cursor.moveToFirst()) {
                    do {
                        findChildTags.add(new Area(cursor));
                    } while (cursor.moveToNext());
                }

                cursor.close();

                logger.info("Search findAllChildArea  :" + findChildTags.size());
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Function findAllChildArea() Error:" + e.toString());
            } finally {
                if (mDatabase != null && mDatabase.isOpen())
                    mDatabase.close();
            }
        }
        return findChildTags;
    }
}
