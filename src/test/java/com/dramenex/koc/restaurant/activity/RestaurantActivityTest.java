/*
 * Covers the restaurant detail screen: details and coupons, photos, map, calling and favouriting.
 * `open` runs an unfiltered search, clicks a result and builds the detail activity from the
 * captured intent, keeping `main`, `form` and `opened` so that tests can hand the detail's result
 * back to the main screen and its list. `open` must therefore run before those fields are used.
 * `tapRefused` shows that a failed favourite leaves the heart unchanged.
 */
package com.dramenex.koc.restaurant.activity;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.signIn;
import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.coupon.BuyOffPeakPassActivity;
import com.dramenex.koc.ewallet.fragment.EWalletFragment;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.restaurant.RestaurantSearchFragment;
import com.dramenex.koc.restaurant.RestaurantTest;
import com.dramenex.koc.utils.UserSession;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RestaurantActivityTest {
    /**
     * Set by open() and read by tests that pass the detail's result back.
     */
    private MainActivity main;
    private RestaurantSearchFragment form;
    private Intent opened;

    /** The restaurant screen opened from row `index` of an unfiltered search (seed order), once its details are shown. */
    private RestaurantActivity open(int index) {
        form = RestaurantTest.searchTab();
        main = (MainActivity) form.getActivity();
        // The click position is index + 1, because position 0 of the list comes before the first
        // result row.
        RestaurantTest.search(form).performItemClick(null, index + 1, 0);
        // Kept so that a test can deliver the detail's result against the same intent.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        // The started activity is not launched automatically, so it is built from the captured
        // intent.
        RestaurantActivity detail = Robolectric.buildActivity(RestaurantActivity.class, opened).setup().get();
        // The phone and the coupons load on their own, so the wait covers both.
        until(() -> text(detail, R.id.TvRestaurantDetailDataPhone).length() > 0 && coupons(detail).getCount() > 0);
        return detail;
    }

    /** Taps a heart while the session is stale, so the server refuses it. */
    private void tapRefused(View heart) {
        UserInfo user = UserSession.loadUserInfo(main);
        String token = user.getToken();
        // The count taken before the tap lets the wait detect the new toast.
        int toasts = ShadowToast.shownToastCount();
        user.setToken("stale");
        heart.performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Favourite failed", ShadowToast.getTextOfLatestToast());
        // The real token is restored, so later taps are accepted.
        user.setToken(token);
    }

    static ListView coupons(RestaurantActivity detail) {
        return detail.findViewById(R.id.LvRestaurantsDetailCoupon);
    }

    /** J18: the screen shows the restaurant and its coupons; an off-peak coupon opens its buy screen. */
    @Test
    public void j18_detailWithCouponsOpensBuyScreen() {
        signIn();
        RestaurantActivity detail = open(0);
        assertEquals("Golden Harbour (Central)", text(detail, R.id.TvRestaurantName));
        assertEquals("1 Queen's Road Central, Hong Kong", text(detail, R.id.TvRestaurantDetailDataLocation));
        assertEquals("11:00 AM-10:00 PM", text(detail, R.id.TvRestaurantDetailDataHours));
        assertEquals("Har gow, roast goose", text(detail, R.id.TvRestaurantDetailDataSpecialty));
        ListView list = coupons(detail);
        assertEquals(3, list.getCount());
        int pass = 0;
        // Finds the position of the first coupon of type "1", the off-peak coupon; the loop
        // assumes one exists among the 3.
        while (!"1".equals(((Coupon) list.getAdapter().getItem(pass)).getCouponType())) {
            pass++;
        }
        list.performItemClick(null, pass, 0);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Skips other started activities until the one with request code 30003; the one-element
        // array lets the lambda keep the match.
        until(() -> (started[0] = shadowOf(detail).getNextStartedActivityForResult()) != null && started[0].requestCode == 30003);
        ShadowActivity.IntentForResult buy = started[0];
        assertEquals(BuyOffPeakPassActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals("1E5B7A9C3D2F4E6A8B0C1D2E3F4A5B6C", ((Coupon) buy.intent.getParcelableExtra("ClsCoupon")).getCouponId());

        // A purchase that ends with "go to e-wallet" (1012) passes through this screen to the main screen's e-wallet tab.
        Intent done = new Intent().putExtra("BuySuccessfullyDialog", 0);
        // Result 1012 ("go to e-wallet") makes the detail finish with that same code.
        shadowOf(detail).receiveResult(buy.intent, 1012, done);
        assertTrue(detail.isFinishing());
        assertEquals(1012, shadowOf(detail).getResultCode());
        // Passing the detail's result on to the main screen switches it to the e-wallet tab.
        shadowOf(main).receiveResult(opened, 1012, shadowOf(detail).getResultIntent());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment) instanceof EWalletFragment);
    }

    /** J19: a banner photo opens the photos full screen, paged with prev/next that stop at the ends. */
    @Test
    public void j19_photosFullScreen() {
        signIn();
        RestaurantActivity detail = open(0);
        ViewGroup banner = detail.findViewById(R.id.VpRestaurantDetailDataBanner);
        // The banner fills in later, so the test waits for its first page.
        until(() -> banner.getChildCount() > 0);
        ((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
        RestaurantDetailDataPhotoActivity photos = started(detail, RestaurantDetailDataPhotoActivity.class);
        // Shows current and total as "1 / 2".
        assertEquals("1 / 2", text(photos, R.id.TvActRestauActrantDetailDataPhotoPrev) + " / " + text(photos, R.id.TvActRestauActrantDetailDataPhotoNext));
        // Next is tapped twice; the second tap at the last photo leaves it at 2.
        for (int id : new int[] {R.id.ImgActRestauActrantDetailDataPhotoNext, R.id.ImgActRestauActrantDetailDataPhotoNext}) {
            photos.findViewById(id).performClick();
        }
        assertEquals("2", text(photos, R.id.TvActRestauActrantDetailDataPhotoPrev));
        photos.findViewById(R.id.ImgActRestauActrantDetailDataPhotoPrev).performClick();
        assertEquals("1", text(photos, R.id.TvActRestauActrantDetailDataPhotoPrev));
        photos.findViewById(R.id.ImgActRestauActrantDetailDataPhotoClosed).performClick();
        assertTrue(photos.isFinishing());
    }

    /** J20: the address row opens the map with a marker on the restaurant. */
    @Test
    public void j20_restaurantOnMap() {
        signIn();
        // Granted before the screen opens, so the map can enable my location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RestaurantActivity detail = open(0);
        detail.findViewById(R.id.LLRestaurantDetailDataLocation).performClick();
        FragmentActivity map = started(detail, RestaurantDetailDataMapActivity.class);
        assertEquals("Map", text(map, R.id.tvTitle_titleDefault));
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.LLActRestaurantDetailDataMap)).getMapAsync(m -> shown[0] = m);
        assertEquals(22.2819, shown[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(114.1582, shown[0].getCameraPosition().target.longitude, 1e-6);
        // Zoom must be exactly 14.
        assertEquals(14f, shown[0].getCameraPosition().zoom, 0f);
        assertTrue(shown[0].isMyLocationEnabled());
    }

    /** J21: the phone row asks "Call ...?" and Confirm dials the restaurant with a ready SIM (no subscriber id). */
    @Test
    public void j21_callRestaurant() {
        signIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Call and phone-state permissions and a ready SIM are set before opening, so Confirm can
        // dial.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        RestaurantActivity detail = open(0);
        detail.findViewById(R.id.LLRestaurantDetailDataPhone).performClick();
        idle();
        Fragment data = detail.getSupportFragmentManager().findFragmentByTag("RestDtlDataFragment");
        // The dialog belongs to the data fragment's child manager.
        View ask = ((CallPhoneDialogFragment) data.getChildFragmentManager().findFragmentByTag(CallPhoneDialogFragment.TAG)).getView();
        assertEquals("Call 85221234567", Await.texts(ask.findViewById(R.id.TvMessage)));
        ask.findViewById(R.id.TvConfirm).performClick();
        // Confirm places the call with ACTION_CALL and the restaurant's number.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:85221234567", call.getDataString());
    }

    /** J22: the heart favourites the restaurant on the server, and Back hands the change to the search list. */
    @Test
    public void j22_favouriteRestaurant() {
        StubServer.Hooks server = signIn();
        // Index 2 in seed order is Sakura Tei.
        RestaurantActivity detail = open(2);
        assertEquals("Sakura Tei", text(detail, R.id.TvRestaurantName));
        View heart = detail.findViewById(R.id.IvCollection);
        assertFalse(heart.isSelected());
        // A refused tap must not flip the heart, or the next tap would remove the favourite.
        tapRefused(heart); // changes nothing: the next tap still adds
        heart.performClick();
        until(heart::isSelected);
        assertTrue(server.member(MEMBER).optJSONArray("favNetworks").toString().contains("7B2E4D3C0A9F58B1C6D5E4F3A2B1C098"));

        // Back finishes with a result that carries the favourite flag.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
        Intent result = shadowOf(detail).getResultIntent();
        assertTrue(result.getBooleanExtra("IsFavorite", false));
        // Hands that result to the main screen so the search list can update.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
        ListView found = RestaurantTest.results(form);
        // Adapter position 3 is the row that was opened (index 2 + 1), now marked as a favourite.
        assertTrue(found.getAdapter().getView(3, null, found).findViewById(R.id.ImgRestaurantFavorite).isSelected());

        // a list row's heart the same way
        View rowHeart = Await.rowView(found, 1).findViewById(R.id.ImgRestaurantFavorite);
        tapRefused(rowHeart);
        rowHeart.performClick();
        until(() -> server.member(MEMBER).optJSONArray("favNetworks").toString().contains("6A1F3C2B9D8E47A0B5C4D3E2F1A09B87"));
        // Lets the pending work finish before the heart's state is read.
        Await.settle();
        assertTrue(rowHeart.isSelected());
    }
}
