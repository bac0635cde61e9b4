/*
 * Keeps the local PriceRange table in step with price range data and reads it back for the app.
 * syncPriceRanges applies a batch of changes through the private insert, update and delete helpers
 * on a database the caller supplies. The public reads each open their own readable database and
 * close it when done. getLastUpdateDate returns the newest stored UpdateDateTime text, findAll
 * returns an "all" choice followed by the rows in SEQ order, and findByPriceRangeId and hasRecord
 * look up one id. Failures inside the queries are logged and turned into false, empty or partial
 * results instead of exceptions.
 */
package com.dramenex.koc.utils.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramenex.koc.R;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.lib.log.LoggerProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

public class PriceRangeDao extends KocDatabaseHelper {

    private final Logger logger = LoggerProvider.getInstance().getLogger(PriceRangeDao.class);
    private final Context context;
    private final String selectAllQuery = "SELECT * FROM PriceRange";

    /**
     * Opens koc.db at version 1 through the KocDatabaseHelper constructor. The context is kept for
     * reading the string resource used by findAll.
     */
    public PriceRangeDao(Context context) {
        super(context, "koc.db", null, 1);
        this.context = context;
    }

    /**
     * Shared column mapping for insert and update. UpdateDateTime is stored as the string from
     * DateUtils2.toDateTimeString, so the max() in getLastUpdateDate compares these strings as text.
     */
    private void fillValues(PriceRange priceRange, ContentValues values) {
        values.put("PriceRangeID", priceRange.getPriceRangeId());
        values.put("PriceRangeName", priceRange.getPriceRangeName());
        values.put("SEQ", priceRange.getSeq());
        values.put("UpdateDateTime", DateUtils2.toDateTimeString(priceRange.getUpdateDateTime()));
    }

