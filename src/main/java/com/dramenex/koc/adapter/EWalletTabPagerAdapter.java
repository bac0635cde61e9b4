/*
 * Supplies the e-wallet screen's tab pager with four fragment types and their labels. The page
 * count and labels come from the title list. getItem creates a fresh fragment on each request, in
 * this order: member card, off-peak pass, collect and history at positions 0 to 3.
 */
package com.dramenex.koc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dramenex.koc.ewallet.fragment.EWalletCollectFragment;
import com.dramenex.koc.ewallet.fragment.EWalletHistoryFragment;
import com.dramenex.koc.ewallet.fragment.EWalletMemberCardFragment;
import com.dramenex.koc.ewallet.fragment.EwalletOffPeakPassFragment;
import com.dramenex.koc.utils.base.BaseFragment;

import java.util.List;

public class EWalletTabPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> titles;

    public EWalletTabPagerAdapter(final FragmentManager fm, final List<String> titles) {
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
        // The case order must match the order of titles, because getPageTitle reads the label for
        // the same position from that list.
        switch (position) {
            case 0:
                result = new EWalletMemberCardFragment();
                break;
            case 1:
                result = new EwalletOffPeakPassFragment();
                break;
            case 2:
                result = new EWalletCollectFragment();
                break;
            case 3:
                result = new EWalletHistoryFragment();
                break;

        }
        return result;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titles.get(position);
    }

}
