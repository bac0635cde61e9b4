/*
 * Shows a list of Restaurant entries as NearbyRestaurantView rows. Images load through the cache
 * field from BitmapCacheAdapter, under a storage folder and a fixed server base address. The list
 * is fixed at construction, with no setter. getView reuses a recycled row only when it shows the
 * same network id, otherwise it builds a new view with the image options. Any failure is logged
 * and gives an empty row.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.NearbyRestaurantView;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class NearbyRestaurantAdapter
    extends BitmapCacheAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(NearbyRestaurantAdapter.class);
    
    private final Context context;
    
    private final List<Restaurant> restaurants;
    
    private final String cacheDir;
    
    private final String baseUrl;
    
    public NearbyRestaurantAdapter(Context context, List<Restaurant> restaurants)
    {
        this.context = context;
        this.restaurants = restaurants;
        // Restaurant images use the app storage path plus "NetWork/", not the coupon folder.
        this.cacheDir = (StorageUtil.getStoragePath(this.context) + "NetWork/");
        this.baseUrl = ("http://app.example:18287");
    }
    
    @Override
    public int getCount()
    {
        return restaurants != null ? restaurants.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        return restaurants != null ? restaurants.get(position) : null;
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
        logger.debug("NearbyRestaurantItemView Get View");
        // stays null when the item view fails before it is bound
        NearbyRestaurantView nearbyView = null;
        Restaurant restaurant = null;
        try
        {
            restaurant = (Restaurant)restaurants.get(position);
            
            if (null != convertView)
            {
                logger.debug("convertView != null");
                NearbyRestaurantView oldView = (NearbyRestaurantView)convertView;
                
                // Rows are matched by network id. A recycled row for another restaurant is cleared
                // and a new view is built with folder, base address and cache. A null getData() or
                // a null stored network id throws here and falls into the catch block.
                if (!oldView.getData().getNetworkId()
                    .equals(restaurant.getNetworkId()))
                {
                    oldView.clear();
                    nearbyView = new NearbyRestaurantView(context);
                    nearbyView.setRestaurantWithOptions(restaurant, cacheDir,
                        baseUrl, cache);
                }
                else
                {
                    nearbyView = oldView;
                    // The same restaurant is rebound through setRestaurant, which is not given the
                    // image options again.
                    nearbyView.setRestaurant(restaurant);
                }
            }
            else
            {
                logger.debug("convertView == null");
                nearbyView = new NearbyRestaurantView(context);
                nearbyView.setRestaurantWithOptions(restaurant, cacheDir,
                    baseUrl, cache);
            }
            
        }
        catch(Exception e)
        {
            // Logged; the view assigned so far is returned, or an empty row view if none.
            logger.error("Function getView() Error:" + e.toString());
            if (null == nearbyView)
            {
                nearbyView = new NearbyRestaurantView(context);
            }
        }
        return nearbyView;
    }
}
