/*
 * Callback with two entry points for a Coupon: a click and a separate action.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Coupon;

public interface CouponActionListener {
    
    void onCouponClick(Coupon item);
    void onCouponAction(Coupon item);

}
