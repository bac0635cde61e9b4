/*
 * Checks the marketplace tab. marketTabs finds the fragment in the main container, takes its two
 * child fragments, and waits until both lists show rows, so every test reads loaded lists. One
 * test compares the rows with the server's seeded cards and passes; the other favourites a pass
 * from its row and then undoes it.
 */
package com.dramenex.koc.coupon.fragment;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.list;
import static com.dramenex.koc.Await.openTab;
import static com.dramenex.koc.Await.rowView;
import static com.dramenex.koc.Await.rows;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.StubServer;

/** The marketplace tab of the main screen (J23, J24). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponFragmentTest {

    /** The marketplace's two tabs, member cards (CouponT1Fragment) then limited promotions, loaded. */
    public static List<Fragment> marketTabs(MainActivity main) {
        Fragment market = main.getSupportFragmentManager().findFragmentById(R.id.mainfragment);
        // The child fragment order is relied on: index 0 is the card list and index 1 the pass
        // list.
        List<Fragment> tabs = market.getChildFragmentManager().getFragments();
        // Each list loads through its own request, so the wait covers both lists before the tabs
        // are returned.
        until(() -> rows(list(tabs.get(0).getView())).size() > 0 && rows(list(tabs.get(1).getView())).size() > 0);
        return tabs;
    }

    @Test
    public void j23MarketplaceListsTheServersMemberCardsAndPasses() {
        Await.signIn();
        List<Fragment> tabs = marketTabs(openTab(R.id.mRlMarketPlace));
        assertTrue(tabs.get(0) instanceof CouponT1Fragment);
        List<String> cards = rows(list(tabs.get(0).getView()));
        assertEquals(2, cards.size());
        // Only the start of the row is compared, so fields after the EP price may vary.
        assertTrue(cards.get(0), cards.get(0).startsWith("Golden Harbour (Central) | 15% off | Favourite | Terms | 200 HKD | 170 EP"));
        // the passes on sale: not the sold-out, past or blocked ones
        List<String> passes = rows(list(tabs.get(1).getView()));
        assertEquals(3, passes.size());
        assertTrue(passes.get(1), passes.get(1).startsWith("Sakura Tei | 30% off"));
    }

    @Test
    public void j24FavouriteAndUnfavouriteAPassFromItsRow() {
        StubServer.Hooks server = Await.signIn();
        ListView passes = list(marketTabs(openTab(R.id.mRlMarketPlace)).get(1).getView());
        // row 0: the afternoon tea at Golden Harbour, not a favourite; the heart changes once the server has answered
        rowView(passes, 0).findViewById(R.id.mIvCollection).performClick();
        until(() -> rowView(passes, 0).findViewById(R.id.mIvCollection).isSelected());
        // Once the heart is on, the server's favCoupons must hold the entry; the second click must
        // take the entry out again and turn the heart off.
        assertTrue(server.member(MEMBER).optJSONArray("favCoupons").toString().contains("1E5B7A9C3D2F4E6A8B0C1D2E3F4A5B6C"));
        rowView(passes, 0).findViewById(R.id.mIvCollection).performClick();
        until(() -> !rowView(passes, 0).findViewById(R.id.mIvCollection).isSelected());
        assertFalse(server.member(MEMBER).optJSONArray("favCoupons").toString().contains("1E5B7A9C3D2F4E6A8B0C1D2E3F4A5B6C"));
    }
}
