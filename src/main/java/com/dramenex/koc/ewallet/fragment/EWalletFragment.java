/*
 * Runs the e-wallet screen: a header with a greeting and the balance, a four-tab pager, and
 * buttons to scan a payment QR code, top up and refresh. onCreateView inflates the layout, and
 * setupPage then calls initViews, loadData and bindListeners in that order. loadData starts a
 * BalanceTask, and a successful result from it makes the hidden header visible. A numeric code
 * returned by the scanner reaches onActivityResult and starts a TransactionTask, which either
 * opens PayInfoActivity or shows the one shared message dialog. The many getters and setters keep
 * each tab's list and its Summary in plain fields, storing the given reference without checks.
 */
package com.dramenex.koc.ewallet.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.CouponSelectionProvider;
import com.dramenex.koc.callback.CouponSelectionSink;
import com.dramenex.koc.callback.DoubleValueListener;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.callback.HistorySink;
import com.dramenex.koc.callback.ListSink;
import com.dramenex.koc.callback.MemberSink;
import com.dramenex.koc.callback.NearbySink;
import com.dramenex.koc.callback.RestaurantSink;
import com.dramenex.koc.adapter.EWalletTabPagerAdapter;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.model.MemberCard;
import com.dramenex.koc.model.OffPeakPass;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.koc.model.Transaction;
import com.dramenex.koc.payment.NewQRCodeActivity;
import com.dramenex.koc.payment.PayInfoActivity;
import com.dramenex.koc.payment.TopUpActivity;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.NetworkItem;
import com.dramenex.koc.utils.api.QueryTransactionResult;
import com.dramenex.koc.utils.api.TransactionRequests;
import com.dramenex.koc.utils.api.WalletApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Besides onValue, the interface methods below only store or return a field, so the data lives
 * only as long as this fragment instance does.
 */
public class EWalletFragment extends BaseFragment implements CouponSelectionProvider, CouponSelectionSink, RestaurantSink, NearbySink, MemberSink, HistorySink, ListSink, DoubleValueListener {

