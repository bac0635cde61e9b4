/*
 * Shows a paged, pull-to-refresh list of hot coupons that CouponListTask fetches with
 * CouponApi.getHotCouponList on MainActivity.threadPool. Pull-down reloads from page 0 and
 * replaces the list; pull-up requests the page after currentPage and merges it in, and
 * updatePullMode allows pull-up only while pages remain. initView takes the coupon list and paging
 * state from a MemberCouponSink parent, and onDestroyView hands them back, so a recreated view
 * restores rows and scroll position without reloading. Row taps open a detail activity chosen by
 * coupon type, and onActivityResult redraws rows when a returned coupon is still listed.
 */
package com.dramenex.koc.home.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.CouponsAdapter;
import com.dramenex.koc.adapter.view.ListItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.callback.MemberCouponSink;
import com.dramenex.koc.callback.MemberItemSink;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.CouponListResult;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class HomeCouponHotListFragment extends BaseFragment 
	implements CouponActionListener {

	private Logger logger;
	
	private TextView emptyText;
	private View rootView;
	private PullToRefreshListView listView;
	private Button retryButton;
	private static final String LOG_TAG = HomeCouponHotListFragment.class.getName();
	/**
	 * Number of rows requested per page; it is also the divisor in updatePullMode.
	 */
	private final int pageSize = 10;
	private List<Coupon> coupons;
	private CouponsAdapter adapter;
	private String token;
	/**
	 * Pages loaded so far: 0 before any success, 1 after the first page, then the last page
	 * requested.
	 */
	private int currentPage = 0;
	/**
	 * Set from result.getPageQty() on a page-0 load; updatePullMode uses it with pageSize to
	 * decide whether more pages remain.
	 */
	private int totalCount;
	private CouponListTask loadTask;
	
	private MemberCouponSink host;
	private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			logger.debug("listview on pull down to refresh listener");
			String label = DateUtils.formatDateTime(context,
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Pull-down always restarts from page 0, so the list is cleared when the results
			// arrive.
			currentPage = 0;
			loadCoupons(currentPage);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			logger.debug("listview on pull down to refresh listener");
			String label = DateUtils.formatDateTime(context,
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);

			listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// After the first page currentPage is 1, so the first pull-up requests page 2, and a
			// success sets currentPage to 2.
			loadCoupons(currentPage + 1);
		}
	};
	
	private final View.OnClickListener retryClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Retries currentPage itself; before any success that is 0, which takes the reset path
			// in handleResult.
			loadCoupons(currentPage);
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// Positions are shifted down by one before indexing coupons, so the row at position 1
			// maps to the first coupon.
			Coupon coupon = coupons.get(position - 1);
			intent.putExtra("ClsCoupon", coupon);
			intent.putExtra("CouponID", coupon.getCouponId());
			// Type "1" opens the off-peak pass detail with request code 30003; any other type
			// opens the member card detail with 30001. These are the two codes onActivityResult
			// handles.
			if(coupon.getCouponType().equals("1")){
				intent.setClass(context, OffPeakPassDetailActivity.class);
				getActivity().startActivityForResult(intent,30003);
			}else{
				intent.setClass(context, RestaurantMemberCardDetailActivity.class);
				getActivity().startActivityForResult(intent,30001);
			}

		}
	};


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home_listview, container, false);
		logger = LoggerProvider.getInstance().getLogger(HomeCouponHotListFragment.class);
		setupViews();
		return rootView;
	}
	
	private void loadCoupons(int page) {
		// network type 3 means there is no connection
		if(NetworkUtil.getNetworkType(context) == 3) {
		    listView.onRefreshComplete();
			ToastUtil.showToast(context, R.string.no_network_link);
			if(loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE){
				loadingProgressBar.setVisibility(View.GONE);
			}
			return;
		}
		//cancel task if it's not completed
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// A task replaced here reports isCancelled, so its handleResult does nothing beyond
		// logging.
		loadTask = new CouponListTask();
		loadTask.executeOnExecutor(MainActivity.threadPool, page);		
	}
	
	private class CouponListTask extends AsyncTask<Object, Void, CouponListResult> {

		private int requestedPage;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(coupons == null || coupons.size() < 1) {
				loadingProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected CouponListResult doInBackground(Object... params) {
			// The page number is kept so that handleResult can tell a reset from an append.
			requestedPage = (Integer)params[0];
			return CouponApi.getHotCouponList(token, UserSession.getUserId(context), "", requestedPage, pageSize);
		}

		@Override
		protected void onPostExecute(CouponListResult result) {
			handleResult(result);
		}

		private void handleResult(CouponListResult result) {
			// The status is logged even for a cancelled task, because the cancellation check comes
			// after it.
			Log.v(LOG_TAG, "AsynHotCouponList>>" + result.getStatus());
			if(isCancelled()) {
			    return;
			}

			listView.onRefreshComplete();
			loadingProgressBar.setVisibility(View.GONE);

			// Status 1 with no rows keeps the current rows and sets the error text in the empty
			// view. Status 2 clears every row. Any other status only gets the refresh completion
			// and progress hiding done above.
			switch(result.getStatus()) {
			case 1:
				List<Coupon> couponList = result.getCoupons();
				if(couponList == null || couponList.size() < 1) {
					adapter.notifyDataSetChanged();
					emptyText.setText(context.getString(R.string.fragment_home_coupon_hot_loading_date_error));
					break;
				}
				
				// A page-0 load resets totalCount and the list and counts as page 1; any later
				// page becomes currentPage.
				if(requestedPage == 0) {
					totalCount = result.getPageQty();
					coupons.clear();
					currentPage = 1;
				} else {
					currentPage = requestedPage;
				}
				
				updatePullMode();
				// New coupons are merged into the list that the adapter and host share, instead of
				// replacing it.
				AppUtils.mergeSelectableItems(couponList, coupons);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				coupons.clear();
				emptyText.setText(context.getString(R.string.fragment_home_coupon_hot_loading_date_error));
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
		
	}
	
	private void setupViews() {
		initListener();
		initView();
		releaseResources();
		loadData();
	}
	
	private void updatePullMode() {
		// Example: if ceilDiv(25, 10) returns 3, pull-up stays on while currentPage is 1 or 2 and
		// is turned off once currentPage reaches 3.
		int totalPages = AppUtils.ceilDiv(totalCount, pageSize);
		if(currentPage >= totalPages) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}
	
	@Override
	public void onCouponAction(Coupon coupon) {
	}
	
	@Override
	public void onCouponClick(Coupon coupon) {
		logger.debug("on usage detail click call back to show usage detail dialog fragment");
		UsageTermDialogFragment dialog = new UsageTermDialogFragment();
		Bundle bundle = new Bundle();
		// Type "1" coupons pass their coupon id and other types pass their store id, each under
		// its own argument key.
		if(coupon.getCouponType().equals("1")){
			bundle.putString("flag_usage_term_dialg_coupon_id", coupon.getCouponId());
		}else {
			bundle.putString("FLAG_USAGE_TERM_DIALG_NETWORK_ID", coupon.getStoreId());
		}
		dialog.setArguments(bundle);
		dialog.setCancelable(false);
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE,0);
		dialog.show(getChildFragmentManager(), "UsageTimeDialogFragment");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the two detail activities started by row taps are handled, and only
		// when they carry an IsFavorite extra. The rows are redrawn if the returned CouponID is
		// still in the list.
		switch(requestCode) {
		case 30003:
		case 30001:
			if(data == null)
				break;
			if(!data.hasExtra("IsFavorite"))
				break;
			String couponId = data.getStringExtra("CouponID");
			if(AppUtils.findSelectableItem(coupons, couponId) != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		
		ListView lvCoupons = listView.getRefreshableView();
		// Paging and scroll state go into a Summary: total holds currentPage, count holds
		// totalCount, index holds the first visible position, and level holds the first child's
		// top offset in pixels.
		if(host != null) {
			Summary selected = new Summary();
			selected.setTotal(currentPage);
			selected.setCount(totalCount);
			selected.setIndex(lvCoupons.getFirstVisiblePosition());
			View firstVisibleItemView = lvCoupons.getChildAt(0);
			selected.setLevel(firstVisibleItemView == null ? 0 : firstVisibleItemView.getTop());
			
			host.setCouponsPaging(selected);
			host.setCoupons(coupons);
		}
		
		// Releases each visible ListItemView and the adapter cache, printing and swallowing any
		// exception so teardown completes.
		try {
			if(lvCoupons != null) {
				int count = lvCoupons.getChildCount();
				for(int i = 0; i < count; i++) {
					View child = lvCoupons.getChildAt(i);
					if(child != null && child instanceof ListItemView) {
						ListItemView listItemView = (ListItemView)child;
						listItemView.clear();
					}
				}
			}
			adapter.clearCache();
		} catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.sendScreenName(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.sendScreenNameRes(getActivity(),R.string.ga_screen_hot_coupon);
	}
	
	@Override
	protected void initView() {
		super.initView();
		token = UserSession.getToken(context);
		int selectedPosition = 0;
		int selectedOffset = 0;
		Fragment parent = getParentFragment();
		if(parent != null && parent instanceof MemberItemSink) {
			host = (MemberCouponSink)parent;
			coupons = host.getCoupons();
			Summary selected = host.getCouponsPaging();
			if(selected != null) {
				// Restoring paging also restores the pull mode, so pull-up is offered again when
				// pages remained.
				currentPage = selected.getTotal();
				totalCount = selected.getCount();
				selectedPosition = selected.getIndex();
				selectedOffset = selected.getLevel();
				updatePullMode();
			}
		}
		//force to pull down if no item
		if(coupons == null) {
			// Only a null list starts a load here; an empty list from the host is kept as it is,
			// with no request. The new list is registered with the host right away.
			coupons = new ArrayList<Coupon>();
			host.setCoupons(coupons);
			loadCoupons(currentPage);
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		
		adapter = new CouponsAdapter(context, coupons, this);
		listView.setAdapter(adapter);
		
		if(coupons.size() > 0) {
			ListView lvCoupons = listView.getRefreshableView();
			lvCoupons.setSelectionFromTop(selectedPosition, selectedOffset);
		}
	}
	
	@Override
	protected void initListener() {
		super.initListener();
		listView = (PullToRefreshListView)rootView.findViewById(R.id.lvHome_fragmentHomeListView);
		LinearLayout emptyLayout =(LinearLayout)rootView.findViewById(R.id.LLLayoutReLoadErrorTxtColorWhite);
		loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
		retryButton = (Button)rootView.findViewById(R.id.btnViewReLoadErrorRefreshTxtColorWhite);
		emptyText = (TextView)rootView.findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
		// The empty layout, with its retry button and message, appears whenever the adapter has no
		// rows.
		listView.setEmptyView(emptyLayout);
	}

	@Override
	protected void loadData() {
		super.loadData();
		logger.debug("set widget listener");
		listView.setOnRefreshListener(refreshListener);
		listView.setOnItemClickListener(itemClickListener);
		retryButton.setOnClickListener(retryClickListener);
	}
	
	@Override
	protected void releaseResources() {
		super.releaseResources();
		// Sets the empty-view text before any load; handleResult writes the same text again on
		// empty or failed results.
		emptyText.setText(context.getString(R.string.fragment_home_coupon_hot_loading_date_error));
	}
}
