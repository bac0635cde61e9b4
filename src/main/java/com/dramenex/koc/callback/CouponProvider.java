/*
 * Get/set contract for a limited coupon list and its Summary paging state, shared between
 * whichever components implement and call it.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;

import java.util.List;

public interface CouponProvider {

    void setLimitedCoupons(List<Coupon> coupons);

    List<Coupon> getLimitedCoupons();

    void setLimitedCouponsPaging(Summary selected);

    Summary getLimitedCouponsPaging();

}
