/*
 * Reads and writes rows of the Cuisine table in koc.db. Lookups open a readable database, build a
 * Cuisine from each row through its Cursor constructor, and close the database in finally.
 * saveCuisines instead writes through a database handed in by the caller and leaves it open, and
 * each Cuisine's flags pick insert, update or delete. Errors inside the query and write bodies are
 * logged and become false, an empty list or the empty string.
 */
package com.dramenex.koc.utils.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.lib.log.LoggerProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

public class CuisineDatabase extends KocDatabaseHelper {

    private final Logger logger = LoggerProvider.getInstance().getLogger(CuisineDatabase.class);
    /**
     * Used only to read the localized "all" label for the placeholder in findAllCuisines.
     */
    private final Context context;
    /**
     * Base query for findAllCuisines, which appends its ORDER BY clause.
     */
    private final String allCuisinesQuery = "SELECT * FROM Cuisine";

    public CuisineDatabase(Context context) {
        super(context, "koc.db", null, 1);
        this.context = context;
    }

    /**
     * Fills all three columns, including the key, so an update rewrites CuisineID with the same
     * value it matched on.
     */
    private void putCuisineValues(Cuisine cuisine, ContentValues mCuisineValues) {
        mCuisineValues.put("CuisineID", cuisine.getCuisineId());
        mCuisineValues.put("CuisineName", cuisine.getCuisineName());
        mCuisineValues.put("UpdateDateTime", DateUtils2.toDateTimeString(cuisine.getUpdateTime()));
    }

    //insert 記錄
    private boolean insertCuisine(Cuisine cuisine, SQLiteDatabase mDatabase) {
        logger.info("Start AddCuisine into db");
        boolean success = false;

        // A null cuisine or database gives false without touching the table.
        if (cuisine == null || mDatabase == null) return success;

        try {
            ContentValues values = new ContentValues();

            values.put("CuisineID", cuisine.getCuisineId());
            putCuisineValues(cuisine, values);
            //執行存檔動作

            long recId = mDatabase.insert("Cuisine", null, values);
            // CuisineID is the primary key, so inserting an id that already exists makes insert
            // return -1 and this method return false, rather than adding a second row.
            success = recId != -1;

            logger.info("Add Cuisine into db succeed:" + success);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("Function AddArea() Error:" + ex.toString());
        }

        return success;
    }

    //刪除資料---------------------------------------------------------------------
    private boolean deleteCuisine(String cuisine_id, SQLiteDatabase mDatabase) {

        logger.info("Start DeleteCuisine into db");
        // Only an exception clears this flag, so deleting an id with no matching row still returns
        // true.
        boolean success = true;

        try {
            String strSQL = "delete from Cuisine where CuisineID=?";
            mDatabase.execSQL(strSQL, new Object[]{cuisine_id});

            logger.info("Delete Cuisine");
        } catch (Exception ex) {
            success = false;
            logger.error("Function DeleteCuisine() Error:" + ex.toString());
        }

        return success;
    }

