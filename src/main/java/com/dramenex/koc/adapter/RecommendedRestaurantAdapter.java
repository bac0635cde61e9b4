/*
 * Shows a list of Restaurant entries as RecommendRestaurantView rows, with images loaded through
 * the cache field from BitmapCacheAdapter. The list, a storage folder and a fixed server base
 * address are set at construction, with no setter. getView reuses a recycled row only when it
 * already shows the same network id. Otherwise, including when its data or id is missing, it
 * builds a new view. Errors are logged and give an empty row.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.RecommendRestaurantView;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class RecommendedRestaurantAdapter
    extends BitmapCacheAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(RecommendedRestaurantAdapter.class);
    
    private final Context context;
    
    private final List<Restaurant> restaurants;
    
    private final String cacheDir;
    
    private final String baseUrl;
    
    public RecommendedRestaurantAdapter(Context context,
        List<Restaurant> restaurants)
    {
        this.context = context;
        this.restaurants = restaurants;
        // Images are cached under the app storage path plus "NetWork/".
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
        logger.debug("RecommendedRestaurantItemView Get View");
        // stays null when the item view fails before it is bound
        RecommendRestaurantView recommendedView = null;
        Restaurant restaurant = null;
        try
        {
            restaurant = (Restaurant)restaurants.get(position);
            
            if (null != convertView)
            {
                logger.debug("convertView != null");
                RecommendRestaurantView oldView = (RecommendRestaurantView)convertView;
                
                // Missing data counts as a mismatch rather than throwing. A recycled view with
                // null data, or data whose network id is null, is cleared and replaced just as one
                // showing a different id is. Only a non-null id equal to the new restaurant's
                // keeps the old view. A null id on the incoming restaurant also counts as a
                // mismatch.
                if (oldView.getData() == null
                    || oldView.getData().getNetworkId() == null
                    || !oldView.getData().getNetworkId()
                    .equals(restaurant.getNetworkId()))
                {
                    oldView.clear();
                    recommendedView = new RecommendRestaurantView(context);
                    recommendedView.setData(restaurant, cacheDir, baseUrl,
                        cache);
                }
                else
                {
                    recommendedView = oldView;
                    // The single-argument setData is used on reuse, so the folder, base address
                    // and cache are not passed again.
                    recommendedView.setData(restaurant);
                }
            }
            else
            {
                logger.debug("convertView == null");
                recommendedView = new RecommendRestaurantView(context);
                recommendedView.setData(restaurant, cacheDir, baseUrl, cache);
            }
            
        }
        catch(Exception e)
        {
            // Logged only; the row falls back to the view assigned so far, a new view if none.
            logger.error("Function getView() Error:" + e.toString());
            if (recommendedView == null)
            {
                recommendedView = new RecommendRestaurantView(context);
            }
        }
        return recommendedView;
    }
    
}
