/*
 * Holds one merchant card entry with its photo dimensions, amount and expiry date, read from JSON
 * or a Parcel and written back to a Parcel. The JSON amount is divided by 100.0, and the parcel
 * carries the divided value, so a round trip keeps it unchanged. Each constructor catches and logs
 * any exception, leaving unread fields at their defaults. No toString is defined here, so the
 * finishing log lines print the default object form.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

public class MemberCard implements Parcelable {
    private final Logger logger = LoggerProvider.getInstance().getLogger(MemberCard.class);
    private String merchantId;
    private String merchantName;
    private String photo;
    private int photoWidth;
    private int photoHeight;
    private double amount;
    private Date expireDate;

    /**
     * Reads the seven values in the same order writeToParcel writes them; a mismatch would misread
     * every later field.
     */
    private MemberCard(Parcel in)
    {
        try {
            logger.info("Start ClsMemberCard Constructor by Parcel");
            merchantId = in.readString();
            merchantName = in.readString();
            photo = in.readString();
            photoWidth = in.readInt();
            photoHeight = in.readInt();
            amount = in.readDouble();
            long time = in.readLong();
            // A zero long means no expiry date was written, so the field stays null.
            if (time == 0) {
                expireDate = null;
            } else {
                expireDate = new Date(time);
            }
            logger.info("Finish ClsMemberCard Constructor by Parcel:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsMemberCard(Parcel in) Error:" + e.toString());
        }
    }

    public MemberCard(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsMemberCard Constructor by JSONObject");
            merchantId = JsonUtil.getString(_jobj, "merchantId");
            // The merchant name is URL-decoded as UTF-8; a failure here leaves the later fields
            // unset.
            merchantName = URLDecoder.decode(JsonUtil.getString(_jobj, "merchantName"), "UTF-8");
            photo = JsonUtil.getString(_jobj, "photo");
            photoWidth = JsonUtil.getInt(_jobj, "photoWidth");
            photoHeight = JsonUtil.getInt(_jobj, "photoHeight");
            expireDate = JsonUtil.getDate(_jobj, "expireDay");
            // Floating-point division keeps cents: a stored 2550 becomes 25.5.
            amount = JsonUtil.getDouble(_jobj, "amount")/100.0;

            logger.info("Finish Construct ClsMemberCard by JSONObject:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsMemberCard(JSONObject _jobj) Error:" + e.toString());
        }
    }

    public String getMerchantId()
    {
        return merchantId;
    }

    public String getMerchantName()
    {
        return merchantName;
    }

    public String getPhoto()
    {
        return photo;
    }

    public double getAmount()
    {
        return amount;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public Date getExpireDate()
    {
        return expireDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(merchantId);
        dest.writeString(merchantName);
        dest.writeString(photo);
        dest.writeInt(photoWidth);
        dest.writeInt(photoHeight);
        dest.writeDouble(amount);
        // A null expiry date is written as 0, which the reader restores to null.
        dest.writeLong(expireDate != null ? expireDate.getTime() : 0);
    }

    public static final Creator<MemberCard> CREATOR = new Creator<MemberCard>() {
        @Override
        public MemberCard createFromParcel(Parcel source) {
            return new MemberCard(source);
        }
        @Override
        public MemberCard[] newArray(int size) {
            return new MemberCard[size];
        }
    };
}
