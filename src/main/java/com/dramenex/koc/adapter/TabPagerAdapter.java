/*
 * Supplies the home screen's tab pager with five fixed pages built from the
 * HomeCouponT1RechargeFragment, HomeCouponHotListFragment, HomeCouponT0LimitTimerFragment,
 * HomeRestaurantFragment and NearbyRestaurantFragment classes, in that order. The page count is
 * fixed at 5 regardless of the title list, so that list must hold at least five labels in the same
 * order.
 */
package com.dramenex.koc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dramenex.koc.home.fragment.HomeCouponHotListFragment;
import com.dramenex.koc.home.fragment.HomeCouponT0LimitTimerFragment;
import com.dramenex.koc.home.fragment.HomeCouponT1RechargeFragment;
import com.dramenex.koc.home.fragment.HomeRestaurantFragment;
import com.dramenex.koc.home.fragment.NearbyRestaurantFragment;
import com.dramenex.koc.utils.base.BaseFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> titles;

    public TabPagerAdapter(final FragmentManager fm, final List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Fragment getItem(final int position) {
        BaseFragment result = null;
        // Each request builds a new instance; FragmentStatePagerAdapter calls getItem only when it
        // needs a fragment for a position.
        switch (position) {
            case 0:
                result = new HomeCouponT1RechargeFragment();
                break;
            case 1:
                result = new HomeCouponHotListFragment();
                break;
            case 2:
                result = new HomeCouponT0LimitTimerFragment();
                break;
            case 3:
                result = new HomeRestaurantFragment();
                break;
            case 4:
                result = new NearbyRestaurantFragment();
                break;
        }
        return result;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titles.get(position);
    }

}
