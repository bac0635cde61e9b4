/*
 * Narrows CouponT0Fragment to member cards by overriding its hooks: the detail screen a row opens
 * and its request code, the coupon type loaded, where rows and paging are stored, the adapter that
 * draws them, and what a coupon click shows. slotOf adapts the parent's CouponSink to the
 * CouponProvider the base class expects. It maps the limited-coupon accessors onto the sink's
 * coupons and selected summary.
 */
package com.dramenex.koc.coupon.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dramenex.koc.adapter.CouponFlagListAdapter;
import com.dramenex.koc.callback.CouponProvider;
import com.dramenex.koc.callback.CouponSink;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.lib.adapter.BitmapCacheAdapter;

import java.util.List;

/**
 * The member-card tab of CouponFragment: coupons of type "2", paged as in CouponT0Fragment, kept
 * in the parent's CouponSink slot. A row opens the member-card detail with request code 30001.
 */
public class CouponT1Fragment extends CouponT0Fragment {

    @Override
    protected void openDetail(Coupon coupon) {
        // The whole Coupon goes in as the ClsCoupon extra. The host activity starts the detail, so
        // the result reaches the activity's onActivityResult rather than this fragment's.
        Intent intent = new Intent();
        intent.putExtra("ClsCoupon", coupon);
        intent.setClass(context, RestaurantMemberCardDetailActivity.class);
        getActivity().startActivityForResult(intent, detailRequestCode());
    }

    @Override
    protected int detailRequestCode() {
        return 30001;
    }

    @Override
    protected String couponType() {
        return "2";
    }

    @Override
    protected CouponProvider slotOf(Fragment host) {
        // A parent that is not a CouponSink, or no parent at all, gives null instead of a slot.
        if (!(host instanceof CouponSink)) {
            return null;
        }
        final CouponSink sink = (CouponSink) host;
        return new CouponProvider() {
            @Override
            public void setLimitedCoupons(List<Coupon> coupons) {
                sink.setCoupons(coupons);
            }

            @Override
            public List<Coupon> getLimitedCoupons() {
                return sink.getCoupons();
            }

            @Override
            public void setLimitedCouponsPaging(Summary selected) {
                sink.setSelected(selected);
            }

            @Override
            public Summary getLimitedCouponsPaging() {
                return sink.getSelected();
            }
        };
    }

    @Override
    protected BitmapCacheAdapter createAdapter(List<Coupon> items) {
        return new CouponFlagListAdapter(context, items, this, false);
    }

    /**
     * The usage terms of a member card are the store's.
     */
    @Override
    public void onCouponClick(Coupon coupon) {
        showUsageTerm("FLAG_USAGE_TERM_DIALG_NETWORK_ID", coupon.getStoreId());
    }
}
