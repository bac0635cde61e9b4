/*
 * Hosts the wallet history screen with two tabs, each swapping a different child fragment into one
 * frame: the eDollar tab shows the EP history and the cart tab shows the TP history. It also acts
 * as the NearbySink and MemberSink that those children find through getParentFragment. It forwards
 * every get and set of cached transactions and paging state to its own parent, so that state
 * outlives both the children and this fragment. The EP tab is selected and shown when the view is
 * built, and tapping the other tab replaces the child.
 */
package com.dramenex.koc.ewallet.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.MemberSink;
import com.dramenex.koc.callback.NearbySink;
import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.koc.utils.KeyboardUtils;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class EWalletHistoryFragment extends BaseFragment implements NearbySink, MemberSink {
    public static final String logTag = EWalletHistoryFragment.class.getName();
    private Logger log;
    private View rootView;
    /**
     * Both callbacks reference the same parent fragment. They stay null when the parent is not a
     * NearbySink; then every getter returns null and every setter does nothing.
     */
    private NearbySink epCallback;
    private MemberSink tpCallback;
    private TextView eDollarTab, cartTab;
    /**
     * 0 for the eDollar/EP tab, 1 for the cart/TP tab.
     */
    private int selectedTab = 0;
    /**
     * initView only logs. initListener looks up the tabs, selects tab 0 and shows the EP child,
     * and loadData then attaches the tab click listeners.
     */
    private void initializeViews() {
        initView();
        initListener();
        releaseResources();
        loadData();
        initData();
    }
    private void updateTabSelection(int tab){
        // Both tabs are cleared first, so exactly one is selected for 0 or 1 and neither for any
        // other value.
        eDollarTab.setSelected(false);
        cartTab.setSelected(false);

        switch(tab){
            case 0:
                eDollarTab.setSelected(true);
                break;
            case 1:
                cartTab.setSelected(true);
                break;
        }
    }
    //Child Fragment過渡使用
    private void replaceChildFragment(Fragment cFragment, final String cTag) {
        // Skips the swap when the frame already holds a fragment with the requested tag, so
        // re-selecting does not rebuild the child.
        Fragment fragment = getCurrentFragment();
        if (null != fragment && fragment.getTag().equals(cTag)) {
            return;
        }
        KeyboardUtils.hideKeyboard(activity);
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.flEPTP_fragmentWalletHistory, cFragment, cTag);
        // commit is asynchronous, so getCurrentFragment may still return the old child until the
        // transaction runs.
        mFragmentTransaction.commit();
    }

    private void showEpFragment() {
        replaceChildFragment(new EWalletHistoryEPFragment(), EWalletHistoryEPFragment.logTag);
    }
    private void showTpFragment() {
        replaceChildFragment(new EWalletHistoryTPFragment(), EWalletHistoryTPFragment.logTag);
    }
    private Fragment getCurrentFragment() {
        FragmentManager mFragmentManager = getChildFragmentManager();
        return mFragmentManager.findFragmentById(R.id.flEPTP_fragmentWalletHistory);
    }

    @Override
    public void setEpTransactionsPaging(Summary t) {
        if (null != epCallback) {
            epCallback.setEpTransactionsPaging(t);
        }
    }

    @Override
    public void setEpTransactions(List<EPTransaction> items) {
        if (null != epCallback) {
            epCallback.setEpTransactions(items);
        }
    }

    @Override
    public void setTpTransactionsPaging(Summary t) {
        if (null != tpCallback) {
            tpCallback.setTpTransactionsPaging(t);
        }
    }

    @Override
    public void setTpTransactions(List<TPTransaction> items) {
        if (null != tpCallback) {
            tpCallback.setTpTransactions(items);
        }
    }

    @Override
    public List<EPTransaction> getEpTransactions() {
        List<EPTransaction> result = null;
        if (null != epCallback) {
            result = epCallback.getEpTransactions();
        }
        return result;
    }

    @Override
    public Summary getEpTransactionsPaging() {
        Summary result = null;
        if (null != epCallback) {
            result = epCallback.getEpTransactionsPaging();
        }
        return result;
    }

    @Override
    public List<TPTransaction> getTpTransactions() {
        List<TPTransaction> result = null;
        if (null != tpCallback) {
            result = tpCallback.getTpTransactions();
        }
        return result;
    }

    @Override
    public Summary getTpTransactionsPaging() {
        Summary result = null;
        if (null != tpCallback) {
            result = tpCallback.getTpTransactionsPaging();
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wallet_history, container, false);
        log = LoggerProvider.getInstance().getLogger(EWalletHistoryFragment.class);
        initializeViews();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        // super runs first. Child removal is then queued with commitAllowingStateLoss so it does
        // not fail when state has already been saved, and any other exception is only printed.
        super.onDestroyView();
        try {
            FragmentManager mFragmentManager = getChildFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            List<Fragment> fs = mFragmentManager.getFragments();
            for (Fragment fragment : fs) {
                if (null != fragment) {
                    mFragmentTransaction.remove(fragment);
                }
            }
            mFragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void initView() {
        super.initView();
        log.debug("init Data");
    }
    @Override
    protected void initListener() {
        super.initListener();
        //取得mComponent
        eDollarTab = (TextView) rootView.findViewById(R.id.tvEDollar_fragmentWalletHistory);
        cartTab = (TextView) rootView.findViewById(R.id.tvCart_fragmentWalletHistory);

        Fragment parentFragment = getParentFragment();
        // The parent is also cast to MemberSink, so a parent that implements NearbySink must
        // implement MemberSink as well or this throws ClassCastException.
        if (null != parentFragment && parentFragment instanceof NearbySink) {
            epCallback = (NearbySink) parentFragment;
            tpCallback = (MemberSink) parentFragment;
        }
        //初始化選取狀態
        selectedTab = 0;
        updateTabSelection(selectedTab);
        // The EP child is shown here, before loadData attaches click listeners, so it is present
        // whenever the view is built.
        showEpFragment();
    }
    @Override
    protected void loadData() {
        super.loadData();
        log.debug("set widget listener");
        try {
            eDollarTab.setOnClickListener(eDollarClickListener);
            cartTab.setOnClickListener(cartClickListener);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Function setWidgetListener() Error:" + e.toString());
        }
    }
    private final View.OnClickListener eDollarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the tab that is already selected does nothing, leaving the current child in
            // place.
            if (selectedTab == 0) {
                return;
            }
            selectedTab = 0;
            updateTabSelection(selectedTab);
            showEpFragment();
        }
    };
    private final View.OnClickListener cartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching to the cart tab replaces the EP child with a new TP child.
            if (selectedTab == 1) {
                return;
            }
            selectedTab = 1;
            updateTabSelection(selectedTab);
            showTpFragment();
        }
    };
}
