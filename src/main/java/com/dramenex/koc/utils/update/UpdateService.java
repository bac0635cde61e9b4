/*
 * Downloads an APK in the background, shows its progress in a notification and offers it for
 * install. onStartCommand reads the app name and URL from the intent, posts the first notification
 * and starts a download thread. That thread streams the file to storage, sends throttled progress
 * messages to a main-thread Handler and, after checking that the file's package name and
 * signatures match the installed app, sends a success or error message. The Handler updates the
 * notification, launches the installer on success and stops the service in both final cases.
 */
package com.dramenex.koc.utils.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.dramenex.koc.R;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;

public class UpdateService extends Service {
    // Handler message types
    private static final int DOWN_ERROR = 0;
    private static final int DOWN_OK = 1;
    private static final int DOWN_LOADING = 3;

    /**
     * One id for every notification this service posts, so each post replaces the previous one.
     */
    private final int notificationId = 1;
    private NotificationCompat.Builder notificationBuilder;
    private String downloadUrl;
    private String apkPath;
    private String appName;
    private NotificationManager notificationManager;
    private Thread downloadThread;
    /**
     * Shared between the download thread and the main thread, hence volatile; cleared by onDestroy
     * and notifyError.
     */
    private volatile boolean running = true;
    /**
     * Created in startUpdate on the thread running onStartCommand, which is the main thread, so
     * handleMessage runs there.
     */
    private Handler handler;
    private Logger logger;

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Makes the download loop exit at its next check; the download then counts as failed,
        // since success is taken from running.
        running = false;
        Log.d("UpdateService", " onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("UpdateService", "onStartCommand");
        // A sticky service can be restarted with a null intent; with no URL to use, the service
        // stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Order matters. The intent fields are read first, then the builder must exist before
        // startUpdate, whose handler posts progress through it.
        OnStartInit(intent);
        createNotification();
        startUpdate();
        return super.onStartCommand(intent, flags, startId);
    }

    private void OnStartInit(Intent intent) {
        logger = LoggerProvider.getInstance().getLogger(UpdateService.class);
        appName = intent.getStringExtra("appName");
        downloadUrl = intent.getStringExtra("downloadURL");
        Log.d("UpdateService", " mDownLoadUrl:" + downloadUrl);
        // The file is the app name plus ".apk" under the storage path; the download, the signature
        // check and the install intent all use this same path.
        apkPath = StorageUtil.getStoragePath(this) + appName + ".apk";

    }

