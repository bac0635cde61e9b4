/*
 * Hosts three collection tabs (member cards, limited coupons and restaurants), swaps the chosen
 * tab's fragment into one container, and relays each tab's saved list and scroll state to its own
 * parent. Each new view binds the tab widgets and parent callbacks in initListener and opens the
 * member-card tab; loadData then wires the tab clicks. Clicking another tab updates selectedTab,
 * moves the highlight and replaces the child. Child tabs read and write their state through this
 * fragment's provider and sink methods, which forward to the parent or return null when it
 * supplies nothing.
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
import com.dramenex.koc.callback.CouponSelectionProvider;
import com.dramenex.koc.callback.CouponSelectionSink;
import com.dramenex.koc.callback.RestaurantSink;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.KeyboardUtils;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class EWalletCollectFragment extends BaseFragment implements CouponSelectionProvider, CouponSelectionSink, RestaurantSink {
    public static final String TAG = EWalletCollectFragment.class.toString();
    private Logger logger;
    private View rootView;
    private TextView limitedTab;
    private TextView memberCardTab;
    private TextView restaurantTab;

    /**
     * All three are set together from the same parent, or all stay null when the parent is not a
     * CouponSelectionProvider.
     */
    private CouponSelectionProvider couponSource;
    private CouponSelectionSink collectStateSource;
    private RestaurantSink cardSource;
    /**
     * 0 is the member-card tab, 1 the limited-coupon tab, 2 the restaurant tab.
     */
    private int selectedTab = 0;

    private final View.OnClickListener limitedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.debug("Click  Limit coupon LinearLayout");
            // Clicking the tab already shown does nothing, so its child and scroll position are
            // not rebuilt.
            if (selectedTab != 1) {
                selectedTab = 1;
                updateTabSelection(selectedTab);
                showLimitedCoupons();
            }
        }
    };

    private final View.OnClickListener memberCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click MemberCard LinearLayout");
            if (selectedTab != 0) {
                selectedTab = 0;
                updateTabSelection(selectedTab);
                showMemberCards();
            }
        }
    };

    private final View.OnClickListener restaurantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.debug("Click Restauarant LinearLayout");
            if (selectedTab != 2) {
                selectedTab = 2;
                updateTabSelection(selectedTab);
                showRestaurants();
            }
        }
    };

    /**
     * Clears all three highlights before setting one, so at most one tab is selected; an index
     * outside 0 to 2 leaves none selected.
     */
    private void updateTabSelection(int index) {
        memberCardTab.setSelected(false);
        limitedTab.setSelected(false);
        restaurantTab.setSelected(false);
        switch (index) {
            case 1:
                limitedTab.setSelected(true);
                break;
            case 0:
                memberCardTab.setSelected(true);
                break;
            case 2:
                restaurantTab.setSelected(true);
                break;
        }
    }

    private void switchFragment(Fragment fragment, String fragmentTag) {
        Fragment currentFragment = currentFragment();
        // Skips the swap when the container already holds a fragment with this tag. Replacing
        // removes the old child's view, which runs its onDestroyView, and that method saves its
        // state through this fragment.
        if (currentFragment == null || !currentFragment.getTag().equals(fragmentTag)) {
            KeyboardUtils.hideKeyboard(activity);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.flEPTP_fragmentWalletHistory, fragment, fragmentTag);
            transaction.commit();
        }
    }

    /**
     * initListener must run before loadData, because loadData sets click listeners on the tab
     * views that initListener looks up.
     */
    protected void initViews() {
        initView();
        initListener();
        releaseResources();
        loadData();
    }

    private void showLimitedCoupons() {
        EWalletCollectCouponT0Fragment couponT0 = new EWalletCollectCouponT0Fragment();
        switchFragment(couponT0, EWalletCollectCouponT0Fragment.TAG);
    }

    private void showMemberCards() {
        EWalletCollectCouponT1Fragment couponT1 = new EWalletCollectCouponT1Fragment();
        switchFragment(couponT1, EWalletCollectCouponT1Fragment.TAG);
    }

    private void showRestaurants() {
        EWalletCollectRestaurantFragment restaurantFragment = new EWalletCollectRestaurantFragment();
        switchFragment(restaurantFragment, EWalletCollectRestaurantFragment.TAG);
    }

    private Fragment currentFragment() {
        FragmentManager fm = getChildFragmentManager();
        return fm.findFragmentById(R.id.flEPTP_fragmentWalletHistory);
    }

    @Override
    public List<Coupon> getLimitedCoupons() {
        // Without a parent source the getters return null, so a tab finds no saved state and
        // fetches again; the setters then drop what they are given.
        return couponSource != null ? couponSource.getLimitedCoupons() : null;
    }

    @Override
    public void setLimitedCouponsPaging(Summary state) {
        if (couponSource != null)
            couponSource.setLimitedCouponsPaging(state);
    }

    @Override
    public void setLimitedCoupons(List<Coupon> coupons) {
        if (couponSource != null)
            couponSource.setLimitedCoupons(coupons);
    }

    @Override
    public Summary getLimitedCouponsPaging() {
        return couponSource != null ? couponSource.getLimitedCouponsPaging() : null;
    }

    @Override
    public void setCouponsPaging(Summary state) {
        if (collectStateSource != null)
            collectStateSource.setCouponsPaging(state);
    }

    @Override
    public void setCoupons(List<Coupon> coupons) {
        if (collectStateSource != null)
            collectStateSource.setCoupons(coupons);
    }

    @Override
    public List<Coupon> getCoupons() {
        return collectStateSource != null ? collectStateSource.getCoupons() : null;
    }

    @Override
    public void setRestaurantsPaging(Summary state) {
        if (cardSource != null)
            cardSource.setRestaurantsPaging(state);
    }

    @Override
    public void setRestaurants(List<Restaurant> restaurants) {
        if (cardSource != null)
            cardSource.setRestaurants(restaurants);
    }

    @Override
    public Summary getCouponsPaging() {
        return collectStateSource != null ? collectStateSource.getCouponsPaging() : null;
    }

    @Override
    public List<Restaurant> getRestaurants() {
        return cardSource != null ? cardSource.getRestaurants() : null;
    }

    @Override
    public Summary getRestaurantsPaging() {
        return cardSource != null ? cardSource.getRestaurantsPaging() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger = LoggerProvider.getInstance().getLogger(EWalletCollectFragment.class);
        rootView = inflater.inflate(R.layout.fragment_wallet_collect, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Child fragments are removed so the next view starts with an empty container, where
        // showMemberCards always adds a fresh tab. commitAllowingStateLoss avoids the
        // IllegalStateException a plain commit throws after state is saved.
        super.onDestroyView();
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            for (Fragment fragment : childFragmentManager.getFragments()) {
                // Null entries in the child list are skipped.
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void initListener() {
        super.initListener();
        /*--get variable from current layout --*/
        limitedTab = (TextView) rootView.findViewById(R.id.TvLimited_fragmentCollect);
        memberCardTab = (TextView) rootView.findViewById(R.id.TvMemberShipCard_fragmentCollect);
        restaurantTab = (TextView) rootView.findViewById(R.id.TvRestaurant_fragmentCollect);
        /*--get the state callbacks from parent fragment--*/
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof CouponSelectionProvider) {
            couponSource = (CouponSelectionProvider) parentFragment;
            // The parent must also implement CouponSelectionSink and RestaurantSink, because only
            // CouponSelectionProvider is checked before these casts.
            collectStateSource = (CouponSelectionSink) parentFragment;
            cardSource = (RestaurantSink) parentFragment;
        }
        // Every new view opens on the member-card tab, whichever tab was shown before.
        selectedTab = 0;
        updateTabSelection(selectedTab);
        showMemberCards();
    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");
        // Listeners are attached after initListener has already shown the member-card tab, so that
        // first display does not go through a click handler.
        limitedTab.setOnClickListener(limitedClickListener);
        memberCardTab.setOnClickListener(memberCardClickListener);
        restaurantTab.setOnClickListener(restaurantClickListener);
    }
}
