/*
 * Models one area in a parent/child tree, loaded from a database Cursor, a JSON object, explicit
 * values or a Parcel. Children and the selected and expanded flags are set by callers. Only
 * children are written to a Parcel, nested through writeTypedList and rebuilt through CREATOR.
 * Every constructor logs and swallows exceptions, so a failed read leaves the remaining fields at
 * their defaults.
 */
package com.dramenex.koc.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

//記錄地區類別資料
public class Area implements Parcelable
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(Area.class);

    private String areaId;
    private String parentAreaId;
    private String areaName;
    private Date lastUpdateTime;
    private boolean deleted;
    private List<Area> children;
    /**
     * Boxed flags that start false. They are not parceled, so an Area rebuilt from a Parcel starts
     * with both false.
     */
    private Boolean selected = false, expanded = false;

    public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>()
    {
        public Area createFromParcel(Parcel in)
        {
            return new Area(in);
        }

        public Area[] newArray(int size)
        {
            return new Area[size];
        }
    };

    //從DB取得此物件資料
    public Area(Cursor cursor)
    {
        try {
            logger.info("Start ClsArea Constructor by Cursor");

            // Columns are looked up by name, and the Cursor must already sit on a row. deleted and
            // children are not read here, so they stay false and null.
            int areaIdIndex = cursor.getColumnIndex("AreaID");
            int parentAreaIdIndex = cursor.getColumnIndex("ParentAreaID");
            int areaNameIndex = cursor.getColumnIndex("AreaName");
            int updateDateTimeIndex = cursor.getColumnIndex("UpdateDateTime");
            this.areaId = cursor.getString(areaIdIndex);
            this.parentAreaId = cursor.getString(parentAreaIdIndex);
            this.areaName = cursor.getString(areaNameIndex);
            // UpdateDateTime is read as epoch milliseconds.
            this.lastUpdateTime = new Date(cursor.getLong(updateDateTimeIndex));

            logger.info("Finish ClsArea Constructor by Cursor:" +
                    this.toString());
        } catch (Exception localException) {
            logger.error("Function ClsArea(Cursor cursor) Error:" +
                    localException.toString());
        }
    }

    //從Parcel取得此物件資料
    private Area(Parcel in)
    {
        try {
            logger.info("Start ClsArea Constructor by Parcel");

            areaId = in.readString();
            parentAreaId = in.readString();
            areaName = in.readString();
            this.lastUpdateTime = new Date(in.readLong());
            this.deleted = (in.readInt() != 0);

            // Children are rebuilt recursively: readTypedList calls CREATOR for each nested Area,
            // which runs this constructor again.
            this.children = new ArrayList<>();
            in.readTypedList(this.children, CREATOR);

            logger.info("Finish ClsArea Constructor by Parcel:" +
                    this.toString());
        } catch (Exception localException) {
            logger.error("Function ClsArea(Parcel in) Error:" +
                    localException.toString());
        }
    }

    //建構子
    public Area(String areaId,
                String parentAreaId,
                String areaName,
                Date lastUpdateTime,
                boolean isDelete)
    {
        try {
            logger.info("Start ClsAlbum Constructor");

            // children stays null until setChildren is called.
            this.areaId = areaId;
            this.parentAreaId = parentAreaId;
            this.areaName = areaName;
            this.lastUpdateTime = lastUpdateTime;
            this.deleted = isDelete;
        } catch (Exception localException) {
            logger.error(
                    "Function ClsArea(String areaID, String parentAreaID," +
                            " String areaName, Date lastUpdateDateTime, boolean isDelete) Error:" +
                            localException.toString());
        }
    }

    //建構子
    public Area(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsArea Constructor by JSONObject");

            // Each string is URL-decoded as UTF-8, e.g. North%20Side becomes North Side. The JSON
            // key parentId fills parentAreaId, and deleteFlag fills deleted.
            this.areaId = URLDecoder.decode(JsonUtil.getString(_jobj, "areaId"), "UTF-8");
            this.parentAreaId = URLDecoder.decode(JsonUtil.getString(_jobj, "parentId"), "UTF-8");
            this.areaName = URLDecoder.decode(JsonUtil.getString(_jobj, "areaName"), "UTF-8");
            this.lastUpdateTime = JsonUtil.getDate(_jobj, "lastUpdateTime");
            this.deleted = JsonUtil.getBoolean(_jobj, "deleteFlag");

            logger.info("Finish Construct ClsArea by JSONObject:" +
                    this.toString());

        } catch (Exception localException) {
            logger.error("Function ClsArea(JSONObject _jobj) Error:" +
                    localException.toString());
        }
    }

    public String getAreaId()
    {
        return areaId;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Replaces the list reference, and this list is what writeToParcel later writes.
     */
    public void setChildren(List<Area> children) {
        this.children = children;
    }

    public String getParentAreaId()
    {
        return parentAreaId;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    public String getAreaName()
    {
        return areaName;
    }

    public Date getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public Boolean getSelected() {
        return selected;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public List<Area> getChildren() {
        return children;
    }

    @Override
    public String toString()
    {
        return "ClsArea [AreaID=" + areaId + ", ParentAreaID=" + parentAreaId + ", AreaName=" +
                areaName + ", " + "lastUpdateDateTime=" + lastUpdateTime + ", IsDelete=" + deleted + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        try {
            // A null lastUpdateTime is written as 0 below and reads back as a Date at epoch 0, not
            // as null.
            out.writeString(areaId);
            out.writeString(parentAreaId);
            out.writeString(areaName);
            // same order as the Parcel constructor reads them
            out.writeLong(lastUpdateTime != null ? lastUpdateTime.getTime() : 0L);
            out.writeInt(deleted ? 1 : 0);
            // Each child writes itself through its own writeToParcel, so the whole subtree goes
            // into the Parcel.
            out.writeTypedList(children);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
