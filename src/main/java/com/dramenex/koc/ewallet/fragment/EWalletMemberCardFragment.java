/*
 * Lists the member's cards from WalletApi in a pull-to-refresh list that loads everything in one
 * request, with no paging. initViews binds the views and restores the cards and scroll position
 * kept by a HistorySink parent, fetching only when none were kept; pull-down and the retry button
 * both refetch. MemberCardLoadTask runs on MainActivity.threadPool and, on success with rows,
 * replaces the contents of cards, which FavoritedCouponAdapter shows. A row's usage-detail tap
 * reaches onHolder, which opens a usage-term dialog. onDestroyView returns the list and scroll
 * offset to the parent, then clears the row views and the adapter cache.
 */
package com.dramenex.koc.ewallet.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dramenex.koc.adapter.FavoritedCouponAdapter;
import com.dramenex.koc.adapter.view.MembershipCardView;
import com.dramenex.koc.callback.HistorySink;
import com.dramenex.koc.callback.HolderListener;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.model.MemberCard;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.ItemListResult;
import com.dramenex.koc.utils.api.WalletApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class EWalletMemberCardFragment extends BaseFragment implements HolderListener {
    private static final String logTag = EWalletMemberCardFragment.class.getName();
    private Logger logger;

    private View rootView;
    private PullToRefreshListView listView;
    private LinearLayout errorLayout;
    private TextView errorPrompt;

    private Button retryButton;
    private String token;
    private String memberId;

    private List<MemberCard> cards;
    private FavoritedCouponAdapter adapter;

    /**
     * At most one load runs at a time; loadCards cancels the previous task before starting
     * another.
     */
    private MemberCardLoadTask loadTask;
    private HistorySink cardHost;

    // =========initData===============//
    @Override
    protected void initViews() {
        // initListener must run first: it finds listView, the progress bar and the error views
        // that the other steps use.
        initListener();
        initView();
        releaseResources();
        loadData();
    }

    /**
     * Refetches the whole card list. When offline, it stops the pull animation and hides the
     * progress bar, since no task runs to hide them.
     */
    private void loadCards() {
        // network type 3 means no connection
        if (NetworkUtil.getNetworkType(context) == 3) {
            listView.onRefreshComplete();
            ToastUtil.showToast(context, R.string.no_network_link);
            loadingProgressBar.setVisibility(View.GONE);
        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new MemberCardLoadTask();
            // No parameters are passed; the task reads token and memberId from the fragment.
            loadTask.executeOnExecutor(MainActivity.threadPool);
        }
    }

    // ========Overrides==========================//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_wallet_listview, container, false);

        logger = LoggerProvider.getInstance().getLogger(EWalletMemberCardFragment.class);

        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Only scroll state is saved: index is the first visible position and level is that row's
        // pixel top, or 0 when there are no rows. No page counters apply here.
        ListView lv = listView.getRefreshableView();
        Summary selected = new Summary();
        selected.setIndex(lv.getFirstVisiblePosition());

        View v = lv.getChildAt(0);
        selected.setLevel((v == null) ? 0 : v.getTop());

        // Without a HistorySink parent, nothing is kept and the next view loads afresh.
        if (cardHost != null) {
            cardHost.setMemberCardsPaging(selected);
            cardHost.setMemberCards(cards);
        }
        // Each visible MembershipCardView row gets clear() before the adapter is cleared. Any
        // exception is only printed so view teardown still finishes.
        try {
            int size = lv.getChildCount();
            for (int i = 0; i < size; i++) {
                View child = lv.getChildAt(i);
                if (child == null) {
                    continue;
                }
                if (child instanceof MembershipCardView) {
                    ((MembershipCardView) child).clear();
                }
            }
            adapter.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========BaseFragment Abstract Methods implements===//

    @Override
    protected void initView() {
        super.initView();
        logger.debug("init data");
        token = UserSession.getToken(context);
        memberId = UserSession.getUserId(context);
        int top = 0;
        int index = 0;
        Fragment p = getParentFragment();
        // Restoring needs a HistorySink parent; otherwise cards stays null and a load starts.
        if (p != null && p instanceof HistorySink) {

            cardHost = (HistorySink) p;
            cards = cardHost.getMemberCards();

            Summary selected = cardHost.getMemberCardsPaging();
            if (selected != null) {
                top = selected.getLevel();
                index = selected.getIndex();
            }
        }

        // A null or empty saved list is replaced with a new one and fetched. The adapter created
        // below receives this same list, so the task's in-place updates show up; its result
        // arrives on the UI thread after the adapter is assigned.
        if (cards == null || cards.size() < 1) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            cards = new ArrayList<>();
            loadCards();
        }

        adapter = new FavoritedCouponAdapter(context, cards, this);
        listView.setAdapter(adapter);
        // The saved scroll position is applied only when there are rows; index and top are 0
        // without a saved Summary.
        if (cards.size() > 0) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.getRefreshableView().setSelectionFromTop(index, top);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvList_viewWalletListView);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefresh);
        loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBar);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadError);
        errorPrompt = (TextView) rootView.findViewById(R.id.tvLayoutReLoadErrorPrompt);
        // The error layout is the empty view, shown whenever the adapter is empty.
        listView.setEmptyView(errorLayout);
    }

    @Override
    protected void loadData() {
        super.loadData();
        retryButton.setOnClickListener(retryListener);
        listView.setOnRefreshListener(refreshListener);
    }

    @Override
    protected void releaseResources() {
        // Sets the empty-view text up front to the no-member-card message, so an empty result
        // shows it with no further change. A failure is printed and ignored.
        super.releaseResources();
        try {
            errorPrompt.setText(context.getString(R.string.fragment_ewallet_loading_memeber_card_null));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ========Listeners=========================//

    private final PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        // Pull-down reloads the full list. Every setMode call here uses PULL_FROM_START, so there
        // is no pull-up load.
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            loadCards();

        }

    };

    private final View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadCards();
        }

    };

    /**
     * Opens the usage-term dialog for the tapped card, passing its merchant id as the dialog
     * argument. The dialog cannot be cancelled and is shown through the child fragment manager, so
     * it belongs to this fragment.
     */
    @Override
    public void onHolder(MemberCard item) {

        logger.debug("on usage detail click call back to show usage detail dialog fragment");
        UsageTermDialogFragment fgm = new UsageTermDialogFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("FLAG_USAGE_TERM_DIALG_NETWORK_ID", item.getMerchantId());
        fgm.setArguments(mBundle);
        fgm.setCancelable(false);
        fgm.setStyle(UsageTermDialogFragment.STYLE_NO_TITLE, 0);
        fgm.show(getChildFragmentManager(), "UsageTimeDialogFragment");

    }

    // ========AsyncTasks=====================//

    private class MemberCardLoadTask extends AsyncTask<String, Void, ItemListResult> {

        @Override
        protected ItemListResult doInBackground(String... params) {
            ItemListResult coupon = null;
            // Fetches all cards for memberId with the session token in a single call.
            coupon = WalletApi.getT1CouponByMemberId(token, memberId);
            return coupon;
        }

        @Override
        protected void onPostExecute(ItemListResult res) {
            // A cancelled task, whether replaced by a newer load or stopped in onDestroyView,
            // leaves the list untouched.
            if (!isCancelled()) {
                int responseCode = res.getStatus();
                Log.v(logTag, "AsynGetT1CouponByMemberID>>>" + responseCode);
                listView.onRefreshComplete();// 停止刷新

                loadingProgressBar.setVisibility(View.GONE);
                // Status 1 with rows replaces the list. Status 1 with no rows, and status 2, keep
                // the cards already shown and only redraw the adapter; status 0 changes nothing
                // beyond stopping the refresh and hiding the progress bar.
                switch (responseCode) {
                    case 1:
                        List<MemberCard> tempItems = res.getItems();
                        // Contents are cleared and refilled in place rather than reassigned,
                        // because the adapter was built with this list object.
                        if (tempItems != null && tempItems.size() >= 1) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            // The error layout is hidden explicitly once rows arrive.
                            errorLayout.setVisibility(View.GONE);
                            cards.clear();
                            cards.addAll(tempItems);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 2:
                        adapter.notifyDataSetChanged();
                        break;
                    case 0:
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress bar shows only when no cards are displayed; a pull-down over existing
            // cards relies on the pull indicator.
            if (loadingProgressBar != null && (cards == null || cards.size() < 1)) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
