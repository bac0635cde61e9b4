package com.dramenex.koc.callback;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;

import java.util.List;

/**
 * Holds a coupon list and its selected Summary, read back through matching getters.
 */
public interface CouponSelectionProvider {

    void setCoupons3(List<Coupon> coupons);

    List<Coupon> getCoupons3();

    void setSelected4(Summary selected);

    Summary getSelected4();

}
