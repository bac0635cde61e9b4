/*
 * Covers the Settings tab: profile refresh, the member QR code, logging out, and the About pages.
 * `setUp` signs in before each test, and `openSettings` waits until the profile is loaded. The QR
 * test decodes the bitmap shown with ZXing, and the About test fetches each page's URL to check
 * its heading.
 */
package com.dramenex.koc.setting;

import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.next;
import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.home.fragment.HomeFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.setting.activity.QRCodeActivity;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.MemberApi;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * The stub server for the signed-in member, set afresh before each test.
     */
    private StubServer.Hooks server;

    @Before
    public void setUp() {
        server = Await.signIn();
    }

    /** The main screen with the Settings tab chosen and the profile loaded. */
    public static MainActivity openSettings() {
        MainActivity main = Await.openTab(R.id.mRlSettings);
        // The profile loads on its own, so the phone text shows when it is ready.
        until(() -> text(main, R.id.tvPhone_fragmentPersonalAccount).length() > 0);
        return main;
    }

    // J37
    @Test
    public void j37_profileTabRefreshAndMemberQrCode() throws Exception {
        MainActivity main = openSettings();
        assertEquals("Tai Man", text(main, R.id.tvNickName_fragmentPersonalAccount));
        assertEquals("+86 18600000000", text(main, R.id.tvPhone_fragmentPersonalAccount));

        // Changes the profile directly through the API with the member's token, so only a refresh
        // can show the new nickname.
        MemberApi.modifyMemberInfo("10000001", "Chan Tai Man", "Big Man", "M", "1990-05-01", "", null, server.token(Await.MEMBER));
        main.findViewById(R.id.mIvRefresh).performClick();
        until(() -> text(main, R.id.tvNickName_fragmentPersonalAccount).equals("Big Man"));

        main.findViewById(R.id.mIvPersonalQR).performClick();
        QRCodeActivity qr = started(main, QRCodeActivity.class);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgActQRCode)).getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels so ZXing can binarize and decode them.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // The code carries "10000001", the first value passed to modifyMemberInfo above.
        assertEquals("10000001", new QRCodeReader().decode(image).getText());
    }

    // J43
    @Test
    public void j43_logOutForgetsTheMember() {
        MainActivity main = openSettings();
        main.findViewById(R.id.mIvRefresh).performClick();
        // Waits until a listener is set, so that its removal on logout can be checked.
        until(() -> main.getListener() != null);
        main.findViewById(R.id.btnLogout_fragmentPersonalAccount).performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The login screen is started with mode 2.
        assertEquals(2, next(main, LoginActivity.class).getIntExtra("mModeOnSuccess", 0));
        assertTrue(UserSession.getUserId(main).isEmpty());
        assertNull(main.getListener());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragment) instanceof HomeFragment);
        // Lets pending work end before the test finishes.
        Await.settle();
    }

    // J44
    @Test
    public void j44_aboutContactTermsPrivacyAndFaqPages() throws Exception {
        MainActivity main = openSettings();
        // The rows and the titles arrays pair up by index.
        int[] rows = {R.id.tvAbout_fragmentAboutKOC, R.id.tvConactUs_fragmentAboutKOC, R.id.tvTremsOfUse_fragmentAboutKOC,
                R.id.tvPrivacyPolicy_fragmentAboutKOC, R.id.tvCommonProblem_fragmentAboutKOC};
        String[] titles = {"About KOC", "Contact us", "Terms of service", "Privacy policy", "FAQ"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            idle();
            // Each row opens the same detail fragment tag, loaded with that row's URL.
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("SettingAboutKocDetailFragment");
            String url = shadowOf((WebView) page.getView().findViewById(R.id.webViewFgSettingAbout)).getLastLoadedUrl();
            // The URL is the failure message; the page is fetched and its <h1> must be the row's
            // title.
            assertTrue(url, Await.fetch(url).contains("<h1>" + titles[i] + "</h1>"));
            // Back closes the page before the next row is clicked.
            page.getView().findViewById(R.id.imgBack_titleDefault).performClick();
            idle();
        }
    }
}
