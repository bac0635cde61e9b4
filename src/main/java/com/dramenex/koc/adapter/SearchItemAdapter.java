package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dramenex.koc.adapter.view.SearchPriceView;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

/**
 * List adapter for price range rows. A null item list shows as empty.
 */
public class SearchItemAdapter extends BaseAdapter
{
	private final Logger logger = LoggerProvider.getInstance().getLogger(SearchItemAdapter.class);

	private final Context context;
	private List<PriceRange> items;

	public SearchItemAdapter(Context context)
	{
		super();
		this.context = context;
	}

	public void setItems(List<PriceRange> items)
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
		// The id is the position, so it changes whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("RestaturantDialogSearchCuisineItemView Get View");
		
		SearchPriceView view = null;
		
		try{
			PriceRange price = this.items.get(position);
			
			if (convertView != null)
			{
				logger.debug("convertView != null");
				
				view = (SearchPriceView) convertView;
				
				// A recycled row is reused only when it holds the same price range id. Otherwise a
				// new view is built. Any exception is logged, and the view assigned so far, or an
				// empty row if none was assigned, is returned.
				if (view.getData().getPriceRangeId().equals(price.getPriceRangeId()))
				{
					view.setData(price);	
				}
				else
				{
					view.clear();
					view = new SearchPriceView(this.context);
					view.setData(price);
				}
			}
			else
			{
				logger.debug("convertView == null");
				view = new SearchPriceView(this.context);
				view.setData(price);
			}
		}
		catch (Exception e)
        {
	        logger.error("Function getView() Error:" + e.toString(), e);
	        if (view == null)
	        {
	        	view = new SearchPriceView(this.context);
	        }
        }

		return view;
	}
}
