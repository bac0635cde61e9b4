package com.dramenex.koc.coupon;

import static com.dramenex.koc.coupon.fragment.CouponFragmentTest.list;
import static com.dramenex.koc.coupon.fragment.CouponFragmentTest.marketTabs;
import static com.dramenex.koc.ewallet.WalletTests.MEMBER;
import static com.dramenex.koc.ewallet.WalletTests.rowView;
import static com.dramenex.koc.ewallet.WalletTests.rows;
import static com.dramenex.koc.ewallet.WalletTests.started;
import static com.dramenex.koc.ewallet.WalletTests.text;
import static com.dramenex.koc.ewallet.WalletTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.view.BuySuccessDialog;
import com.dramenex.koc.ewallet.WalletTests;
import com.dramenex.koc.ewallet.fragment.EWalletFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** A member card opened from the marketplace (J27) and bought by quantity (J28). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RestaurantMemberCardDetailActivityTest {

    /** The detail of the first card on sale (Golden Harbour, HKD 200 at 15% off), opened from its row. */
    static RestaurantMemberCardDetailActivity openFirstCard(MainActivity main) throws Exception {
        ListView cards = list(marketTabs(main).get(0));
        cards.performItemClick(rowView(cards, 0), 1, 0);
        RestaurantMemberCardDetailActivity detail = started(main, RestaurantMemberCardDetailActivity.class);
        waitFor(() -> ((ListView) detail.findViewById(R.id.mListView)).getAdapter() != null);
        return detail;
    }

    /** The buy screen of the card, reached through the detail's Buy button. */
    static BuyRestaurantMemberCardActivity buy(RestaurantMemberCardDetailActivity detail) throws Exception {
        detail.findViewById(R.id.mBtnBuy).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return started(detail, BuyRestaurantMemberCardActivity.class);
    }

    @Test
    public void j27CardDetailShowsTheCardAndItsBranches() throws Exception {
        WalletTests.loginSeedMember();
        RestaurantMemberCardDetailActivity detail = openFirstCard(WalletTests.openTab(R.id.mRlMarketPlace));
        assertEquals("Golden Harbour (Central)", text(detail, R.id.mTvName));
        assertEquals("15% off", text(detail, R.id.mTvSellOff));
        assertEquals("365 days, EP price 170 ", text(detail, R.id.mTvDayEp));
        assertEquals("Cantonese dim sum and seafood since 1988.", text(detail, R.id.mTvContent));
        List<String> branches = rows((ListView) detail.findViewById(R.id.mListView));
        assertEquals(2, branches.size());
        assertTrue(branches.get(1), branches.get(1).startsWith("Golden Harbour (Tsim Sha Tsui) | 18 Canton Road, Kowloon"));
    }

    @Test
    public void j28BuyTwoCardsWithEpThenSeeThemInTheWallet() throws Exception {
        StubServer.Hooks server = WalletTests.loginSeedMember();
        MainActivity main = WalletTests.openTab(R.id.mRlMarketPlace);
        RestaurantMemberCardDetailActivity detail = openFirstCard(main);
        BuyRestaurantMemberCardActivity buy = buy(detail);
        ((EditText) buy.findViewById(R.id.mEtBuyCardAmount)).setText("2");
        assertEquals("EP 340.00", text(buy, R.id.mTvTotalEP));
        buy.findViewById(R.id.TvBuy).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BuySuccessDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvGotoEWallet).performClick();
        WalletTests.returnResult(detail, buy);
        WalletTests.returnResult(main, detail);

        assertEquals(47000 - 34000, server.balance(MEMBER));
        // the wallet opens on My member cards, with the new card; the EP history has the purchase
        ListView cards = EWalletFragmentTest.tabList(main, 0);
        waitFor(() -> rows(cards).size() == 2);
        assertTrue(rows(cards).get(1), rows(cards).get(1).startsWith("Golden Harbour Group | 400.00"));
        ListView history = EWalletFragmentTest.tabList(main, 3);
        waitFor(() -> rows(history).size() == 4);
        assertTrue(rows(history).get(0), rows(history).get(0).endsWith("| -340.00"));
    }

    @Test
    public void cardQuantityMustBeGivenAndWithinTheBalance() throws Exception {
        WalletTests.loginSeedMember();
        BuyRestaurantMemberCardActivity buy = buy(openFirstCard(WalletTests.openTab(R.id.mRlMarketPlace)));
        EditText quantity = buy.findViewById(R.id.mEtBuyCardAmount);
        quantity.setText("");
        buy.findViewById(R.id.TvBuy).performClick();
        WalletTests.idle();
        assertEquals("Please enter how many you want to buy", ShadowToast.getTextOfLatestToast());
        assertEquals("1", quantity.getText().toString());
        // 3 cards cost 510 EP; the member has 470
        quantity.setText("3");
        buy.findViewById(R.id.TvBuy).performClick();
        waitFor(() -> WalletTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your EP balance is not enough"));
    }

    @Test
    public void aPushedCardIsLoadedByItsId() throws Exception {
        WalletTests.loginSeedMember();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CouponID", "5C9FBE3A7B6D8CAE2F4A5B6C7D8E9FA0").putExtra("MessageType", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        RestaurantMemberCardDetailActivity detail = started(main, RestaurantMemberCardDetailActivity.class);
        waitFor(() -> text(detail, R.id.mTvName).length() > 0);
        assertEquals("Pasta Bella", text(detail, R.id.mTvName));
        assertEquals("10% off", text(detail, R.id.mTvSellOff));
    }
}
