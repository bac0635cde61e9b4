/*
 * Narrows EWalletCollectCouponT1Fragment to limited coupons through the same hooks: detail screen,
 * coupon type, storage slot, adapter and click handling. slotOf wraps the parent's
 * CouponSelectionProvider into the CouponSelectionSink the base class expects, sending coupons and
 * paging to the provider's limited-coupon accessors. A coupon click opens UsageTermDialogFragment
 * keyed by the coupon's id.
 */
package com.dramenex.koc.ewallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.dramenex.koc.adapter.CouponListAdapter;
import com.dramenex.koc.callback.CouponSelectionProvider;
import com.dramenex.koc.callback.CouponSelectionSink;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.lib.adapter.BitmapCacheAdapter;

import java.util.List;

/**
 * The favourite limited coupons (type "1"), loaded and shown as in EWalletCollectCouponT1Fragment,
 * kept in the parent's CouponSelectionProvider slot. A row opens the off-peak pass detail with
 * request code 30003.
 */
public class EWalletCollectCouponT0Fragment extends EWalletCollectCouponT1Fragment
{

	public static final String TAG = EWalletCollectCouponT0Fragment.class.getName();

	@Override
	protected void openDetail(Coupon coupon)
	{
		Intent intent = new Intent();
		// Only the coupon id travels, under CouponID. The host activity starts the detail, so
		// request code 30003 comes back to the activity's onActivityResult, not this fragment's.
		intent.putExtra("CouponID", coupon.getCouponId());
		intent.setClass(context, OffPeakPassDetailActivity.class);
		getActivity().startActivityForResult(intent, 30003);
	}

	@Override
	protected String couponType()
	{
		return "1";
	}

	@Override
	protected CouponSelectionSink slotOf(Fragment parentFragment)
	{
		// A parent of any other type, or no parent, gives null instead of a slot.
		if (!(parentFragment instanceof CouponSelectionProvider))
		{
			return null;
		}
		final CouponSelectionProvider provider = (CouponSelectionProvider) parentFragment;
		return new CouponSelectionSink()
		{
			@Override
			public void setCoupons(List<Coupon> coupons)
			{
				provider.setLimitedCoupons(coupons);
			}

			@Override
			public List<Coupon> getCoupons()
			{
				return provider.getLimitedCoupons();
			}

			@Override
			public void setCouponsPaging(Summary selected)
			{
				provider.setLimitedCouponsPaging(selected);
			}

			@Override
			public Summary getCouponsPaging()
			{
				return provider.getLimitedCouponsPaging();
			}
		};
	}

	@Override
	protected BitmapCacheAdapter createAdapter(List<Coupon> items)
	{
		CouponListAdapter adapter = new CouponListAdapter(context, items, this);
		adapter.setMode(2);
		return adapter;
	}

	/**
	 * The usage terms of a limited coupon are the coupon's own.
	 */
	@Override
	public void onCouponClick(Coupon coupon)
	{
		DialogFragment newFragment = new UsageTermDialogFragment();
		Bundle args = new Bundle();
		args.putString("flag_usage_term_dialg_coupon_id", coupon.getCouponId());
		newFragment.setArguments(args);
		// Not cancelable: Back and taps outside leave the dialog open, so it closes only from
		// within itself.
		newFragment.setCancelable(false);
		newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// The child fragment manager ties the dialog to this fragment rather than to the activity.
		newFragment.show(getChildFragmentManager(), "UsageTimeDialogFragment");
	}
}
