/*
 * Represents one off-peak pass, built from JSON with an expiry check against a supplied time, or
 * restored from a Parcel and written back to one. The JSON constructor changes status "1" to "3"
 * once the usage end time plus any accommodation minutes lies before pCurTimer; the parcel path
 * copies status as stored and runs no such check. Parcel reads mirror writes field for field, with
 * null dates sent as 0. Exceptions in the constructors are logged and leave later fields unset.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

public class OffPeakPass implements Parcelable {
    private final Logger logger = LoggerProvider.getInstance().getLogger(OffPeakPass.class);
    private String passId;
    private String couponName;
    private String networkName;
    private String photo;
    private int photoWidth;
    private int photoHeight;
    private int amount;
    private Date usageStartTime;
    private Date usageEndTime;
    private String status;
    private String couponId;

    /**
     * Read order matches writeToParcel exactly, including the second photo string that follows
     * amount.
     */
    private OffPeakPass(Parcel in)
    {
        try {
            logger.info("Start ClsOffPeakPass Constructor by Parcel");
            passId = in.readString();
            couponName = in.readString();
            networkName = in.readString();
            photo = in.readString();
            photoWidth = in.readInt();
            photoHeight = in.readInt();
            amount = in.readInt();
            photo = in.readString();
            long time = in.readLong();
            // Zero stands for a missing start time; the end time below follows the same rule.
            if (time == 0) {
                usageStartTime = null;
            } else {
                usageStartTime = new Date(time);
            }
            time = in.readLong();
            if (time == 0) {
                usageEndTime = null;
            } else {
                usageEndTime = new Date(time);
            }
            status = in.readString();
            couponId = in.readString();

            logger.info("Finish ClsOffPeakPass Constructor by Parcel:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsOffPeakPass(Parcel in) Error:" + e.toString());
        }
    }

    /**
     * pCurTimer is the reference time for the expiry check; it is compared only when status is
     * "1".
     */
    public OffPeakPass(JSONObject _jobj, Date pCurTimer)
    {
        try {
            logger.info("Start ClsOffPeakPass Constructor by JSONObject");
            passId = JsonUtil.getString(_jobj, "OPPID");
            couponName = URLDecoder.decode(JsonUtil.getString(_jobj, "couponName"), "UTF-8");
            networkName = JsonUtil.getString(_jobj, "networkName");
            photo = JsonUtil.getString(_jobj, "photo");
            photoWidth = JsonUtil.getInt(_jobj, "photoWidth");
            photoHeight = JsonUtil.getInt(_jobj, "photoHeight");
            // Integer division drops the remainder: 1299 becomes 12.
            amount = JsonUtil.getInt(_jobj, "amount")/100;
            usageStartTime = JsonUtil.getDate(_jobj, "usageStartTime");
            usageEndTime = JsonUtil.getDate(_jobj, "usageEndTime");
            status = JsonUtil.getString(_jobj, "status");
            // Status must be non-null here and usageEndTime non-null when status is "1"; otherwise
            // the call throws, the catch below logs it, and couponId stays null.
            if (status.equals("1")) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(usageEndTime.getTime());
                int accommodation = JsonUtil.getInt(_jobj, "accommodation");

                // Zero or negative accommodation leaves the end time unchanged.
                if(accommodation > 0){
                    calendar.add(Calendar.MINUTE,  accommodation); //寬限時間，將時間往後加
                }
                // Example: end 10:00 with accommodation 15 gives 10:15; a pCurTimer of 10:20 is
                // later, so status becomes "3".
                if (calendar.getTime().before(pCurTimer)) {
                    status = "3";
                }
            }
            // Read after the status logic, so any exception above also leaves couponId null.
            couponId = JsonUtil.getString(_jobj, "couponId");

            logger.info("Finish Construct ClsOffPeakPass by JSONObject:"+toString());
        } catch (Exception e) {
            logger.error("Function ClsOffPeakPass(JSONObject _jobj) Error:" + e.toString());
        }
    }

    public String getPassId()
    {
        return passId;
    }

    public String getNetworkName()
    {
        return networkName;
    }

    public String getPhoto()
    {
        return photo;
    }

    public int getAmount()
    {
        return amount;
    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    public Date getUsageStartTime()
    {
        return usageStartTime;
    }

    public Date getUsageEndTime()
    {
        return usageEndTime;
    }

    public String getStatus()
    {
        return status;
    }

    public String getCouponId()
    {
        return couponId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try {
            dest.writeString(passId);
            dest.writeString(couponName);
            dest.writeString(networkName);
            dest.writeString(photo);
            dest.writeInt(photoWidth);
            dest.writeInt(photoHeight);
            dest.writeInt(amount);
            dest.writeString(photo);
            // Null dates are written as 0L, which the Parcel constructor turns back into null.
            dest.writeLong(usageStartTime != null ? usageStartTime.getTime() : 0L);
            dest.writeLong(usageEndTime != null ? usageEndTime.getTime() : 0L);
            dest.writeString(status);
            dest.writeString(couponId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<OffPeakPass> CREATOR = new Creator<OffPeakPass>() {
        @Override
        public OffPeakPass createFromParcel(Parcel source) {
            return new OffPeakPass(source);
        }
        @Override
        public OffPeakPass[] newArray(int size) {
            return new OffPeakPass[size];
        }
    };
}
