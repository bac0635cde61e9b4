/*
 * Shows the EP transaction history as a pull-to-refresh list that loads one page at a time in a
 * background task. Pulling down or tapping retry reloads from page 0, which replaces the list and
 * reads the paging count, while pulling up requests the page after currentPage. When the view is
 * destroyed, the list, current page, count and scroll offset are handed to the parent NearbySink.
 * When the view is rebuilt they are read back, so a recreated view can reuse them instead of
 * reloading. Only one load task runs at a time, because starting another cancels the previous one.
 */
package com.dramenex.koc.ewallet.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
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
import com.dramenex.koc.adapter.EWalletEpTransactionAdapter;
import com.dramenex.koc.callback.NearbySink;
import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.PagedNetworkListResult;
import com.dramenex.koc.utils.api.WalletApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class EWalletHistoryEPFragment extends BaseFragment{
    public static final String logTag = EWalletHistoryEPFragment.class.getName();
    private Logger log;
    private View rootView;
    private PullToRefreshListView listView;
    private Button retryButton;
    private TextView promptText;
    private List<EPTransaction> historyItems;
    private EWalletEpTransactionAdapter adapter;
    private LoadTransactionsTask loadTask;
    private NearbySink parentHost;
    /**
     * Last page applied by a completed load. It is set to 1 after page 0 loads, so the first
     * pull-up asks for page 2.
     */
    private int currentPage = 0;
    /**
     * Paging count taken from the page-0 response; updatePullMode combines it with pageSize before
     * comparing.
     */
    private int totalPages;
    private final int pageSize = 10;
    private String token, memberId;
    private Dialog errorDialog;
    /**
     * initListener must run before initView because initView uses listView and loadingProgressBar,
     * which initListener looks up. loadData then attaches the listeners once the views exist.
     */
    private void initializeViews() {
        initListener();
        initView();
        releaseResources();
        loadData();
        initData();
    }
    /**
     * Starts an asynchronous load of pageRequest; the result is applied in
     * LoadTransactionsTask.onPostExecute.
     */
    private void loadPage(int pageRequest) {
        // network type 3: no connection
        if (NetworkUtil.getNetworkType(context) == 3) {
            // Without a connection, no task is started. The spinner is hidden and any running pull
            // animation is ended so the list is not left in a refreshing state.
            loadingProgressBar.setVisibility(View.GONE);
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);
            return;
        }
        // Cancelling the previous task keeps at most one load in flight, and a cancelled task's
        // result is not applied.
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadTransactionsTask();
        // Runs on the shared MainActivity.threadPool rather than AsyncTask's default serial
        // executor.
        loadTask.executeOnExecutor(MainActivity.threadPool, pageRequest);
    }
    private void showNetworkErrorDialog(){
        // At most one error dialog is open at a time. dismissClickListener clears errorDialog so a
        // later failure can show a new one.
        if (errorDialog == null) {
            errorDialog = DialogUtils.showResDialog(context, R.string.network_error, dismissClickListener);
        }
    }
    private void updatePullMode() {
        // Pull-up stays enabled only while currentPage is below the count AppUtils.ceilDiv derives
        // from totalPages and pageSize. Once currentPage reaches that count, only pull-down
        // refresh is allowed.
        int pageCount = AppUtils.ceilDiv(totalPages, pageSize);
        if (currentPage >= pageCount) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wallet_history_ep_tp, container, false);
        log = LoggerProvider.getInstance().getLogger(EWalletHistoryFragment.class);
        initializeViews();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        // Cancel first so a late result is not applied to views that are being torn down.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        int firstVisibleViewPosition = 0;
        // Summary carries the state back to the parent: total holds currentPage, count holds
        // totalPages, index the first visible row, and level that row's top offset in pixels (0
        // when no row is laid out).
        Summary sum = new Summary();
        sum.setTotal(currentPage);
        sum.setCount(totalPages);
        ListView lv = listView.getRefreshableView();
        firstVisibleViewPosition = lv.getFirstVisiblePosition();
        sum.setIndex(firstVisibleViewPosition);
        View firstVisibleView = lv.getChildAt(0);
        sum.setLevel(firstVisibleView == null ? 0 : firstVisibleView.getTop());
        // Without a NearbySink parent nothing is saved, and the next view loads from scratch.
        if (parentHost != null) {
            parentHost.setEpTransactionsPaging(sum);
            parentHost.setEpTransactions(this.historyItems);
        }
        super.onDestroyView();
    }
    @Override
    protected void initView() {
        super.initView();
        int firstVisibleViewPosition = 0;
        int firstVisibleViewTop = 0;
        // The token and user id are passed to WalletApi in that order.
        token = UserSession.getToken( context);
        memberId = UserSession.getUserId(context);
        Fragment parentFragment = getParentFragment();
        // Restores the list, page, count and scroll position saved by onDestroyView;
        // updatePullMode re-enables pull-up if more pages remained.
        if (null != parentFragment && parentFragment instanceof NearbySink) {
            parentHost = (NearbySink) parentFragment;
            this.historyItems = parentHost.getEpTransactions();
            Summary sum = parentHost.getEpTransactionsPaging();
            if (null != sum) {
                currentPage = sum.getTotal();
                totalPages = sum.getCount();
                firstVisibleViewPosition = sum.getIndex();
                firstVisibleViewTop = sum.getLevel();
                updatePullMode();
            }
        }
        // With nothing cached, start an empty list and allow only pull-down until the first
        // response sets the count. Then load currentPage, which is 0 unless a saved Summary set
        // it.
        if(this.historyItems == null || this.historyItems.size() < 1) {
            this.historyItems = new ArrayList<EPTransaction>();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // The load is asynchronous, so its onPostExecute runs on the main thread after this
            // method has created the adapter below.
            loadPage(currentPage);
        }

        // The adapter is given historyItems, which onPostExecute later fills in place before
        // calling notifyDataSetChanged, so historyItems is not reassigned after this point.
        adapter = new EWalletEpTransactionAdapter(context);
        adapter.setTransactions(this.historyItems);
        listView.setAdapter(adapter);

        // Scroll is restored only when cached items exist; with a fresh list both offsets are
        // still 0.
        if (this.historyItems.size() > 0) {
            ListView lv = listView.getRefreshableView();
            lv.setSelectionFromTop(firstVisibleViewPosition, firstVisibleViewTop);
        }
    }
    @Override
    protected void initListener() {
        super.initListener();
        // loadingProgressBar is a field inherited from BaseFragment.
        loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBar);
        LinearLayout errorLayout = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadError);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefresh);
        promptText = (TextView) rootView.findViewById(R.id.tvLayoutReLoadErrorPrompt);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvTransation_fragmentWalletHistory);
        // The error layout holds promptText and retryButton and is shown whenever the list has no
        // rows, so prompts set after an empty or failed load become visible.
        listView.setEmptyView(errorLayout);
    }
    @Override
    protected void loadData() {
        super.loadData();
        log.debug("set widget listener");
        // Exceptions while attaching listeners are only logged, which leaves the list without pull
        // or retry handling.
        try {
            //listview on pull down to refresh listener
            listView.setOnRefreshListener(refreshListener);
            retryButton.setOnClickListener(retryClickListener);
        } catch (Exception e) {
            log.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
            log.debug("listview on pull down to refresh listener");
            // Reset to page 0 so onPostExecute clears the list and re-reads the paging count.
            currentPage = 0;
            String label = DateUtils.formatDateTime(
                    context,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            // Update the LastUpdatedLabel
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            loadPage(currentPage);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
            log.debug("listview on pull down to refresh listener");
            String label = DateUtils.formatDateTime(
                    context,
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            // Update the LastUpdatedLabel
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Asks for the page after the last one applied; currentPage itself changes only when
            // that load succeeds.
            loadPage(currentPage + 1);
        }
    };
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            log.debug("mbtnViewReLoadErrorRefreshListener click");
            // Retry restarts from page 0, the same as a pull-down refresh.
            currentPage = 0;
            loadPage(currentPage);
        }
    };
    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the reference lets showNetworkErrorDialog create a new dialog next time.
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        }
    };
    /**
     * Fetches one page off the main thread and applies it on the main thread; the page number is
     * passed as the single execute argument.
     */
    private class LoadTransactionsTask extends AsyncTask<Integer, Integer, PagedNetworkListResult<EPTransaction>> {
        /**
         * Set in doInBackground and read in onPostExecute to decide between replacing the list and
         * appending to it.
         */
        private int pageRequested;

        @Override
        protected PagedNetworkListResult<EPTransaction> doInBackground(Integer... params) {
            PagedNetworkListResult<EPTransaction> result = null;
            try {
                Log.d(logTag, "AnsyGetEpTransactionInfo>>>");
                pageRequested = params[0];
                // Any exception is printed and yields a null result, which onPostExecute treats as
                // status 0.
                result = WalletApi.getEpTransactionInfo(token, memberId, pageRequested, pageSize);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The full-screen spinner is shown only while the list is empty; otherwise the pull
            // header is the only progress indicator.
            if (historyItems == null || historyItems.size() < 1) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected void onPostExecute(PagedNetworkListResult<EPTransaction> result) {
            super.onPostExecute(result);
            // A cancelled task leaves the views untouched, since a newer task or onDestroyView has
            // superseded it.
            if (!isCancelled()) {
                loadingProgressBar.setVisibility(View.GONE);
                listView.onRefreshComplete();
                // A null result maps to status 0, which shows the network error dialog. Status 1
                // applies the page, status 2 shows a member-info error prompt, and any other
                // status only hides the progress indicators.
                switch (result == null ? 0 : result.getStatus()) {
                    case 0:
                        showNetworkErrorDialog();
                        break;
                    case 1:
                        List<EPTransaction> items = result.getItems();
                        // A null item list leaves the list, page and pull mode unchanged.
                        if (null != items) {
                            // An empty page sets the no-transactions prompt, which shows through
                            // the empty view if the list ends up empty.
                            if (items.size() < 1) {
                                promptText.setText(R.string.transation_ep_null);
                            }
                            // Page 0 replaces the list and records the count, leaving currentPage
                            // at 1. A later load of, say, page 3 sets currentPage to 3 and
                            // appends.
                            if (pageRequested == 0) {
                                totalPages = result.getPageCount();
                                historyItems.clear();
                                currentPage = 1;
                            } else {
                                currentPage = pageRequested;
                            }
                            // Called before appending so pull-up is turned off once the last page
                            // is reached.
                            updatePullMode();
                            historyItems.addAll(items);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        promptText.setText(R.string.setting_title_get_member_info_error);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }
}
