package com.dramenex.koc.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.StoreLocationView;
import com.dramenex.koc.callback.LocationListener2;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

/**
 * Restaurant location adapter. The list is fixed at construction, since there is no setter. A null
 * list shows as empty.
 */
public class RestaurantLocationAdapter extends BitmapCacheAdapter
{
	private final Logger logger = LoggerProvider.getInstance().getLogger(CouponListAdapter.class);

	private final Context context;
	private final LocationListener2 listener;
	private final List<Restaurant> locations;
	private final FragmentManager fragmentManager;

	public RestaurantLocationAdapter(final Context context, final List<Restaurant> locations,
			final LocationListener2 listener, final FragmentManager fragmentManager)
	{
		super();
		this.context = context;
		this.locations = locations;
		this.listener = listener;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public int getCount()
	{
		return this.locations != null ? this.locations.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.locations != null ? this.locations.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("RestaurantLocationItemView Get View");
		
		StoreLocationView view = null;
		
		try
		{
			final Restaurant restaurant = this.locations.get(position);
			
			if (convertView != null)
			{
				logger.debug("convertView != null");
				view = (StoreLocationView) convertView;
				
				// A recycled row is kept only when its network id matches, and it is refreshed
				// through bind. Otherwise a new view is built with the same listener and fragment
				// manager and filled through setData. Any exception is logged, and the view
				// assigned so far is returned, or a new unfilled view if none was assigned.
				if (view.getData().getNetworkId().equals(restaurant.getNetworkId()))
				{
					view.bind(restaurant);
				}
				else
				{
					view.clear();
					view = new StoreLocationView(this.context, this.listener, this.fragmentManager);
					view.setData(restaurant);
				}
			}
			else
			{
				logger.debug("convertView == null");
				view = new StoreLocationView(this.context, this.listener, this.fragmentManager);
				view.setData(restaurant);				
			}
		}
		catch (Exception e)
		{
			logger.error("Function getView() Error:" + e.toString());
			if (view == null)
			{
				view = new StoreLocationView(this.context, this.listener, this.fragmentManager);
			}
		}

		return view;
	}
}
