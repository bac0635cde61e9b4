/*
 * Shows a paged, pull-to-refresh list of coupons of type "3", fetched in the background through
 * CouponApi. The coupon list and its paging state live in the parent fragment, reached through
 * MemberItemSink. When the view is rebuilt, it restores the list, the page counters and the scroll
 * position from the parent instead of fetching again. onCreateView runs findViews, initView,
 * initText and setListeners in that order, because each step uses views or fields set by the one
 * before. Each load goes through loadPage, which replaces any running CouponListTask; the task's
 * result then updates the shared list and the pull modes.
 */
package com.dramenex.koc.home.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.dramenex.koc.adapter.CouponFlagListAdapter;
import com.dramenex.koc.adapter.view.CouponItemView;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.callback.MemberItemSink;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.AnalyticsHelper;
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

public class HomeCouponT1RechargeFragment extends BaseFragment implements CouponActionListener {

    private static final String logTag = HomeCouponT1RechargeFragment.class.getName();

    private View rootView;

    /**
     * Its refreshable view is the inner ListView used for scroll save and restore, and its empty
     * view is the reload layout.
     */
    private PullToRefreshListView listView;
    private CouponFlagListAdapter adapter;

    /**
     * Same list instance the parent holds through getItems/setItems, so changes made here are
     * visible to the parent and the parent's changes are visible here.
     */
    private List<Coupon> coupons;

    /**
     * Set to 1 after a first-page load and to the requested index after later loads; saved in the
     * Summary total field across view rebuilds.
     */
    private int currentPage;
    /**
     * Taken from the result's page quantity on first-page loads and divided by pageSize in
     * updateListMode.
     */
    private int totalCount;

    private Logger logger;
    /**
     * Used both as the request size and as the divisor that decides whether more pages can be
     * pulled.
     */
    private final int pageSize = 10;

    private CouponListTask loadTask;

    private TextView errorText;
    private Button retryButton;

    /**
     * Read once in initView and used by every CouponListTask request.
     */
    private String token;

    private MemberItemSink parentHost;

    public HomeCouponT1RechargeFragment() {
        currentPage = 0;
    }

    /**
     * With no connection, the pull animation and loading spinner are stopped so the UI does not
     * stay busy, and nothing is requested.
     */
    private void loadPage(int pageIndex) {

        // network type 3 means there is no connection
        int networkType = NetworkUtil.getNetworkType(this.context);
        if (networkType == 3) {

            listView.onRefreshComplete();
            ToastUtil.showToast(this.context, R.string.no_network_link);
            if (loadingProgressBar != null) {
                if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }
            return;
        }

        // Only the newest task should apply its result. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so a superseded response never reaches showResult.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new CouponListTask();
        loadTask.executeOnExecutor(MainActivity.threadPool, pageIndex);
    }

    private void setupViews() {

        findViews();
        initView();
        initText();
        setListeners();
    }

    /**
     * Pull-up is turned off once the loaded page count reaches the page total. If ceilDiv rounds
     * up, a total of 25 with pageSize 10 gives 3, so pull-up stays available until currentPage is
     * 3.
     */
    private void updateListMode() {

        int totalPages = AppUtils.ceilDiv(totalCount, pageSize);
        if (currentPage >= totalPages) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }


    // ==================================
    // implement listener callbacks
    // ==================================

    @Override
    public void onCouponClick(Coupon coupon) {

        logger.debug("on usage detail click call back to show usage detail dialog fragment");

        UsageTermDialogFragment dialogFragment = new UsageTermDialogFragment();

        Bundle bundle = new Bundle();
        // The dialog receives the coupon's store id, not the coupon id.
        bundle.putString("FLAG_USAGE_TERM_DIALG_NETWORK_ID", coupon.getStoreId());
        dialogFragment.setArguments(bundle);

        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.show(getChildFragmentManager(), "UsageTimeDialogFragment");
    }

    @Override
    public void onCouponAction(Coupon coupon) {

    }


