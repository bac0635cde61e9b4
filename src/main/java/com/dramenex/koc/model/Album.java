/*
 * Holds an image's file name and pixel size, built from a JSON object or rebuilt from a Parcel.
 * The Parcel constructor reads the three fields in the same order writeToParcel writes them, so
 * the two must change together. Both constructors log and swallow any exception, leaving the
 * fields not yet read at null or 0.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import org.json.JSONObject;
import org.slf4j.Logger;

public class Album implements Parcelable
{
    /**
     * An instance field, set before either constructor body runs, so the constructors can log from
     * their first line.
     */
    private final Logger logger = LoggerProvider.getInstance().getLogger(Album.class);

    private String fileName;
    private int width, height;

    /**
     * Android rebuilds Albums from a Parcel through this object, which must be a public static
     * field named CREATOR.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>()
    {
        public Album createFromParcel(Parcel in)
        {
            return new Album(in);
        }

        public Album[] newArray(int size)
        {
            return new Album[size];
        }
    };

    //從Parcel取得此物件資料
    private Album(Parcel in)
    {
        try {
            logger.info("Start ClsAlbum Constructor by Parcel");

            fileName = in.readString();
            width = in.readInt();
            height = in.readInt();

            logger.info("Finish ClsAlbum Constructor by Parcel:" +
                    this.toString());
        } catch (Exception localException) {
            logger.error("Function ClsAlbum(Parcel in) Error:" +
                    localException.toString());
        }
    }


    //建構子
    public Album(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsAlbum Constructor by JSONObject");

            // A failure in any read here skips the rest, e.g. an error on width leaves both width
            // and height at 0.
            this.fileName = JsonUtil.getString(_jobj, "fileName");
            this.width = JsonUtil.getInt(_jobj, "width");
            this.height = JsonUtil.getInt(_jobj, "height");

            logger.info("Finish Construct ClsAlbum by JSONObject:" +
                    this.toString());

        } catch (Exception localException) {
            logger.error("Function ClsAlbum(JSONObject _jobj) Error:" +
                    localException.toString());
        }
    }

    // Getter
    public String getFileName()
    {
        return fileName;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "ClsAlbum [mLogger=" + logger + ", mFileName=" + fileName + ", mWidth=" + width + ", mHeight=" +
                height + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(fileName);
        out.writeInt(width);
        out.writeInt(height);
    }

}
