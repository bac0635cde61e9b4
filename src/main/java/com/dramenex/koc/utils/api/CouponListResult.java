/*
 * Carries the outcome of a coupon list call as filled by parseCouponList: status 1 for success or
 * 2 for failure, the page count from pageQTY, the server's sysDate and the coupons. Status stays 0
 * until a setter runs.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Coupon;

import java.util.Date;
import java.util.List;

public class CouponListResult {

    private int status;
    private int pageQty;
    private Date sysDate;
    private List<Coupon> coupons;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSysDate(Date sysDate) {
        this.sysDate = sysDate;
    }

    public void setCoupons(List<Coupon> coupons) {
        this.coupons = coupons;
    }

    public int getPageQty() {
        return pageQty;
    }

    public void setPageQty(int pageQty) {
        this.pageQty = pageQty;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }
}
