/*
 * Shows a paged, pull-to-refresh list of coupons loaded from CouponApi.getHotCouponList, ten per
 * page. When the parent fragment implements MemberCouponProvider, the coupon list, paging counters
 * and scroll position are taken from it when the view is built and handed back in onDestroyView,
 * so a recreated view resumes where it was. Each load runs in a CouponListTask, and only the
 * latest task is kept. Its result is merged in place into the one coupons list that the adapter
 * wraps and the host also holds. initViews must run first in onCreateView, because every later
 * step uses the views it binds.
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
import com.dramenex.koc.adapter.CouponListAdapter;
import com.dramenex.koc.adapter.view.CouponItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.callback.MemberCouponProvider;
import com.dramenex.koc.callback.MemberItemSink;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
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

public class HomeCouponT0LimitTimerFragment extends BaseFragment implements CouponActionListener {
    private static final String logTag = HomeCouponT0LimitTimerFragment.class.getName();
    //所有优惠券
    private List<Coupon> coupons;
    /**
     * Compared with pageSize in updateListMode to decide whether more pages exist; it is set from
     * getPageQty only when page 0 loads, and is restored from the host's Summary.
     */
    private int totalCount;

    private CouponListAdapter adapter;
    private PullToRefreshListView listView;
    private TextView errorText;
    private Button retryButton;
    private CouponListTask loadTask;
    private final int pageSize = 10;
    /**
     * Last page loaded, where 0 means nothing has loaded yet; a page 0 load records 1, a later
     * page records its own number, and pull-up asks for currentPage + 1.
     */
    private int currentPage =0;
    private View rootView;
    private Logger logger;
    /**
     * The parent fragment, set only when it implements MemberCouponProvider; it keeps the coupons
     * and paging while this view is destroyed and rebuilt.
     */
    private MemberCouponProvider host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_listview, container, false);
        logger = LoggerProvider.getInstance().getLogger(HomeCouponT0LimitTimerFragment.class);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here makes a late handleResult return at its isCancelled check instead of
        // touching views that are being torn down.
        loadingProgressBar.setVisibility(View.GONE);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        ListView actualListView = listView.getRefreshableView();
        if (host != null) {
            Summary summary = new Summary();
            // The Summary fields mirror what initView reads back: total holds currentPage, count
            // holds totalCount, index the first visible row and level that row's pixel top.
            summary.setTotal(currentPage);
            summary.setCount(totalCount);
            summary.setIndex(actualListView.getFirstVisiblePosition());
            View firstVisibleView = actualListView.getChildAt(0);
            // With no child views the offset falls back to 0, so the list restores to the top of
            // the saved row.
            summary.setLevel(firstVisibleView == null ? 0 : firstVisibleView.getTop());
            host.setLimitTimerPaging(summary);
        }
        // let the item views and the adapter release what they hold
        try {
            if (actualListView!=null) {
                int total = actualListView.getChildCount();
                for (int i = 0; i < total; i++) {
                    View itemView = actualListView.getChildAt(i);
                    if (itemView != null && itemView instanceof CouponItemView) {
                        ((CouponItemView) itemView).clear();
                    }
                }
            }
            // Exceptions here are only printed, so super.onDestroyView still runs if clearing an
            // item view or the adapter cache fails.
            adapter.clearCache();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Loads one page of coupons.
     */
    private class CouponListTask extends AsyncTask<Integer, Integer, CouponListResult> {
        /**
         * Page requested by this task, kept so handleResult can tell a full reload (0) from an
         * appended page.
         */
        private int page;

        @Override
        protected CouponListResult doInBackground(Integer... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(CouponListResult result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The full-screen progress bar appears only while the list is empty; once rows exist,
            // the pull-to-refresh header is the only indicator.
            if (coupons == null || coupons.size() < 1) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }

        protected CouponListResult fetchPage(Integer[] params) {
            page = params[0];
            // Sends the session token and user id with the page number and pageSize of 10.
            return CouponApi.getHotCouponList(UserSession.getToken(context), UserSession.getUserId(context), "1",page ,pageSize );
        }

        protected void handleResult(CouponListResult result) {
            if(isCancelled()) return;
            Log.v(logTag, "AsynCouponList>>" + result.getStatus());
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            // The refresh header is closed for every result that is not cancelled, whatever its
            // status.
            listView.onRefreshComplete();
            // Status 1 merges the returned items, status 2 empties the list and shows the error
            // text, and any other status leaves the list as it was.
            switch (result.getStatus()) {
                case 1:
                    List<Coupon> items = result.getCoupons();
                    if (items != null) {
                        // An empty page only changes the error text, which the list's empty view
                        // shows when no rows remain.
                        if (items.size() < 1) {
                            errorText.setText(context.getString(R.string.fragment_coupon_coupon_hot_loading_date_error));
                        }
                        // A page 0 load replaces everything: it takes the new count, clears the
                        // shared list in place (the adapter and host hold the same object) and
                        // sets currentPage to 1.
                        if (page == 0) {
                            totalCount = result.getPageQty();
                            coupons.clear();
                            currentPage = 1;
                        } else {
                            currentPage = page;
                        }

                        // Runs before the merge because it depends only on currentPage and
                        // totalCount.
                        updateListMode();

                        // Items are merged into the existing list object, so notifyDataSetChanged
                        // is enough to show them and the host's reference stays current.
                        AppUtils.mergeSelectableItems(items, coupons);

                        adapter.notifyDataSetChanged();
                        if (host != null) host.setLimitTimerCoupons(coupons);
                    }
                    break;
                case 2:
                    coupons.clear();
                    errorText.setText(context.getString(R.string.fragment_coupon_coupon_hot_loading_date_error));
                    if(adapter!=null) adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    protected void initViews(){
        initListener();
        initView();
        releaseResources();
        loadData();
    }

    /**
     * Network type 3 is handled as no connection: it closes the refresh header, shows a toast,
     * hides the progress bar and sends no request. Otherwise any running task is cancelled, so
     * only one load is tracked, and the new one runs on MainActivity.threadPool.
     */
    private void fetchCoupons(int page) {
        if (NetworkUtil.getNetworkType(context) == 3) {
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);
            loadingProgressBar.setVisibility(View.GONE);
        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new CouponListTask();
            loadTask.executeOnExecutor(MainActivity.threadPool, page);
        }
    }

    /**
     * Same checks as fetchCoupons, but the task uses AsyncTask's default executor. Pull gestures
     * take this path; the first load and the retry button use the thread pool.
     */
    private void fetchCouponsSerial(int page) {
        if (NetworkUtil.getNetworkType(context) == 3) {
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);
            loadingProgressBar.setVisibility(View.GONE);
        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new CouponListTask();
            loadTask.execute(page);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // Both default to 0, so without a saved Summary there is no scroll to restore.
        int indexToScroll = 0;
        int topToScroll = 0;

        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof MemberCouponProvider) {
            host = (MemberCouponProvider) fragment;
            // The host's list is reused as-is, so rows survive view recreation without a new
            // request.
            coupons = host.getLimitTimerCoupons();
            Summary summary = host.getLimitTimerPaging();
            if (summary != null) {
                currentPage = summary.getTotal();
                totalCount = summary.getCount();
                topToScroll = summary.getLevel();
                indexToScroll = summary.getIndex();
            }
            updateListMode();
        }
        // With no list from the host, or an empty one, a new list is made, pull-up is disabled and
        // page 0 is requested. The adapter is only created below, which works because
        // onPostExecute runs on the main thread after this method returns.
        if (coupons == null || coupons.size() < 1) {
            coupons = new ArrayList<Coupon>();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            fetchCoupons(0);
        }

        adapter = new CouponListAdapter(context, coupons, this);
        listView.setAdapter(adapter);
        if (coupons.size() > 0) {
            ListView actualListView = listView.getRefreshableView();
            // Restores the saved row at its saved pixel offset, using the index and level stored
            // in onDestroyView.
            actualListView.setSelectionFromTop(indexToScroll, topToScroll);
        }
    }

    private void updateListMode() {
        // The AppUtils.ceilDiv result for totalCount and pageSize is used as the page count:
        // pull-up (BOTH) stays enabled only while currentPage is below it. For example, with a
        // count of 3, currentPage 2 allows pull-up and currentPage 3 leaves only pull-down.
        int totalPages = AppUtils.ceilDiv(totalCount, pageSize);
        if (currentPage >= totalPages)
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        else listView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void initListener() {
        super.initListener();
        listView = (PullToRefreshListView) rootView.
                findViewById(R.id.lvHome_fragmentHomeListView);
        LinearLayout networkErrorView = (LinearLayout) rootView.
                findViewById(R.id.LLLayoutReLoadErrorTxtColorWhite);
        loadingProgressBar = (LinearLayout) rootView.
                findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
        retryButton = (Button) rootView.
                findViewById(R.id.btnViewReLoadErrorRefreshTxtColorWhite);
        errorText = (TextView) rootView.
                findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
        listView.setEmptyView(networkErrorView);

    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener"); // Set a listener to be invoked when the list should be refreshed.
        listView.setOnRefreshListener(refreshListener);
        retryButton.setOnClickListener(retryClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    //monitor pull refresh action
    final private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener =
            new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    logger.debug("listview on pull down to refresh listener");
                    String label = context.getResources().
                            getString(R.string.last_update) +
                            DateUtils.formatDateTime(context, System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                    listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Pull-down stamps the current time on the header label and reloads from page
                    // 0, which clears and rebuilds the list.
                    fetchCouponsSerial(0);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    logger.debug("listview on pull down to refresh listener");
                    // Update the LastUpdatedLabel
                    String label = context.getResources().
                            getString(R.string.last_update) +
                            DateUtils.formatDateTime(context, System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                    listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Pull-up asks for the page after currentPage; updateListMode leaves it
                    // enabled only while more pages remain.
                    fetchCouponsSerial(currentPage + 1);
                }
            };

    //open the coupon detail on item click
    final private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.putExtra("CouponID",
                    coupons.get(position - 1).getCouponId());
            intent.setClass(context, OffPeakPassDetailActivity.class);
            // Request code 30003 is the one onActivityResult checks for.
            getActivity().startActivityForResult(intent, 30003);
        }
    };

    final private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry reloads from page 0 on the thread pool, like the first load.
            fetchCoupons(0);
        }
    };

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Sets the default error message before any load, so an empty list shows it until a result
        // replaces it.
        errorText.setText(context.
                getString(R.string.fragment_coupon_coupon_hot_loading_date_error));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the analytics screen name while paused; onResume reports this screen again.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.sendScreenNameRes(getActivity(), R.string.ga_screen_limit_privilege);
    }

    @Override
    public void onCouponClick(Coupon coupon) {
        logger.debug("onUseDetailCallBack(ClsCoupon pclsClsCoupon)");
            // Opens the usage-term dialog for the tapped coupon. It passes the coupon id in its
            // arguments, cannot be dismissed by back or outside touch, and is shown through the
            // child fragment manager.
            UsageTermDialogFragment dialogFragment = new UsageTermDialogFragment();
            //adding values
            Bundle dataBundle = new Bundle();
            dataBundle.putString("flag_usage_term_dialg_coupon_id", coupon.getCouponId());
            dialogFragment.setArguments(dataBundle);
            dialogFragment.setCancelable(false);
            //设置dialog样式
            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialogFragment.show(
                    getChildFragmentManager(), "UsageTimeDialogFragment");
    }

    @Override
    public void onCouponAction(Coupon coupon) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to the detail screen's request code, and only when the result carries an
        // IsFavorite extra.
        if (requestCode == 30003
                && data != null && data.hasExtra("IsFavorite")) {
            String couponId = data.getStringExtra("CouponID");
            Coupon toUpdate = AppUtils.findSelectableItem(coupons, couponId);
            // The list is redrawn only when the returned id matches a coupon currently in the
            // list.
            if (toUpdate != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
