package com.dramenex.koc.coupon.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.CouponFragmentTabPagerAdapter;
import com.dramenex.koc.callback.CouponProvider;
import com.dramenex.koc.callback.CouponSink;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.base.BaseFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps coupon lists and paging summaries for the child pages so they survive when a child's view
 * is destroyed and rebuilt. The limited-coupon members are the slot CouponT0Fragment reads and writes.
 */
public class CouponFragment extends BaseFragment implements CouponProvider, CouponSink {

    private final List<String> tabTitles = new ArrayList<String>();
    private View rootView;
    private TextView titleView;
    // Coupon lists and paging states kept for the child fragments
    private List<Coupon> coupons;
    private Summary limitedCouponsPaging;
    private List<Coupon> limitedCoupons;
    private Summary selected;
    // Tab indicator
    private TabPageIndicator tabIndicator;
    private ViewPager viewPager;
    // Host activity listener
    private FragmentIndexListener callback;

    /**
     * initListener must run first: it binds titleView, tabIndicator and viewPager, which initView
     * dereferences.
     */
    private void setupViews() {
        initListener();
        initView();
        releaseResources();
        loadData();
        initData();
    }

    @Override
    public List<Coupon> getLimitedCoupons() {
        return limitedCoupons;
    }

    @Override
    public void setLimitedCouponsPaging(Summary paging) {
        this.limitedCouponsPaging = paging;
    }

    @Override
    public void setLimitedCoupons(List<Coupon> items) {
        this.limitedCoupons = items;
    }

    @Override
    public Summary getLimitedCouponsPaging() {
        return limitedCouponsPaging;
    }

    @Override
    public void setSelected(Summary paging) {
        this.selected = paging;
    }

    @Override
    public void setCoupons(List<Coupon> items) {
        this.coupons = items;
    }

    @Override
    public List<Coupon> getCoupons() {
        return coupons;
    }

    @Override
    public Summary getSelected() {
        return selected;
    }

    /**
     * To handle favorite changing, pass-down
     * the result to child fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 30001 updates the first list and 30003 updates the limited-coupon list, which CouponT0Fragment uses
        // when it opens a coupon detail. The child lists are the same objects, so children see the
        // new flag before the result is forwarded.
        if (requestCode == 30001) {
            if (data != null && data.hasExtra("IsFavorite")) {
                boolean isFavorite = data.getBooleanExtra("IsFavorite", false);
                String couponId = data.getStringExtra("CouponID");
                AppUtils.setSelectedItem(coupons, couponId, isFavorite);
            }
        } else if (requestCode == 30003) {
            if (data != null && data.hasExtra("IsFavorite")) {
                boolean isFavorite = data.getBooleanExtra("IsFavorite", false);
                String couponId = data.getStringExtra("CouponID");
                AppUtils.setSelectedItem(limitedCoupons, couponId, isFavorite);
            }
        }

        // Request child Fragment to do the same
        List<Fragment> childFragmentList = this.getChildFragmentManager().getFragments();
        // Every child gets every result regardless of code, so each child filters by its own
        // request code. Null entries are skipped.
        for (Fragment child : childFragmentList) {
            if (child != null) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * This function is called when fragment attached to activity
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Have to convert to activity type to get the callback
        Activity a = null;
        if (activity instanceof Activity) {
            a = (Activity) activity;
        }
        // callback stays null when the host does not implement FragmentIndexListener, and initData
        // checks for that.
        if (a != null && a instanceof FragmentIndexListener) {
            callback = (FragmentIndexListener) a;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coupon, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Children are removed so the pager adapter builds fresh ones next time the view is
        // created. commitAllowingStateLoss lets this run after state has been saved. Any failure
        // is only printed.
        try {
            // To clear all child fragments here
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            List<Fragment> childedFragmentList = fm.getFragments();
            for (Fragment fragment : childedFragmentList) {
                if (fragment != null) {
                    tx.remove(fragment);
                }
            }
            tx.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Each time the fragment is shown again, the host is told index 0 again.
        if (hidden == false) {
            // Notify the host again when the fragment is visible
            initData();
        }
    }

    @Override
    protected void initView() {
        super.initView();

        titleView.setText(getString(R.string.marketplace));

        // Create Tab
        tabTitles.clear();
        tabTitles.add(getString(R.string.membership_card));
        tabTitles.add(getString(R.string.limited_promotions));


        // Pager adapter
        CouponFragmentTabPagerAdapter adapter = new CouponFragmentTabPagerAdapter(getChildFragmentManager(), tabTitles);
        // The indicator reads the pager's adapter, so the adapter has to be set before
        // setViewPager.
        viewPager.setAdapter(adapter);

        // Set tab indicator
        tabIndicator.setViewPager(viewPager, 0);
    }

    @Override
    protected void initData() {
        super.initData();
        // The host activity may not implement the listener
        if (callback != null) {
            // Always reports index 0 with this fragment.
            callback.onFragmentIndex(0, this);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        titleView = (TextView) rootView.findViewById(R.id.tvTitle_titleDefault);
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.mIndicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.mViewPager);
    }

    @Override
    protected void loadData() {
        super.loadData();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
    }
}