    //更新資料---------------------------------------------------------------------
    private boolean updateCuisine(Cuisine cuisine, SQLiteDatabase mDatabase) {

        logger.info("Start UpdateCuisine into db");
        boolean success = true;
        if (cuisine == null || mDatabase == null) return false;
        try {

            ContentValues values = new ContentValues();
            putCuisineValues(cuisine, values);
            //執行存檔動作

            int recId = mDatabase.update("Cuisine", values, "CuisineID=?", new String[]{cuisine.getCuisineId()});
            // update returns the number of rows changed. Because CuisineID is unique this is 0 or
            // 1, and 0, meaning no such id, becomes false.
            if (recId <= 0) {
                success = false;
            }

            logger.info("Update Cuisine into db succeed:" + success);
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
            // The max compares the stored text. An empty table still yields one row holding NULL,
            // so null is returned; the empty string is returned only when an exception occurs.
            String strSQL = "Select max(UpdateDateTime) as LastUpdateDate FROM Cuisine";
            logger.debug(strSQL);

            //Querying Data
            Cursor cursor = mDatabase.rawQuery(strSQL, null);

            if (cursor.moveToFirst()) {
                LastUpdateDate = cursor.getString(cursor.getColumnIndex("LastUpdateDate"));
                cursor.close();
            }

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
    public boolean hasRecord(String Cuisine_id) {
        logger.info("Start check record");
        boolean result = false;

        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            // Since CuisineID is the primary key, the count is 0 or 1.
            String strSQL = "Select count(*) as RecordQty FROM Cuisine Where CuisineID=?";
            logger.debug(strSQL);

            //Querying Data
            Cursor cursor = mDatabase.rawQuery(strSQL, new String[]{Cuisine_id});

            if (cursor.moveToFirst()) {
                int qty = cursor.getInt(cursor.getColumnIndex("RecordQty"));
                if (qty > 0)
                    result = true;

                cursor.close();
            }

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
    public boolean saveCuisines(List<Cuisine> cuisines, SQLiteDatabase db) {

        // Flags are checked in the order synced, uploaded, deleted, and only the first one that is
        // set acts. A Cuisine with none of the flags is skipped. The loop stops at the first
        // false. Example: for [X synced whose id already exists, Y deleted], X's insert returns
        // false, so Y is never deleted and the method returns false. Earlier successful writes
        // remain unless the caller uses a transaction.
        Boolean save = true;
        try {
            if (cuisines != null) {
                for (Cuisine cuisine : cuisines) {

                    if (cuisine.getSynced())
                        save = insertCuisine(cuisine, db);
                    else if (cuisine.getUploaded())
                        save = updateCuisine(cuisine, db);
                    else if (cuisine.getDeleted())
                        save = deleteCuisine(cuisine.getCuisineId(), db);

                    if (!save) break;
                }
            }
        } catch (Exception ex) {
            save = false;
            ex.printStackTrace();
        }

        return save;
    }

    // 搜尋所有菜系
    public ArrayList<Cuisine> findAllCuisines() {
        logger.info("Start findAll ");
        //Result

        ArrayList<Cuisine> findTags = new ArrayList<>();

        // A placeholder with an empty id and the localized "all" label always sits at index 0,
        // ahead of the real rows, even when the query fails.
        Cuisine subTag = new Cuisine("", context.getResources().getString(R.string.all), new Date(), false);
        findTags.add(subTag);

        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            //Querying Data
            String orderString = " order by CuisineID asc";
            String sqlString = allCuisinesQuery + orderString;
            logger.debug(sqlString);

            Cursor cursor = mDatabase.rawQuery(sqlString, null);
            if (cursor.moveToFirst()) {
                do {
                    findTags.add(new Cuisine(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            logger.info("Search find All  :" + findTags.size());
        } catch (Exception e) {
            logger.error("Function findAll() Error:" + e.toString());
        } finally {
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }
        return findTags;
    }

    //搜尋菜系
    public ArrayList<Cuisine> searchCuisines(String richTextCuisine) {
        logger.info("Start search by pID");
        //Result
        ArrayList<Cuisine> findTags = new ArrayList<>();

        //Open Database
        SQLiteDatabase mDatabase = this.getReadableDatabase();

        try {
            //Querying Data

            String strWhere = "";
            String[] whereArgs = null;
            // An empty string lists every cuisine, and any other value matches one CuisineID
            // exactly. A null argument throws inside the try and gives an empty list.
            if (!richTextCuisine.isEmpty()) {
                strWhere = "CuisineID=?";
                whereArgs = new String[]{richTextCuisine};
            }

            String strSQL = "SELECT * FROM Cuisine";
            strSQL += (strWhere.isEmpty()) ? "" : " where ";
            strSQL += strWhere;
            logger.debug(strSQL);

            Cursor cursor = mDatabase.rawQuery(strSQL, whereArgs);
            if (cursor.moveToFirst()) {
                do {
                    findTags.add(new Cuisine(cursor));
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

}
