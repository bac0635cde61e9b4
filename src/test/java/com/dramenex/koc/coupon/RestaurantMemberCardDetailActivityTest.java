/*
 * Covers a member card from the marketplace's first tab. openFirstCard opens the detail of row 0
 * and waits until its branch list has an adapter. The tests then read the card's fields and
 * branches, and run the quantity checks and the purchase on the buy screen. After the purchase,
 * results are passed back by hand, and the wallet's cards and history pages are read against the
 * server's new state.
 */
package com.dramenex.koc.coupon;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.closeMessage;
import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.list;
import static com.dramenex.koc.Await.openTab;
import static com.dramenex.koc.Await.returnResult;
import static com.dramenex.koc.Await.rowView;
import static com.dramenex.koc.Await.rows;
import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.until;
import static com.dramenex.koc.coupon.fragment.CouponFragmentTest.marketTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.view.BuySuccessDialog;
import com.dramenex.koc.ewallet.fragment.EWalletFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    static RestaurantMemberCardDetailActivity openFirstCard(MainActivity main) {
        ListView cards = list(marketTabs(main).get(0).getView());
        // Position 1 selects row 0, the same one-ahead numbering the pass list uses.
        cards.performItemClick(rowView(cards, 0), 1, 0);
        RestaurantMemberCardDetailActivity detail = started(main, RestaurantMemberCardDetailActivity.class);
        // An adapter on mListView is the sign that the detail's request has been answered.
        until(() -> ((ListView) detail.findViewById(R.id.mListView)).getAdapter() != null);
        return detail;
    }

    @Test
    public void j27CardDetailShowsTheCardAndItsBranches() {
        Await.signIn();
        RestaurantMemberCardDetailActivity detail = openFirstCard(openTab(R.id.mRlMarketPlace));
        assertEquals("Golden Harbour (Central)", text(detail, R.id.mTvName));
        assertEquals("15% off", text(detail, R.id.mTvSellOff));
        // The trailing space is part of the text on screen, and equality is exact.
        assertEquals("365 days, EP price 170 ", text(detail, R.id.mTvDayEp));
        assertEquals("Cantonese dim sum and seafood since 1988.", text(detail, R.id.mTvContent));
        List<String> branches = rows((ListView) detail.findViewById(R.id.mListView));
        assertEquals(2, branches.size());
        // Only the start of the row is compared, so whatever follows the address may vary.
        assertTrue(branches.get(1), branches.get(1).startsWith("Golden Harbour (Tsim Sha Tsui) | 18 Canton Road, Kowloon"));
    }

    @Test
    public void j28BuyTwoCardsWithEpThenSeeThemInTheWallet() {
        StubServer.Hooks server = Await.signIn();
        MainActivity main = openTab(R.id.mRlMarketPlace);
        RestaurantMemberCardDetailActivity detail = openFirstCard(main);
        detail.findViewById(R.id.mBtnBuy).performClick();
        BuyRestaurantMemberCardActivity buy = started(detail, BuyRestaurantMemberCardActivity.class);
        // the quantity must be given and within the balance: 3 cards cost 510 EP; the member has 470
        EditText quantity = buy.findViewById(R.id.mEtBuyCardAmount);
        // An emptied quantity must be refused with a toast, and the field is put back to 1 instead
        // of being left blank.
        quantity.setText("");
        buy.findViewById(R.id.TvBuy).performClick();
        idle();
        assertEquals("Please enter how many you want to buy", ShadowToast.getTextOfLatestToast());
        assertEquals("1", quantity.getText().toString());
        quantity.setText("3");
        buy.findViewById(R.id.TvBuy).performClick();
        // At 170 EP each, 3 cards cost 510 EP against the member's 470, so the buy is refused with
        // a message. The message is closed before the next try.
        assertEquals("Your EP balance is not enough", until(Await::message));
        closeMessage();

        quantity.setText("2");
        // Two cards at 170 EP come to 340, and the total shows with two decimals as soon as the
        // field changes.
        assertEquals("EP 340.00", text(buy, R.id.mTvTotalEP));
        buy.findViewById(R.id.TvBuy).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof BuySuccessDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvGotoEWallet).performClick();
        // As with the pass purchase, each result is handed back by hand, buy to detail and then
        // detail to main.
        returnResult(detail, buy);
        returnResult(main, detail);

        // In hundredths, 470.00 minus 340.00 leaves 13000.
        assertEquals(47000 - 34000, server.balance(MEMBER));
        // the wallet opens on My member cards, with the new card; the EP history has the purchase
        ListView cards = EWalletFragmentTest.tabList(main, 0);
        until(() -> rows(cards).size() == 2);
        // The member already held one card, so the new one is row 1; its row reads 400.00 for the
        // two cards bought.
        assertTrue(rows(cards).get(1), rows(cards).get(1).startsWith("Golden Harbour Group | 400.00"));
        ListView history = EWalletFragmentTest.tabList(main, 3);
        until(() -> rows(history).size() == 4);
        // The purchase is the newest history entry, so it is row 0 and ends with -340.00.
        assertTrue(rows(history).get(0), rows(history).get(0).endsWith("| -340.00"));
    }
}
