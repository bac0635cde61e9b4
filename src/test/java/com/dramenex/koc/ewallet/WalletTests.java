package com.dramenex.koc.ewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the coupon and e-wallet tests share: the stand-in server at its seed with its member 10000001
 * logged in (the session as LoginFragment leaves it, analytics as LoadActivity starts it), the main
 * screen on one of its tabs, and waiting for the app's AsyncTasks, which reach the server on real
 * threads.
 */
public final class WalletTests {
    public static final String MEMBER = "10000001";

    private WalletTests() {
    }

    public static StubServer.Hooks loginSeedMember() {
        // LoadActivity does this at launch.
        AnalyticsHelper.init(RuntimeEnvironment.getApplication());
        StubServer.start();
        StubServer.state().reset();
        UserInfo user = new UserInfo();
        user.setUserId(MEMBER);
        user.setCountryCode("86");
        user.setPhoneNumber("18600000000");
        user.setToken(StubServer.state().token(MEMBER));
        user.setStatus(1);
        UserSession.saveUserInfo(RuntimeEnvironment.getApplication(), user, false);
        return StubServer.state();
    }

    /** The main screen with one bottom tab clicked (R.id.mRlMarketPlace, R.id.mRleWallet, ...). */
    public static MainActivity openTab(int tabId) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The activity `from` started last, checked to be of the given class, created and shown. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result the child set when it finished to the parent that started it. */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows, without the pull-to-refresh header row. */
    public static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The shown row view of the list's row i (adapter position). */
    public static View rowView(ListView list, int i) {
        return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
