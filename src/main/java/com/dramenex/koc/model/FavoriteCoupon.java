/*
 * Immutable Parcelable carrying a coupon id, a favourite flag and a type string between screens.
 * writeToParcel and the private Parcel constructor must keep the same order (id, flag, type), or
 * the fields read back shifted. CREATOR is what Android calls to rebuild it from a parcel.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon whose favourite flag changed, handed back to the screen that listed it.
 */
public class FavoriteCoupon implements Parcelable {

    private final String couponId;
    private final boolean favorite;
    private final String type;

    public FavoriteCoupon(String couponId, boolean favorite, String type) {
        this.couponId = couponId;
        this.favorite = favorite;
        this.type = type;
    }

    private FavoriteCoupon(Parcel in) {
        couponId = in.readString();
        // The flag travels as an int, 1 for true and 0 for false; any non-zero value reads back as
        // true.
        favorite = in.readInt() != 0;
        type = in.readString();
    }

    public String getCouponId() {
        return couponId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(couponId);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeString(type);
    }

    public static final Creator<FavoriteCoupon> CREATOR = new Creator<FavoriteCoupon>() {
        @Override
        public FavoriteCoupon createFromParcel(Parcel source) {
            return new FavoriteCoupon(source);
        }

        @Override
        public FavoriteCoupon[] newArray(int size) {
            return new FavoriteCoupon[size];
        }
    };
}
