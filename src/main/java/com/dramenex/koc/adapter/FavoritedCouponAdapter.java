/*
 * Lists MemberCard entries as MembershipCardView rows. Images load through the cache field from
 * BitmapCacheAdapter, using a folder under app storage and a fixed server base address. The list
 * and the HolderListener are fixed at construction and there is no setter, so changes appear only
 * if the caller alters the same list object and notifies the adapter. getView matches a recycled
 * row by merchant id and reuses it only for the same merchant. Any error gives an empty row.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.MembershipCardView;
import com.dramenex.koc.callback.HolderListener;
import com.dramenex.koc.model.MemberCard;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class FavoritedCouponAdapter
    extends BitmapCacheAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(FavoritedCouponAdapter.class);
    private final Context context;

    private final HolderListener listener;

    private final List<MemberCard> coupons;

    private final String cacheDir;

    private final String baseUrl;
    
    public FavoritedCouponAdapter(Context context, List<MemberCard> coupons,
        HolderListener counter)
    {
        this.context = context;
        this.coupons = coupons;
        // The counter parameter becomes the listener handed to each newly built card.
        listener = counter;
        // Card images are cached under the app storage path plus "Coupon/".
        this.cacheDir = StorageUtil.getStoragePath(this.context) + "Coupon/" ;
        this.baseUrl = "http://app.example:18287";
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
        MembershipCardView itemView = null;
        MemberCard memberCard = null;
        
        try
        {
            memberCard = coupons.get(position);
            if (null != convertView)
            {
                logger.debug("convertView != null");
                MembershipCardView oldView = (MembershipCardView)convertView;
                // Rows are matched by merchant id. A recycled row for merchant A, shown at a
                // position holding merchant B's card, is cleared and replaced by a new view with
                // the listener and image options. A match only calls setCard, which is not given
                // the listener, folder or cache again.
                if (!oldView.getData().getMerchantId()
                    .equals(memberCard.getMerchantId()))
                {
                    oldView.clear();
                    itemView = new MembershipCardView(context);
                    
                    itemView.setCardWithCallback(memberCard, listener, cacheDir,
                        baseUrl, cache);
                }
                else
                {
                    itemView = oldView;
                    itemView.setCard(memberCard);
                }
            }
            else
            {
                logger.debug("convertView == null");
                itemView = new MembershipCardView(context);
                
                itemView.setCardWithCallback(memberCard, listener, cacheDir,
                    baseUrl, cache);
            }
            
        }
        catch(Exception e)
        {
            // Logged only; the view assigned so far is returned, an empty row if none.
            logger.error("Function getView() Error:" + e.toString());
            if (null == itemView)
            {
                itemView = new MembershipCardView(context);
            }
        }
        
        return itemView;
    }
}
