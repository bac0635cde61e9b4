/*
 * Hosts the home screen: a header with the user's greeting, point balance, member card badge and
 * favourite count, and a ViewPager with five tabs below it. BalanceTask fetches the header data
 * from WalletApi on each loadBalance call and fills or hides the header views depending on the
 * returned status. The fragment also acts as a shared cache for its child tabs through several
 * sink and provider interfaces. Each tab stores its lists and Summary paging here, so the data
 * survives when the tab views are rebuilt. onActivityResult updates favourite flags in these
 * cached lists before passing the result on to every child fragment.
 */
package com.dramenex.koc.home.fragment;

import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.TabPagerAdapter;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.callback.IntValueListener;
import com.dramenex.koc.callback.MemberCouponProvider;
import com.dramenex.koc.callback.MemberCouponSink;
import com.dramenex.koc.callback.MemberItemSink;
import com.dramenex.koc.callback.MemberRestaurantListSink;
import com.dramenex.koc.callback.MemberRestaurantSink;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.FavoriteCoupon;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.NetworkItem;
import com.dramenex.koc.utils.api.WalletApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 主頁面Fragment
 */
public class HomeFragment extends BaseFragment implements
        MemberCouponProvider,
        MemberCouponSink,
        MemberRestaurantSink,
        MemberItemSink,
        MemberRestaurantListSink {
    /**
     * Set in onCreateView before initAndLoad, because initView and loadBalance read it.
     */
    private Context activityContext;
    /**
     * Each tab's coupon list is held here by reference, so the tab and this fragment see the same
     * objects.
     */
    private List<Coupon> limitTimerCoupons;
    private List<Coupon> hotDealsCoupons;
    private List<Coupon> rechargeCoupons;

    // 主頁面Layout
    private View rootView;

    // layout
    private RelativeLayout dataLayout;
    private RelativeLayout noDataLayout;

    private RelativeLayout memberCardLayout;
    private RelativeLayout couponLayout;

    private ProgressBar progressBar;

    // 餐卷
    private TextView memberCardNumText, couponNumText;
    private TextView nameText, amountText;
    private ImageView avatarImage;
    private FrameLayout headLayout;

    private TabPageIndicator tabIndicator;

    private final List<String> tabTitles = new ArrayList<String>();

    // tab切換
    private ViewPager viewPager;

    /**
     * Paging Summary objects saved by the tabs when their views are destroyed; recommendPaging is
     * stored through setSelected.
     */
    private Summary hotDealsPaging;
    private Summary rechargePaging;
    private Summary nearbyPaging;
    private List<Restaurant> recommendRestaurants;
    private List<Restaurant> nearbyRestaurants;
    private Summary recommendPaging;
    private Summary limitTimerPaging;

    /**
     * Stays null unless the attaching Activity implements FragmentIndexListener, in which case
     * notifyHost does nothing.
     */
    private FragmentIndexListener homeHost;
    private IntValueListener tabSwitcher;

    /**
     * Holds the latest balance request so a later loadBalance or onDestroyView can cancel it.
     */
    private BalanceTask balanceTask;

    /**
     * Each getter returns exactly what its paired setter stored, so change pairs together.
     */
    @Override
    public void setItems(List<Coupon> coupons) {
        // Stores the list the recharge tab registers, the same list HomeCouponT1RechargeFragment
        // keeps editing.
        this.rechargeCoupons = coupons;
    }

    @Override
    public void setSelected(Summary summary) {
        recommendPaging = summary;
    }

    @Override
    public void setRestaurants(List<Restaurant> restaurants) {
        this.recommendRestaurants = restaurants;
    }

    @Override
    public void setItemsPaging(Summary summary) {
        this.rechargePaging = summary;
    }

    @Override
    public void setCoupons(List<Coupon> coupons) {
        this.hotDealsCoupons = coupons;
    }

    @Override
    public void setCouponsPaging(Summary summary) {
        this.hotDealsPaging = summary;
    }

    @Override
    public void setLimitTimerPaging(Summary summary) {
        this.limitTimerPaging = summary;
    }

    @Override
    public void setNearbyRestaurants(List<Restaurant> restaurants) {
        this.nearbyRestaurants = restaurants;
    }

    @Override
    public void setNearbyRestaurantsPaging(Summary summary) {
        this.nearbyPaging = summary;
    }

    @Override
    public Summary getNearbyRestaurantsPaging() {
        return nearbyPaging;
    }

    @Override
    public List<Restaurant> getNearbyRestaurants() {
        return nearbyRestaurants;
    }

    @Override
    public Summary getLimitTimerPaging() {
        return this.limitTimerPaging;
    }

    @Override
    public Summary getSelected() {
        return recommendPaging;
    }

    @Override
    public List<Restaurant> getRestaurants() {
        return recommendRestaurants;
    }

    @Override
    public Summary getItemsPaging() {
        return rechargePaging;
    }

    @Override
    public List<Coupon> getCoupons() {
        return this.hotDealsCoupons;
    }

    @Override
    public Summary getCouponsPaging() {
        return this.hotDealsPaging;
    }

    @Override
    public List<Coupon> getItems() {
        return rechargeCoupons;
    }

    @Override
    public void setLimitTimerCoupons(List<Coupon> coupons) {
        limitTimerCoupons = coupons;
    }

    @Override
    public List<Coupon> getLimitTimerCoupons() {
        return limitTimerCoupons;
    }

    /**
     * NetworkItem fields carry the balance reply: getId is the status, getDistance the balance,
     * getName the user name, getLevel the member card count, and getFavoriteCount the coupon
     * badge.
     */
    private class BalanceTask extends AsyncTask<String, Void, NetworkItem> {

        @Override
        protected NetworkItem doInBackground(String... params) {
            return fetchBalance(params);
        }

        private NetworkItem fetchBalance(String[] params) {

            String token = UserSession.getToken(activityContext);
            String userId = UserSession.getUserId(activityContext);
            return WalletApi.getEpBalance(token, userId);
        }

        @Override
        protected void onPostExecute(NetworkItem result) {
            showBalanceResult(result);
        }

        private void showBalanceResult(NetworkItem result) {

            // A cancelled task is ignored. For a status other than 1 or 2, the spinner that
            // onPreExecute showed stays visible.
            if (!isCancelled()) {
                int status = result.getId();
                Log.v("HomeFragment", "AsynGetEpBalance>>>" + status);
                switch (status) {
                    case 1:
                        progressBar.setVisibility(View.GONE);
                        dataLayout.setVisibility(View.VISIBLE);

                        double balance = result.getDistance();
                        String name = result.getName();
                        // An empty name gives the plain hello string; otherwise the greeting
                        // format is filled with the name.
                        String helloText = TextUtils.isEmpty(name) ? getString(R.string.setting_title_hello) :
                                String.format(getString(R.string.setting_title_greeting), name);
                        nameText.setText(helloText);
                        amountText.setText(String.format(getString(R.string.homepage_eat_points), FormatUtils.formatMoney(balance)));

                        showBalance(result);
                        couponNumText.setText(FormatUtils.formatBadgeCount(result.getFavoriteCount()));
                        break;

                    case 2:

                        // Status 2 swaps the data area for the no-data layout.
                        dataLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The data area stays visible while loading so the spinner shows inside the header,
            // and any earlier no-data layout is hidden.
            dataLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts above 99 show a fixed more-than-99 string: 120 shows that string, while 42 goes
     * through formatBadgeCount.
     */
    private void showBalance(NetworkItem tmpResult) {

        String mmCount = "";
        int countMM = tmpResult.getLevel();
        if (countMM > 99) {
            mmCount = activityContext.getString(R.string.morn_than_99);
        } else {
            mmCount = FormatUtils.formatBadgeCount(countMM);
        }
        memberCardNumText.setText(mmCount);
    }

    /**
     * Views must be found before initView, since initView uses the pager, indicator and header
     * layouts.
     */
    private void initAndLoad() {
        findViews();
        initView();
        initText();
        setListeners();
        notifyHost();
    }

    private void loadBalance() {
        // network type 3 means there is no connection
        int networkType = NetworkUtil.getNetworkType(this.activityContext);
        if (networkType == 3) {
            ToastUtil.showToast(activityContext, getString(R.string.no_network));
        } else {
            // Only a task in RUNNING state is cancelled; a task that is still pending is just
            // replaced in the field.
            if (balanceTask != null && balanceTask.getStatus() == AsyncTask.Status.RUNNING) {
                balanceTask.cancel(true);
                balanceTask = null;
            }
            balanceTask = new BalanceTask();
            balanceTask.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The cached lists are updated before the result is forwarded below, so child tabs that
        // share these lists only need to redraw. 30001 touches recharge and hot-deal coupons;
        // 30003 touches limited-time and hot-deal coupons.
        if (requestCode == 30001) {
            if (data != null && data.hasExtra("IsFavorite")) {
                final boolean isFavorite = data.getBooleanExtra("IsFavorite", false);
                final String couponId = data.getStringExtra("CouponID");

                AppUtils.setSelectedItem(rechargeCoupons, couponId, isFavorite);
                AppUtils.setSelectedItem(hotDealsCoupons, couponId, isFavorite);
            }
        } else if (requestCode == 30003) {
            if (data != null && data.hasExtra("IsFavorite")) {
                final boolean isFavorite = data.getBooleanExtra("IsFavorite", false);
                final String couponId = data.getStringExtra("CouponID");

                AppUtils.setSelectedItem(limitTimerCoupons, couponId, isFavorite);
                AppUtils.setSelectedItem(hotDealsCoupons, couponId, isFavorite);
            }
        } else if (requestCode == 30004) {
            // Code 30004 comes back from a restaurant screen: the restaurant id updates both
            // restaurant lists, and an optional favourite-coupon list syncs the coupon lists.
            if (data != null) {

                if (data.hasExtra("IsFavorite")) {

                    final boolean isFavorite = data.getBooleanExtra("IsFavorite", false);
                    final String couponId = data.getStringExtra("RestaurantID");

                    AppUtils.setCheckedItem(recommendRestaurants, couponId, isFavorite);
                    AppUtils.setCheckedItem(nearbyRestaurants, couponId, isFavorite);
                }

                // keep synchronize data status
                if (data.hasExtra("FavoriteCouponList")) {

                    // Each favourite updates the limited-time or recharge list by type, and always
                    // updates the hot-deal list.
                    final List<FavoriteCoupon> favorites = data.getParcelableArrayListExtra("FavoriteCouponList");

                    for (FavoriteCoupon favorite : favorites) {

                        // A favourite with type "1" belongs to the limited-time list and any other
                        // type to the recharge list. Either way the hot-deal list is updated too.
                        if (favorite.getType().equals("1")) {
                            AppUtils.setSelectedItem(limitTimerCoupons,
                                    favorite.getCouponId(), favorite.isFavorite());
                        } else {
                            AppUtils.setSelectedItem(rechargeCoupons,
                                    favorite.getCouponId(), favorite.isFavorite());
                        }

                        AppUtils.setSelectedItem(hotDealsCoupons,
                                favorite.getCouponId(), favorite.isFavorite());
                    }
                }
            }
        }

        // The result is forwarded to every non-null child fragment after the cached lists are
        // updated, so the tabs only need to redraw.
        final List<Fragment> fragments =
                this.getChildFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = null;
        // Only an Activity context is checked for the host interface; any other context leaves
        // homeHost null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        if (activity != null) {
            if (activity instanceof FragmentIndexListener) {
                this.homeHost = (FragmentIndexListener) activity;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        activityContext = getActivity();
        // 初始化數據與監聽
        initAndLoad();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The running balance task is cancelled so its result does not touch views that have been
        // destroyed.
        super.onDestroyView();

        if (balanceTask != null && balanceTask.getStatus() == AsyncTask.Status.RUNNING) {
            balanceTask.cancel(true);
            balanceTask = null;
        }

        try {
            // All child tab fragments are removed when the view goes away. commitAllowingStateLoss
            // lets this commit go through even after the state has been saved, and any exception
            // here is only printed.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            List<Fragment> fragments = fragmentManager.getFragments();

            for (Fragment fragment : fragments) {

                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                }
            }

            fragmentTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean isHiddenFlag) {
        super.onHiddenChanged(isHiddenFlag);

        // When the fragment is shown again, it reports itself to the host as index 0 once more.
        if (!isHiddenFlag) {
            notifyHost();
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // 餐劵tab的title
        tabTitles.clear();
        // The order of these titles sets the tab positions 0 to 4, and TabPagerAdapter builds its
        // pages from this list.
        tabTitles.add(getString(R.string.recharge_buying));
        tabTitles.add(getString(R.string.hot_deals));
        tabTitles.add(getString(R.string.limit_timer));
        tabTitles.add(getString(R.string.recommend_restaurant));
        tabTitles.add(getString(R.string.nearby_restaurant));
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getChildFragmentManager(), tabTitles);
        viewPager.setAdapter(tabAdapter);
        // The indicator starts on the first tab, the recharge list.
        tabIndicator.setViewPager(viewPager, 0);

        final String token = UserSession.getToken(activityContext);
        final String userId = UserSession.getUserId(activityContext);

        // With no token or user id the header is hidden, but loadBalance still runs below.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
            headLayout.setVisibility(View.GONE);
        }

        loadBalance();
    }

    @Override
    protected void notifyHost() {
        super.notifyHost();
        if (homeHost != null) {
            // Reports position 0 and this fragment to the host activity.
            homeHost.onFragmentIndex(0, this);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        nameText = (TextView) rootView.findViewById(R.id.mTvName);
        amountText = (TextView) rootView.findViewById(R.id.mTvAmount);
        memberCardNumText = (TextView) rootView.findViewById(R.id.mTvMemberCardNum);
        couponNumText = (TextView) rootView.findViewById(R.id.mTvCouponNum);

        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.mIndicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.mViewPager);

        dataLayout = (RelativeLayout) rootView.findViewById(R.id.mRlData);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.mRlNoneData);

        memberCardLayout = (RelativeLayout) rootView.findViewById(R.id.mRlMemberCard);
        couponLayout = (RelativeLayout) rootView.findViewById(R.id.mRlCoupon);

        avatarImage = (ImageView) rootView.findViewById(R.id.imgLayoutRefreshTitleBar);

        headLayout = (FrameLayout) rootView.findViewById(R.id.mFlHead);

        progressBar = (ProgressBar) rootView.findViewById(R.id.mHeadLoadingBar);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        avatarImage.setOnClickListener(refreshClickListener);
        memberCardLayout.setOnClickListener(memberCardClickListener);
        couponLayout.setOnClickListener(couponClickListener);
    }

    /**
     * Shows the header again, even if initView hid it, and requests a new balance.
     */
    public void showHeadAndReload() {
        headLayout.setVisibility(View.VISIBLE);
        loadBalance();
    }

    /**
     * set tab switcher to switch different tabs
     * 切換tab切換器設置
     *
     * @param tabSwitcher
     */
    public void setTabSwitcher(IntValueListener tabSwitcher) {
        this.tabSwitcher = tabSwitcher;
    }


    // -- listeners

    private final View.OnClickListener refreshClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the avatar image reloads the header data.
                    loadBalance();
                }
            };

    private final View.OnClickListener memberCardClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // setTabSwitcher must have been called before this layout is tapped; the
                    // member card area asks for value 0.
                    tabSwitcher.onValue(0);
                }
            };

    private final View.OnClickListener couponClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The coupon area asks the tab switcher for value 1, and also depends on
                    // setTabSwitcher having been called.
                    tabSwitcher.onValue(1);
                }
            };
}
