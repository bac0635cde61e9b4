/*
 * Exercises the local stores for areas, cuisines and price ranges with the same two-round sync.
 * First two live rows are saved, then a second batch changes one row and delete-flags the other.
 * Each test checks that only the changed row remains, with its new name, and what last-update time
 * the store reports for the next request. Percent-encoded names from the server come back decoded,
 * for example "North%20Side" as "North Side".
 */
package com.dramenex.koc.utils.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.PriceRange;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The base-info sync of J01 (and the pickers of J16 that read it): rows the server sends are inserted, updated or deleted by their
 * flags, and the newest update time is reported for the next request.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseInfoDaoTest {

    /**
     * The Robolectric application context backs the SQLite databases that the stores open.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * org.json's lenient parser accepts the unquoted keys and single-quoted strings used in the
     * row literals below.
     */
    private static JSONObject row(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void areasFollowTheirFlags() throws Exception {
        AreaDatabase dao = new AreaDatabase(context);
        Area north = new Area(row("{areaId:'A1',parentId:'0',areaName:'North',lastUpdateTime:1500000000000,deleteFlag:0}"));
        Area south = new Area(row("{areaId:'A2',parentId:'0',areaName:'South',lastUpdateTime:1500000001000,deleteFlag:0}"));
        north.setSelected(true);
        south.setSelected(true);
        assertTrue(dao.saveAreas(Arrays.asList(north, south), dao.getWritableDatabase()));

        Area renamed = new Area(row("{areaId:'A1',parentId:'0',areaName:'North%20Side',lastUpdateTime:1500000002000,deleteFlag:0}"));
        renamed.setExpanded(true);
        Area removed = new Area(row("{areaId:'A2',parentId:'0',areaName:'South',lastUpdateTime:1500000003000,deleteFlag:1}"));
        assertTrue(dao.saveAreas(Arrays.asList(renamed, removed), dao.getWritableDatabase()));

        // An empty query returns every stored area, and here only one is left after the deletion.
        List<Area> areas = dao.searchAreas("");
        assertEquals(1, areas.size());
        assertEquals("North Side", areas.get(0).getAreaName());
        assertEquals(1500000002000L, areas.get(0).getLastUpdateTime().getTime());
        // The deleted row carried the larger time (1500000003000), yet the reported time is the
        // remaining row's 1500000002000, so the time of a deleted row is not counted.
        assertEquals("1500000002000", dao.getLastUpdateDate());
    }

    @Test
    public void cuisinesFollowTheirFlags() throws Exception {
        CuisineDatabase dao = new CuisineDatabase(context);
        Cuisine noodles = new Cuisine(row("{cuisineId:'C1',cuisineName:'Noodles',lastUpdateTime:1500000000000,deleteFlag:0}"));
        Cuisine rice = new Cuisine(row("{cuisineId:'C2',cuisineName:'Rice',lastUpdateTime:1500000001000,deleteFlag:0}"));
        noodles.setSynced(true);
        rice.setSynced(true);
        assertTrue(dao.saveCuisines(Arrays.asList(noodles, rice), dao.getWritableDatabase()));

        // Same row id as an earlier save, so the row is updated in place rather than added.
        Cuisine renamed = new Cuisine(row("{cuisineId:'C2',cuisineName:'Fried%20rice',lastUpdateTime:1500000009000,deleteFlag:0}"));
        renamed.setUploaded(true);
        Cuisine removed = new Cuisine(row("{cuisineId:'C1',cuisineName:'Noodles',lastUpdateTime:1500000002000,deleteFlag:1}"));
        assertTrue(dao.saveCuisines(Arrays.asList(renamed, removed), dao.getWritableDatabase()));

        List<Cuisine> cuisines = dao.searchCuisines("");
        assertEquals(1, cuisines.size());
        assertEquals("Fried rice", cuisines.get(0).getCuisineName());
        // The renamed row's 1500000009000 exceeds the deleted row's 1500000002000, so the largest
        // time of the batch is reported.
        assertEquals("1500000009000", dao.getLastUpdateDate());
    }

    @Test
    public void priceRangesFollowTheirFlags() throws Exception {
        PriceRangeDao dao = new PriceRangeDao(context);
        PriceRange low = new PriceRange(row("{priceId:'P1',priceName:'0-100',lastUpdateTime:1500000000000,deleteFlag:0,SEQ:1}"));
        PriceRange high = new PriceRange(row("{priceId:'P2',priceName:'100-200',lastUpdateTime:1500000001000,deleteFlag:0,SEQ:2}"));
        low.setSynced(true);
        high.setSynced(true);
        assertTrue(dao.syncPriceRanges(Arrays.asList(low, high), dao.getWritableDatabase()));

        PriceRange changed = new PriceRange(row("{priceId:'P2',priceName:'100-300',lastUpdateTime:1500000005000,deleteFlag:0,SEQ:2}"));
        changed.setUploaded(true);
        PriceRange removed = new PriceRange(row("{priceId:'P1',priceName:'0-100',lastUpdateTime:1500000002000,deleteFlag:1,SEQ:1}"));
        assertTrue(dao.syncPriceRanges(Arrays.asList(changed, removed), dao.getWritableDatabase()));

        // An empty id returns every stored price range.
        List<PriceRange> ranges = dao.findByPriceRangeId("");
        assertEquals(1, ranges.size());
        assertEquals("100-300", ranges.get(0).getPriceRangeName());
        assertEquals("1500000005000", dao.getLastUpdateDate());
    }
}
