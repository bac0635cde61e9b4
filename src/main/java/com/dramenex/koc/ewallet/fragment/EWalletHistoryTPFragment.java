/*
 * Shows a member's TP transaction history as a pull-to-refresh list, loaded ten records per page
 * from WalletApi. initViews binds the views and restores any list, paging counters and scroll
 * position kept by a MemberSink parent. When nothing was kept, it starts a first-page load.
 * HistoryLoadTask fetches a page on MainActivity.threadPool; back on the UI thread it fills
 * historyItems, which the adapter displays, and updates currentPage and totalRecords.
 * updateLoadMode turns pull-up loading off once the last page is reached, and onDestroyView hands
 * the list, counters and scroll offset back to the parent for the next view.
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
import com.dramenex.koc.adapter.EWalletTpTransactionAdapter;
import com.dramenex.koc.callback.MemberSink;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.PagedListResult;
import com.dramenex.koc.utils.api.WalletApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class EWalletHistoryTPFragment extends BaseFragment {
    public static final String logTag = EWalletHistoryTPFragment.class.getName();
    private Logger logger;
    private View rootView;
    private PullToRefreshListView listView;
    private EWalletTpTransactionAdapter adapter;
    private TextView errorPrompt;
    private Button retryButton;

    private Dialog errorDialog;
    private String token;
    private String memberId;
    /**
     * Highest page shown so far. A page-0 load sets it to 1, so the next pull-up requests page 2.
     */
    private int currentPage = 0;
    private final int pageSize = 10;
    /**
     * Record total from the first-page response; with pageSize it decides whether more pages
     * remain.
     */
    private int totalRecords;

    /**
     * Backing list given to the adapter. It is changed in place so notifyDataSetChanged picks up
     * new rows, and it is taken from the parent when the parent has rows.
     */
    private List<TPTransaction> historyItems;
    private MemberSink historyHost;
    private HistoryLoadTask loadTask;

    @Override
    protected void initViews() {
        // Order matters: initListener looks up listView and the other views that initView,
        // loadData and the load task use.
        initListener();
        initView();
        releaseResources();
        loadData();
        initData();
    }

    /**
     * Fetches the given page, or when offline only stops the refresh animation and shows a toast.
     * Any running task is cancelled first, so only the newest request updates the list; a
     * cancelled task's onPostExecute checks isCancelled and drops its result.
     */
    private void loadPage(int page) {
        // network type 3 means no connection
        if (NetworkUtil.getNetworkType(context) == 3) {
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);

        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new HistoryLoadTask();
            loadTask.executeOnExecutor(MainActivity.threadPool, page);
        }
    }

    /**
     * Keeps at most one network-error dialog open; dismissListener clears errorDialog so a later
     * failure can show a new one.
     */
    private void showErrorDialog() {
        if (errorDialog == null) {
            errorDialog = DialogUtils.showResDialog(context, R.string.network_error, dismissListener);
        }
    }

    /**
     * Pull-up loading stays on only while pages remain. Example: if ceilDiv of totalRecords 25 by
     * 10 gives 3, currentPage 1 or 2 keeps BOTH, and after page 3 only pull-down refresh is
     * allowed.
     */
    private void updateLoadMode() {
        int pages = AppUtils.ceilDiv(totalRecords, pageSize);
        if (currentPage >= pages) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    // ========Overrides==========================//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_wallet_history_ep_tp, container, false);

        logger = LoggerProvider.getInstance().getLogger(EWalletHistoryFragment.class);

        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroyView() {

        // The task is cancelled before state is saved, so a late result cannot change historyItems
        // or the counters after they are handed to the parent.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Summary serves as a state holder: total keeps currentPage, count keeps totalRecords,
        // index keeps the first visible row and level keeps that row's pixel offset; initView
        // reads them back with the same mapping.
        Summary selected = new Summary();
        selected.setTotal(currentPage);
        selected.setCount(totalRecords);

        ListView lv = listView.getRefreshableView();
        selected.setIndex(lv.getFirstVisiblePosition());

        View v = lv.getChildAt(0);
        // With no rows laid out, the offset defaults to 0.
        selected.setLevel((v == null) ? 0 : v.getTop());
        if (historyHost != null) {
            historyHost.setTpTransactionsPaging(selected);
            historyHost.setTpTransactions(historyItems);
        }

        super.onDestroyView();
    }

    // ========BaseFragment Abstract Methods implements===//

    @Override
    protected void initView() {
        super.initView();

        token = UserSession.getToken(context);
        memberId = UserSession.getUserId(context);
        int index = 0;
        int top = 0;

        // State is restored only when the parent implements MemberSink; otherwise historyItems
        // stays null and page 0 is loaded.
        Fragment p = getParentFragment();
        if (p != null && p instanceof MemberSink) {
            historyHost = (MemberSink) p;
            historyItems = historyHost.getTpTransactions();

            Summary selected = historyHost.getTpTransactionsPaging();
            if (selected != null) {
                currentPage = selected.getTotal();
                totalRecords = selected.getCount();
                index = selected.getIndex();
                top = selected.getLevel();
                // The pull mode is recomputed from the restored counters, so a fully loaded list
                // does not offer pull-up.
                updateLoadMode();
            }
        }
        // An empty restored list counts as nothing saved: the list starts fresh, with pull-down
        // only until the first page reports a total.
        if (historyItems == null || historyItems.size() < 1) {
            historyItems = new ArrayList<>();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // The task's result arrives later on the UI thread, so the adapter below is already
            // assigned when onPostExecute uses it.
            loadPage(0);
        }
        adapter = new EWalletTpTransactionAdapter(context);
        adapter.setTransactions(historyItems);
        listView.setAdapter(adapter);
        // The scroll position is reapplied only when there are rows; index and top stay 0 when the
        // parent kept no Summary.
        if (historyItems.size() > 0) {
            listView.getRefreshableView().setSelectionFromTop(index, top);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvTransation_fragmentWalletHistory);
        loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBar);
        LinearLayout errorLayout = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadError);
        errorPrompt = (TextView) rootView.findViewById(R.id.tvLayoutReLoadErrorPrompt);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefresh);
        // The reload-error layout is the empty view, so it appears whenever the adapter has no
        // rows.
        listView.setEmptyView(errorLayout);

    }

    /**
     * Attaches the pull and retry listeners. An exception here is logged rather than thrown, so
     * view creation goes on.
     */
    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");
        try {
            listView.setOnRefreshListener(refreshListener);
            retryButton.setOnClickListener(retryListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void releaseResources() {
        try {
            logger.debug("set widget");

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Function setWidget() Error:" + e.toString());
        }
        super.releaseResources();
    }

    // ========Listeners=========================//

    private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");
            // The pull header's last-updated label shows the current date and time in abbreviated
            // form.
            String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Update the LastUpdatedLabel
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            // Pull-down always reloads from page 0; on success this clears the list and replaces
            // it.
            loadPage(0);

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");
            String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Update the LastUpdatedLabel
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            // Pull-up asks for the page after the last one loaded. It can only happen while
            // updateLoadMode leaves the mode at BOTH.
            loadPage(currentPage + 1);
        }

    };
    private final View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        }
    };

    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mbtnViewReLoadErrorRefreshListener click");
            // Retry restarts from the first page, the same as a pull-down.
            loadPage(0);
        }

    };

    // ========AsyncTasks=====================//
    private class HistoryLoadTask extends AsyncTask<Integer, Void, PagedListResult> {
        /**
         * Page requested by this task. It is stored in doInBackground so onPostExecute can tell a
         * first-page reload from an appended page.
         */
        private int page;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The full-screen progress bar shows only for an empty list; with rows present, the
            // pull indicator is the only feedback.
            if (historyItems == null || historyItems.size() < 1) {
                loadingProgressBar.setVisibility(View.VISIBLE);

            }
        }

        @Override
        protected PagedListResult doInBackground(Integer... params) {
            PagedListResult transtion = null;
            // Any exception leaves the result null, which onPostExecute maps to response code 0
            // and the error dialog.
            try {
                Log.d(logTag, "AnsyLogin>>>");
                page = params[0];
                transtion = WalletApi.getTpTransactionInfo(token, memberId, page, pageSize);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return transtion;
        }

        @Override
        protected void onPostExecute(PagedListResult res) {
            super.onPostExecute(res);
            if (!isCancelled()) {
                loadingProgressBar.setVisibility(View.GONE);
                // Status 1 is handled as success with items and 2 as a member-info error message.
                // Status 0, which includes a null result, is handled as a network error.
                int responseCode = (res == null) ? 0 : res.getStatus();

                listView.onRefreshComplete();
                Log.v(logTag, "ResponseCode=" + responseCode);

                switch (responseCode) {
                    case 1:
                        List<TPTransaction> tempItems = res.getItems();
                        if (tempItems != null) {
                            // An empty page sets the empty-view text; for page 0 the list is also
                            // cleared below, so the empty view appears.
                            if (tempItems.size() < 1) {
                                errorPrompt.setText(R.string.transation_tp_null);
                            }
                            // Page 0 replaces all rows, takes the record total from getPageCount
                            // and counts as one page loaded. Later pages are appended and set
                            // currentPage to their own number. Example: after page 0, a pull-up
                            // fetches page 2 and sets currentPage to 2.
                            if (page == 0) {
                                totalRecords = res.getPageCount();
                                historyItems.clear();
                                currentPage = 1;
                            } else {
                                currentPage = page;
                            }
                            updateLoadMode();
                            historyItems.addAll(tempItems);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 2:
                        // Existing rows stay; only the empty-view text changes and the list is
                        // redrawn.
                        errorPrompt.setText(R.string.setting_title_get_member_info_error);
                        adapter.notifyDataSetChanged();
                        break;
                    case 0:
                        showErrorDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
