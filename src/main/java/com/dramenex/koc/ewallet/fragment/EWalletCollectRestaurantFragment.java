/*
 * Shows the user's favourite restaurants in a pull-to-refresh list and keeps the list's state in a
 * parent fragment across view rebuilds. When the view is created, the list, paging counters and
 * scroll position are restored from a parent that implements RestaurantSink, or a background fetch
 * is started if nothing is stored. Each fetch runs in a CollectLoadTask whose result replaces the
 * shared items list. When the view is destroyed, paging and scroll offset are written back to the
 * parent in a Summary.
 */
package com.dramenex.koc.ewallet.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.dramenex.koc.adapter.RestaurantAdapter;
import com.dramenex.koc.callback.RestaurantSelectListener;
import com.dramenex.koc.callback.RestaurantSink;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.restaurant.activity.RestaurantActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CategoryListResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class EWalletCollectRestaurantFragment extends BaseFragment implements RestaurantSelectListener {
	public static final String TAG = EWalletCollectRestaurantFragment.class.toString();
    private Logger logger;
	private PullToRefreshListView listView;
    private View rootView;
	private RestaurantAdapter adapter;
	private TextView errorPromptView;
	private Button retryButton;
	private CollectLoadTask loadTask;

	private RestaurantSink dataHost;
	private List<Restaurant> items;

	/**
	 * Set only from the restored Summary in initView and written back in onDestroyView; fetches do
	 * not update either counter.
	 */
	private int currentPage = 0;
	private int totalCount;

	/**
	 * The order matters: initListener looks up the views that every later step uses, and initView
	 * may start a fetch. The two steps after it attach the item, refresh and retry listeners.
	 */
	private void setupViews() {
        initListener();
        initView();
        releaseResources();
        loadData();
        initData();
	}

    /**
     * Parameters are the page number at index 0 and the page size at index 1. Both must be
     * Integers, or fetchList fails on the cast.
     */
    private class CollectLoadTask extends AsyncTask<Object, Void, CategoryListResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "start to loading");
            // The full-screen spinner appears only when there is nothing to show, so a
            // pull-refresh over existing rows relies on the pull indicator alone.
            if (items == null || items.size() < 1 ) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected CategoryListResult doInBackground(Object... params) {
            return fetchList(params);
        }

        protected CategoryListResult fetchList(Object... params) {

            int pageNumber = (Integer) params[0];
            int pageSize = (Integer) params[1];

            Log.d(TAG, "loading...");
            return NetworkRequests.getFavoriteNetworkList(
                    UserSession.getToken(context),
                    UserSession.getUserId(context),
                    pageNumber, pageSize);
        }

        @Override
        protected void onPostExecute(CategoryListResult result) {
            handleResult(result);
        }

        protected void handleResult(CategoryListResult result) {
            // A task replaced by a newer loadData call or cancelled in onDestroyView skips all
            // view updates.
            if (!isCancelled()) {
                Log.d("", "loading success");
                loadingProgressBar.setVisibility(View.GONE);
                listView.onRefreshComplete();
                int status = result.getStatus();

                Log.v(TAG, "AsynGetNetWorkList>>" + status);
                switch (status){
                    // Status 1 with rows replaces the list contents and marks every restaurant as
                    // a favourite. Status 1 with an empty or null list leaves the current rows
                    // unchanged. Any status other than 1 or 2 only hides the loading indicators.
                    case 1:
                        List<Restaurant> objList = result.getItems();
                        if (objList == null || objList.size() < 1) {
                            adapter.notifyDataSetChanged();
                            return;
                        }

                        // After a successful load, only pull-from-start is allowed, so
                        // pull-from-end paging is not re-enabled here.
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                        // Clearing and refilling keeps the same list object that was handed to the
                        // adapter in initView, because notifyDataSetChanged is the only adapter
                        // call made afterwards.
                        items.clear();

                        items.addAll(objList);

                        for (Restaurant clsRestaurant :items){
                            clsRestaurant.setFavorite(true);
                        }

                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    private final PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            loadData(0);
        }
    };

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadData(0);
        }
    };

    /**
     * The argument is the page number sent to the server. Any running task is cancelled first, so
     * at most one fetch delivers results.
     */
    private void loadData(int ap) {
        // network state 3: no connection available
        if (NetworkUtil.getNetworkType(context) == 3) {
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);
            return;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new CollectLoadTask();
        // The page size is always passed as 0.
        loadTask.execute(ap, 0);

    }
    /**
     * The page count comes from AppUtils.ceilDiv(totalCount, 10). For example, if that gives 3,
     * currentPage 2 enables both pull directions and currentPage 3 allows only pull-from-start.
     */
    private void updateLoadMode() {
        int maxPage = AppUtils.ceilDiv(totalCount, 10);
        if (currentPage >= maxPage) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }



	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            logger.debug("Click list item");
			Intent intent = new Intent();
			// The item index is position minus one, so the first data row arrives here as position
			// 1. The restaurant must be Parcelable for the cast to succeed.
			intent.putExtra("ClsRestaurant", (Parcelable) items.get(position - 1));
			intent.setClass(context, RestaurantActivity.class);
			startActivity(intent);
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger=LoggerProvider.getInstance().getLogger(EWalletCollectRestaurantFragment.class);
        rootView = inflater.inflate(R.layout.fragment_wallet_collect_list, container, false);
		setupViews();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The task is cancelled before the views go away, so handleResult never touches a
		// destroyed list.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		Summary summary = new Summary();
		summary.setTotal(currentPage);
		summary.setCount(totalCount);
		// The first visible row and its pixel offset from the top are saved so that initView can
		// restore the scroll with setSelectionFromTop. With no rows, getChildAt(0) is null and the
		// offset is 0.
		ListView top_listview = listView.getRefreshableView();
		summary.setIndex(top_listview.getFirstVisiblePosition());
		View view = top_listview.getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		summary.setLevel(top);

		// Without a RestaurantSink parent, nothing is saved, and the next view starts from page 0
		// with a fresh fetch.
		if (dataHost != null) {
			dataHost.setRestaurantsPaging(summary);
			dataHost.setRestaurants(items);
		}

		super.onDestroyView();
	}

	@Override
	public void onRestaurantSelected(Restaurant item) {
        logger.debug("Call back to unCollect");
		items.remove(item);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

    @Override
    protected void initView() {
        super.initView();
        int positionY = 0;
        int top = 0;

        Fragment parentFragment = getParentFragment();
        // The paging restore and the call to updateLoadMode run only when the parent also has a
        // stored Summary. Otherwise currentPage keeps its current value.
        if (parentFragment != null && parentFragment instanceof RestaurantSink) {
            dataHost = (RestaurantSink) parentFragment;
            items = dataHost.getRestaurants();
            Summary summary = dataHost.getRestaurantsPaging();
            if (summary != null) {
                currentPage = summary.getTotal();
                totalCount = summary.getCount();
                positionY = summary.getIndex();
                top = summary.getLevel();
                updateLoadMode();
            }
        }

        // A missing or empty restored list starts a fetch of currentPage, and until it returns
        // only pull-from-start is allowed.
        if (items == null || items.size() < 1) {
            items = new ArrayList<>();

            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            loadData(currentPage);
        }

        adapter = new RestaurantAdapter(context);
        adapter.setClickListener(this);

        adapter.setRestaurants(items);

        listView.setAdapter(adapter);
        // just set to one
        adapter.setMode(1);

        // The saved scroll position is applied only when there are rows to position.
        if (items.size() > 0) {
            ListView top_listview = listView.getRefreshableView();
            top_listview.setSelectionFromTop(positionY, top);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvCollectList_fragmentcollectList);
        loadingProgressBar =(LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBar);
        LinearLayout emptyView = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadError);
        errorPromptView = (TextView) rootView.findViewById(R.id.tvLayoutReLoadErrorPrompt);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefresh);
        // The empty view shows the reload-error layout whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");
        retryButton.setOnClickListener(retryClickListener);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Any exception while attaching text or listeners is printed and swallowed, so setup
        // continues without them.
        try {
            logger.debug("set widget");
            errorPromptView.setText(context.getString(R.string.fragment_ewallet_loading_collect_list_null));
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnRefreshListener(refreshListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
