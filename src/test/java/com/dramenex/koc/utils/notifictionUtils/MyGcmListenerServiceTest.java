package com.dramenex.koc.utils.notifictionUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dramenex.koc.Await;
import com.dramenex.koc.LoadActivity;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.ewallet.WalletTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    /** J03: a push for an off-peak pass (type 1) and for a member card (type 2), tapped, opens that coupon's screen. */
    @Test
    public void j03_tappedPushOpensItsCoupon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WalletTests.loginSeedMember();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Object[][] pushes = {{"1", "1E5B7A9C3D2F4E6A8B0C1D2E3F4A5B6C", OffPeakPassDetailActivity.class, R.id.TvRestaurantName},
                {"2", "0DDAAE46DB03DB5F64C556E524F645FB", RestaurantMemberCardDetailActivity.class, R.id.mTvName}};
        for (Object[] push : pushes) {
            notifications.cancelAll();
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global")
                    .putExtra("message", "A new deal").putExtra("MessageType", (String) push[0]).putExtra("couponId", (String) push[1]);
            Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("A new deal", shadowOf(notification).getContentText());

            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            LoadActivity load = Robolectric.buildActivity(LoadActivity.class, tap).setup().get();
            Intent main = Await.until(() -> shadowOf(load).getNextStartedActivity());
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            Activity screen = WalletTests.started(mainActivity, ((Class<?>) push[2]).asSubclass(Activity.class));
            TextView restaurant = screen.findViewById((Integer) push[3]);
            Await.until(() -> restaurant.getText().toString().startsWith("Golden Harbour"));
        }
    }
}
