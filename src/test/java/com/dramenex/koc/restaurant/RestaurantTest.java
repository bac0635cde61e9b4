package com.dramenex.koc.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.MainActivityTest;
import com.dramenex.koc.R;
import com.dramenex.koc.ewallet.WalletTests;
import com.dramenex.koc.home.fragment.HomeFragmentTest;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {

    /** The restaurant tab of a freshly launched main screen (the launcher has synced the pickers' data). */
    public static RestaurantSearchFragment searchTab() throws Exception {
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.mRlRestaurant).performClick();
        WalletTests.idle();
        return (RestaurantSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainfragment);
    }

    /** Opens a picker of the search form and returns its dialog fragment. */
    static DialogFragment picker(RestaurantSearchFragment form, int row, String tag) {
        form.getView().findViewById(row).performClick();
        WalletTests.idle();
        return (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps "Search" and returns the result list once it is shown. */
    public static ListView search(RestaurantSearchFragment form) throws Exception {
        form.getView().findViewById(R.id.TvFmRestaurantSearchNow).performClick();
        WalletTests.waitFor(() -> form.getFragmentManager().findFragmentByTag("RestaurantListFragment") != null);
        WalletTests.idle();
        return results(form);
    }

    /** The restaurant names of a result list. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (String row : WalletTests.rows(list)) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    public static ListView results(RestaurantSearchFragment form) {
        View list = form.getFragmentManager().findFragmentByTag("RestaurantListFragment").getView();
        return ((PullToRefreshListView) list.findViewById(R.id.LvRestaurantsList)).getRefreshableView();
    }

    /** J16: the pickers offer the synced cuisines, areas and price ranges; a search by them and "not full" finds the matching restaurant. */
    @Test
    public void j16_searchByNameCuisineAreaPriceNotFull() throws Exception {
        WalletTests.loginSeedMember();
        RestaurantSearchFragment form = searchTab();
        View root = form.getView();

        DialogFragment cuisines = picker(form, R.id.LlFmRestaurantDishes, "RestaturantSearchCuisineDialogFragment");
        ListView cuisineList = cuisines.getView().findViewById(R.id.LvFmDialogRestaurantSearchCuisine);
        assertEquals("[All, Cantonese, Japanese, Italian, Thai]", WalletTests.rows(cuisineList).toString());
        cuisineList.performItemClick(null, 2, 0);

        DialogFragment areas = picker(form, R.id.LlFmRestaurantAreas, "RestaturantSearchAreaDialogFragment");
        ExpandableListView areaList = areas.getView().findViewById(R.id.ExLvFmDialogRestaurantSearchArea);
        assertEquals(3, areaList.getExpandableListAdapter().getGroupCount());
        areaList.performItemClick(null, 1, 0);
        assertEquals("Central", ((TextView) areaList.getExpandableListAdapter().getChildView(1, 1, false, null, areaList)
                .findViewById(R.id.TvFmDialogRestaurantSearchSubArea)).getText().toString());
        areaList.performItemClick(null, 3, 0);

        DialogFragment prices = picker(form, R.id.LlFmRestaurantPrice, "RestaturantSearchPriceDialogFragment");
        ListView priceList = prices.getView().findViewById(R.id.LvFmDialogRestaurantSearchCuisine);
        assertEquals("[All, Below HKD 100, HKD 100-300, Above HKD 300]", WalletTests.rows(priceList).toString());
        priceList.performItemClick(null, 3, 0);

        assertEquals("Japanese", text(root, R.id.TvFmRestaurantDishes));
        assertEquals("Hong Kong Island - Central", text(root, R.id.TvFmRestaurantAreas));
        assertEquals("Above HKD 300", text(root, R.id.TvFmRestaurantPrice));
        root.findViewById(R.id.ImgFmRestaurantPosition).performClick();
        ((EditText) root.findViewById(R.id.EdtFmrestaurantName)).setText(" sakura ");

        ListView found = search(form);
        assertEquals("[Sakura Tei]", names(found).toString());
        ViewGroup chips = form.getFragmentManager().findFragmentByTag("RestaurantListFragment").getView().findViewById(R.id.HeadViewLayout);
        assertEquals(View.GONE, chips.getChildAt(0).getVisibility());
        assertEquals("All restaurants | sakura | Japanese | Hong Kong Island - Central | Above HKD 300 | Not full", WalletTests.texts(chips));
    }

    /** J17: the results page on pull-up, and removing a condition chip searches again without it. */
    @Test
    public void j17_pageAndRefineResults() throws Exception {
        WalletTests.loginSeedMember().copy("54955BC61BFD41D976783924A09608D0", 10);
        RestaurantSearchFragment form = searchTab();
        DialogFragment cuisines = picker(form, R.id.LlFmRestaurantDishes, "RestaturantSearchCuisineDialogFragment");
        ((ListView) cuisines.getView().findViewById(R.id.LvFmDialogRestaurantSearchCuisine)).performItemClick(null, 1, 0);

        ListView found = search(form);
        assertEquals(10, names(found).size());
        HomeFragmentTest.pullUp(found);
        WalletTests.waitFor(() -> names(found).size() == 12);
        assertTrue(names(found).contains("Golden Harbour (Tsim Sha Tsui)"));

        ViewGroup chips = form.getFragmentManager().findFragmentByTag("RestaurantListFragment").getView().findViewById(R.id.HeadViewLayout);
        assertEquals("Cantonese", WalletTests.texts(chips.getChildAt(1)));
        chips.getChildAt(1).findViewById(R.id.HeadItemButton).performClick();
        WalletTests.waitFor(() -> names(found).contains("Sakura Tei"));
        assertEquals(10, names(found).size());
        assertEquals("All restaurants", WalletTests.texts(chips));
        assertEquals(View.VISIBLE, chips.getChildAt(0).getVisibility());
    }
}
