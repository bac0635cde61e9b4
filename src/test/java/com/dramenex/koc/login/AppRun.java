package com.dramenex.koc.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared steps of the login and settings tests: the stand-in server, waiting for the app's
 * AsyncTasks, the app's message dialog and a signed-in member.
 */
public final class AppRun {

    private AppRun() {
    }

    /** The stand-in server back at its seed, no session on the device, analytics started as at launch. */
    public static StubServer.Hooks freshServer() {
        StubServer.Hooks server = StubServer.state();
        server.reset();
        AnalyticsHelper.init(RuntimeEnvironment.getApplication());
        UserSession.clearUserInfo(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Runs the main looper until the condition holds (the AsyncTasks run on real threads). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app's message dialog (DialogUtils) and returns its text. */
    public static String awaitMessage() {
        await(() -> message() != null);
        return message();
    }

    /** The text of the open message dialog, else null. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.tvMsg_dialogCustomDefult);
        return text == null ? null : text.getText().toString();
    }

    /** Taps OK on the open message dialog. */
    public static void closeMessage() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_dialogCustomDefult).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the activity the app started with this intent. */
    public static <T extends Activity> T follow(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the activity starts another one and returns its intent. */
    public static Intent awaitStarted(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until an activity of this type is started; earlier start records are passed over. */
    public static Intent awaitStarted(Activity activity, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            found[0] = next != null && type.getName().equals(next.getComponent().getClassName()) ? next : found[0];
            return found[0] != null;
        });
        return found[0];
    }

    /** The page the stand-in serves at a URL the app loads in a WebView (a WebView fetches nothing here). */
    public static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the seed member 10000001 (+86 18600000000) in, as a login saves it. */
    public static String signIn(StubServer.Hooks server) {
        UserInfo user = new UserInfo();
        user.setUserId("10000001");
        user.setCountryCode("86");
        user.setPhoneNumber("18600000000");
        user.setToken(server.token("10000001"));
        user.setStatus(1);
        UserSession.saveUserInfo(RuntimeEnvironment.getApplication(), user, false);
        return user.getToken();
    }
}
