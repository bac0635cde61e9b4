/*
 * Shows a paged, pull-to-refresh list of recommended restaurants loaded over the network. When the
 * parent fragment implements MemberRestaurantListSink, it also keeps the list and scroll position
 * there, so they survive view recreation. onCreateView inflates the layout and runs setUp, which
 * binds the widgets, restores saved state or starts loading page 0, and then attaches the
 * listeners. Every load goes through loadRestaurants, which cancels any running RestaurantLoadTask
 * before starting a new one. The task's result resets or extends the shared restaurants list and
 * updates currentPage, totalCount and the pull mode, and onDestroyView writes these values back to
 * the parent.
 */
package com.dramenex.koc.home.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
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
import com.dramenex.koc.adapter.RecommendedRestaurantAdapter;
import com.dramenex.koc.adapter.view.RecommendRestaurantView;
import com.dramenex.koc.callback.MemberItemSink;
import com.dramenex.koc.callback.MemberRestaurantListSink;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.restaurant.activity.RestaurantActivity;
import com.dramenex.koc.utils.api.CategoryListResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class HomeRestaurantFragment extends BaseFragment {

    public static final String FRAGMENT_CLASS_NAME = HomeRestaurantFragment.class
            .getName();
    private View rootView;
    private PullToRefreshListView listView;
    private RecommendedRestaurantAdapter adapter;
    /**
     * The adapter shows this list and the same object is handed to dataStore, so results change it
     * in place instead of replacing it.
     */
    private List<Restaurant> restaurants;
    private MemberRestaurantListSink dataStore;
    /**
     * Number of pages loaded so far: 0 before any result, set to 1 after a page-0 load, and
     * compared against the page total in updatePullMode.
     */
    private int currentPage = 0;
    private final int pageSize = 10;
    private Logger logger;
    private String memberId;
    private String token;
    private TextView errorText;
    private Button reloadButton;

    private RestaurantLoadTask loadTask;
    /**
     * Item total reported by the server; it is updated only when page 0 is loaded, and later pages
     * keep it.
     */
    private int totalCount;

    /**
     * The order matters: initListener finds the views that initView and loadData use, and loadData
     * attaches listeners to those views.
     */
    private void setUp() {
        this.initListener();
        this.initView();
        this.releaseResources();

        this.loadData();
    }

    private void loadRestaurants(int next) {
        // network type 3: no network connection
        if(NetworkUtil.getNetworkType(context) == 3) {
            // No task will run in this branch, so the pull spinner and the loading overlay have to
            // be stopped here.
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);
            if(loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
            }
        } else {
            // Cancelling the previous task means only the latest request's result is applied to
            // the list.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new RestaurantLoadTask();
            loadTask.executeOnExecutor(MainActivity.threadPool, next);
        }
    }

    private void updatePullMode() {
        // count is the page total computed by AppUtils.ceilDiv from totalCount and pageSize; once
        // currentPage reaches it, pull-up is turned off and only pull-down refresh remains.
        int count = AppUtils.ceilDiv(totalCount, pageSize);
        if (currentPage >= count) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 30004 is the request code used when itemClickListener opens RestaurantActivity; the list
        // is redrawn only if the returned restaurant id is in the current list.
        if (requestCode == 30004) {
            if (data != null && data.hasExtra("IsFavorite")) {
                String restaurantId = data.getStringExtra("RestaurantID");
                if (AppUtils.findCheckableItem(restaurants, restaurantId) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_listview, container,
                false);
        logger = LoggerProvider.getInstance()
                .getLogger(HomeRestaurantFragment.class);
        this.setUp();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the loading overlay that belongs to the view being destroyed.
        this.loadingProgressBar.setVisibility(View.GONE);

        // Cancelled before saving, so a late result cannot change the list after the view is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Summary fields carry the page state: total holds currentPage, count holds totalCount,
        // index holds the first visible position and level holds that row's pixel top; initView
        // reads them back in the same mapping.
        ListView listView = (ListView) this.listView.getRefreshableView();
        Summary summary = new Summary();
        summary.setTotal(currentPage);
        summary.setCount(totalCount);
        summary.setIndex(listView.getFirstVisiblePosition());
        View firstChildView = listView.getChildAt(0);
        // getTop is negative when the first row is partly scrolled off, and 0 is used when the
        // list has no children.
        final int currentTop = (firstChildView == null) ? 0 : firstChildView
                .getTop();
        summary.setLevel(currentTop);
        // dataStore is set only when the parent fragment implements the sink, so otherwise the
        // state is not kept.
        if (dataStore != null) {
            dataStore.setRestaurants(restaurants);
            dataStore.setSelected(summary);
        }
        // Clears each visible RecommendRestaurantView and the adapter cache; any exception is
        // printed and swallowed so teardown still finishes.
        try {
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = listView.getChildAt(i);
                if (view != null
                        && view instanceof RecommendRestaurantView) {
                    ((RecommendRestaurantView) view).clear();
                }
            }
            adapter.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen name is cleared on pause and set again in onResume.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.sendScreenNameRes(getActivity(),
                R.string.ga_screen_recommend_restaurant);
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("get data from");
        // Read each time the view is built; the background task sends them with every request.
        token = UserSession.getToken(context);
        memberId = UserSession.getUserId(context);
        int currentPosition = 0;
        int currentTop = 0;
        // Restore path: takes the list and scroll state saved by onDestroyView from the parent
        // sink.
        Fragment callbackFragment = this.getParentFragment();
        if (callbackFragment != null) {
            if (callbackFragment instanceof MemberRestaurantListSink) {
                dataStore = (MemberRestaurantListSink) callbackFragment;
                restaurants = dataStore.getRestaurants();
                Summary summary = dataStore.getSelected();
                if (summary != null) {
                    currentPage = summary.getTotal();
                    totalCount = summary.getCount();
                    currentTop = summary.getLevel();
                    currentPosition = summary.getIndex();
                }
                // update pull mode;
                this.updatePullMode();
            }
        }

        // A null list means nothing was saved, so a new list is created, registered with the
        // parent, and page 0 is loaded with only pull-down enabled until the result sets the mode.
        if (restaurants == null) {
            restaurants = new ArrayList<Restaurant>();
            if (dataStore != null) {
                dataStore.setRestaurants(restaurants);
            }
            // The task's result arrives on the main thread after initView has returned, so the
            // adapter built below already exists when it is handled.
            loadRestaurants(0);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        adapter = new RecommendedRestaurantAdapter(context, restaurants);
        listView.setAdapter(adapter);

        if (restaurants.size() > 0) {
            // set the selected item
            ListView listView = (ListView) this.listView.getRefreshableView();
            // Restores both the row and its pixel offset on the inner ListView that the
            // pull-to-refresh wrapper holds.
            listView.setSelectionFromTop(currentPosition, currentTop);
        }

        // errorLayout is the list's empty view, so this text shows whenever the list has no items.
        errorText.setText(context
                .getString(R.string.fragment_home_restaurant_loading_date_error));
    }

    @Override
    protected void initListener() {
        super.initListener();
        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.lvHome_fragmentHomeListView);
        LinearLayout errorLayout = (LinearLayout) rootView
                .findViewById(R.id.LLLayoutReLoadErrorTxtColorWhite);
        loadingProgressBar = (LinearLayout) rootView
                .findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
        reloadButton = (Button) rootView
                .findViewById(R.id.btnViewReLoadErrorRefreshTxtColorWhite);
        errorText = (TextView) rootView
                .findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
        listView.setEmptyView(errorLayout);
    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(itemClickListener);
        reloadButton.setOnClickListener(reloadClickListener);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            Intent intent = new Intent();
            // One is subtracted for the header row that sits ahead of the first restaurant in the
            // pull-to-refresh list.
            Restaurant item = restaurants.get(position - 1);
            intent.putExtra("ClsRestaurant", (Parcelable) item);
            intent.setClass(context, RestaurantActivity.class);
            // The restaurant is started through the activity with request code 30004, which
            // onActivityResult checks for.
            getActivity().startActivityForResult(intent,
                    30004);
        }
    };

    private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");
            String label = context.getResources().getString(
                    R.string.last_update);
            // The label shows the current date and time in abbreviated form, prefixed by the
            // last-update string.
            String dateString = DateUtils.formatDateTime(context,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    label + dateString);
            // Pull-down always reloads page 0, and that result replaces the whole list.
            loadRestaurants(0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull up to refresh listener");
            String label = context.getResources().getString(
                    R.string.last_update);
            String dateString = DateUtils.formatDateTime(context,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    label + dateString);
            // Pull-up asks for the page after currentPage, and that result is merged into the
            // existing list.
            loadRestaurants(currentPage + 1);
        }
    };

    private final View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The reload button lives in the empty view and restarts from page 0.
            loadRestaurants(0);
        }
    };

    private class RestaurantLoadTask extends
            AsyncTask<Integer, Object, CategoryListResult> {
        private int requestedPage;

        @Override
        protected CategoryListResult doInBackground(Integer... params) {
            // Stored so that handleResult can tell a full reload (page 0) from an appended page.
            requestedPage = params[0];
            return NetworkRequests.getRecommendedNetworks(token,
                    memberId, requestedPage, pageSize);
        }

        @Override
        protected void onPostExecute(CategoryListResult result) {
            handleResult(result);
        }

        protected void handleResult(CategoryListResult result) {
            // A cancelled task belongs to an older request, or its view may already be destroyed,
            // so its result is dropped.
            if (isCancelled()) {
                return;
            }
            // The spinner and overlay are stopped whatever the status is; a status other than 1 or
            // 2 changes nothing else.
            listView.onRefreshComplete();
            loadingProgressBar.setVisibility(View.GONE);
            switch (result.getStatus()) {
            case 1:
                List<Restaurant> newerList = result.getItems();
                // A null item list leaves the current list, page and pull mode unchanged.
                if (newerList != null) {
                    // For page 0 the total is taken from the result, the list is cleared and
                    // currentPage becomes 1; for any other page, currentPage becomes the requested
                    // page.
                    if (requestedPage == 0) {
                        totalCount = result.getTotal();
                        restaurants.clear();
                        currentPage = 1;
                    } else {
                        currentPage = requestedPage;
                    }
                    updatePullMode();
                    // New items are merged into the shared list through
                    // AppUtils.mergeCheckableItems, and then the adapter is told to redraw.
                    AppUtils.mergeCheckableItems(newerList, restaurants);
                    adapter.notifyDataSetChanged();
                    // Show no data loading page
                    if (restaurants.size() < 1) {
                        // An empty list after merging shows the error text through the empty view.
                        errorText
                                .setText(context
                                        .getString(R.string.fragment_home_restaurant_loading_date_error));
                    }
                }
                break;
            case 2:
                // Status 2 empties the list, so the empty view with the error text appears.
                restaurants.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                errorText
                        .setText(context
                                .getString(R.string.fragment_home_restaurant_loading_date_error));
                break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The full-screen progress bar appears only when there is nothing on screen; when
            // items are already shown, the pull header is the only loading sign.
            if (restaurants == null || restaurants.size() < 1) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
