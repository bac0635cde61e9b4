/*
 * Feeds the Cuisine entries set through setItems into SearchCuisineView rows for an Android list,
 * and uses each row's position as its id. getCount, getItem and getView all read the same items
 * list, so setItems decides both how many rows the list shows and what they contain. getView
 * builds or reuses a row per cuisine and logs binding errors instead of throwing them.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dramenex.koc.adapter.view.SearchCuisineView;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class CuisineSearchAdapter extends BaseAdapter
{
	private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantAdapter.class);

	private final Context context;
	/**
	 * Null until setItems is called, and held by reference. While it is null, getCount returns 0,
	 * so getView is not reached.
	 */
	private List<Cuisine> items;

	public CuisineSearchAdapter(Context context)
	{
		super();
		this.context = context;
	}

	public void setItems(List<Cuisine> items)
	{
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.items != null ? this.items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row's position, so the same cuisine gets a different id when the list is
		// reordered or items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("RestaturantDialogSearchCuisineItemView Get View");
		
		SearchCuisineView view = null;
		
		try{
			Cuisine cuisine = this.items.get(position);
			
			if (convertView != null)
			{
				logger.debug("convertView != null");
				
				// If the recycled view is not a SearchCuisineView, the cast throws before view is
				// assigned, and the catch returns a new, unfilled row.
				view = (SearchCuisineView) convertView;
				
				// A recycled row is reused only when it holds the same cuisine id. Otherwise a new
				// view is built. Any exception is logged, and the view assigned so far, or an
				// empty row if none was assigned, is returned.
				if (view.getData().getCuisineId().equals(cuisine.getCuisineId()))
				{
					// For the same cuisine id, the row is filled again with setData, so changed
					// fields of that cuisine are still shown.
					view.setData(cuisine);				
				}
				else
				{
					view.clear();
					view = new SearchCuisineView(this.context);
					view.setData(cuisine);
				}
			}
			else
			{
				logger.debug("convertView == null");
				view = new SearchCuisineView(this.context);
				view.setData(cuisine);
			}
		}
		catch (Exception e)
        {
	        logger.error("Function getView() Error:" + e.toString());
	        if (view == null)
	        {
	        	view = new SearchCuisineView(this.context);
	        }
        }

		return view;
	}
}
