/*
 * Drives the main screen's bottom bar. When signed in, each tab must put its fragment in the
 * mainfragment container and select its icon, and two Back presses in a row must finish the
 * activity, including after a search result screen. When logged out, the wallet and settings tabs
 * must refuse and route to login instead. backTwiceLeaves is shared by both signed-in tests.
 */
package com.dramenex.koc;

import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.launch;
import static com.dramenex.koc.Await.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dramenex.koc.coupon.fragment.CouponFragment;
import com.dramenex.koc.ewallet.fragment.EWalletFragment;
import com.dramenex.koc.home.fragment.HomeFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.restaurant.RestaurantSearchFragment;
import com.dramenex.koc.restaurant.RestaurantTest;
import com.dramenex.koc.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J02: each bottom tab shows its fragment and marks its icon; Back twice leaves. */
    @Test
    public void j02_tabsSwitchAndBackTwiceLeaves() {
        signIn();
        MainActivity main = launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment) instanceof HomeFragment);
        // The three arrays are parallel by index. The order ends on the home tab, so the screen is
        // back where it started before Back is tested.
        int[] tabs = {R.id.mRlMarketPlace, R.id.mRlRestaurant, R.id.mRleWallet, R.id.mRlSettings, R.id.mRlHomePage};
        int[] icons = {R.id.mIvMarketPlace, R.id.mIvRestaurant, R.id.mIveWallet, R.id.mIvSettings, R.id.mIvHomePage};
        Class<?>[] shown = {CouponFragment.class, RestaurantSearchFragment.class, EWalletFragment.class, SettingFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // A tab click can commit its fragment change through the looper, so the test idles
            // before it reads the container.
            idle();
            assertTrue(shown[i].getSimpleName(), shown[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment)));
            assertTrue(main.findViewById(icons[i]).isSelected());
        }

        backTwiceLeaves(main);
    }

    static void backTwiceLeaves(MainActivity main) {
        // One down event and one up event are built once and sent twice; each pair is a full key
        // press.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        idle();
        // The first press must only warn with a toast and keep the activity alive; the second,
        // sent right after it, must finish it.
        assertFalse(main.isFinishing());
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertTrue(main.isFinishing());
        Await.settle();
    }

    /** J02: leaving the search results by another tab leaves no back-stack entry behind Back twice. */
    @Test
    public void j02_backTwiceLeavesAfterSearchResults() {
        signIn();
        RestaurantSearchFragment form = RestaurantTest.searchTab();
        RestaurantTest.search(form);
        MainActivity main = (MainActivity) form.getActivity();
        // Switching to home after the search results is the case under test. A leftover back-stack
        // entry would make the first Back pop it instead of showing the exit toast.
        main.findViewById(R.id.mRlHomePage).performClick();
        idle();
        backTwiceLeaves(main);
    }

    /** J02 logged out: the e-wallet tab asks to log in with a dialog, the settings tab opens the login screen. */
    @Test
    public void j02_loggedOutWalletAsksAndSettingsOpensLogin() {
        Await.freshServer();
        // Built after freshServer with no sign-in, so the app has no session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mRleWallet).performClick();
        // The wallet tab must leave the home fragment in place and only show a message.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment) instanceof HomeFragment);
        assertEquals("Please log in first.", Await.message());

        main.findViewById(R.id.mRlSettings).performClick();
        // Settings opens login with mode 2, unlike the launcher's start mode 0.
        assertEquals(2, Await.next(main, LoginActivity.class).getIntExtra("mModeOnSuccess", -1));
        Await.settle();
    }
}
