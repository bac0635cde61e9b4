/*
 * Shows the user's collected coupons of one type in a pull-to-refresh list, fetches them on a
 * background task, and keeps the list and scroll position in the parent fragment while views are
 * rebuilt. onCreateView runs setUpViews, which binds the widgets, restores the parent's saved list
 * and position, and starts a fetch only when nothing is saved. Pull-to-refresh and the retry
 * button each start a fresh CouponLoadTask, whose result replaces the list contents in place and
 * refreshes the adapter. onDestroyView cancels the task and writes the list and the first visible
 * row back to the parent. The protected hooks let a subclass change the coupon type, the adapter,
 * the detail screen and the parent slot.
 */
package com.dramenex.koc.ewallet.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.CouponFlagListAdapter;
import com.dramenex.koc.adapter.view.ListItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.callback.CouponSelectionSink;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.CouponListResult;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.adapter.BitmapCacheAdapter;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class EWalletCollectCouponT1Fragment extends BaseFragment implements CouponActionListener
{

	public static final String TAG = EWalletCollectCouponT1Fragment.class.getName();
	private Logger logger;
	private View rootView;
	/**
	 * The single running fetch; each new load cancels the previous task first, so only the latest
	 * result reaches the list.
	 */
	private CouponLoadTask loadTask;
	private BitmapCacheAdapter couponAdapter;
	/**
	 * Given to the adapter and, on destroy, handed to the parent slot; a successful load replaces
	 * its contents in place and keeps the same list object.
	 */
	private List<Coupon> coupons;
	/**
	 * At most one error dialog exists at a time; the dismiss listener nulls this field so that a
	 * later error can show a new dialog.
	 */
	private Dialog dialog;
	/**
	 * Null when the parent is not a CouponSelectionSink; then no state is restored or saved, and
	 * each new view fetches from the network again.
	 */
	private CouponSelectionSink parentFragmentState;
	private PullToRefreshListView listView;
	private Button retryButton;
	private TextView emptyPromptText;

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The pull-to-refresh list counts one leading header row, so position 1 maps to
			// coupons index 0.
			openDetail(coupons.get(position - 1));
		}
	};

	/**
	 * Opens the coupon detail. EWalletCollectCouponT0Fragment overrides this and the other hooks
	 * below for the favourite limited coupons.
	 */
	protected void openDetail(Coupon coupon)
	{
		Intent intent = new Intent();
		intent.putExtra("ClsCoupon", (Parcelable) coupon);
		intent.setClass(context, RestaurantMemberCardDetailActivity.class);
		// Started from the host activity, so the result for request code 30001 goes to the
		// activity's onActivityResult, not to this fragment.
		getActivity().startActivityForResult(intent, 30001);
	}

	protected String couponType()
	{
		// Sent to CouponApi.getFavoriteCoupon as the type filter; a subclass returns its own value
		// to fetch a different list.
		return "2";
	}

	/**
	 * The parent's slot that keeps this tab's list and scroll position.
	 */
	protected CouponSelectionSink slotOf(Fragment parentFragment)
	{
		return (parentFragment instanceof CouponSelectionSink) ? (CouponSelectionSink) parentFragment : null;
	}

	protected BitmapCacheAdapter createAdapter(List<Coupon> items)
	{
		// The adapter receives this fragment as its CouponActionListener.
		CouponFlagListAdapter adapter = new CouponFlagListAdapter(context, items, this, true);
		adapter.setCoupons(items);
		adapter.setMode(2);
		return adapter;
	}

	private final PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>()
	{

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView)
		{
			loadCoupons();
		}
	};

	private final View.OnClickListener retryClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			loadCoupons();
		}
	};

	private final View.OnClickListener dismissClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
		}
	};

	private void setUpViews()
	{
		// Order matters: initListener looks up listView and the other widgets that initView uses
		// next, and loadData attaches the click and refresh listeners last.
		initListener();
		initView();
		releaseResources();
		initData();
		loadData();
	}

	private void showDialog(int resId)
	{
		if (dialog == null)
		{
			dialog = DialogUtils.showResDialog(context, resId, dismissClickListener);
		}
	}

	private void loadCoupons()
	{
		/*--network type 3 means no connection--*/
		if (NetworkUtil.getNetworkType(context) == 3)
		{
			// Ends any pull-to-refresh spinner, because no request will run.
			listView.onRefreshComplete();
			ToastUtil.showToast(context, R.string.no_network_link);
			return;
		}
		if (loadTask != null)
		{
			// A cancelled AsyncTask never delivers its onPostExecute, so a late response from the
			// old task cannot overwrite the new one.
			loadTask.cancel(true);
		}
		loadTask = new CouponLoadTask();
		loadTask.execute();
	}

	/**
	 * Same as loadCoupons, but it also hides the loading bar when offline; initView uses it for
	 * the first fetch, when that bar may be showing.
	 */
	private void reloadCoupons()
	{
		if (NetworkUtil.getNetworkType(context) == 3)
		{
			loadingProgressBar.setVisibility(View.GONE);
			listView.onRefreshComplete();
			ToastUtil.showToast(context, R.string.no_network_link);
			return;
		}
		/*--terminate the previous load task first--*/
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		/*--start a new load task--*/
		loadTask = new CouponLoadTask();
		loadTask.execute();
	}

	@Override
	public void onCouponClick(Coupon coupon)
	{
		logger.debug("on usage detail click call back to show usage detail dialog fragment");
		// Shows the usage terms for the coupon's store as a child dialog; setCancelable(false)
		// stops back presses and outside touches from closing it.
		DialogFragment newFragment = new UsageTermDialogFragment();
		Bundle args = new Bundle();
		args.putString("FLAG_USAGE_TERM_DIALG_NETWORK_ID", coupon.getStoreId());
		newFragment.setArguments(args);
		newFragment.setCancelable(false);
		newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		newFragment.show(getChildFragmentManager(), "UsageTimeDialogFragment");
	}

	@Override
	public void onCouponAction(Coupon coupon)
	{
		logger.debug("on collect click call back");
		// List.remove matches by equals and drops the row without a new fetch; the parent sees the
		// shorter list once onDestroyView hands it over.
		coupons.remove(coupon);
		couponAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger = LoggerProvider.getInstance().getLogger(EWalletCollectCouponT1Fragment.class);
		rootView = inflater.inflate(R.layout.fragment_wallet_collect_list, container, false);
		/*--set up widget event--*/
		setUpViews();
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Cancelling first keeps a pending result away from views that are about to be destroyed.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		/*--save the first item summary in the list view that is visible--*/
		Summary selectedState = new Summary();
		// Saves the first visible row and its pixel offset; for example, position 5 with its top
		// at -40 is later restored as setSelectionFromTop(5, -40). With no child rows the offset
		// falls back to 0.
		ListView refreshableView = listView.getRefreshableView();
		selectedState.setIndex(refreshableView.getFirstVisiblePosition());
		View firstChild = refreshableView.getChildAt(0);
		selectedState.setLevel(firstChild != null ? firstChild.getTop() : 0);
		if (parentFragmentState != null)
		{
			parentFragmentState.setCouponsPaging(selectedState);
			parentFragmentState.setCoupons(coupons);
		}
		// Clears each visible item view and the adapter's bitmap cache; any exception is printed
		// and ignored, so super.onDestroyView still runs.
		try
		{
			int count = refreshableView.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View view = refreshableView.getChildAt(i);
				if (view != null && view instanceof ListItemView)
				{
					((ListItemView) view).clear();
				}
			}
			couponAdapter.clearCache();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	@Override
	protected void initView()
	{
		super.initView();

		/*--define list views pull style--*/
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		/*--get coupons list and select position from parent fragment--*/
		int selectedPosition = 0;
		int selectedTop = 0;
		Fragment parentFragment = getParentFragment();
		parentFragmentState = slotOf(parentFragment);
		if (parentFragmentState != null)
		{
			// A saved list is reused as it is, so its rows appear at once without a request.
			coupons = parentFragmentState.getCoupons();
			/*--get selection state from parent fragment--*/
			Summary selectedState = parentFragmentState.getCouponsPaging();
			if (selectedState != null)
			{
				selectedPosition = selectedState.getIndex();
				selectedTop = selectedState.getLevel();
			}
		}
		/*--check coupons list from parent fragment is valid--*/
		if (coupons == null || coupons.size() < 1)
		{
			// With no saved list, or an empty one, a new list is created and a fetch starts; an
			// empty result is therefore fetched again each time the view is rebuilt.
			coupons = new ArrayList<>();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			reloadCoupons();
		}

		/*--set up adapter and view--*/
		couponAdapter = createAdapter(coupons);
		listView.setAdapter(couponAdapter);
		/*--restore the selection state for the first item--*/
		if (coupons.size() > 0)
		{
			// The position is restored only when there are rows; with the defaults of 0 and 0 this
			// shows the top.
			ListView refreshableView = listView.getRefreshableView();
			refreshableView.setSelectionFromTop(selectedPosition, selectedTop);
		}
	}

	@Override
	protected void initListener()
	{
		super.initListener();
		/*--get variable from current layout--*/
		listView = (PullToRefreshListView) rootView.findViewById(R.id.lvCollectList_fragmentcollectList);
		loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBar);
		LinearLayout loadingErrorLayout = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadError);
		retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefresh);
		emptyPromptText = (TextView) rootView.findViewById(R.id.tvLayoutReLoadErrorPrompt);

		// The error and reload layout replaces the list while the adapter has no rows.
		listView.setEmptyView(loadingErrorLayout);
	}

	@Override
	protected void loadData()
	{
		super.loadData();
		logger.debug("set widget listener");
		retryButton.setOnClickListener(retryClickListener);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void releaseResources()
	{
		super.releaseResources();
		try
		{
			// Sets the prompt shown in the empty view; an exception is printed and skipped, so
			// setup continues.
			emptyPromptText.setText(context.getString(R.string.fragment_ewallet_loading_collect_list_null));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the list off the main thread; onPreExecute and onPostExecute run on the main thread
	 * and touch the views and the coupons list.
	 */
	private class CouponLoadTask extends AsyncTask<String, Void, CouponListResult>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			/*--check coupons have coupons or not--*/
			if (coupons == null || coupons.size() < 1)
			{
				// The loading bar appears only when there is nothing to show; if rows are already
				// visible, the pull spinner is the only indicator.
				loadingProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected CouponListResult doInBackground(String... params)
		{
			CouponListResult result = null;
			try
			{
				Log.d(TAG, "AnsyFavoriteCoupon>>>");
				publishProgress();
				// Any exception leaves result null, which onPostExecute treats as status 0.
				result = CouponApi.getFavoriteCoupon(UserSession.getToken(context), UserSession.getUserId(context), couponType());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(CouponListResult result)
		{
			super.onPostExecute(result);
			/*--prevent fragment killed while load task is running--*/
			if (isCancelled())
			{
				return;
			}
			loadingProgressBar.setVisibility(View.GONE);
			listView.onRefreshComplete();
			// A null result maps to 0, so a failed request ends in the network error dialog.
			int responseCode = result != null ? result.getStatus() : 0;
			Log.v(TAG, "ResponseCode=" + responseCode);
			switch (responseCode)
			{
				case 0:
					showDialog(R.string.network_error);
					break;
				case 1:
					// A null list leaves the old rows untouched; otherwise clear and addAll refill
					// the same list object, so the reference held by the adapter and later given
					// to the parent still applies.
					List<Coupon> colClsCoupons = result.getCoupons();
					if (colClsCoupons != null)
					{
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						coupons.clear();
						coupons.addAll(colClsCoupons);
						/*--mark every collected coupon as favorite--*/
						for (Coupon coupon : coupons)
						{
							coupon.setFavorite(true);
						}
						Log.v(TAG, "ColClsCoupons=" + coupons.toString());
						couponAdapter.notifyDataSetChanged();
					}
					break;
				case 2:
					// Status 2 only redraws the current rows; any other status only hides the
					// loading indicators.
					couponAdapter.notifyDataSetChanged();
					break;
			}
		}
	}
}
