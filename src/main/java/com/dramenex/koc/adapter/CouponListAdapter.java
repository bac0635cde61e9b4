/*
 * Adapts a list of Coupon objects into HomeCouponItemView rows for a list view. Both constructors
 * fix the image cache folder and the server base address. Only the first takes the list; the
 * second leaves it null until setCoupons, and getCount reports 0 until then. getView rebinds a
 * recycled row that already shows the same coupon id, and otherwise builds a new view with the
 * cache, listener and current mode. Errors are caught and yield a fallback row.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.HomeCouponItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.model.Coupon;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class CouponListAdapter
    extends BitmapCacheAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(CouponListAdapter.class);
    
    private List<Coupon> coupons;
    
    private final Context context;
    
    private final CouponActionListener callback;
    
    private final String cacheDir;
    
    private final String baseUrl;
    
    private int mode = 0;
    
    public CouponListAdapter(Context context, List<Coupon> coupons, CouponActionListener callback)
    {
        this.context = context;
        this.coupons = coupons;
        this.callback = callback;
        // Images go under the app storage path plus "Coupon/", and the cache field from
        // BitmapCacheAdapter is passed along with this folder to every new row.
        this.cacheDir = (StorageUtil.getStoragePath(this.context) + "Coupon/") ;
        this.baseUrl = ("http://app.example:18287");
    }
    
    /**
     * The coupon list stays null here, so the adapter shows no rows until setCoupons supplies one.
     */
    public CouponListAdapter(Context context, CouponActionListener callback)
    {
        this.context = context;
        this.callback = callback;
        this.cacheDir = (StorageUtil.getStoragePath(context) + "Coupon/");
        this.baseUrl = ("http://app.example:18287");
    }
    
    /**
     * The mode reaches only rows built through bindWithOptions after this call; bind(coupon) on a
     * reused row is not given it.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    
    /**
     * Observers are not notified here; the list view redraws with the new coupons only after
     * notifyDataSetChanged.
     */
    public void setCoupons(List<Coupon> coupons)
    {
        this.coupons = coupons;
    }
    
    @Override
    public int getCount()
    {
        return coupons != null ? coupons.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        // An out-of-range position throws from List.get; null is returned for any position only
        // while no list is set.
        return coupons != null ? (Coupon)coupons.get(position) : null;
    }
    
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        logger.debug("CouponsItemView Get View");
        // stays null when the item view fails before it is bound
        HomeCouponItemView couponsItemView = null;
        Coupon coupon = null;
        try
        {
            coupon = (Coupon)coupons.get(position);
            
            if (null != convertView)
            {
                logger.debug("convertView != null");
                HomeCouponItemView oldView = (HomeCouponItemView)convertView;
                
                // A different coupon id clears the recycled row and builds a fresh view instead of
                // reusing it. For example, a row recycled from a slot showing coupon A into one
                // holding coupon B becomes a new view. A matching id only calls bind(coupon).
                if (!oldView.getData().getCouponId()
                    .equals(coupon.getCouponId()))
                {
                    oldView.clear();
                    couponsItemView = new HomeCouponItemView(context);
                    couponsItemView.bindWithOptions(coupon, cacheDir, baseUrl,
                        cache, callback, mode);
                }
                else
                {
                    couponsItemView = oldView;
                    couponsItemView.bind(coupon);
                }
            }
            else
            {
                logger.debug("convertView == null");
                couponsItemView = new HomeCouponItemView(context);
                couponsItemView.bindWithOptions(coupon, cacheDir, baseUrl,
                    cache, callback, mode);
            }
            
        }
        catch(Exception e)
        {
            // Any failure, including an out-of-range position, is logged and the view assigned so
            // far is returned, or an empty row when none was assigned.
            logger.error("Function getView() Error:" + e.toString(), e);
            if (couponsItemView == null)
            {
                couponsItemView = new HomeCouponItemView(context);
            }
        }
        return couponsItemView;
    }
}
