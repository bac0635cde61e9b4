/*
 * Holds one cuisine record that can be built from a database cursor row, a JSON object or a
 * Parcel, and written back to a Parcel for passing between Android components. The cursor, JSON
 * and four-argument constructors log their start and catch any exception, so a failed build leaves
 * the fields not yet assigned at their defaults instead of throwing. The synced and uploaded flags
 * change only through their setters and are not part of the parcel, so a copy rebuilt from a
 * parcel starts with both false.
 */
package com.dramenex.koc.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

public class Cuisine implements Parcelable {
    private final Logger logger = LoggerProvider.getInstance().getLogger(Cuisine.class);
    private String cuisineId;
    private String cuisineName;
    private Date updateTime;
    private boolean deleted;
    /**
     * Boxed flags start as false, but the setters accept null, in which case the matching getter
     * returns null rather than false.
     */
    private Boolean synced = false;
    private Boolean uploaded = false;

    /**
     * Columns are looked up by name, and UpdateDateTime is read as epoch milliseconds; the deleted
     * flag is not read from the cursor and stays false.
     */
    public Cuisine(Cursor cursor) {
        try {
            logger.info("Start ClsCuisine Constructor by Cursor");
            int colCuisineID = cursor.getColumnIndex("CuisineID");
            int colCuisineName = cursor.getColumnIndex("CuisineName");
            int colCuisineUpdate = cursor.getColumnIndex("UpdateDateTime");
            this.cuisineId = cursor.getString(colCuisineID);
            this.cuisineName = cursor.getString(colCuisineName);
            this.updateTime = new Date(cursor.getLong(colCuisineUpdate));
            logger.info("Finish ClsCuisine Constructor by Cursor:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsArea(Cursor cursor) Error:" + e.toString());
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    private Cuisine(Parcel in)
    {
        this.cuisineId = in.readString();
        this.cuisineName = in.readString();
        this.updateTime = new Date(in.readLong());
        // Any nonzero int becomes true, matching the 1 or 0 written by writeToParcel.
        this.deleted = in.readInt() != 0;
    }

    /**
     * Stores the arguments as given with no checks, so a null date is kept as null.
     */
    public Cuisine(String pCuisineID, String pCuisineName, Date pUpdateDateTime, boolean pIsDelete)
    {
        try {
            logger.info("Start ClsCuisine Constructor");
            this.cuisineId = pCuisineID;
            this.cuisineName = pCuisineName;
            this.updateTime = pUpdateDateTime;
            this.deleted = pIsDelete;
        } catch (Exception e) {
            logger.error("Function ClsCuisine(String pCuisineID, String pCuisineName, Date pUpdateDateTime, boolean pIsDelete) Error:" + e.toString());
        }
    }

    public String getCuisineId()
    {
        return this.cuisineId;
    }
    public void setSynced(Boolean value){
        synced = value;
    }
    public String getCuisineName()
    {
        return this.cuisineName;
    }
    public void setUploaded(Boolean value){
        uploaded = value;
    }

    public Date getUpdateTime()
    {
        return this.updateTime;
    }
    public boolean isDeleted()
    {
        return this.deleted;
    }

    /**
     * Both text fields are URL-decoded after extraction; if any step throws, the remaining fields
     * keep their defaults and deleted stays false.
     */
    public Cuisine(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsCuisine Constructor by JSONObject");
            this.cuisineId = JsonUtil.urlDecode(JsonUtil.getString(_jobj, "cuisineId"));
            this.cuisineName = JsonUtil.urlDecode(JsonUtil.getString(_jobj, "cuisineName"));
            this.updateTime = JsonUtil.getDate(_jobj, "lastUpdateTime");
            this.deleted = JsonUtil.getBoolean(_jobj, "deleteFlag");
            logger.info("Finish Construct ClsCuisine by JSONObject:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsCuisine(JSONObject _jobj) Error:" + e.toString());
        }
    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(cuisineId);
        dest.writeString(cuisineName);
        // updateTime must be non-null here, because getTime is called on it directly.
        dest.writeLong(updateTime.getTime());
        dest.writeInt(deleted ? 1 : 0);
    }

    public static final Creator<Cuisine> CREATOR = new Creator<Cuisine>() {
        @Override
        public Cuisine createFromParcel(Parcel source) {
            return new Cuisine(source);
        }
        @Override
        public Cuisine[] newArray(int size) {
            return new Cuisine[size];
        }
    };
    /**
     * Returns the same value as isDeleted, boxed.
     */
    public Boolean getDeleted() {
        return deleted;
    }
    public Boolean getSynced(){return synced;}
    public Boolean getUploaded(){return uploaded;}

    @Override
    public String toString()
    {
        return "ClsCuisine [mCuisineID=" + cuisineId + ", mCuisineName=" + cuisineName + ", mUpdateDateTime="
                + updateTime + ", mIsDelete=" + deleted + "]";
    }
}
