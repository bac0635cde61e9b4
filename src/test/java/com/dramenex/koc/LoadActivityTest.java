/*
 * Checks the launcher activity against a freshly seeded server. It must store areas, cuisines and
 * price ranges in the local databases, hand over to the login screen in start mode, and finish
 * itself.
 */
package com.dramenex.koc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.utils.dao.AreaDatabase;
import com.dramenex.koc.utils.dao.CuisineDatabase;
import com.dramenex.koc.utils.dao.PriceRangeDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    /** J01: the launcher syncs the stand-in's base info into SQLite and opens the login screen in start mode (LoginTest logs in from there). */
    @Test
    public void j01_launchSyncsBaseInfoAndOpensLogin() {
        Await.freshServer();
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // The -1 default makes a missing extra fail this check, rather than pass as start mode 0.
        assertEquals(0, Await.next(load, LoginActivity.class).getIntExtra("mModeOnSuccess", -1));
        assertTrue(load.isFinishing());

        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Areas searched with an empty string and all cuisines go into one list, so a single
        // assertion covers both tables.
        for (Area area : new AreaDatabase(context).searchAreas("")) {
            names.add(area.getAreaName());
        }
        for (Cuisine cuisine : new CuisineDatabase(context).findAllCuisines()) {
            names.add(cuisine.getCuisineName());
        }
        // Passing the whole list as the message prints every stored name when this fails.
        assertTrue(names.toString(), names.contains("Mong Kok") && names.contains("Thai") && !names.contains("Old district"));
        assertEquals(4, new PriceRangeDao(context).findAll().size()); // the "All" row and the 3 price ranges
    }
}
