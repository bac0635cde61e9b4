/*
 * Exercises an off-peak pass from the marketplace's second tab. openPass clicks a row, picks up
 * the started detail activity and waits for its data. The tests then check the restaurant shown,
 * favourite the pass, open its map, and buy it with EP. The buy screen's results are passed back
 * by hand, from buy to detail and then from detail to main, before the wallet is read. One test
 * checks the discount title formatter directly.
 */
package com.dramenex.koc.coupon;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.list;
import static com.dramenex.koc.Await.next;
import static com.dramenex.koc.Await.openTab;
import static com.dramenex.koc.Await.returnResult;
import static com.dramenex.koc.Await.rowView;
import static com.dramenex.koc.Await.rows;
import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.until;
import static com.dramenex.koc.coupon.fragment.CouponFragmentTest.marketTabs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.ewallet.fragment.EWalletFragmentTest;
import com.dramenex.koc.adapter.view.BuySuccessDialog;
import com.dramenex.koc.restaurant.activity.RestaurantDetailDataMapActivity;
import com.dramenex.koc.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** An off-peak pass opened from the marketplace (J25) and bought (J26). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OffPeakPassDetailActivityTest {

    /** The detail of the pass on sale in row `row` (0: afternoon tea at Golden Harbour, 1: late lunch at Sakura Tei). */
    static OffPeakPassDetailActivity openPass(MainActivity main, int row) {
        ListView passes = list(marketTabs(main).get(1).getView());
        // The position passed is one more than the row index, which is how this list numbers its
        // rows; row 0 is clicked at position 1.
        passes.performItemClick(rowView(passes, row), row + 1, 0);
        OffPeakPassDetailActivity detail = started(main, OffPeakPassDetailActivity.class);
        // The detail fills in only after its request returns, so an empty name means it has not
        // loaded yet.
        until(() -> text(detail, R.id.TvRestaurantName).length() > 0);
        return detail;
    }

    @Test
    public void j25PassDetailShowsTheRestaurantAndFavouritesAndMapsIt() {
        StubServer.Hooks server = Await.signIn();
        OffPeakPassDetailActivity detail = openPass(openTab(R.id.mRlMarketPlace), 0);
        assertEquals("Golden Harbour (Central)", text(detail, R.id.TvRestaurantName));
        assertEquals("20% off", text(detail, R.id.mTvSellOff));
        assertEquals("1 Queen's Road Central, Hong Kong", text(detail, R.id.TvRestaurantDetailDataLocation));
        assertEquals("85221234567", text(detail, R.id.TvRestaurantDetailDataPhone));

        detail.findViewById(R.id.IvCollection).performClick();
        // The heart click is checked on the server side only, by waiting until the member's
        // favCoupons array holds the expected entry.
        until(() -> server.member(MEMBER).optJSONArray("favCoupons").toString().contains("1E5B7A9C3D2F4E6A8B0C1D2E3F4A5B6C"));

        // Location permission is granted first so that the location click opens the map activity.
        // The latitude in its intent is compared within 1e-6.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        detail.findViewById(R.id.LLRestaurantDetailDataLocation).performClick();
        assertEquals(22.2819, next(detail, RestaurantDetailDataMapActivity.class).getDoubleExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LATITUDE", 0), 1e-6);
    }

    @Test
    public void aDiscountRateIsShownWithoutLosingAPercent() {
        // A rate of 0.57 must read 57 rather than one percent less. Both overloads, the second
        // given an empty string, must produce the same title.
        assertEquals("57 discount Limited-time coupon", AppUtils.formatDiscountTitle(RuntimeEnvironment.getApplication(), 0.57));
        assertEquals("57 discount Limited-time coupon", AppUtils.formatDiscountTitle(RuntimeEnvironment.getApplication(), 0.57, ""));
    }

    @Test
    public void j26BuyAPassWithEpThenSeeItInTheWallet() {
        StubServer.Hooks server = Await.signIn();
        MainActivity main = openTab(R.id.mRlMarketPlace);
        // the member's pass for it is used, so the late lunch can be bought again
        OffPeakPassDetailActivity detail = openPass(main, 1);
        detail.findViewById(R.id.TvBuyCounpon).performClick();
        BuyOffPeakPassActivity buy = started(detail, BuyOffPeakPassActivity.class);
        // 100 HKD at 30% off costs 70 EP of the 470 the member has
        assertEquals("EP 70.00", text(buy, R.id.TvTotalEP));
        assertEquals("EP 470.00", text(buy, R.id.TvYourEatpoints));
        buy.findViewById(R.id.TvBuyCounpon).performClick();
        // The success dialog appears only once the server has answered the purchase; its
        // go-to-wallet button ends the buy flow.
        until(() -> ShadowDialog.getLatestDialog() instanceof BuySuccessDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvGotoEWallet).performClick();
        // The started activities were built by the test, so their results are delivered by hand,
        // innermost first: buy to detail, then detail to main.
        returnResult(detail, buy);
        returnResult(main, detail);

        // Balances are kept in hundredths: 470.00 EP is 47000 and the 70 EP price is 7000, which
        // leaves 40000.
        assertEquals(47000 - 7000, server.balance(MEMBER));
        // The purchase adds one pass and one EP history entry, taking passes to 3 and the EP
        // history to 4.
        assertEquals(3, server.member(MEMBER).optJSONArray("passes").length());
        assertEquals(4, server.member(MEMBER).optJSONArray("ep").length());
        // the wallet opens on the passes tab, which lists the new pass
        ListView passes = EWalletFragmentTest.tabList(main, 1);
        // The list refills from the server, so the test waits for the third row rather than
        // reading it at once.
        until(() -> rows(passes).size() == 3);
    }
}
