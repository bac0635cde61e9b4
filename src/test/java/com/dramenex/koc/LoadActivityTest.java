package com.dramenex.koc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.dao.AreaDatabase;
import com.dramenex.koc.utils.dao.CuisineDatabase;
import com.dramenex.koc.utils.dao.PriceRangeDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    /** J01: the launcher syncs the base info, opens the login screen (start mode), and a login opens the main screen. */
    @Test
    public void j01_launchSyncsBaseInfoThenLoginOpensMain() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        UserSession.clearUserInfo(context);
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent login = Await.until(() -> shadowOf(load).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getIntExtra("mModeOnSuccess", -1));
        assertTrue(load.isFinishing());

        List<String> names = new ArrayList<>();
        for (Area area : new AreaDatabase(context).searchAreas("")) {
            names.add(area.getAreaName());
        }
        for (Cuisine cuisine : new CuisineDatabase(context).findAllCuisines()) {
            names.add(cuisine.getCuisineName());
        }
        assertTrue(names.toString(), names.contains("Mong Kok") && names.contains("Thai") && !names.contains("Old district"));
        assertEquals(4, new PriceRangeDao(context).findAll2().size());

        FragmentActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        loginActivity.findViewById(R.id.TvActLoginStateCode).performClick();
        ListView codes = Await.until(() -> (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.LvFmDialogChooseCode));
        codes.performItemClick(null, 2, 2);
        ((EditText) loginActivity.findViewById(R.id.edtAccount_activityLogin)).setText("18600000000");
        ((EditText) loginActivity.findViewById(R.id.edtPassword_activityLogin)).setText("123456789");
        loginActivity.findViewById(R.id.btnLogin_activityLogin).performClick();
        Intent main = Await.until(() -> shadowOf(loginActivity).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