    private void createNotification() {
        Log.d("UpdateService", "createDefaultNotification()");
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setContentTitle(appName)
                .setContentText(getString(R.string.update_notification_downloading))
                .setTicker(getString(R.string.update_notification_ticker))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_koc_logo);
        Notification n = notificationBuilder.build();
        // Sound is added only to this first post; later progress updates are built fresh from the
        // builder and stay silent.
        n.defaults |= Notification.DEFAULT_SOUND;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, n);
        n.defaults = 0;
    }

    private void updateProgress(int progress) {
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        // Maximum 100, so progress is shown as a percentage.
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void downloadFile(String mDownLoadUrl, String mSavePath, Handler handler) {

        Log.d("UpdateService", "downloadUpdateFile\uff08\uff09");
        int fileSize = 0;
        int downFileSize = 0;
        FileOutputStream fileOutputS = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            // getContentLength gives -1 when the length is unknown, and the percentage below then
            // turns negative so no progress message is sent; a length of 0 makes the division
            // throw, which the catch reports as failure.
            fileSize = conn.getContentLength();
            // Only 404 is raised here; other error statuses surface when getInputStream throws.
            if (conn.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            inputStream = conn.getInputStream();
            fileOutputS = new FileOutputStream(apkPath, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int progress = 0;
        byte[] buffer = new byte[1024];
        int len = 0;

        long lastSendNotificationTime = 0;
        boolean success;
        try {
            // The read comes before running is checked, so a chunk read after a stop is discarded
            // rather than written.
            while ((len = inputStream.read(buffer)) != -1 && running) { //读取输入流的内容
                fileOutputS.write(buffer, 0, len);
                downFileSize += len;
                // The long cast keeps downFileSize * 100 from overflowing int on files above about
                // 21 MB. Example with 2000000 bytes: after 1024 bytes the result is 0 and nothing
                // is sent; after 20480 bytes it is 1.
                int newprogress = (int) ((long) downFileSize * 100 / fileSize);//计算现在的进度
                if (progress < newprogress) {
                    long now = System.currentTimeMillis();
                    // After each send the next one is allowed only 100 ms later, and only when the
                    // percentage has risen, which limits notification updates.
                    if (now > lastSendNotificationTime) {
                        progress = newprogress;
                        lastSendNotificationTime = now + 100;
                        Message msg = new Message();
                        msg.arg1 = progress;
                        msg.what = DOWN_LOADING;
                        logger.debug("updateProgress:" + progress);
                        handler.sendMessage(msg);
                    }
                }
            }
            // A loop that ended because running was cleared counts as failure, not success.
            success = running;
        } catch (Exception e) {
            Log.d("UpdateService", "download err===>\n");
            e.printStackTrace();
            success = false;
        } finally {
            try {
                if (fileOutputS != null) {
                    fileOutputS.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            // Runs only after a complete download; a mismatch turns the result into DOWN_ERROR.
            success = hasMatchingSignature(apkPath);
        }
        if (success) {
            handler.sendMessage(handler.obtainMessage(DOWN_OK));
        } else {
            handler.sendMessage(handler.obtainMessage(DOWN_ERROR));
        }
    }

    private boolean hasMatchingSignature(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            // The archive must parse, carry signatures and declare this app's own package name;
            // anything else fails.
            if (archive == null || archive.signatures == null
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element in order, so both
            // content and order must agree; any exception above also counts as a mismatch.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Intent createInstallIntent() {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // From Android N on, passing a file URI to another app throws, so the APK is shared
        // through the FileProvider authority with a read grant; older releases use the file URI
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = FileProvider.getUriForFile(this, "com.dramenex.koc.fileprovider", new File(apkPath));
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(new File(apkPath));
            // NEW_TASK is needed on both branches because the handler starts this intent from the
            // application context, not from an activity.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        return installIntent;
    }

    private void notifySuccess() {
        logger.debug("notifySuccess()");
        PendingIntent pend = PendingIntent.getActivity(this, 0, createInstallIntent(), 0);
        notificationBuilder.setContentText(getString(R.string.update_soft_down_success));
        notificationBuilder.setContentIntent(pend);
        notificationBuilder.setProgress(0, 0, false);
        Notification notification = notificationBuilder.build();
        // Assigning flags replaces the ongoing flag set by updateProgress, so the finished
        // notification can be swiped away and closes when tapped, opening the installer again.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }

    private void notifyError() {
        // Also clears running, so a download thread still reading stops at its next check.
        running = false;
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setTicker(getString(R.string.update_notification_error_ticker));
        notificationBuilder.setContentTitle(getString(R.string.update_notification_error_title));
        notificationBuilder.setContentText(getString(R.string.update_notification_error_content));
        Notification n = notificationBuilder.build();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, n);
    }

    private void startUpdate() {
        Log.d("UpdateService", "startUpdate()");

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int msgType = msg.what;
                    int progress = msg.arg1;
                    Log.d("UpdateService", "msgType: " + msgType + "        progress: " + progress);
                    switch (msgType) {
                        case DOWN_LOADING:
                            Log.d("UpdateService", "onStartCommand\uff1aDOWN_LOADING");
                            updateProgress(progress);
                            break;
                        case DOWN_OK:
                            Log.d("UpdateService", "onStartCommand\uff1aDOWN_OK");
                            notifySuccess();
                            // The notification is updated before the installer opens and the
                            // service stops, so it stays behind as a second way into the install.
                            getApplication().startActivity(createInstallIntent());
                            stopUpdateService();
                            break;
                        case DOWN_ERROR:
                            Log.d("UpdateService", "onStartCommand\uff1aDOWN_ERROR");
                            notifyError();
                            stopUpdateService();
                            break;
                    }
                } catch (Exception e) {
                    Log.d("UpdateService", "Function handleMessage(Message msg) error:" + e.toString());
                    logger.error("Function handleMessage(Message msg) error:" + e.toString());
                    e.printStackTrace();
                    notifyError();
                    stopUpdateService();
                }
            }
        };
        if (downloadThread != null) {
            downloadThread = null;
        }
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadFile(downloadUrl, apkPath, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(DOWN_ERROR);
                    handler.sendMessage(msg);
                }
            }
        });
        downloadThread.start();
    }

    private void stopUpdateService() {
        stopSelf();
    }


}
