/*
 * Tests the e-wallet tab. Its header shows the greeting and the EP balance, and a view pager holds
 * four pages (cards, passes, favourites, history) that page() switches to and returns. Several
 * tests first change server state, by marking a top-up order paid or removing a favourite, and
 * then wait for the lists to reflect it. The last two tests check history rows for an unknown
 * transaction type, and the refusals for a bad top-up amount and a bad QR text.
 */
package com.dramenex.koc.ewallet.fragment;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.closeMessage;
import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.list;
import static com.dramenex.koc.Await.message;
import static com.dramenex.koc.Await.openTab;
import static com.dramenex.koc.Await.rowView;
import static com.dramenex.koc.Await.rows;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.texts;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.view.EDollarTransactionView;
import com.dramenex.koc.adapter.view.MemberTranHistoryItemView;
import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.koc.payment.TopUpActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

/** The e-wallet tab of the main screen: balance and its four pages (J29, J33-J36). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EWalletFragmentTest {

    /** The e-wallet's page `tab` (0 cards, 1 passes, 2 favourites, 3 history), shown. */
    public static Fragment page(MainActivity main, int tab) {
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.mainfragment);
        ViewPager pager = wallet.getView().findViewById(R.id.mViewPager);
        // Setting the item does not build the page on its own; idling lets the pager create it
        // before it is fetched.
        pager.setCurrentItem(tab);
        idle();
        // The page is fetched through the adapter's instantiateItem at the same position the pager
        // now shows.
        return (Fragment) pager.getAdapter().instantiateItem(pager, tab);
    }

    /** The list shown on page `tab`. */
    public static ListView tabList(MainActivity main, int tab) {
        return list(page(main, tab).getView());
    }

    @Test
    public void j29BalanceAndGreetingThenRefresh() throws Exception {
        StubServer.Hooks server = Await.signIn();
        MainActivity main = openTab(R.id.mRleWallet);
        // The header becomes visible once the member's data has loaded, so the texts are read only
        // after that.
        until(() -> main.findViewById(R.id.llFgEWalletHead).getVisibility() == View.VISIBLE);
        assertEquals("Hello, Tai Man!", text(main, R.id.tvGreetings_fragmentWallet));
        assertEquals("470.00", text(main, R.id.tvERCount_fragmentWallet));
        // a top-up of 50 paid through the billing stand-in, then the refresh icon
        TopUpActivityTest.post("http://app1.payserver.example:18282/rechargeEP/createOrder", "memberId=" + MEMBER + "&amount=50&currency=HKD");
        // The order is created over HTTP and then marked paid through the server hooks. The app
        // shows 470.00 plus 50, or 520.00, only after the refresh icon reloads the balance.
        server.markTopUpPaid(server.lastTopUpOrder(MEMBER));
        main.findViewById(R.id.imgLayoutRefreshTitleBar).performClick();
        until(() -> text(main, R.id.tvERCount_fragmentWallet).equals("520.00"));
    }

    @Test
    public void j33MyMemberCards() {
        Await.signIn();
        ListView cards = tabList(openTab(R.id.mRleWallet), 0);
        until(() -> rows(cards).size() == 1);
        // The member starts with one card, and only the start of its row is compared.
        assertTrue(rows(cards).get(0), rows(cards).get(0).startsWith("Golden Harbour Group | 150.00 | "));
    }

    @Test
    public void j34MyOffPeakPassesWithTheirStatus() {
        Await.signIn();
        ListView passes = tabList(openTab(R.id.mRleWallet), 1);
        until(() -> rows(passes).size() == 2);
        // The first pass is valid and its middle field may be anything; the second has already
        // been used.
        assertTrue(rows(passes).get(0), rows(passes).get(0).matches("Golden Harbour \\(Central\\) \\| 200.00 \\| .* \\| Valid \\| Terms"));
        assertTrue(rows(passes).get(1), rows(passes).get(1).endsWith("| Used | Terms"));
    }

    @Test
    public void j35FavouriteCardsPassesAndRestaurants() {
        StubServer.Hooks server = Await.signIn();
        MainActivity main = openTab(R.id.mRleWallet);
        Fragment collect = page(main, 2);
        // The favourites page opens on its card list, which holds one favourited card.
        until(() -> rows(list(collect.getView())).size() == 1);
        assertTrue(rows(list(collect.getView())).get(0).startsWith("Golden Harbour (Central) | 15% off"));

        // Each filter button changes what the same page lists, so the list is looked up again
        // after each click.
        collect.getView().findViewById(R.id.TvLimited_fragmentCollect).performClick();
        idle();
        ListView limited = list(collect.getView());
        until(() -> rows(limited).size() == 1);
        assertTrue(rows(limited).get(0), rows(limited).get(0).startsWith("Sakura Tei | 30% off"));
        // unfavourite from the row: confirm, then the row goes
        rowView(limited, 0).findViewById(R.id.mIvCollection).performClick();
        // Unfavouriting asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> rows(limited).isEmpty());
        // After the pass is removed, only one entry remains in the member's favCoupons.
        assertEquals("[\"0DDAAE46DB03DB5F64C556E524F645FB\"]", server.member(MEMBER).optJSONArray("favCoupons").toString());

        collect.getView().findViewById(R.id.TvRestaurant_fragmentCollect).performClick();
        idle();
        ListView restaurants = list(collect.getView());
        until(() -> rows(restaurants).size() == 1);
        assertTrue(rows(restaurants).get(0), rows(restaurants).get(0).startsWith("Golden Harbour (Central)"));
    }

    @Test
    public void j36EpAndTpHistory() throws Exception {
        StubServer.Hooks server = Await.signIn();
        // The 88.80 top-up is paid before the wallet opens, so the history loads with it as the
        // newest row.
        TopUpActivityTest.post("http://app1.payserver.example:18282/rechargeEP/createOrder", "memberId=" + MEMBER + "&amount=88.80&currency=HKD");
        server.markTopUpPaid(server.lastTopUpOrder(MEMBER));
        Fragment history = page(openTab(R.id.mRleWallet), 3);
        until(() -> rows(list(history.getView())).size() == 4);
        List<String> ep = rows(list(history.getView()));
        // The four rows are newest first: the 88.80 top-up, then a 160.00 purchase, and at index 3
        // an 800.00 credit.
        assertTrue(ep.get(0), ep.get(0).endsWith("| +88.80"));
        assertTrue(ep.get(1), ep.get(1).matches("Purchase \\| EP\\d+ \\| .* \\| -160.00"));
        assertTrue(ep.get(3), ep.get(3).endsWith("| +800.00"));

        // The cart button switches the same page to TP history, which has three rows.
        history.getView().findViewById(R.id.tvCart_fragmentWalletHistory).performClick();
        idle();
        until(() -> rows(list(history.getView())).size() == 3);
        List<String> tp = rows(list(history.getView()));
        // The row gives the type, the amount, an id starting with TP, a time, and the card's group
        // and branch.
        assertTrue(tp.get(1), tp.get(1).matches("Payment \\| Member card \\| -50.00 \\| TP\\d+ \\| .* \\| Golden Harbour Group · Golden Harbour \\(Central\\).*"));
    }

    @Test
    public void aHistoryRowOfAnUnknownTransactionTypeStillShowsItsAmountAndTime() throws Exception {
        // An unknown type code checks that both row views fall back instead of failing. Credit is
        // in hundredths, so 1250 shows as +12.50.
        JSONObject unknown = new JSONObject().put("transactionId", "X1").put("transactionType", "ZZ_0200_99")
                .put("credit", 1250).put("transactionDate", System.currentTimeMillis());
        EDollarTransactionView ep = new EDollarTransactionView(RuntimeEnvironment.getApplication());
        ep.setData(new EPTransaction(unknown));
        // The EP row shows the id, then a date beginning with a four-digit year, then the amount;
        // the TP row starts with the amount.
        assertTrue(texts(ep), texts(ep).matches("X1 \\| \\d{4}-.* \\| \\+12.50"));
        MemberTranHistoryItemView tp = new MemberTranHistoryItemView(RuntimeEnvironment.getApplication());
        tp.setData(new TPTransaction(unknown));
        assertTrue(texts(tp), texts(tp).startsWith("+12.50 | X1 | "));
    }

    @Test
    public void anEmptyTopUpAmountAndAQrTextThatIsNoOrderNumberAreRefused() {
        Await.signIn();
        MainActivity main = openTab(R.id.mRleWallet);
        main.findViewById(R.id.imgAdd_fragmentWallet).performClick();
        idle();
        Dialog amount = ShadowDialog.getLatestDialog();
        // Submitting with no amount must be refused.
        amount.findViewById(R.id.btnDlgEWalletPaypalSubimt).performClick();
        assertEquals("Please enter an amount", message());
        closeMessage();
        ((EditText) amount.findViewById(R.id.edtDlgEWalletPaypalAmount)).setText(".");
        amount.findViewById(R.id.btnDlgEWalletPaypalSubimt).performClick();
        assertEquals("Please enter an amount", message());

        main.findViewById(R.id.QRCode_img_pay).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // The scanner is never run; its result is delivered by hand with text that is a web
        // address and not an order number.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "https://example.com/menu"));
        assertEquals("Invalid QR code", message());
        // The earlier call already took the scan intent, so null here means no further screen was
        // started after the refusal.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
