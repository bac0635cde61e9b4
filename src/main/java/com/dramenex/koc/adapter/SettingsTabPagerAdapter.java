/*
 * Supplies the settings screen's two-tab pager: an account tab built from the Member and Context
 * given at construction, and an about tab. The page count is fixed at 2 regardless of the title
 * list, so that list must hold at least two labels, in the same order, for getPageTitle.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dramenex.koc.model.Member;
import com.dramenex.koc.setting.SettingAboutKocFragment;
import com.dramenex.koc.setting.SettingPersonAccountFragment;
import com.dramenex.koc.utils.base.BaseFragment;

import java.util.List;

public class SettingsTabPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> titles;
    private final Member account;
    private final Context context;

    public SettingsTabPagerAdapter(final FragmentManager fm, final List<String> titles, final Member account, final Context context) {
        super(fm);
        this.titles = titles;
        this.account = account;
        this.context = context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(final int position) {
        BaseFragment result = null;

        switch(position) {
            case 0:
                // The account fragment receives the member and context right after creation,
                // before the pager attaches it, because the pager only ever sees the returned
                // fragment.
                result = new SettingPersonAccountFragment();
                ((SettingPersonAccountFragment)result).setMemberWithContext(account, context);
                break;
            case 1:
                result = new SettingAboutKocFragment();
                break;
        }

        return result;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titles.get(position);
    }

}
