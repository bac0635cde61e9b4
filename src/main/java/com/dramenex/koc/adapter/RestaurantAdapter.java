/*
 * Shows a list of Restaurant entries as RestaurantItemView rows. The constructor sets only the
 * context, image folder and base address; setRestaurants, setClickListener and setMode supply the
 * rest afterwards. getView reuses a recycled row only for the same network id, and otherwise
 * builds a new view with the listener, image options and mode. Errors are logged and give an empty
 * row.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.RestaurantItemView;
import com.dramenex.koc.callback.RestaurantSelectListener;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.util.List;

import org.slf4j.Logger;

public class RestaurantAdapter extends BitmapCacheAdapter{
	
	private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantAdapter.class);
	
	private final Context context;
	private List<Restaurant> restaurants;
	private RestaurantSelectListener clickListener;
	private final String cacheDir;
	private final String baseUrl;
	
	private int mode = 0;
	
	/**
	 * The restaurant list stays null, so getCount is 0 until setRestaurants is called.
	 */
	public RestaurantAdapter(Context context){
		this.context = context;
		// Images are cached under the app storage path plus "Restaturant/".
		this.cacheDir = StorageUtil.getStoragePath(context)+"Restaturant/";
        this.baseUrl = "http://app.example:18287";
	}
	
    /**
     * The mode is passed only to rows built after this call; reused rows get setData(restaurant)
     * without it.
     */
    public void setMode(int mode){
    	this.mode = mode;
    }
    
	/**
	 * The listener is attached only to rows built after this call through setInterface; reused
	 * rows are not given it again.
	 */
	public void setClickListener(RestaurantSelectListener listener){
		clickListener = listener;
    }
	
	/**
	 * Observers are not notified; rows change on screen only after notifyDataSetChanged.
	 */
	public void setRestaurants(List<Restaurant> restaurants){
		this.restaurants = restaurants;
	}

	@Override
	public int getCount() {
		return restaurants != null ? restaurants.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return restaurants != null ? restaurants.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("RestaturantItemView Get View");
		// stays null when the item view fails before it is bound
		RestaurantItemView restaurantView = null;
		Restaurant restaurant = null;
		
		try {
			restaurant = (Restaurant) restaurants.get(position);
			
			if(null != convertView){
				logger.debug("convertView != null");
				RestaurantItemView oldView = (RestaurantItemView) convertView;
				// A recycled row for another network id is cleared and replaced. The new view gets
				// the listener before setData, so it is attached before the row is bound. A null
				// getData() or null stored id throws into the catch block.
				if(!oldView.getData().getNetworkId().equals(restaurant.getNetworkId())){
					oldView.clear();
					restaurantView = new RestaurantItemView(context);
					restaurantView.setInterface(clickListener);
					restaurantView.setData(restaurant, cacheDir, baseUrl, cache, mode);
				}else{
					restaurantView = oldView;
					restaurantView.setData(restaurant);
				}
			}else{
				logger.debug("convertView == null");
				restaurantView = new RestaurantItemView(context);
				restaurantView.setInterface(clickListener);
				restaurantView.setData(restaurant, cacheDir, baseUrl, cache, mode);
				
			}
			
		} catch (Exception e) {
			// Logged and traced; the view assigned so far is returned, an empty row if none.
			logger.error("Function getView() Error:"+e.toString());
			e.printStackTrace();
			if(null == restaurantView){
				restaurantView = new RestaurantItemView(context);
			}
		}
		return restaurantView;
	}

}
