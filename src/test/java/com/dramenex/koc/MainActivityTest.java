package com.dramenex.koc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dramenex.koc.coupon.fragment.CouponFragment;
import com.dramenex.koc.ewallet.WalletTests;
import com.dramenex.koc.ewallet.fragment.EWalletFragment;
import com.dramenex.koc.home.fragment.HomeFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.restaurant.RestaurantSearchFragment;
import com.dramenex.koc.restaurant.RestaurantTest;
import com.dramenex.koc.setting.SettingFragment;
import com.dramenex.koc.utils.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher run (it syncs the base info) and the main screen it opens for a logged-in member. */
    public static MainActivity launch() throws Exception {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent next = Await.until(() -> shadowOf(load).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** J02: each bottom tab shows its fragment and marks its icon; Back twice leaves. */
    @Test
    public void j02_tabsSwitchAndBackTwiceLeaves() throws Exception {
        WalletTests.loginSeedMember();
        MainActivity main = launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment) instanceof HomeFragment);
        int[] tabs = {R.id.mRlMarketPlace, R.id.mRlRestaurant, R.id.mRleWallet, R.id.mRlSettings, R.id.mRlHomePage};
        int[] icons = {R.id.mIvMarketPlace, R.id.mIvRestaurant, R.id.mIveWallet, R.id.mIvSettings, R.id.mIvHomePage};
        Class<?>[] shown = {CouponFragment.class, RestaurantSearchFragment.class, EWalletFragment.class, SettingFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            WalletTests.idle();
            assertTrue(shown[i].getSimpleName(), shown[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment)));
            assertTrue(main.findViewById(icons[i]).isSelected());
        }

        backTwiceLeaves(main);
    }

    static void backTwiceLeaves(MainActivity main) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        WalletTests.idle();
        assertFalse(main.isFinishing());
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertTrue(main.isFinishing());
    }

    /** J02: leaving the search results by another tab leaves no back-stack entry behind Back twice. */
    @Test
    public void j02_backTwiceLeavesAfterSearchResults() throws Exception {
        WalletTests.loginSeedMember();
        RestaurantSearchFragment form = RestaurantTest.searchTab();
        RestaurantTest.search(form);
        MainActivity main = (MainActivity) form.getActivity();
        main.findViewById(R.id.mRlHomePage).performClick();
        WalletTests.idle();
        backTwiceLeaves(main);
    }

    /** J02 logged out: the e-wallet tab asks to log in with a dialog, the settings tab opens the login screen. */
    @Test
    public void j02_loggedOutWalletAsksAndSettingsOpensLogin() throws Exception {
        UserSession.clearUserInfo(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mRleWallet).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment) instanceof HomeFragment);
        assertEquals("Please log in first.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg_dialogCustomDefult)).getText().toString());

        main.findViewById(R.id.mRlSettings).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("mModeOnSuccess", -1));
    }
}
