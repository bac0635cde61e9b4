/*
 * Lists OffPeakPass entries as OffPeakPassView rows. Images load through the cache field from
 * BitmapCacheAdapter, with a folder under app storage and a fixed server base address. The list
 * and the ItemListener are fixed at construction, with no setter. getView reuses a recycled row
 * only when it shows the same pass id, otherwise it builds a new view with image settings and
 * listener. Errors are logged and yield an empty row.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.OffPeakPassView;
import com.dramenex.koc.callback.ItemListener;
import com.dramenex.koc.model.OffPeakPass;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class FavoritedLimitCouponAdapter
    extends BitmapCacheAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(FavoritedLimitCouponAdapter.class);
    private final Context context;

    private final ItemListener listener;

    private final List<OffPeakPass> coupons;

    private final String cacheDir;

    private final String baseUrl;
    
    public FavoritedLimitCouponAdapter(Context context,
        List<OffPeakPass> coupons, ItemListener counter)
    {
        this.context = context;
        this.coupons = coupons;
        // The counter parameter is stored as the listener given to every newly built pass view.
        this.listener = counter;
        // Pass images are cached under the app storage path plus "Coupon/".
        this.cacheDir = (StorageUtil.getStoragePath(this.context) + "Coupon/");
        this.baseUrl = ("http://app.example:18287");
    }
    
    @Override
    public int getCount()
    {
        return coupons != null ? coupons.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        return coupons != null ? coupons.get(position) : null;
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
        logger.debug("FavoritedLimitCouponItemView Get View");
        
        // stays null when the item view fails before it is bound
        OffPeakPassView itemView = null;
        OffPeakPass offpeakPass = null;
        
        try
        {
            offpeakPass = coupons.get(position);
            if (null != convertView)
            {
                logger.debug("convertView != null");
                OffPeakPassView oldView = (OffPeakPassView)convertView;
                // A recycled row showing another pass id is cleared and replaced. For example, a
                // row that held pass A and is recycled to a slot with pass B becomes a new view. A
                // null getData() throws and ends in the catch block.
                if (!oldView.getData().getPassId()
                    .equals(offpeakPass.getPassId()))
                {
                    oldView.clear();
                    itemView = new OffPeakPassView(context);
                    
                    // Image settings are given to a new view before the pass and listener, in the
                    // same order in both creation paths.
                    itemView.setImageInfo(cacheDir, baseUrl, cache);
                    itemView.setPassWithCallback(offpeakPass, listener);
                }
                else
                {
                    itemView = oldView;
                    // Only setPass is called here; neither setImageInfo nor the listener is passed
                    // again.
                    itemView.setPass(offpeakPass);
                }
            }
            else
            {
                logger.debug("convertView == null");
                itemView = new OffPeakPassView(context);
                itemView.setImageInfo(cacheDir, baseUrl, cache);
                itemView.setPassWithCallback(offpeakPass, listener);
            }
            
        }
        catch(Exception e)
        {
            // Logged only; the view assigned so far is returned, an empty row if none.
            logger.error("Function getView() Error:" + e.toString());
            if (null == itemView)
            {
                itemView = new OffPeakPassView(context);
            }
        }
        
        return itemView;
    }
}
