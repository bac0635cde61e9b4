/*
 * Binds a list of Coupon objects to list rows, choosing between two row view types by each
 * coupon's type. Rows load images through a "Coupon/" folder under the app cache directory and the
 * cache inherited from BitmapCacheAdapter, and row actions go to the CouponActionListener given at
 * construction. getView reuses a recycled row only for the same coupon id and returns an empty
 * plain View when binding fails.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.slf4j.Logger;

import com.dramenex.koc.adapter.view.CouponItemView;
import com.dramenex.koc.adapter.view.HomeCouponItemView;
import com.dramenex.koc.adapter.view.ListItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.model.Coupon;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

public class CouponsAdapter extends BitmapCacheAdapter {
    private final Logger logger = LoggerProvider.getInstance().getLogger(CouponsAdapter.class);
    private final Context context;
    private List<Coupon> coupons;
    /**
     * Constant 0, passed unchanged to bindWithOptions for every newly built row.
     */
    private final int viewType = 0;
    private final String couponImageDir;
    private final CouponActionListener listener;
    private final String baseUrl;

    public CouponsAdapter(Context context, List<Coupon> coupons, CouponActionListener listener) {
        this.context = context;
        this.coupons = coupons;
        this.listener = listener;
        this.couponImageDir = StorageUtil.getCacheDir(this.context) + "Coupon/";
        baseUrl = "http://app1.images.example:18287";
    }

    /**
     * Coupon type "1" gets a HomeCouponItemView and any other value a CouponItemView; a null type
     * throws here, and getView's catch turns that into an empty row.
     */
    private ListItemView createItemView(final String insType) {
        ListItemView itemView;

        if (insType.equals("1")) {
            itemView = new HomeCouponItemView(context);
        } else {
            itemView = new CouponItemView(context);
        }
        return itemView;
    }

    @Override
    public int getCount() {
        return coupons != null ? coupons.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return coupons != null ? coupons.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        logger.debug("CouponsItemView Get View");
        ListItemView result = null;

        try {
            // Initialize the element
            final Coupon couponItem = coupons.get(position);

            // instanceof is false for null, so this test also sends the first creation of each row
            // to the else branch.
            if (convertView instanceof ListItemView) {
                logger.debug("convertView != null");
                final ListItemView itemView = (ListItemView) convertView;
                // A different coupon needs a new item view
                if (!itemView.getData().getCouponId().equals(couponItem.getCouponId())) {
                    // The recycled view is cleared before being dropped, and its replacement is
                    // created from the new coupon's type with full binding options.
                    itemView.clear();
                    result = createItemView(couponItem.getCouponType());
                    result.bindWithOptions(couponItem, couponImageDir, baseUrl, cache, listener, viewType);
                } else {
                    // Same coupon id: the recycled view keeps its setup and only its data is
                    // rebound.
                    result = itemView;
                    result.bind(couponItem);
                }
            } else {
                logger.debug("convertView == null");
                result = createItemView(couponItem.getCouponType());
                result.bindWithOptions(couponItem, couponImageDir, baseUrl, cache, listener, viewType);
            }
        } catch (final Exception e) {
            logger.error("Function getView() Error:" + e.toString());
            // Any failure, such as a null coupon or id, yields an empty View so the list still
            // gets a non-null row.
            return new View(context);
        }

        return (View) result;
    }

}
