/*
 * Feeds a list of Coupon objects to a list view and turns each position into a CouponItemView. The
 * constructor fixes the image cache folder, the server base address, the listener and the
 * favorited flag, while setMode and setCoupons can change state later. getView reuses a recycled
 * row only when it already shows the same coupon id; otherwise it builds a fresh view with every
 * option. Any failure gives a blank row instead of an exception.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.CouponItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.model.Coupon;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class CouponFlagListAdapter
    extends BitmapCacheAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(CouponFlagListAdapter.class);
    
    private List<Coupon> coupons;
    
    private final Context context;
    
    private final CouponActionListener callback;
    
    private final String cacheDir;
    
    private final String baseUrl;
    
    private int mode = 0;
    
    private final boolean favorited;
    
    public CouponFlagListAdapter(Context context, List<Coupon> coupons, CouponActionListener callback, Boolean favorited)
    {
        this.context = context;
        this.coupons = coupons;
        this.callback = callback;
        // Coupon images are cached under the app storage path plus "Coupon/". Every newly built
        // row gets this folder, the base address and the cache field from BitmapCacheAdapter.
        this.cacheDir = (StorageUtil.getStoragePath(this.context) + "Coupon/") ;
        this.baseUrl = ("http://app.example:18287");
        // favorited arrives as a Boolean and is unboxed into a boolean field, so a null argument
        // throws NullPointerException here.
        this.favorited = favorited;
    }
    
    /**
     * Only rows built through setCouponWithOptions after this call receive the mode; bind(coupon)
     * is not given it.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    
    /**
     * Only the list reference is replaced and observers are not notified, so the new rows appear
     * only after notifyDataSetChanged is called.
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
        // With a list set, an out-of-range position throws from List.get; with no list, every
        // position gives null.
        return coupons != null ? coupons.get(position) : null;
    }
    
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids do not tell coupons apart.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        logger.debug("CouponsItemView Get View");
        // stays null when the item view fails before it is bound
        CouponItemView couponsItemView = null;
        Coupon coupon = null;
        try
        {
            coupon = (Coupon)coupons.get(position);
            
            if (null != convertView)
            {
                logger.debug("convertView != null");
                CouponItemView oldView = (CouponItemView)convertView;
                
                // A recycled row is reused only for the same coupon id. For example, a row that
                // showed coupon A and is recycled into a slot holding coupon B is cleared and
                // replaced by a new view. A recycled view of another class, or one whose getData()
                // is null, throws here and ends in the catch block.
                if (!oldView.getData().getCouponId()
                    .equals(coupon.getCouponId()))
                {
                    oldView.clear();
                    couponsItemView = new CouponItemView(context);
                    couponsItemView.setCouponWithOptions(coupon, cacheDir,
                        baseUrl, cache, callback, mode, favorited);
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
                couponsItemView = new CouponItemView(context);
                couponsItemView.setCouponWithOptions(coupon, cacheDir, baseUrl,
                    cache, callback, mode, favorited);
            }
            
        }
        catch(Exception e)
        {
            // Failures are logged and the view assigned so far is returned, an empty row if none.
            logger.error("Function getView() Error:" + e.toString());
            if (null == couponsItemView)
            {
                couponsItemView = new CouponItemView(context);
            }
        }
        return couponsItemView;
    }
}
