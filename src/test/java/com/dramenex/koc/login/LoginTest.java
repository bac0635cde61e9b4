package com.dramenex.koc.login;

import static com.dramenex.koc.login.AppRun.await;
import static com.dramenex.koc.login.AppRun.awaitMessage;
import static com.dramenex.koc.login.AppRun.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.utils.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer.Hooks server;

    @Before
    public void setUp() {
        server = AppRun.freshServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Picks row `row` of R.array.state_codes (0 +852, 2 +86) in the code dialog `tap` opens. */
    static void chooseCode(FragmentManager fm, Activity activity, int tapId, int row) {
        activity.findViewById(tapId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("ChooseStateCodeDialogFragment");
        ((ListView) dialog.getView().findViewById(R.id.LvFmDialogChooseCode)).performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The launcher's LoginActivity (mode 0) with code, phone and password typed, then Log in. */
    static LoginActivity logIn(int codeRow, String phone, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        chooseCode(activity.getSupportFragmentManager().findFragmentById(R.id.frameActLogin).getChildFragmentManager(),
                activity, R.id.TvActLoginStateCode, codeRow);
        type(activity, R.id.edtAccount_activityLogin, phone);
        type(activity, R.id.edtPassword_activityLogin, password);
        activity.findViewById(R.id.btnLogin_activityLogin).performClick();
        return activity;
    }

    // J05
    @Test
    public void j05_logInRemembersMemberAndGcmToken() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.mIvRememberPwd).performClick();
        activity.finish();
        activity = logIn(2, "18600000000", "123456789");
        Intent main = awaitStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("10000001", UserSession.getUserId(activity));
        assertEquals(server.token("10000001"), UserSession.getToken(activity));
        assertFalse(server.member("10000001").optString("notificationId").isEmpty());
    }
}