    // ==================================
    // implement activity
    // ==================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // refresh the list when the details screen reports a favorite change
        if (requestCode == 30001) {
            if (data != null && data.hasExtra("IsFavorite")) {
                final String couponId = data.getStringExtra("CouponID");
                final Coupon coupon = AppUtils.findSelectableItem(coupons, couponId);
                if (coupon != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logger must be created before setupViews, because setListeners logs through it.
        this.rootView = inflater.inflate(R.layout.fragment_home_listview, container, false);
        this.logger = LoggerProvider.getInstance().getLogger(HomeCouponT1RechargeFragment.class);

        this.setupViews();
        return this.rootView;
    }

    @Override
    public void onDestroyView() {

        // The task is cancelled first so no result is applied to views that are being torn down.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        ListView refreshableView = listView.getRefreshableView();
        if (parentHost != null) {

            // Summary fields hold this list's state: total is the loaded page count, count is the
            // total count, index is the first visible row, and level is that row's top in pixels.
            // initView reads them back in the same roles.
            Summary summary = new Summary();
            summary.setTotal(currentPage);
            summary.setCount(totalCount);
            summary.setIndex(refreshableView.getFirstVisiblePosition());

            View child = refreshableView.getChildAt(0);
            // With no child attached yet, an offset of 0 restores to the top of the saved row.
            summary.setLevel(child == null ? 0 : child.getTop());

            parentHost.setItemsPaging(summary);
        }

        try {
            // do memory recycle
            if (refreshableView != null) {
                // Only rows that are CouponItemView instances are cleared; other rows, such as the
                // refresh header, are skipped.
                int count = refreshableView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = refreshableView.getChildAt(i);
                    if (view != null && view instanceof CouponItemView) {
                        ((CouponItemView) view).clear();
                    }
                }
            }

            adapter.clearCache();

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen name is cleared on pause and set again on resume, so it is reported only
        // while this tab is in front.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.sendScreenNameRes(getActivity(), R.string.ga_screen_prepaid_phone_to_snap_up);
    }


    // ==================================
    // implement base fragment
    // ==================================

    @Override
    protected void initView() {
        super.initView();

        // These defaults keep the list at its top when the parent has no saved Summary.
        int selection = 0, offset = 0;
        Fragment parent = getParentFragment();
        this.token = UserSession.getToken(this.context);
        if (parent != null && parent instanceof MemberItemSink) {

            this.parentHost = (MemberItemSink) parent;
            this.coupons = parentHost.getItems();

            Summary summary = parentHost.getItemsPaging();
            if (summary != null) {
                this.currentPage = summary.getTotal();
                this.totalCount = summary.getCount();
                offset = summary.getLevel();
                selection = summary.getIndex();
            }

            this.updateListMode();
        }

        // An empty or missing shared list means there is no cached data. A new list is handed to
        // the parent, pull-up is disabled until a page arrives, and page 0 is requested.
        if (coupons == null || coupons.size() < 1) {
            coupons = new ArrayList<Coupon>();
            parentHost.setItems(coupons);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            loadPage(0);
        }

        // The adapter is created after loadPage is called. This is fine because onPostExecute is
        // posted to the main thread and cannot run before initView returns.
        adapter = new CouponFlagListAdapter(this.context, coupons, this, false);
        listView.setAdapter(adapter);

        // Scroll restore is skipped for an empty list, since there is no row to select.
        if (coupons.size() > 0) {
            ListView refreshableView = listView.getRefreshableView();
            refreshableView.setSelectionFromTop(selection, offset);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();

        this.listView = (PullToRefreshListView) rootView.findViewById(R.id.lvHome_fragmentHomeListView);

        LinearLayout layReLoad = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadErrorTxtColorWhite);
        loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefreshTxtColorWhite);
        errorText = (TextView) rootView.findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
        // The reload layout appears whenever the adapter has no items, which exposes the error
        // text and retry button.
        listView.setEmptyView(layReLoad);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        logger.debug("set widget listener");

        listView.setOnRefreshListener(mOnPullDownToRefreshListener);
        retryButton.setOnClickListener(mReTryOnClickListener);
        listView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void initText() {
        super.initText();
        errorText.setText(this.context.getString(R.string.fragment_home_coupon_recharge_loading_date_error));
    }

    private class CouponListTask extends AsyncTask<Integer, Void, CouponListResult> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
         * background visible to the result callback.
         */
        private int pageIndex;

        @Override
        protected CouponListResult doInBackground(Integer... params) {
            return fetchPage(params);
        }

        private CouponListResult fetchPage(Integer[] params) {

            this.pageIndex = params[0];
            // The token is read in initView; the user id comes from UserSession.
            // "3" is the coupon type this tab asks for.
            return CouponApi.getCouponListByType(token, UserSession.getUserId(context), "3", pageIndex, pageSize);
        }

        @Override
        protected void onPostExecute(CouponListResult result) {
            this.showResult(result);
        }

        private void showResult(CouponListResult result) {

            Log.v(logTag, "AsynCouponList>>" + result.getStatus());

            // A task cancelled after its fetch finished is ignored here, so it changes no state.
            if (!isCancelled()) {

                listView.onRefreshComplete();
                loadingProgressBar.setVisibility(View.GONE);

                switch (result.getStatus()) {
                    case 1: {

                        List<Coupon> newCoupons = result.getCoupons();
                        if (newCoupons != null) {
                            // An empty page still falls through to the paging update, and the
                            // list's empty view then shows this text.
                            if (newCoupons.size() < 1) {
                                errorText.setText(context.getString(R.string.fragment_home_coupon_recharge_loading_date_error));
                            }

                            // clean old data when is first page
                            if (this.pageIndex == 0) {
                                totalCount = result.getPageQty();
                                coupons.clear();
                                currentPage = 1;
                            } else {
                                currentPage = this.pageIndex;
                            }

                            updateListMode();

                            // merge coupon items
                            AppUtils.mergeSelectableItems(newCoupons, coupons);
                            adapter.notifyDataSetChanged();

                            if (parentHost != null) {
                                // The list reference is passed back to the parent after each
                                // change.
                                parentHost.setItems(coupons);
                            }
                        }
                    }

                    break;

                    case 2: {

                        // Status 2 empties the list so the empty view with the error text and
                        // retry button shows. Other statuses change only the refresh and spinner
                        // state.
                        coupons.clear();
                        errorText.setText(context.getString(R.string.fragment_home_coupon_recharge_loading_date_error));

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The full-screen spinner is shown only when there is nothing to display; reloading a
            // filled list relies on the pull header alone.
            if (coupons == null || coupons.size() < 1) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 點選列表事件
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent = new Intent();
            // The position is reduced by one because the clicked row index counts one row ahead of
            // the coupon list.
            intent.putExtra("ClsCoupon", (Parcelable) coupons.get(position - 1));
            intent.setClass(context, RestaurantMemberCardDetailActivity.class);
            // The request goes through the activity with code 30001; HomeFragment's
            // onActivityResult handles that code and forwards it to its child fragments, including
            // this one.
            getActivity().startActivityForResult(intent, 30001);
        }
    };

    /**
     * 下拉更新事件
     */
    private final PullToRefreshBase.OnRefreshListener2<ListView> mOnPullDownToRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");

            // The pull label is set to the current date and time before reloading from page 0.
            String label = context.getResources().getString(R.string.last_update) + DateUtils.formatDateTime(
                    context,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
            );
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            loadPage(0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");

            String label = context.getResources().getString(R.string.last_update) + DateUtils.formatDateTime(
                    context,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
            );
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Requests the page after the last loaded one; updateListMode turns this pull off once
            // the page total is reached.
            loadPage(currentPage + 1);
        }
    };

    /**
     * 重試事件
     */
    private final View.OnClickListener mReTryOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Retry restarts from the first page, which also resets the total count.
            loadPage(0);
        }
    };
}
