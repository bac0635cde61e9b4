/*
 * Covers the restaurant search tab: its pickers, the search, paging and the condition chips. The
 * static helpers open the tab, open a picker dialog by its row and tag, run a search and read the
 * result rows. `RestaurantActivityTest` reuses them. A row's name is the text before the first " |
 * " of the row as `Await.rows` renders it.
 */
package com.dramenex.koc.restaurant;

import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.rows;
import static com.dramenex.koc.Await.signIn;
import static com.dramenex.koc.Await.texts;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.R;
import com.dramenex.koc.home.fragment.HomeFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {

    /** The restaurant tab of a freshly launched main screen (the launcher has synced the pickers' data). */
    public static RestaurantSearchFragment searchTab() {
        // The restaurant tab's fragment is the one in the main fragment container.
        return (RestaurantSearchFragment) Await.openTab(R.id.mRlRestaurant).getSupportFragmentManager().findFragmentById(R.id.mainfragment);
    }

    /** Opens a picker of the search form and returns its dialog fragment. */
    static DialogFragment picker(RestaurantSearchFragment form, int row, String tag) {
        // Clicking the row opens the picker; idle() lets its dialog fragment attach to the form's
        // child manager before the lookup by tag.
        form.getView().findViewById(row).performClick();
        idle();
        return (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Taps "Search" and returns the result list once it is shown. */
    public static ListView search(RestaurantSearchFragment form) {
        form.getView().findViewById(R.id.TvFmRestaurantSearchNow).performClick();
        // The result list is added to the activity's fragment manager, not the form's child
        // manager, so the wait polls there under its tag.
        until(() -> form.getFragmentManager().findFragmentByTag("RestaurantListFragment") != null);
        idle();
        return results(form);
    }

    /** The restaurant names of a result list. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            // Splits on the literal " | "; a row with no separator yields its whole text.
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    public static ListView results(RestaurantSearchFragment form) {
        // Assumes a search has already shown the result fragment; otherwise findFragmentByTag
        // returns null.
        return Await.list(form.getFragmentManager().findFragmentByTag("RestaurantListFragment").getView());
    }

    /** J16: the pickers offer the synced cuisines, areas and price ranges; a search by them and "not full" finds the matching restaurant. */
    @Test
    public void j16_searchByNameCuisineAreaPriceNotFull() {
        signIn();
        RestaurantSearchFragment form = searchTab();
        View root = form.getView();

        // The picker tags are used exactly as the fragments register them.
        DialogFragment cuisines = picker(form, R.id.LlFmRestaurantDishes, "RestaturantSearchCuisineDialogFragment");
        ListView cuisineList = cuisines.getView().findViewById(R.id.LvFmDialogRestaurantSearchCuisine);
        assertEquals("[All, Cantonese, Japanese, Italian, Thai]", rows(cuisineList).toString());
        // Position 2 in [All, Cantonese, Japanese, …] is Japanese.
        cuisineList.performItemClick(null, 2, 0);

        DialogFragment areas = picker(form, R.id.LlFmRestaurantAreas, "RestaturantSearchAreaDialogFragment");
        ExpandableListView areaList = areas.getView().findViewById(R.id.ExLvFmDialogRestaurantSearchArea);
        assertEquals(3, areaList.getExpandableListAdapter().getGroupCount());
        // Flat position 1 is group 1 (Hong Kong Island); clicking it expands the group so its
        // children get flat positions.
        areaList.performItemClick(null, 1, 0);
        assertEquals("Central", texts(areaList.getExpandableListAdapter().getChildView(1, 1, false, null, areaList)
                .findViewById(R.id.TvFmDialogRestaurantSearchSubArea)));
        // With group 1 expanded the positions run 0 group 0, 1 group 1, 2 child 0, 3 child 1, so 3
        // picks child 1, "Central".
        areaList.performItemClick(null, 3, 0);

        DialogFragment prices = picker(form, R.id.LlFmRestaurantPrice, "RestaturantSearchPriceDialogFragment");
        ListView priceList = prices.getView().findViewById(R.id.LvFmDialogRestaurantSearchCuisine);
        assertEquals("[All, Below HKD 100, HKD 100-300, Above HKD 300]", rows(priceList).toString());
        // Position 3 is "Above HKD 300".
        priceList.performItemClick(null, 3, 0);

        assertEquals("Japanese", texts(root.findViewById(R.id.TvFmRestaurantDishes)));
        assertEquals("Hong Kong Island - Central", texts(root.findViewById(R.id.TvFmRestaurantAreas)));
        assertEquals("Above HKD 300", texts(root.findViewById(R.id.TvFmRestaurantPrice)));
        // This toggle is what adds the "Not full" condition, as the chips below show.
        root.findViewById(R.id.ImgFmRestaurantPosition).performClick();
        ((EditText) root.findViewById(R.id.EdtFmrestaurantName)).setText(" sakura ");

        ListView found = search(form);
        assertEquals("[Sakura Tei]", names(found).toString());
        ViewGroup chips = form.getFragmentManager().findFragmentByTag("RestaurantListFragment").getView().findViewById(R.id.HeadViewLayout);
        // The "All restaurants" chip is hidden while any condition is set.
        assertEquals(View.GONE, chips.getChildAt(0).getVisibility());
        assertEquals("All restaurants | sakura | Remove | Japanese | Remove | Hong Kong Island - Central | Remove | Above HKD 300 | Remove | Not full | Remove", texts(chips));
    }

    /** J16: a search that finds nothing says so. */
    @Test
    public void j16_aSearchWithNoMatchSaysSo() {
        signIn();
        RestaurantSearchFragment form = searchTab();
        ((EditText) form.getView().findViewById(R.id.EdtFmrestaurantName)).setText("nowhere");
        form.getView().findViewById(R.id.TvFmRestaurantSearchNow).performClick();
        // No result list is awaited here; the message alone reports the empty result.
        assertEquals("No restaurants match your search", until(Await::message));
    }

    /** J17: the results page on pull-up, and removing a condition chip searches again without it. */
    @Test
    public void j17_pageAndRefineResults() {
        // With this extra data, a Cantonese search has more rows than fit on one page: 10 at first
        // and 12 after pulling up.
        signIn().copy("54955BC61BFD41D976783924A09608D0", 10);
        RestaurantSearchFragment form = searchTab();
        DialogFragment cuisines = picker(form, R.id.LlFmRestaurantDishes, "RestaturantSearchCuisineDialogFragment");
        ((ListView) cuisines.getView().findViewById(R.id.LvFmDialogRestaurantSearchCuisine)).performItemClick(null, 1, 0);

        ListView found = search(form);
        assertEquals(10, names(found).size());
        HomeFragmentTest.pullUp(found);
        until(() -> names(found).size() == 12);
        assertTrue(names(found).contains("Golden Harbour (Tsim Sha Tsui)"));

        ViewGroup chips = form.getFragmentManager().findFragmentByTag("RestaurantListFragment").getView().findViewById(R.id.HeadViewLayout);
        // Child 0 is the hidden "All restaurants" chip, so child 1 is the first condition.
        assertEquals("Cantonese | Remove", texts(chips.getChildAt(1)));
        chips.getChildAt(1).findViewById(R.id.HeadItemButton).performClick();
        // Removing the cuisine searches again, so Sakura Tei, which is Japanese, appears, and the
        // list is back to a first page of 10.
        until(() -> names(found).contains("Sakura Tei"));
        assertEquals(10, names(found).size());
        assertEquals("All restaurants", texts(chips));
        // With no conditions left, the "All restaurants" chip shows again.
        assertEquals(View.VISIBLE, chips.getChildAt(0).getVisibility());
    }
}
