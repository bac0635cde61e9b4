/*
 * Robolectric tests that drive the home screen of MainActivity against the stub server: each test
 * signs in through Await, launches the activity, then checks what the header and the five home
 * tabs show and which screens they open. `tab` switches tabs by clicking the indicator's title
 * views and returns the matching child fragment once its list has rows. `list` and `rows` read a
 * tab's ListView and its row texts through Await, and `pullUp` feeds a touch drag that asks a list
 * for its next page. Server data is set through the hooks that `signIn` returns, before `launch`,
 * so that the first load already sees it.
 */
package com.dramenex.koc.home.fragment;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.launch;
import static com.dramenex.koc.Await.rowView;
import static com.dramenex.koc.Await.signIn;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.texts;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.ewallet.fragment.EWalletFragment;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.activity.RestaurantActivity;
import com.dramenex.koc.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** Taps the title of home tab `index` and returns that tab's fragment once its list has rows. */
    static Fragment tab(MainActivity main, int index) {
        // The home fragment fills the main container; the indicator's first child holds one title
        // view per tab, in the same order as the class array below.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainfragment);
        ViewGroup titles = (ViewGroup) ((ViewGroup) home.getView().findViewById(R.id.mIndicator)).getChildAt(0);
        titles.getChildAt(index).performClick();
        idle();
        // The index chooses the expected fragment class, so this order must match the titles:
        // index 3, for example, expects HomeRestaurantFragment, and an index above 4 throws
        // ArrayIndexOutOfBoundsException.
        Class<?> type = new Class<?>[] {HomeCouponT1RechargeFragment.class, HomeCouponHotListFragment.class,
                HomeCouponT0LimitTimerFragment.class, HomeRestaurantFragment.class, NearbyRestaurantFragment.class}[index];
        // Child fragments of tabs visited earlier can still be attached, so the search goes by
        // class, and the first fragment of that class is the one returned.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // The wait ends only once the adapter is set and at least one row is shown, so a
                // tab whose list stays empty keeps this call waiting.
                until(() -> list(f).getAdapter() != null && rows(f).size() > 0);
                return f;
            }
        }
        // Reached only when no attached child fragment has the expected class after the click.
        throw new AssertionError("no tab " + type);
    }

    static ListView list(Fragment tab) {
        return Await.list(tab.getView());
    }

    static List<String> rows(Fragment tab) {
        return Await.rows(list(tab));
    }

    /** A finger dragging a pull-to-refresh list up from its end, as far as a pull-up refresh needs. */
    public static void pullUp(ListView rows) {
        // Selecting the last row and then scrolling far past it leaves the list at its very end,
        // where an upward drag reads as a pull-up.
        rows.setSelection(rows.getCount() - 1);
        idle();
        rows.scrollListBy(100000);
        // Every event shares the down time t, and event i happens at t + i * 10 ms, so the drag
        // lasts 30 ms.
        long t = SystemClock.uptimeMillis();
        // At x = 100 the finger goes down at y 600, moves to 550 and then to 300, and lifts at
        // 300, which is a 300-pixel upward drag.
        int[] y = {600, 550, 300, 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < y.length; i++) {
            ((View) rows.getParent().getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, y[i], 0));
        }
    }

    /** J11: the header greets the member with the server's EP balance and counts; the coupon area opens the e-wallet's coupon tab. */
    @Test
    public void j11_headerShowsBalanceAndOpensWallet() {
        signIn();
        MainActivity main = launch();
        // The header fills in after the server replies, so the test waits for the amount before
        // checking exact texts.
        until(() -> text(main, R.id.mTvAmount).length() > 0);
        assertEquals("470.00 EP", text(main, R.id.mTvAmount));
        assertEquals("Hello, Tai Man!", text(main, R.id.mTvName));
        assertEquals("01", text(main, R.id.mTvMemberCardNum));
        assertEquals("01", text(main, R.id.mTvCouponNum));

        // The coupon area replaces the main container's fragment with EWalletFragment.
        main.findViewById(R.id.mRlCoupon).performClick();
        idle();
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.mainfragment);
        assertTrue(wallet instanceof EWalletFragment);
        // Pager item 1 is the page the coupon area is expected to open.
        assertEquals(1, ((ViewPager) wallet.getView().findViewById(R.id.mViewPager)).getCurrentItem());
        // The wallet item of the bottom bar must show as selected as well.
        assertTrue(main.findViewById(R.id.mIveWallet).isSelected());
    }

    /** J12: the three coupon tabs list the server's coupons, page on pull-up, and a row opens its detail. */
    @Test
    public void j12_couponTabsListPageAndOpenDetail() {
        // Server data is changed before launch; with it the recharge tab shows 10 rows at first
        // and 12 after one pull-up.
        signIn().copy("6DA0CF4B8C7E9DBF3A5B6C7D8E9FA0B1", 10);
        MainActivity main = launch();
        Fragment recharge = tab(main, 0);
        assertEquals(10, rows(recharge).size());
        pullUp(list(recharge));
        // The next page is appended, which takes the list from 10 rows to 12.
        until(() -> rows(recharge).size() == 12);
        // The row text is passed as the assertion message, so a failure shows what the row held.
        assertTrue(rows(recharge).get(1), rows(recharge).get(1).startsWith("Sakura Tei | 10% off | Favourite | Terms | 300 HKD"));
        list(recharge).performItemClick(null, 1, 0);
        // The fragment's startActivityForResult is recorded on its host activity, so the launch is
        // read from the shadow of main.
        ShadowActivity.IntentForResult card = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RestaurantMemberCardDetailActivity.class.getName(), card.intent.getComponent().getClassName());
        assertEquals(30001, card.requestCode);

        // Tab 1, the hot list, shows 10 rows for this data.
        assertEquals(10, rows(tab(main, 1)).size());
        Fragment limited = tab(main, 2);
        assertEquals(3, rows(limited).size());
        assertTrue(rows(limited).get(0).startsWith("Sakura Tei | 40% off"));
        list(limited).performItemClick(null, 2, 0);
        ShadowActivity.IntentForResult pass = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OffPeakPassDetailActivity.class.getName(), pass.intent.getComponent().getClassName());
        // The pass screen gets the clicked coupon's ID in the "CouponID" extra.
        assertEquals("1E5B7A9C3D2F4E6A8B0C1D2E3F4A5B6C", pass.intent.getStringExtra("CouponID"));
    }

    /** J13: a row's info icon opens the usage terms the server holds for its store. */
    @Test
    public void j13_usageTermsOfTheStore() {
        signIn();
        MainActivity main = launch();
        Fragment recharge = tab(main, 0);
        // rowView gives the view of row 0; its info icon opens the usage-terms dialog.
        rowView(list(recharge), 0).findViewById(R.id.mIvInfo).performClick();
        idle();
        // The dialog is looked up in the tab's child fragment manager under this exact tag; any
        // other tag returns null and the next line fails.
        UsageTermDialogFragment terms = (UsageTermDialogFragment) recharge.getChildFragmentManager().findFragmentByTag("UsageTimeDialogFragment");
        View text = terms.getView().findViewById(R.id.txtContent_fragmentDialogUsageTime);
        // The terms text arrives after a server call, so the test waits for it before comparing.
        until(() -> texts(text).length() > 0);
        assertEquals("One card per table. Not valid with other offers.", texts(text));
        assertEquals("Usage terms", texts(terms.getView().findViewById(R.id.tvTitle_titleDefault)));
        terms.getView().findViewById(R.id.btClose_fragmentDialogUsageTime).performClick();
        idle();
        // Closing removes the dialog from its fragment manager.
        assertFalse(terms.isAdded());
    }

    /** J14: the recommended tab lists the server's best restaurants; a row opens the restaurant, its heart unfavourites it. */
    @Test
    public void j14_recommendedRestaurants() {
        // The hooks are kept so that the member's record on the server can be read after the heart
        // is clicked.
        StubServer.Hooks server = signIn();
        MainActivity main = launch();
        Fragment recommended = tab(main, 3);
        assertEquals(2, rows(recommended).size());
        assertEquals("Golden Harbour (Central) | Favourite", rows(recommended).get(0));
        list(recommended).performItemClick(null, 2, 0);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RestaurantActivity.class.getName(), open.intent.getComponent().getClassName());
        // The restaurant reaches RestaurantActivity as a Parcelable under "ClsRestaurant".
        assertEquals("Sakura Tei", ((Restaurant) open.intent.getParcelableExtra("ClsRestaurant")).getNetworkName());
        assertEquals(30004, open.requestCode);

        // the heart of a favourite restaurant's row takes it out of the member's favourites on the server
        View heart = rowView(list(recommended), 0).findViewById(R.id.imgLike_itemHomeRecommendRestaurant);
        // A selected heart marks the row's restaurant as a favourite.
        assertTrue(heart.isSelected());
        heart.performClick();
        // The heart clears only once the app has finished handling the click, so the test waits
        // for it.
        until(() -> !heart.isSelected());
        // The member's favNetworks array on the server must no longer hold the restaurant's ID.
        assertFalse(server.member(MEMBER).optJSONArray("favNetworks").toString().contains("54955BC61BFD41D976783924A09608D0"));
    }

    /** J15: with the device's position in Central, the nearby tab lists the restaurants around it with their distance. */
    @Test
    public void j15_nearbyRestaurantsByPosition() {
        signIn();
        // Location permission is granted before launch, so the nearby tab may read the position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.2819);
        here.setLongitude(114.1582);
        // The fix carries the current time.
        here.setTime(System.currentTimeMillis());
        // The same GPS fix goes into the manager that AppUtils returns and into the activity's
        // location service, so whichever one the app asks reports it.
        for (LocationManager manager : new LocationManager[] {AppUtils.getLocationManager(main), (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)}) {
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        Fragment nearby = tab(main, 4);

        // Each row's fields are joined with " | "; here they are name, distance and favourite
        // state.
        assertEquals("Golden Harbour (Central) | 0 m | Favourite", rows(nearby).get(0));
    }
}
