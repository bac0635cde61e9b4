/*
 * Contract for coupon list rows: bind sets a coupon, bindWithOptions also supplies image source,
 * cache, listener and mode, clear resets the row, and getData returns the bound coupon.
 */
package com.dramenex.koc.adapter.view;

import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.model.Coupon;
import com.dramenex.lib.util.BitmapCache;

public interface ListItemView {
    void bind(Coupon coupon);

    void bindWithOptions(Coupon coupon, String imageHost, String imagePath, BitmapCache imageOptions,
                         CouponActionListener eventListener, int mode);

    void clear();

    Coupon getData();
}