    /**
     * Class.toString adds a "class " prefix, so log lines are tagged with "class " followed by the
     * fully qualified name.
     */
    private static final String TAG = EWalletFragment.class.toString();
    private Logger logger;
    private View rootView;
    private LinearLayout headerLayout;
    private ViewPager viewPager;
    private TextView refreshText;
    private TextView greetingText;
    private TextView erCountText;
    private ImageView addButton;
    private ImageView qrCodeButton;
    private ImageView refreshIcon;
    private TabPageIndicator loadBalance;
    private final List<String> tabTitles = new ArrayList<String>();
    private String qrResult;
    /**
     * A value of -1 means no tab was requested, and loadData then opens tab 0; any other value is
     * passed straight to the indicator.
     */
    private int tabIndex = -1;
    /**
     * Holds at most one message dialog at a time: showMessage does nothing while this is set, and
     * only dismissDialogListener clears it.
     */
    private Dialog dialog;
    /**
     * Stays null unless the attaching context is an Activity that implements
     * FragmentIndexListener, in which case onFragmentShown reports nothing.
     */
    private FragmentIndexListener hostCallback;
    private List<Coupon> favoriteLimitedCoupons;
    private List<Restaurant> favoriteRestaurants;
    private List<Coupon> favoriteCardCoupons;
    private List<TPTransaction> tpTransactions;
    private List<MemberCard> memberCards;
    private List<EPTransaction> epTransactions;
    private List<OffPeakPass> passes;
    /**
     * The Summary fields each pair with the list above that has the same data, and they are
     * written and read only through the interface accessors.
     */
    private Summary passesPaging;
    private Summary epPaging;
    private Summary tpPaging;
    private Summary favoriteCardsPaging;
    private Summary memberCardsPaging;
    private Summary favoriteRestaurantsPaging;
    private Summary favoriteLimitedPaging;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity context can become the host callback; a non-Activity context leaves
        // activity2 null, and the early return keeps hostCallback unchanged.
        Activity activity2 = null;
        if (activity instanceof Activity) {
            activity2 = (Activity)activity;
        }
        if (activity2 == null || !(activity2 instanceof FragmentIndexListener)) return;
        this.hostCallback = (FragmentIndexListener)activity2;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.logger = LoggerProvider.getInstance().getLogger(EWalletFragment.class);
        // initViews must run first: loadData and bindListeners use the views it looks up, and
        // loadData refreshes the balance through context.
        this.rootView = layoutInflater.inflate(R.layout.fragment_wallet, viewGroup, false);
        // The layout must be inflated into rootView before setupPage, because initViews looks up
        // every widget from rootView.
        this.setupPage();
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) makes isCancelled() return true, so a late showBalance skips its view
        // updates after the view is gone.
        if (this.balanceTask != null) {
            this.balanceTask.cancel(true);
            this.balanceTask = null;
        }
        // Removes every non-null child fragment, meaning the pager's pages and any open amount
        // dialog, in a single transaction. commitAllowingStateLoss lets the commit go through even
        // after state has been saved. Any exception is printed and ignored, so teardown continues.
        try {
            FragmentManager fm = this.getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fm.getFragments()) {
                if (fragment == null) continue;
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onHiddenChanged(boolean bl) {
        super.onHiddenChanged(bl);
        // The flag is true when the fragment is hidden, so only the change back to visible reports
        // the index to the host.
        if (!bl) {
            this.onFragmentShown();
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Clears the analytics screen name while paused, and onResume sets it again.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override public void onResume() {
        super.onResume();
        AnalyticsHelper.sendScreenName(getResources().getString(R.string.ga_screenname_e_wallet));
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The balance fetch starts before the pager is built. The titles are cleared first so that
        // a repeated loadData rebuilds exactly four tabs instead of appending duplicates.
        this.refreshBalance();
        this.tabTitles.clear();
        this.tabTitles.add(this.getString(R.string.membership_card));
        this.tabTitles.add(this.getString(R.string.limited_promotions));
        this.tabTitles.add(this.getString(R.string.favorite_restaurant));
        this.tabTitles.add(this.getString(R.string.transaction_history));
        EWalletTabPagerAdapter adapter = new EWalletTabPagerAdapter(this.getChildFragmentManager(), this.tabTitles);
        this.viewPager.setAdapter(adapter);
        // With the titles in this order, setTabIndex(3) before this runs opens the
        // transaction-history tab, and the default -1 falls back to the membership-card tab at 0.
        if (this.tabIndex != -1) {
            this.loadBalance.setViewPager(this.viewPager, this.tabIndex);
        } else {
            this.loadBalance.setViewPager(this.viewPager, 0);
        }
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        if (this.hostCallback == null) return;
        // Always reports index 0 for this fragment whenever it is shown again.
        this.hostCallback.onFragmentIndex(0, this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.loadBalance = (TabPageIndicator)this.rootView.findViewById(R.id.mIndicator);
        this.viewPager = (ViewPager)this.rootView.findViewById(R.id.mViewPager);
        this.headerLayout = (LinearLayout)this.rootView.findViewById(R.id.llFgEWalletHead);
        this.loadingProgressBar = (LinearLayout)this.rootView.findViewById(R.id.llLayoutRefreshTitleBar);
        this.refreshText = (TextView)this.rootView.findViewById(R.id.tvLayoutRefreshTitleBar);
        this.refreshIcon = (ImageView)this.rootView.findViewById(R.id.imgLayoutRefreshTitleBar);
        this.greetingText = (TextView)this.rootView.findViewById(R.id.tvGreetings_fragmentWallet);
        this.erCountText = (TextView)this.rootView.findViewById(R.id.tvERCount_fragmentWallet);
        this.addButton = (ImageView)this.rootView.findViewById(R.id.imgAdd_fragmentWallet);
        // The value 8 is View.GONE, so the greeting and balance header stays hidden until
        // BalanceTask receives status 1.
        this.headerLayout.setVisibility(8);
        this.qrCodeButton = (ImageView)this.rootView.findViewById(R.id.QRCode_img_pay);
    }

    private boolean isNumeric(String string) {
        // The whole string must be one or more digits: "12345" matches, while "" and "12a" do not.
        // A null argument throws, and the caller's catch block logs it.
        return Pattern.matches("\\d+", string);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        this.logger.debug("set widget listener");
        // Each listener is a final field that is already set when bindListeners runs, so the order
        // of these four calls does not matter.
        this.qrCodeButton.setOnClickListener(this.qrClickListener);
        this.addButton.setOnClickListener(this.rechargeClickListener);
        this.refreshIcon.setOnClickListener(this.refreshClickListener);
        this.loadBalance.setOnPageChangeListener(this.pageChangeListener);
    }

    /**
     * loadData depends on the views that initViews looks up, and bindListeners attaches listeners
     * to them, so initViews has to run first.
     */
    private void setupPage() {
        this.initViews();
        this.loadData();
        this.releaseResources();
        this.bindListeners();
    }

    private void showMessage(int n) {
        // A request made while a dialog is already open is dropped rather than queued, so only the
        // first message is shown.
        if (this.dialog != null) {
            return;
        }
        this.dialog = DialogUtils.showResDialog(this.context, n, this.dismissDialogListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.logger.debug("onActivityResult: requestCode = " + requestCode + ", resultCode =" + resultCode);
        try {
            // Result code 5555 refreshes the balance whatever the request code was, and nothing
            // else is handled for it.
            if (resultCode == 5555) {
                this.refreshBalance();
                return;
            }
            // Only the scan request 10011 that ends with RESULT_OK (-1) and carries data goes on,
            // so for example a result for top-up request 10001 with another code is ignored.
            if (requestCode != 10011 || resultCode != -1 || data == null) {
                return;
            }

            // The scanned text is kept in a field because TransactionTask reads qrResult when it
            // runs, not as a parameter.
            this.qrResult = data.getStringExtra("result");
            if (this.isNumeric(this.qrResult)) {
                // A network type of 3 gets the no-network message, and no request is made.
                if (NetworkUtil.getNetworkType(this.context) == 3) {
                    this.showMessage(R.string.no_network_link);
                    return;
                }
                new TransactionTask().execute();
                return;
            } else {
                this.showMessage(R.string.transaction_tip_invaild_qrcode);
            }

            return;
        } catch (Exception e) {
            this.logger.error("Function onActivityResult(int requestCode, int resultCode, Intent data) Error:" + e.toString());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Every callback is empty, so registering this listener adds no behaviour when pages change.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageScrollStateChanged(int n) {
        }

        @Override
        public void onPageScrolled(int n, float f2, int n2) {
        }

        @Override
        public void onPageSelected(int n) {
        }
    };

    private void refreshBalance() {
        // Without a network link this shows a toast and leaves any running task alone. Otherwise
        // it cancels the previous task, so only the newest fetch updates the header.
        if (NetworkUtil.getNetworkType(this.context) == 3) {
            ToastUtil.showToast(this.context, R.string.no_network_link);
            return;
        }

        if (this.balanceTask != null) {
            this.balanceTask.cancel(true);
            this.balanceTask = null;
        }
        this.balanceTask = new BalanceTask();
        this.balanceTask.execute();
    }

    private final View.OnClickListener refreshClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            EWalletFragment.this.logger.debug("Click Refresh icon");
            // The loading text is set before the new task starts. Unlike refreshBalance, this path
            // does not check the network first.
            EWalletFragment.this.refreshText.setText(EWalletFragment.this.context.getString(R.string.fragment_ewallet_loading_data));
            if (EWalletFragment.this.balanceTask != null) {
                EWalletFragment.this.balanceTask.cancel(true);
            }
            EWalletFragment.this.balanceTask = new BalanceTask();
            EWalletFragment.this.balanceTask.execute();
        }
    };

    private final View.OnClickListener rechargeClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            EWalletFragment.this.logger.debug("Click Recharge icon");
            // The dialog cannot be dismissed by back or by touching outside it, and it is added to
            // the child manager under its own LOG_TAG. The amount is not read here.
            PayAmountDialogFragment fragment = new PayAmountDialogFragment();
            fragment.setCancelable(false);
            fragment.setStyle(1, 0);
            fragment.show(EWalletFragment.this.getChildFragmentManager(), PayAmountDialogFragment.LOG_TAG);
        }
    };

    @Override
    public void onValue(double value) {
        // The amount is sent as text, so 50.0 becomes "50.0". Request code 10001 has no branch of
        // its own in onActivityResult.
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), TopUpActivity.class);
        intent.putExtra("MemberID", UserSession.getUserId(this.context));
        intent.putExtra("Amount", ""+value);
        this.startActivityForResult(intent, 10001);
    }

    private final View.OnClickListener dismissDialogListener = new View.OnClickListener(){

        public void onClick(View view) {
            // Clearing the field after dismissing lets showMessage open the next dialog.
            if (EWalletFragment.this.dialog == null) return;
            EWalletFragment.this.dialog.dismiss();
            EWalletFragment.this.dialog = null;
        }
    };

    private final View.OnClickListener qrClickListener = new View.OnClickListener(){

        public void onClick(View view) {
            Intent intent = new Intent();
            // The scanner is launched through the host activity, so the result with request 10011
            // is delivered to that activity, and the slide-in animation is set right after the
            // launch.
            intent.setClass(EWalletFragment.this.activity, NewQRCodeActivity.class);
            EWalletFragment.this.activity.startActivityForResult(intent, 10011);
            EWalletFragment.this.activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
        }
    };

    /**
     * This only takes effect the next time loadData builds the pager.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public void setLimitedCoupons(List<Coupon> coupons) {
        this.favoriteLimitedCoupons = coupons;
    }

    @Override
    public void setCoupons(List<Coupon> coupons) {
        this.favoriteCardCoupons = coupons;
    }

    @Override
    public Summary getLimitedCouponsPaging() {
        return this.favoriteLimitedPaging;
    }

    @Override
    public List<Coupon> getLimitedCoupons() {
        return this.favoriteLimitedCoupons;
    }

    @Override
    public void setLimitedCouponsPaging(Summary summary) {
        this.favoriteLimitedPaging = summary;
    }

    @Override
    public void setRestaurants(List<Restaurant> restaurants) {
        this.favoriteRestaurants = restaurants;
    }

    @Override
    public void setCouponsPaging(Summary summary) {
        this.favoriteCardsPaging = summary;
    }

    @Override
    public Summary getCouponsPaging() {
        return this.favoriteCardsPaging;
    }

    @Override
    public void setEpTransactions(List<EPTransaction> items) {
        this.epTransactions = items;
    }

    @Override
    public void setEpTransactionsPaging(Summary summary) {
        this.epPaging = summary;
    }

    @Override
    public List<Coupon> getCoupons() {
        return this.favoriteCardCoupons;
    }

    @Override
    public List<Restaurant> getRestaurants() {
        return this.favoriteRestaurants;
    }

    @Override
    public Summary getRestaurantsPaging() {
        return this.favoriteRestaurantsPaging;
    }

    @Override
    public void setMemberCards(List<MemberCard> items) {
        this.memberCards = items;
    }

    @Override
    public void setTpTransactionsPaging(Summary summary) {
        this.tpPaging = summary;
    }

    @Override
    public Summary getEpTransactionsPaging() {
        return this.epPaging;
    }

    @Override
    public void setTpTransactions(List<TPTransaction> items) {
        this.tpTransactions = items;
    }

    @Override
    public void setRestaurantsPaging(Summary summary) {
        this.favoriteRestaurantsPaging = summary;
    }

    @Override
    public List<EPTransaction> getEpTransactions() {
        return this.epTransactions;
    }

    @Override
    public List<MemberCard> getMemberCards() {
        return this.memberCards;
    }

    @Override
    public Summary getTpTransactionsPaging() {
        return this.tpPaging;
    }

    /**
     * Holds the OffPeakPass list, while setSelected and getSelected hold its matching Summary.
     */
    @Override
    public void setItems(List<OffPeakPass> items) {
        this.passes = items;
    }

    @Override
    public void setMemberCardsPaging(Summary summary) {
        this.memberCardsPaging = summary;
    }

    /**
     * In spite of the name, this stores the paging Summary for the off-peak passes in
     * passesPaging.
     */
    @Override
    public void setSelected(Summary summary) {
        this.passesPaging = summary;
    }

    @Override
    public List<OffPeakPass> getItems() {
        return this.passes;
    }

    @Override
    public List<TPTransaction> getTpTransactions() {
        return this.tpTransactions;
    }

    @Override
    public Summary getSelected() {
        return this.passesPaging;
    }

    @Override
    public Summary getMemberCardsPaging() {
        return this.memberCardsPaging;
    }

    /**
     * At most one balance task is tracked here: refreshBalance, the refresh icon and onDestroyView
     * each cancel it before replacing or dropping it.
     */
    private BalanceTask balanceTask;
    private class BalanceTask extends AsyncTask<Object, Void, Object>
    {
        protected NetworkItem fetchBalance(String... params)
        {
            // The varargs argument is ignored. The token and user id come from UserSession for the
            // current context on the background thread.
            return WalletApi.getEpBalance(
                    UserSession.getToken(context),
                    UserSession.getUserId(context));
        }

        protected void showBalance(NetworkItem result)
        {
            // A cancelled task touches no views, which stops a superseded or post-destroy fetch
            // from overwriting the header.
            if(!isCancelled())
            {
                int status = result.getId();
                Log.v(TAG, "AsynGetEpBalance>>>" + status);
                switch (status)
                {
                    // Status 1 hides the progress bar and shows the header. Status 2 shows an
                    // error toast. Any other status changes nothing, so the header stays hidden.
                    case 1:
                        loadingProgressBar.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                        // The balance is read from the item's getDistance value and shown through
                        // FormatUtils.formatMoney.
                        double balance =  result.getDistance();
                        String name = result.getName();
                        // An empty or null name shows the plain hello string. Otherwise the name
                        // fills the greeting format, so "Ann" goes into setting_title_greeting.
                        String userName = TextUtils.isEmpty(name) ?
                                getString(R.string.setting_title_hello) :
                                String.format(getString(R.string.setting_title_greeting), name);

                        greetingText.setText(userName);
                        erCountText.setText(FormatUtils.formatMoney(balance));
                        break;
                    case 2:
                        ToastUtil.showToast(context,context.getString(R.string.fragment_ewallet_loaded_data_error));
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            return this.fetchBalance();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            this.showBalance((NetworkItem)result);
        }
    };

    private class TransactionTask extends AsyncTask<Object, Void, Object>
    {
        protected QueryTransactionResult fetchTransaction(Object... params)
        {
            // Any exception from the request is printed and turned into a null return, which
            // showTransaction then handles as status 0.
            QueryTransactionResult tranInfo = null;
            try
            {
                Log.d(TAG, "AsynGetTranInfo>>>");
                tranInfo = TransactionRequests.getTranInfo(
                        qrResult,
                        UserSession.getUserId(context),
                        UserSession.getToken(context));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return tranInfo;
        }

        protected void showTransaction(QueryTransactionResult result)
        {
            // The loading dialog is closed before the cancellation check, so it is closed whether
            // or not the task was cancelled.
            LoadingUtils.dismiss();
            if(!isCancelled())
            {
                // A null result maps to status 0, so a failed fetch shows the network-error
                // message. Status 2 means a failed transaction, 3 insufficient balance, and 4 an
                // invalid code.
                int status = result == null ? 0 : result.getResultCode();
                Log.v(TAG, "AsynGetTranInfo>>>" + status);
                switch (status)
                {
                    case 0:
                        showMessage(R.string.network_error);
                        break;
                    case 2:
                        showMessage(R.string.payment_tip_transation_fail);
                        break;
                    case 3:
                        showMessage(R.string.payment_tip_Insufficient_balance);
                        break;
                    case 4:
                        showMessage(R.string.transaction_tip_invaild_qrcode);
                        break;
                    case 1:
                        // The result is copied field by field into a Transaction, which is passed
                        // as the TRANSACTION_CLASS extra. That putExtra overload needs Transaction
                        // to be Serializable or Parcelable.
                        Transaction transaction = new Transaction();
                        transaction.setId(result.getTransactionId());
                        transaction.setName(result.getName());
                        transaction.setCode(result.getCode());
                        transaction.setAmount(result.getAmount());
                        transaction.setDate(new Date(result.getDate()));
                        transaction.setFee(result.getFee());
                        transaction.setBalance(result.getBalance());
                        transaction.setType(result.getType());
                        Intent intent = new Intent();
                        intent.putExtra("TRANSACTION_CLASS", transaction);
                        intent.setClass(EWalletFragment.this.activity, PayInfoActivity.class);
                        EWalletFragment.this.activity.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            return this.fetchTransaction(params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            this.showTransaction((QueryTransactionResult)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // This runs on the UI thread before doInBackground, so the loading dialog is up before
            // the request starts.
            LoadingUtils.show(context, R.string.fragment_ewallet_loading_data);
        }
    }
}
