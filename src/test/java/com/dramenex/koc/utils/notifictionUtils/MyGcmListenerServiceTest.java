/*
 * Checks that a tapped push notification leads to the coupon it names. For each of two message
 * types, a receive intent with the type and coupon id runs through the listener service, which
 * must post a notification with the message text. The notification's content intent then starts
 * the launch screen, and the test follows it to the main screen and on to the expected detail
 * screen. It waits until that screen's name view shows the coupon's restaurant, which tells this
 * coupon apart from any other.
 */
package com.dramenex.koc.utils.notifictionUtils;

import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dramenex.koc.Await;
import com.dramenex.koc.LoadActivity;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    /** J03: a push for an off-peak pass (type 1) and for a member card (type 2), tapped, opens that coupon's screen (not the first on sale). */
    @Test
    public void j03_tappedPushOpensItsCoupon() {
        Context context = RuntimeEnvironment.getApplication();
        Await.signIn();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds the message type, the coupon id, the expected detail screen, the view to
        // read on it and that view's expected text.
        Object[][] pushes = {{"1", "2F6C8B0D4E3A5F7B9C1D2E3F4A5B6C7D", OffPeakPassDetailActivity.class, R.id.TvRestaurantName, "Sakura Tei"},
                {"2", "5C9FBE3A7B6D8CAE2F4A5B6C7D8E9FA0", RestaurantMemberCardDetailActivity.class, R.id.mTvName, "Pasta Bella"}};
        for (Object[] push : pushes) {
            // Clearing the previous notification keeps get(0) below pointing at this push's
            // notification.
            notifications.cancelAll();
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global")
                    .putExtra("message", "A new deal").putExtra("MessageType", (String) push[0]).putExtra("couponId", (String) push[1]);
            // startCommand runs onStartCommand, which removes "from" from the extras and passes
            // the rest on as message data.
            Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("A new deal", shadowOf(notification).getContentText());

            // The intent saved in the pending intent is what a tap would fire, and it is replayed
            // into the launch screen.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            MainActivity main = started(Robolectric.buildActivity(LoadActivity.class, tap).setup().get(), MainActivity.class);
            Activity screen = started(main, ((Class<?>) push[2]).asSubclass(Activity.class));
            // Polls, because the detail screen shows the restaurant name only once its data has
            // loaded.
            until(() -> Await.text(screen, (Integer) push[3]).equals(push[4]));
        }
    }
}
