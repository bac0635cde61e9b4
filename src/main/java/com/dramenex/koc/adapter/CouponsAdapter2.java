/*
 * Supplies coupon rows to an Android list by binding each Coupon from the list given to setItems
 * to a CouponItemView2. A recycled view is reused only when it already shows the same coupon. Any
 * other case builds a fresh view. Errors while binding are logged, not thrown, so the list always
 * gets a view back.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.adapter.view.CouponItemView2;
import com.dramenex.koc.model.Coupon;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class CouponsAdapter2 extends BitmapCacheAdapter
{
	private final Logger logger = LoggerProvider.getInstance().getLogger(CouponsAdapter2.class);

	private final Context context;
	/**
	 * Null until setItems is called. The list is kept by reference, not copied, so changes the
	 * caller makes to it later show up in the count and the rows.
	 */
	private List<Coupon> items = null;

	public CouponsAdapter2(final Context context)
	{
		super();
		this.context = context;
	}

	public void setItems(List<Coupon> items)
	{
		this.items = items;
	}

	@Override
	public int getCount()
	{
		// Reporting zero rows while items is null keeps the list from asking for rows before
		// setItems has run.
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("CouponsItemView Get View");
		
		CouponItemView2 view = null;
		
		try
		{
			Coupon coupon = this.items.get(position);
			
			if (convertView != null)
			{
				logger.debug("convertView != null");
				// If the recycled view is not a CouponItemView2, this cast throws before view is
				// assigned, so the catch returns a new, unfilled row.
				view = (CouponItemView2) convertView;
				
				// If the coupon id matches, the recycled view is refreshed through showCoupon. A
				// new view is first filled through setData. Any exception is logged, and the view
				// assigned so far, or an empty row if none, is returned.
				if (view.getData().getCouponId().equals(coupon.getCouponId()))
				{
					view.showCoupon(coupon);
				}
				else
				{
					view.clear();
					view = new CouponItemView2(this.context);
					view.setData(coupon);
				}
			}
			else
			{
				logger.debug("convertView == null");
				view = new CouponItemView2(this.context);
				view.setData(coupon);
			}
		}
		catch (Exception e)
		{
			logger.error("Function getView() Error:" + e.toString());
			if (view == null)
			{
				view = new CouponItemView2(this.context);
			}
		}

		return view;
	}
}
