package com.dramenex.koc.callback;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;

import java.util.List;

/**
 * Holds a coupon list and its selected Summary, read back through matching getters.
 */
public interface CouponProvider {

    void setCoupons2(List<Coupon> coupons);

    List<Coupon> getCoupons2();

    void setSelected2(Summary selected);

    Summary getSelected2();

}
