/*
 * Supplies the coupon screen's tabbed pager with fragments and tab labels. The title list fixes
 * both the page count and the labels, and getItem creates a new fragment each time the pager asks:
 * CouponT1Fragment at position 0 and CouponT0Fragment at position 1.
 */
package com.dramenex.koc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dramenex.koc.coupon.fragment.CouponT0Fragment;
import com.dramenex.koc.coupon.fragment.CouponT1Fragment;
import com.dramenex.koc.utils.base.BaseFragment;

import java.util.List;

public class CouponFragmentTabPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> titles;

    public CouponFragmentTabPagerAdapter(final FragmentManager fm, final List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(final int position) {
        BaseFragment result = null;
        // FragmentStatePagerAdapter calls getItem only when it needs a fragment for a position, so
        // each call returns a new instance; the order must match the titles list.
        switch (position) {
            case 0:
                result = new CouponT1Fragment();
                break;
            case 1:
                result = new CouponT0Fragment();
                break;
        }
        return result;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titles.get(position);
    }

}
