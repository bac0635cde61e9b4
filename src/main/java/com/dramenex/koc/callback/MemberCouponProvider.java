package com.dramenex.koc.callback;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;

import java.util.List;

/**
 * Holds a coupon list and its selected Summary, read back through matching getters.
 */
public interface MemberCouponProvider {

    void setCoupons4(List<Coupon> coupons);

    List<Coupon> getCoupons4();

    void setSelected12(Summary selected);

    Summary getSelected12();

}
