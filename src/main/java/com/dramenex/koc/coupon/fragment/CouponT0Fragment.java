/*
 * Shows a pull-to-refresh list of coupons of one type, fetched page by page from CouponApi on a
 * background AsyncTask and merged into a list shared with the parent fragment. initView takes that
 * list and a Summary of paging and scroll state from the parent's slot, and fetches only when no
 * list is kept yet. onDestroyView writes both back, so a rebuilt view resumes at the same page and
 * scroll offset. Only one PageLoadTask runs at a time, because each new request cancels the one
 * before it. The protected hooks let a subclass reuse this flow with another type, request code,
 * slot and adapter.
 */
package com.dramenex.koc.coupon.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dramenex.koc.adapter.CouponListAdapter;
import com.dramenex.koc.adapter.view.ListItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.callback.CouponProvider;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.AppUtils;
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

/**
 * Lists limited-promotion coupons, type "1", fetched 10 per page. The list and its scroll state
 * are stored in the parent's limited-coupon slot, so a rebuilt view shows them without a new fetch. Assumes
 * the parent is a CouponProvider.
 */
public class CouponT0Fragment extends BaseFragment implements
        CouponActionListener {

    private static final String TAG = CouponT0Fragment.class.getName();
    private Logger logger;
    private View rootView;
    // Parent fragment keeping the coupons and paging state
    private CouponProvider parentHost;
    private LinearLayout emptyView;
    private TextView errorText;
    private Button retryButton;
    // Page fetched coupons to displayed
    private PullToRefreshListView listView;
    // Coupon adapter
    private BitmapCacheAdapter adapter;
    // Displayed coupons
    private List<Coupon> coupons;
    // Last fetched page number
    private int currentPage = 0;
    /**
     * Set only when page 0 loads, from the result's getPageQty, and compared against pageSize in
     * updatePaging to decide whether more pages exist.
     */
    private int totalCount;
    /**
     * Used both as the page size sent with each request and as the divisor in updatePaging, so the
     * two always agree.
     */
    private final int pageSize = 10;
    // user id
    private String token;
    // The last time page fetch task
    private PageLoadTask loadTask;
    /**
     * Coupon item click listener, to launch coupon detail activity
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions run one ahead of the coupons list, so position 1 opens
            // coupons.get(0).
            int targetPositionIndex = position - 1;
            openDetail(coupons.get(targetPositionIndex));
        }
    };

    /**
     * Opens the coupon detail. CouponT1Fragment overrides this and the other hooks below for the
     * member-card tab.
     */
    protected void openDetail(Coupon coupon) {
        // Create intent to open coupon detail
        Intent intentTargetActivity = new Intent();
        intentTargetActivity.putExtra("CouponID", coupon.getCouponId());

        intentTargetActivity.setClass(context, OffPeakPassDetailActivity.class);

        // The result goes to the activity, which hands it to the parent fragment; the parent
        // forwards it to each child, and onActivityResult here filters it by this request code.
        getActivity().startActivityForResult(intentTargetActivity, detailRequestCode());
    }

    protected int detailRequestCode() {
        return 30003;
    }

    protected String couponType() {
        return "1";
    }

    /**
     * The parent's slot that keeps this tab's list and paging.
     */
    protected CouponProvider slotOf(Fragment host) {
        // Returns null when the parent does not implement CouponProvider; initView then keeps no
        // shared slot.
        return (host instanceof CouponProvider) ? (CouponProvider) host : null;
    }

    protected BitmapCacheAdapter createAdapter(List<Coupon> items) {
        // The fragment passes itself as the CouponActionListener, so onCouponClick and
        // onCouponAction receive the adapter's item actions.
        return new CouponListAdapter(context, items, this);
    }

    /**
     * Page fetch event listener
     */
    private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");
            // Both pull directions set the same "last update" label, built from the current date
            // and time in abbreviated form.
            String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            String updatetext = context.getResources().getString(R.string.last_update);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(updatetext + label);
            // Load the first page to replace current data
            loadPage(0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pulling up asks for the page after currentPage; this mode is offered only while
            // updatePaging finds more pages.
            logger.debug("listview on pull down to refresh listener");
            // Update the label to refresh time.
            String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            String updatetext = context.getResources().getString(R.string.last_update);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(updatetext + label);
            // Load the next page
            loadPage(currentPage + 1);
        }
    };
    /**
     * Message box retry listener.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry to load page zero
            loadPage(0);
        }
    };

    /**
     * To load the requested page number of coupon
     *
     * @param pageNo Page number to load
     */
    private void loadPage(int pageNo) {
        // Check network availablilty at first.
        if (NetworkUtil.getNetworkType(context) == 3) {
            // When NetworkUtil reports type 3, no request is sent; the spinner and the pull
            // indicator are stopped so the list does not stay in a loading state, and a toast is
            // shown.
            loadingProgressBar.setVisibility(View.GONE);
            listView.onRefreshComplete();

            ToastUtil.showToast(context, R.string.no_network_link);
            return;
        }

        // Break any current running task
        if (loadTask != null) {
            // Cancelling the older task means its result never reaches showResult, so a slow,
            // stale page cannot overwrite or mix into a newer one.
            loadTask.cancel(true);
            loadTask = null;
        }
        // Run the task
        loadTask = new PageLoadTask();
        // Runs on the app's shared MainActivity.threadPool rather than AsyncTask's default serial
        // executor.
        loadTask.executeOnExecutor(MainActivity.threadPool, pageNo);
    }

    /**
     * Page fetch task, updates currentPage with the loaded page.
     */
    private class PageLoadTask extends AsyncTask<Object, Object, CouponListResult> {
        /**
         * Written on the background thread in fetchPage and read later on the UI thread in
         * showResult, so the result handler knows which page it received.
         */
        private int requestedPage;

        /**
         * Actual coupon fetch task.
         */
        protected CouponListResult fetchPage(Object... args) {
            // The page number is the only argument loadPage passes to execute.
            requestedPage = (Integer) args[0];
            CouponListResult couponListResult = CouponApi
                    .getCouponListByType(
                            token,
                            UserSession.getUserId(context),
                            couponType(),
                            requestedPage,
                            pageSize);
            return couponListResult;
        }

        /**
         * UI thread handler
         */
        protected void showResult(CouponListResult result) {
            if (isCancelled()) {
                return;
            }
            // A null result is not handled here; getStatus is called directly.
            Log.v(TAG, "AsynCouponT0List>>" + result.getStatus());

            // The refresh indicator and spinner are stopped for every status, including ones the
            // switch ignores, so the UI never stays busy.
            listView.onRefreshComplete();
            int status = result.getStatus();
            loadingProgressBar.setVisibility(View.GONE);
            switch (status) {
                case 1:
                    List<Coupon> loadedCoupons = result.getCoupons();
                    if (loadedCoupons != null) {
                        // An empty page is still processed; the message goes into the empty view,
                        // which becomes visible if the list ends up empty.
                        if (loadedCoupons != null && loadedCoupons.size() < 1) {
                            errorText.setText(context.getString(R.string.search_off_peak_pass_failed));
                        }

                        // Update paging information
                        if (requestedPage == 0) {
                            // Page 0 replaces all data: it resets totalCount, empties the shared
                            // list and sets currentPage to 1; any other page just records its own
                            // number.
                            totalCount = result.getPageQty();
                            coupons.clear();
                            currentPage = 1;
                        } else {
                            currentPage = requestedPage;
                        }
                        // Run before the merge, so the pull mode reflects the new currentPage and
                        // totalCount.
                        updatePaging();

                        // The adapter wraps this same list object, so notifying it after the merge
                        // is enough to show the new rows.
                        AppUtils.mergeSelectableItems(loadedCoupons, coupons);
                        adapter.notifyDataSetChanged();

                    }
                    break;

                case 2:
                    // Status 2 empties the list, which shows the empty view with the failure
                    // message.
                    coupons.clear();
                    errorText.setText(context.getString(R.string.search_off_peak_pass_failed));
                    // Check if adapter is not null
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

        @Override
        protected CouponListResult doInBackground(Object... args) {
            return fetchPage(args);
        }

        @Override
        protected void onPostExecute(CouponListResult result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown only while nothing is listed; with data on screen, the pull
            // indicator shows progress instead.
            if (coupons == null || coupons.size() < 1) {
                // To present the widget for the first time.
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupViews() {
        // initListener must run first because the steps after it use the views it looks up;
        // releaseResources then sets the default error text, and loadData attaches the listeners.
        initListener();
        initView();
        releaseResources();
        loadData();
        initData();
    }

    /**
     * Update paging.
     */
    private void updatePaging() {
        // When currentPage reaches the page count, only pull-down refresh stays enabled. For
        // example, with 3 pages and currentPage 3, pull-up is removed; with currentPage 2, both
        // directions are allowed.
        int pages = AppUtils.ceilDiv(totalCount, pageSize);
        if (currentPage >= pages) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * Implements the CouponActionListener interface
     */
    @Override
    public void onCouponClick(Coupon coupon) {
        // Passes the coupon id under the coupon key; subclasses can call showUsageTerm with
        // another key.
        showUsageTerm("flag_usage_term_dialg_coupon_id", coupon.getCouponId());
    }

    /** Shows the usage terms of the coupon or network id given under its argument key. */
    protected void showUsageTerm(String key, String id) {
        logger.debug("on usage detail click call back to show usage detail dialog fragment");
        UsageTermDialogFragment usageTermDialgFr = new UsageTermDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(key, id);
        usageTermDialgFr.setArguments(bundle);
        // The dialog cannot be dismissed by back or outside touch, and it is attached to this
        // fragment's child manager.
        usageTermDialgFr.setCancelable(false);
        usageTermDialgFr.setStyle(UsageTermDialogFragment.STYLE_NO_TITLE, 0);
        usageTermDialgFr.show(getChildFragmentManager(), "UsageTimeDialogFragment");
    }

    /**
     * Implements the CouponActionListener interface
     */
    @Override
    public void onCouponAction(Coupon coupon) {
    }

    /**
     * To handle the favorite changed to update the listview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent forwards every result to all children, so this check limits the refresh to
        // the tab that opened the detail.
        if (requestCode == detailRequestCode()) {
            if (data != null && data.hasExtra("IsFavorite")) {
                String couponId = data.getStringExtra("CouponID");
                // The flag was already updated on the shared list by the parent; this only
                // refreshes the rows when the coupon is among those shown.
                Coupon coupon = AppUtils.findSelectableItem(coupons, couponId);
                if (coupon != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_listview, container, false);
        // Init a logger to debug.
        logger = LoggerProvider.getInstance().getLogger(CouponT0Fragment.class);
        setupViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Break the fetch task
        if (loadTask != null) {
            // The task is cancelled before state is saved, so its result cannot reach views that
            // are being destroyed.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Save paging status
        ListView list = listView.getRefreshableView();
        // The Summary fields are reused as storage: total holds currentPage, count holds
        // totalCount, index holds the first visible position and level holds that row's top offset
        // in pixels. initView reads them back with the same mapping.
        Summary paging = new Summary();
        paging.setTotal(currentPage);
        paging.setCount(totalCount);
        paging.setIndex(list.getFirstVisiblePosition());
        View item = list.getChildAt(0);
        // With no visible child, such as an empty list, the offset is stored as 0.
        paging.setLevel((item == null) ? 0 : item.getTop());

        // Save data and status to parent
        if (parentHost != null) {
            // The same list object is handed back, so the parent keeps the fetched coupons after
            // this view is gone.
            parentHost.setLimitedCoupons(coupons);
            parentHost.setLimitedCouponsPaging(paging);
        }

        // Clean UI
        try {
            // Row cleanup runs after the data is saved and inside try, so a failure here cannot
            // stop the state from being stored.
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = list.getChildAt(i);
                if (v != null && v instanceof ListItemView) {
                    ((ListItemView) v).clear();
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
        // Sent on pause; onResume sends the screen name again whenever this page returns.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        //  Screen - Off-peak Time Pass
        AnalyticsHelper.sendScreenNameRes(getActivity(), R.string.ga_screen_limit_coupon);
    }

    @Override
    protected void initView() {
        super.initView();
        // Current user token used for the coupon request
        token = UserSession.getToken(context);

        // Retrieve paging and coupon data
        int scrollTop = 0;
        int firstPosition = 0;
        Fragment host = getParentFragment();
        parentHost = slotOf(host);
        if (parentHost != null) {
            coupons = parentHost.getLimitedCoupons();
            Summary paging = parentHost.getLimitedCouponsPaging();
            if (paging != null) {
                // These values restore the saved page, count and scroll offset; without a saved
                // Summary they stay at their defaults of page 0 and the top of the list.
                currentPage = paging.getTotal();
                totalCount = paging.getCount();
                scrollTop = paging.getLevel();
                firstPosition = paging.getIndex();
            }
            // Called with restored values, so a list that reached its last page comes back without
            // pull-up.
            updatePaging();
        }

        // A null list means nothing was kept for this slot. A new list is stored in the parent
        // before the fetch so the task and the parent share one object, and pull-up stays off
        // until the first result sets the real mode.
        if (coupons == null) {
            coupons = new ArrayList<Coupon>();
            parentHost.setLimitedCoupons(coupons);
            // Load the page
            loadPage(currentPage);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        // The adapter is built over the shared list, so later clears and merges on coupons show
        // through it.
        adapter = createAdapter(coupons);
        listView.setAdapter(adapter);

        listView.setEmptyView(emptyView);
        // Scroll position is restored only when there are rows to place; setSelectionFromTop puts
        // the saved first position at its saved pixel offset.
        if (coupons.size() > 0) {
            // Restore the list view state
            ListView list = listView.getRefreshableView();
            list.setSelectionFromTop(firstPosition, scrollTop);
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Init list view
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvHome_fragmentHomeListView);
        emptyView = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadErrorTxtColorWhite);
        // loadingProgressBar is the spinner that loadPage, onPreExecute and showResult show and
        // hide.
        loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefreshTxtColorWhite);
        errorText = (TextView) rootView.findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");

        // Add listview item click listener
        listView.setOnItemClickListener(itemClickListener);
        // Add page loading listener
        listView.setOnRefreshListener(refreshListener);
        // Retry always reloads page 0, which replaces whatever the list holds.
        retryButton.setOnClickListener(retryListener);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Sets the default failure message shown in the empty view before any fetch result
        // arrives.
        errorText.setText(context.getString(R.string.search_off_peak_pass_failed));
    }
}
