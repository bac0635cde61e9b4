package com.dramenex.koc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.UserSession;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in server, waiting for the app's AsyncTasks (they reach the server
 * on real threads), following the screens the app starts, and reading its dialogs, texts and lists.
 */
public final class Await {
    /** The seed member, +86 18600000000. */
    public static final String MEMBER = "10000001";

    private Await() {
    }

    /** The stand-in server back at its seed, analytics started as LoadActivity starts it, nobody logged in. */
    public static StubServer.Hooks freshServer() {
        settle(); // the last test's tasks, which could save its member again
        StubServer.Hooks server = StubServer.state();
        server.reset();
        AnalyticsHelper.init(RuntimeEnvironment.getApplication());
        UserSession.clearUserInfo(RuntimeEnvironment.getApplication());
        return server;
    }

    /** A fresh server with the seed member logged in, as LoginFragment saves it. */
    public static StubServer.Hooks signIn() {
        StubServer.Hooks server = freshServer();
        UserInfo user = new UserInfo();
        user.setUserId(MEMBER);
        user.setCountryCode("86");
        user.setPhoneNumber("18600000000");
        user.setToken(server.token(MEMBER));
        user.setStatus(1);
        UserSession.saveUserInfo(RuntimeEnvironment.getApplication(), user, false);
        return server;
    }

    /** The launcher's run (it syncs the base info) and the main screen it opens for the logged-in member. */
    public static MainActivity launch() {
        return started(Robolectric.buildActivity(LoadActivity.class).setup().get(), MainActivity.class);
    }

    /** The launched main screen with one bottom tab clicked (R.id.mRlMarketPlace, R.id.mRleWallet, ...). */
    public static MainActivity openTab(int tabId) {
        MainActivity main = launch();
        main.findViewById(tabId).performClick();
        idle();
        return main;
    }

    /** Runs the main looper until the condition gives a value (not null, not false) and returns it; fails after 30 s. */
    public static <T> T until(Supplier<T> condition) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; idle()) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing happened within 30 s");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's AsyncTasks are done and their results shown (none may post into the next test). */
    public static void settle() {
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR, (ThreadPoolExecutor) MainActivity.threadPool};
        until(() -> pools[0].getActiveCount() + pools[1].getActiveCount() + pools[0].getQueue().size() + pools[1].getQueue().size() == 0);
        idle();
    }

    /** Waits until `from` starts an activity and returns its intent, checked to open `type`. */
    public static Intent next(Activity from, Class<? extends Activity> type) {
        Intent intent = until(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity of `type` that `from` starts, created and shown. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, next(from, type)).setup().get();
    }

    /** Hands the result the child set when it finished to the parent that started it. */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The text of the app's open message dialog (DialogUtils), else null. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.tvMsg_dialogCustomDefult);
        return text == null ? null : text.getText().toString();
    }

    /** Waits out the 60 s countdown, taps the resend control and returns the member's new code once the app has it (its countdown restarted). */
    public static String resend(Activity activity, int id, StubServer.Hooks server, String member) {
        String first = server.lastSmsCode(member);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View control = activity.findViewById(id);
        control.performClick();
        return until(() -> !control.isEnabled() && !first.equals(server.lastSmsCode(member)) ? server.lastSmsCode(member) : null);
    }

    /** Taps OK on the open message dialog. */
    public static void closeMessage() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_dialogCustomDefult).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of a view of the activity; "" while it is not there. */
    public static String text(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    /** The texts of a view and its children, joined by " | ". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                all.append(all.length() > 0 ? " | " : "").append(text);
            }
        }
        return all.toString();
    }

    /** The list of the first pull-to-refresh list under the view, else null. */
    public static ListView list(View view) {
        if (view instanceof PullToRefreshListView) {
            return ((PullToRefreshListView) view).getRefreshableView();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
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

    /** The page the stand-in serves at a URL the app loads in a WebView (a WebView fetches nothing here). */
    public static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