    /**
     * Returns true only when SQLite reports a new row id, that is when insert did not return -1. A
     * null price range or database returns false without touching the table.
     */
    private boolean insertPriceRange(PriceRange priceRange, SQLiteDatabase db) {
        logger.info("Start AddPriceRange into db");
        boolean result = false;
        if (priceRange != null && db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("PriceRangeID", priceRange.getPriceRangeId());
                fillValues(priceRange, values);
                result = db.insert("PriceRange", null, values) != -1;
                logger.info("Add PriceRange into db succeed:" + result);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Function AddPriceRange() Error:" + e.toString());
            }
        }
        return result;
    }

    /**
     * Deletes every row with the given id through a bound argument. It returns true even when no
     * row matched; only an exception, including one from a null db, gives false.
     */
    private boolean deletePriceRange(String priceRangeId, SQLiteDatabase db) {
        logger.info("Start DeletePriceRange into db");
        boolean result = true;
        try {
            db.execSQL("delete from PriceRange where PriceRangeID=?", new Object[]{priceRangeId});
            logger.info("Delete PriceRange");
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            logger.error("Function DeletePriceRange() Error:" + e.toString());
        }
        return result;
    }

    /**
     * Matches on PriceRangeID and returns true only when at least one row changed. An id not yet
     * stored therefore gives false, which stops the batch in syncPriceRanges.
     */
    private boolean updatePriceRange(PriceRange priceRange, SQLiteDatabase db) {
        logger.info("Start UpdatePriceRange into db");
        boolean result = false;
        if (priceRange != null && db != null) {
            try {
                ContentValues values = new ContentValues();
                fillValues(priceRange, values);
                result = db.update("PriceRange", values, "PriceRangeID=?", new String[]{priceRange.getPriceRangeId()}) > 0;
                logger.info("Update PriceRange into db succeed:" + result);
            } catch (Exception e) {
                logger.error("Function UpdatePriceRange() Error:" + e.toString());
            }
        }
        return result;
    }

    /**
     * An empty table still yields one row with a null max, so null is returned then. The empty
     * string remains only when the query throws.
     */
    public String getLastUpdateDate() {
        logger.info("Start Get LastUpdateDate");
        String result = "";
        SQLiteDatabase db = getReadableDatabase();
        try {
            String selectQuery = "Select max(UpdateDateTime) as LastUpdateDate FROM PriceRange";
            logger.debug(selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("LastUpdateDate"));
            }
            cursor.close();
            logger.info("Check result:" + cursor.getCount());
        } catch (Exception e) {
            logger.error("Function CheckRecord() Error:" + e.toString());
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Counts rows for the id and returns true for one or more. String.valueOf turns a null id into
     * the text "null", which is then matched literally; a query failure returns false.
     */
    public boolean hasRecord(String priceRangeId) {
        logger.info("Start check record");
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        try {
            String selectQuery = "Select count(*) as RecordQty FROM PriceRange Where PriceRangeID=?";
            logger.debug(selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(priceRangeId)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("RecordQty")) > 0;
            } else {
                result = false;
            }
            cursor.close();
            logger.info("Check result:" + cursor.getCount());
        } catch (Exception e) {
            logger.error("Function CheckRecord() Error:" + e.toString());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Each entry's flags pick one action, checked in this order: synced inserts, else uploaded
     * updates, else deleted removes. An entry with none set is skipped and keeps the previous
     * outcome. The loop stops at the first failed action, earlier writes are not rolled back here,
     * and a null entry throws so that the catch returns false. db is not closed by this method,
     * and a null list returns true.
     */
    public boolean syncPriceRanges(List<PriceRange> priceRanges, SQLiteDatabase db) {
        boolean rescode = true;
        try {
            if (priceRanges != null) {
                for (PriceRange priceRange : priceRanges) {
                    if (priceRange.getSynced() == true) {
                        rescode = insertPriceRange(priceRange, db);
                    } else if (priceRange.getUploaded() == true) {
                        rescode = updatePriceRange(priceRange, db);
                    } else if (priceRange.getDeleted() == true) {
                        rescode = deletePriceRange(priceRange.getPriceRangeId(), db);
                    }
                    if (!rescode) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rescode = false;
        }
        return rescode;
    }

    /**
     * The first entry is built from an empty id, the R.string.all text, the current time, false
     * and 0, so the list holds at least that entry even when the query fails. Stored rows follow,
     * sorted by SEQ ascending.
     */
    public ArrayList<PriceRange> findAll() {
        logger.info("Start findAll ");
        ArrayList<PriceRange> priceRanges = new ArrayList<>();
        PriceRange priceRange = new PriceRange("", context.getResources().getString(R.string.all), new Date(), false, 0);
        priceRanges.add(priceRange);

        SQLiteDatabase db = getReadableDatabase();
        try {
            String selectQuery = "SELECT * FROM PriceRange order by SEQ asc";
            logger.debug(selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    priceRange = new PriceRange(cursor);
                    priceRanges.add(priceRange);
                } while (cursor.moveToNext());
            }
            cursor.close();
            logger.info("Search find All  :" + priceRanges.size());
        } catch (Exception e) {
            logger.error("Function findAll() Error:" + e.toString());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return priceRanges;
    }

    /**
     * A non-empty id adds a bound where clause. An empty id drops the filter and returns every row
     * with no ORDER BY. A null id throws inside the try, so the error is logged and an empty list
     * comes back.
     */
    public ArrayList<PriceRange> findByPriceRangeId(String priceRangeId) {
        logger.info("Start search by pID");
        ArrayList<PriceRange> priceRanges = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            String whereClause = "";
            String[] whereArgs = null;
            if (!priceRangeId.isEmpty()) {
                whereClause += whereClause + "PriceRangeID=?";
                whereArgs = new String[]{priceRangeId};
            }

            String selectQuery = "SELECT * FROM PriceRange" + (whereClause.isEmpty() ? "" : " where ") + whereClause;
            logger.debug(selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, whereArgs);
            if (cursor.moveToFirst()) {
                do {
                    PriceRange priceRange = new PriceRange(cursor);
                    priceRanges.add(priceRange);
                } while (cursor.moveToNext());
            }
            cursor.close();
            logger.info("Search result by pID :" + priceRanges.size());
        } catch (Exception e) {
            logger.error("Function search(String pID) Error:" + e.toString());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return priceRanges;
    }

}
