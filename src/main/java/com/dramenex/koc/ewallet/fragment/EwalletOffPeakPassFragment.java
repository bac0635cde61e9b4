/*
 * Shows the user's off-peak passes in a pull-to-refresh list. PassListTask fetches them with
 * WalletApi.getOffPeakPassList on MainActivity.threadPool, and FavoritedLimitCouponAdapter renders
 * them. When the view is created it takes the list and scroll position held by a parent fragment
 * that implements ListSink, and goes to the network only when that list is null or empty.
 * onDestroyView hands the list and scroll position back to that parent, so a recreated view
 * resumes where it was without another request. Tapping an item's usage detail opens
 * UsageTermDialogFragment for that pass's coupon id.
 */
package com.dramenex.koc.ewallet.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.FavoritedLimitCouponAdapter;
import com.dramenex.koc.adapter.view.OffPeakPassView;
import com.dramenex.koc.callback.ItemListener;
import com.dramenex.koc.callback.ListSink;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.model.OffPeakPass;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.StoreListResult;
import com.dramenex.koc.utils.api.WalletApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class EwalletOffPeakPassFragment extends BaseFragment 
	implements ItemListener {

	private View rootView;
	private PullToRefreshListView listView;
	
	private TextView emptyText;
	private Button retryButton;
	private Logger logger ;
	private static final String LOG_TAG = EwalletOffPeakPassFragment.class.getName();
	

	/**
	 * Null when the parent fragment does not implement ListSink; then no list or scroll position
	 * is restored or saved.
	 */
	private ListSink host;
	private String token;
	private String memberId;
	private PassListTask loadTask;
	/**
	 * The adapter and the host share this one list object, so handleResult copies results into it
	 * in place instead of replacing the reference.
	 */
	private List<OffPeakPass> passes;
	private FavoritedLimitCouponAdapter adapter;
	
	/**
	 * Pull-down starts a full reload and pull-up does nothing; every mode this fragment sets is
	 * PULL_FROM_START, so pull-up is never offered.
	 */
	private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadPassList();
		}
	
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
	};
	
	private final View.OnClickListener retryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			loadPassList();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = LayoutInflater.from(context).inflate(R.layout.fragment_wallet_listview, container, false);
		logger = LoggerProvider.getInstance().getLogger(EwalletOffPeakPassFragment.class);
		setupViews();
		return rootView;
	}
	
	/**
	 * initListener must run first because it looks up listView, retryButton, emptyText and the
	 * progress bar, and initView, releaseResources and loadData all use them.
	 */
	private void setupViews(){
		initListener();
		initView();
		releaseResources();
		loadData();
		initData();
	}
	
	@Override
	public void onItem(OffPeakPass pass) {
		logger.debug("on usage detail click call back to show usage detail dialog fragment");
		UsageTermDialogFragment dialog = new UsageTermDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("flag_usage_term_dialg_coupon_id", pass.getCouponId());
		dialog.setArguments(bundle);
		dialog.setCancelable(false);
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE,0);
		dialog.show(getChildFragmentManager(), "UsageTimeDialogFragment");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		ListView lvPasses = listView.getRefreshableView();
		// Saves the scroll state: index is the first visible adapter position and level is the
		// pixel top of the first child. For example, row 12 scrolled 40 px above the top gives
		// index 12 and level -40, and initView passes both to setSelectionFromTop.
		Summary selected = new Summary();
		selected.setIndex(lvPasses.getFirstVisiblePosition());
		View firstVisibleItemView = lvPasses.getChildAt(0);
		selected.setLevel(firstVisibleItemView == null ? 0 : firstVisibleItemView.getTop());
		if(host != null) {
			host.setSelected(selected);
			host.setItems(passes);
		}
		
		// Releases per-row resources on each visible OffPeakPassView and then the adapter cache;
		// any exception is printed and swallowed so teardown still completes.
		try {
			int count = lvPasses.getChildCount();
			for(int i = 0; i < count; i++) {
				View child = lvPasses.getChildAt(i);
				if(child != null && child instanceof OffPeakPassView) {
					OffPeakPassView listItemView = (OffPeakPassView)child;
					listItemView.clear();
				}
			}
			adapter.clearCache();
		} catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initView() {
		super.initView();
		logger.debug("init Data ");
		token = UserSession.getToken(context);
		memberId= UserSession.getUserId(context);
		
		int selectedPosition = 0;
		int selectedOffset = 0;
		Fragment parent = getParentFragment();
		if(parent != null && parent instanceof ListSink) {
			host = (ListSink)parent;
			passes = host.getItems();
			
			Summary selected = host.getSelected();
			if(selected != null) {
				selectedOffset = selected.getLevel();
				selectedPosition = selected.getIndex();
			}
		}
		
		// A null or empty list starts a fresh load, and the new list reaches the host only in
		// onDestroyView. The adapter is created after loadPassList returns, but onPostExecute runs
		// later on the main thread, by which time initView has set adapter.
		if(passes == null || passes.size() < 1) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			passes = new ArrayList<OffPeakPass>();
			loadPassList();
		}
		
		adapter = new FavoritedLimitCouponAdapter(context, passes, this);
		listView.setAdapter(adapter);
		
		if(passes.size() > 0) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			ListView lvPasses = listView.getRefreshableView();
			lvPasses.setSelectionFromTop(selectedPosition, selectedOffset);
		}
	}
	
	@Override
	protected void initData() {
		super.initData();
	}
	
	@Override
	protected void initListener() {
		super.initListener();
		listView = (PullToRefreshListView)rootView.findViewById(R.id.lvList_viewWalletListView);
		retryButton = (Button)rootView.findViewById(R.id.btnViewReLoadErrorRefresh);
		loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBar);
		LinearLayout emptyLayout = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadError);
		emptyText = (TextView) rootView.findViewById(R.id.tvLayoutReLoadErrorPrompt);
		listView.setEmptyView(emptyLayout);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	protected void loadData() {
		super.loadData();
		retryButton.setOnClickListener(retryClickListener);
		listView.setOnRefreshListener(refreshListener);
	}
	
	@Override
	protected void releaseResources() {
		super.releaseResources();
		try{
			// Sets the empty-view text to the no-coupons message before any load finishes; a
			// failure here is printed and ignored.
			emptyText.setText(context.getString(R.string.fragment_ewallet_loading_coupons_null));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadPassList() {
		// network type 3 means there is no connection
		if(NetworkUtil.getNetworkType(context) == 3) {
			// Without a connection the refresh header and the progress bar are both closed, so the
			// list does not stay stuck in a loading state.
			listView.onRefreshComplete();
			ToastUtil.showToast(context, R.string.no_network_link);
			loadingProgressBar.setVisibility(View.GONE);
			return;
		}
		
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new PassListTask();
		loadTask.executeOnExecutor(MainActivity.threadPool);
	}
	
	private class PassListTask extends AsyncTask<Object, Void, StoreListResult> {

		@Override
		protected StoreListResult doInBackground(Object... params) {
			return WalletApi.getOffPeakPassList(token, memberId, 3);
		}
	
		@Override
		protected void onPostExecute(StoreListResult result) {
			handleResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The full-screen progress bar appears only when there is nothing to show; a pull-down
			// over existing rows shows just the refresh header.
			if(loadingProgressBar != null && (passes == null || passes.size()<1)){
				loadingProgressBar.setVisibility(View.VISIBLE);
			}
		}
		
		private void handleResult(StoreListResult result) {
			// A task that a newer load replaced, or that onDestroyView cancelled, applies nothing.
			if(isCancelled()) {
				return;
			}
			int status = result.getStatus();
			listView.onRefreshComplete();
			Log.v(LOG_TAG, "AsynGetOffPeakPassList>>>" + status);
			loadingProgressBar.setVisibility(View.GONE);
			
			// Status 1 with rows replaces the list contents. Status 1 with no rows, and status 2,
			// keep the current rows and only notify the adapter. Any other status only gets the
			// refresh completion and progress hiding done above.
			switch(status) {
			case 1:
				List<OffPeakPass> passList = result.getStores();
				if(passList == null || passList.size() < 1) {
					adapter.notifyDataSetChanged();
					break;
				}
				
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				passes.clear();
				passes.addAll(passList);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}
	

}
