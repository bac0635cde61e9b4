/*
 * Holds one coupon's offer data, parsed from a JSON object or rebuilt from a Parcel. cost and the
 * two consumption bounds are divided by 100 with integer division, and the two usage dates use 0
 * as the Parcel marker for null. writeToParcel and the Parcel constructor must list the fields in
 * the same order. Both of them, like the JSON constructor, catch and log exceptions instead of
 * throwing.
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

//記錄單一優惠券資料
public class Coupon implements Parcelable
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(Coupon.class);

    private String couponId;
    private String couponName;
    private String couponType;
    private String networkId;
    private String storeId;
    private String photo;
    private int photoWidth;
    private int photoHeight;
    /**
     * A boxed Double that starts at 0.0. getDiscount and writeToParcel unbox it.
     */
    private Double discount = 0.0;
    private int cost;
    private int buyNumUpperLimit;
    private double purchaseLimit;
    private int expireDay;
    private Date usageStartTime;
    private Date usageEndTime;
    private int favoriteQty;
    private boolean favorite;
    private int minConsumption;
    private int maxConsumption;
    private String dianName;

    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        public Coupon createFromParcel(Parcel in)
        {
            return new Coupon(in);
        }

        public Coupon[] newArray(int size)
        {
            return new Coupon[size];
        }
    };

    /**
     * Fills the string fields with empty text and both usage dates with the current time, and
     * favorite starts true. networkId, buyNumUpperLimit, purchaseLimit, minConsumption and
     * maxConsumption keep their field defaults.
     */
    private Coupon()
    {
        try {
            logger.info("Start ClsCoupon Constructor");
            this.couponId = "";
            this.couponName = "";
            this.couponType = "";
            this.storeId = "";
            this.photo = "";
            this.photoWidth = 0;
            this.photoHeight = 0;
            this.discount = 0.0;
            this.cost = 0;
            this.expireDay = 0;
            this.usageStartTime = new Date();
            this.usageEndTime = new Date();
            this.favoriteQty = 0;
            this.favorite = true;
            this.dianName = "";
        } catch (Exception localException) {
            logger.error("Function ClsCoupon() Error:" +
                    localException.toString());
        }
    }


    //從Parcel取得此物件資料
    private Coupon(Parcel in)
    {
        try {
            logger.info("Start ClsCoupon Constructor by Parcel");

            couponId = in.readString();
            couponName = in.readString();
            couponType = in.readString();
            storeId = in.readString();
            photo = in.readString();
            photoWidth = in.readInt();
            photoHeight = in.readInt();
            discount = in.readDouble();
            cost = in.readInt();
            expireDay = in.readInt();

            // A stored 0 means null, so a date exactly at epoch 0 also comes back as null.
            Long tim = in.readLong();

            if (tim == 0) {
                usageStartTime = null;
            } else {
                usageStartTime = new Date(tim);
            }

            tim = in.readLong();
            if (tim == 0) {
                usageEndTime = null;
            } else {
                usageEndTime = new Date(tim);
            }

            // From here the order differs from the field declarations. It must match
            // writeToParcel, not the class layout.
            favoriteQty = in.readInt();
            favorite = (in.readInt() != 0);
            minConsumption = in.readInt();
            maxConsumption = in.readInt();
            networkId = in.readString();
            dianName = in.readString();
            purchaseLimit = in.readDouble();
            buyNumUpperLimit = in.readInt();

            logger.info("Finish ClsCoupon Constructor by Parcel:" +
                    this.toString());
        } catch (Exception localException) {
            logger.error("Function ClsCoupon(Parcel in) Error:" +
                    localException.toString());
            // Reading stops at the first failure, leaving the later fields at null, 0 or false.
            localException.printStackTrace();
        }
    }

    //建構子
    public Coupon(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsCoupon Constructor by JSONObject");

            couponId = JsonUtil.getString(_jobj, "couponId");
            // couponName and dianName are URL-decoded as UTF-8, e.g. Free%20Drink becomes Free
            // Drink.
            couponName = URLDecoder.decode(JsonUtil.getString(_jobj, "couponName"), "UTF-8");
            couponType = JsonUtil.getString(_jobj, "couponType");
            storeId = JsonUtil.getString(_jobj, "storeId");
            photo = JsonUtil.getString(_jobj, "photo");
            photoWidth = JsonUtil.getInt(_jobj, "photoWidth");
            photoHeight = JsonUtil.getInt(_jobj, "photoHeight");
            discount = JsonUtil.getDouble(_jobj, "discount");
            // Integer division truncates, e.g. a cost of 1250 becomes 12 and 99 becomes 0.
            // minConsumption and maxConsumption below are scaled the same way.
            cost = JsonUtil.getInt(_jobj, "cost") / 100;
            buyNumUpperLimit = JsonUtil.getInt(_jobj, "buyNumUpperLimit");
            // Read through getInt and widened to double, so the stored value is always a whole
            // number.
            purchaseLimit = JsonUtil.getInt(_jobj, "purchaseLimit");
            // expireDay arrives as a string. A non-numeric value throws, and the catch below
            // leaves this field and every later one unset.
            expireDay = Integer.parseInt(JsonUtil.getString(_jobj, "expireDay"));
            usageStartTime = JsonUtil.getDate(_jobj, "usageStartTime");
            usageEndTime = JsonUtil.getDate(_jobj, "usageEndTime");
            favoriteQty = JsonUtil.getInt(_jobj, "favoriteQTY");
            favorite = JsonUtil.getBoolean(_jobj, "isFavorite");
            minConsumption = JsonUtil.getInt(_jobj, "minConsumption") / 100;
            maxConsumption = JsonUtil.getInt(_jobj, "maxConsumption") / 100;
            networkId = JsonUtil.getString(_jobj, "networkId");
            dianName = URLDecoder.decode(JsonUtil.getString(_jobj, "dianName"), "UTF-8");

            logger.info("Finish Construct ClsCoupon by JSONObject:" +
                    this.toString());

        } catch (Exception localException) {
            logger.error("Function ClsCoupon(JSONObject _jobj) Error:" +
                    localException.toString());
        }
    }

    public String getCouponId()
    {
        return couponId;
    }

    /**
     * The only setter, so callers can change the favorite state without parsing the coupon again.
     */
    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public String getCouponName()
    {
        return couponName;
    }

    public String getCouponType()
    {
        return couponType;
    }

    public String getStoreId()
    {
        return storeId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getPhoto()
    {
        return photo;
    }

    public double getDiscount()
    {
        return discount;
    }

    /**
     * Already divided by 100 and truncated at parse time.
     */
    public int getCost()
    {
        return cost;
    }

    public int getExpireDay()
    {
        return expireDay;
    }

    public Date getUsageStartTime()
    {
        return usageStartTime;
    }

    public Date getUsageEndTime()
    {
        return usageEndTime;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public int getMinConsumption()
    {
        return minConsumption;
    }

    public String getDianName()
    {
        return dianName;
    }

    public int getMaxConsumption()
    {
        return maxConsumption;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        try {
            out.writeString(couponId);
            out.writeString(couponName);
            out.writeString(couponType);
            out.writeString(storeId);
            out.writeString(photo);
            out.writeInt(photoWidth);
            out.writeInt(photoHeight);
            out.writeDouble(discount);
            out.writeInt(cost);
            out.writeInt(expireDay);

            // Null dates are written as 0, which the Parcel constructor turns back into null.
            if (usageStartTime != null) {
                out.writeLong(usageStartTime.getTime());
            } else {
                out.writeLong(0);
            }

            if (usageEndTime != null) {
                out.writeLong(usageEndTime.getTime());
            } else {
                out.writeLong(0);
            }

            out.writeInt(favoriteQty);
            out.writeInt(favorite ? 1 : 0);
            out.writeInt(minConsumption);
            out.writeInt(maxConsumption);
            out.writeString(networkId);
            out.writeString(dianName);
            // purchaseLimit and buyNumUpperLimit come last in both write and read order. A new
            // field must go at the same position on both sides.
            out.writeDouble(purchaseLimit);
            out.writeInt(buyNumUpperLimit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
