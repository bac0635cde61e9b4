/*
 * Covers the version check made at launch. Each test sets the stub server's latest and minimum
 * versions, starts the launch screen and waits for the update dialog. With minimum 1.0 the dialog
 * is optional: accepting it lets the start go on to login and starts the download service. The
 * test then runs that service itself against a registered archive and expects an install intent
 * and a success notification. With minimum 1.1 the dialog is forced, and nothing is started after
 * it.
 */
package com.dramenex.koc.utils.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dramenex.koc.Await;
import com.dramenex.koc.LoadActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.lib.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches with the server's latest and minimum versions and returns the update dialog. */
    private AlertDialog launchAndAwaitDialog(String latest, String minimum) {
        // A fresh server per call keeps one test's versions from reaching another.
        Await.freshServer().setLatestVersion(latest, minimum);
        Robolectric.buildActivity(LoadActivity.class).setup();
        // The check runs asynchronously after launch, so the dialog is polled for, not read at
        // once.
        return Await.until(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    /** J04: a newer version on the server offers the update; the service downloads it and opens the installer. */
    @Test
    public void j04_optionalUpdateDownloadsAndOffersToInstall() throws Exception {
        AlertDialog dialog = launchAndAwaitDialog("1.1", "1.0");
        assertEquals(app.getString(R.string.update_dialog_has_update_content), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reading the started activity removes it from Robolectric's queue, and the service start
        // is read from its own queue below.
        Intent login = Await.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName()); // an optional update lets the start go on
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("http://downloads.example:18287/download/koc-latest.apk", download.getStringExtra("downloadURL"));

        // The device's part: the downloaded file is an archive of this app, signed as the installed one.
        Signature signature = new Signature("0102");
        // The installed package and the archive get the same single signature, so the two match.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signature};
        // The archive info is registered under the storage path plus "KOC.apk", which the download
        // service is expected to use for the file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(StorageUtil.getStoragePath(app) + "KOC.apk", archive);
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent install = Await.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the app's file provider, not as a file path.
        assertEquals("com.dramenex.koc.fileprovider", install.getData().getAuthority());
        // The update service posts its result under notification id 1.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.update_soft_down_success), shadowOf(done).getContentText());
    }

    /** A version below the minimum gets the forced dialog: no way past it, the start screen stays. */
    @Test
    public void forcedUpdateBlocksTheStart() throws Exception {
        AlertDialog dialog = launchAndAwaitDialog("1.1", "1.1");
        assertEquals(app.getString(R.string.update_dialog_must_update_content), shadowOf(dialog).getMessage());
        // A hidden negative button and a dialog that cannot be cancelled leave no way to dismiss
        // it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
        // Lets pending work run first, so that the null below shows that no screen was started at
        // all.
        Await.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
