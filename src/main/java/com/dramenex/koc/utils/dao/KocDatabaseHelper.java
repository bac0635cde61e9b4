/*
 * Shared SQLiteOpenHelper base for the DAOs. When koc.db is first created, it creates the Cuisine,
 * PriceRange and Area tables; on a version change it drops all three and rebuilds them, discarding
 * every stored row.
 */
package com.dramenex.koc.utils.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

abstract class KocDatabaseHelper extends SQLiteOpenHelper {

    private final Logger logger = LoggerProvider.getInstance().getLogger(KocDatabaseHelper.class);

    KocDatabaseHelper(Context context, String database_name, SQLiteDatabase.CursorFactory cursorFactory, int database_version) {
        super(context, database_name, cursorFactory, database_version);
    }

    @Override
    public void onCreate(SQLiteDatabase mdDatabase) {
        logger.info("DB koc.db on Create");

        // An SQLException stops at the failing statement and is only logged, so any tables after
        // it are not created.
        try {
            mdDatabase.execSQL("CREATE TABLE [Cuisine] ([CuisineID]  VARCHAR(20) PRIMARY KEY, [CuisineName] NVARCHAR(20), [UpdateDateTime] NVARCHAR(20))");
            mdDatabase.execSQL("CREATE TABLE [PriceRange] ([PriceRangeID]  VARCHAR(20) PRIMARY KEY,[PriceRangeName] NVARCHAR(20), [UpdateDateTime] NVARCHAR(20),[SEQ] INTEGER)");
            // Unlike the other two tables, Area has no primary key, so the schema allows several
            // rows with the same AreaID.
            mdDatabase.execSQL("CREATE TABLE [Area] ([AreaID]  VARCHAR(20),[ParentAreaID] NVARCHAR(20), [AreaName] NVARCHAR(20),[UpdateDateTime] NVARCHAR(20))");

            logger.info("Create database succeed.");
        } catch (SQLException ex) {
            logger.error("Function onCreate() Error:" + ex.toString());
            ex.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS [Cuisine]");
        db.execSQL("DROP TABLE IF EXISTS [PriceRange]");
        db.execSQL("DROP TABLE IF EXISTS [Area]");

        // Recreating the tables through onCreate keeps the new schema identical to a fresh
        // install.
        onCreate(db);
    }
}
