/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the
 * message, coupon id and message type from the data bundle and hands them to showNotification,
 * which builds a notification that opens LoadActivity carrying those extras, posts it under a
 * random id and then briefly wakes the screen.
 */
package com.dramenex.koc.utils.notifictionUtils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dramenex.koc.LoadActivity;
import com.dramenex.koc.R;

import java.util.Random;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String couponId = data.getString("couponId");
        String messageType =data.getString("MessageType");
        // A missing coupon id becomes empty, which showNotification treats as no coupon extra.
        if(couponId==null){
            couponId="";
        }
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);
        showNotification(message, couponId,messageType);
    }

    private void showNotification(String message, String couponId,String messageType) {

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(MyGcmListenerService.this, LoadActivity.class);
        if (!TextUtils.isEmpty(couponId)) {
            intent.putExtra("CouponID", couponId);
        }
        // Put even when null, unlike CouponID.
        intent.putExtra("MessageType", messageType);
        // With both flags, an existing LoadActivity in the task has the activities above it
        // cleared and receives this intent through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Random rand = new Random();
        // A random request code gives each notification its own PendingIntent; with a shared code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications still on screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, rand.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_koc_logo);
        builder.setContentTitle("MealApp");
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(notificationSound);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // A fresh random id keeps earlier notifications instead of replacing them; two equal draws
        // would replace one.
        manager.notify(rand.nextInt(), builder.build());
        wakeScreen();
    }

    @SuppressLint("Wakelock")
    private void wakeScreen() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            Log.i("lightScreen>>>>>>", "isScreenOn:true");

            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the lock is released
            // right after, and the 10000 ms timeout only bounds it if release is not reached.
            PowerManager.WakeLock l = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "");
            l.acquire(10000);
            l.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
