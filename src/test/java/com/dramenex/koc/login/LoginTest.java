/*
 * Robolectric tests of the sign-in flows against a new stub server for each test: login, with its
 * local field checks and server errors, skipping login, registration followed by SMS activation,
 * the privacy policy, and resetting a forgotten password. `chooseCode`, `loginScreen` and
 * `fillRegister` fill the forms, including the country-code dialog. Await's `started` and `next`
 * follow the activity each click launches. The server hooks give member records, tokens and the
 * last SMS code, which tests use both to type codes and to check the result. A test changes server
 * state only through the app, so a fresh server per test keeps tests independent.
 */
package com.dramenex.koc.login;

import static com.dramenex.koc.Await.closeMessage;
import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.message;
import static com.dramenex.koc.Await.next;
import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.type;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.LoadActivity;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.utils.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Hooks of the server created for each test, used to read member records, login tokens and SMS
     * codes.
     */
    private StubServer.Hooks server;

    @Before
    public void setUp() {
        // A new server per test means activation or a changed password in one test cannot affect
        // another.
        server = Await.freshServer();
        // READ_PHONE_STATE is granted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Taps the code field, then row `row` of the code list (0 is +852, 2 is +86). */
    static void chooseCode(Activity activity, FragmentManager fm, int codeField, int row) {
        // The code field opens the code chooser; fm must be the manager that holds that dialog,
        // which is the login form's child manager or the register and reset screens' own manager.
        activity.findViewById(codeField).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("ChooseStateCodeDialogFragment");
        ((ListView) dialog.getView().findViewById(R.id.LvFmDialogChooseCode)).performItemClick(null, row, 0);
        idle();
    }

    /** The launcher's login screen (mode 0) with code, phone and password typed. */
    static LoginActivity loginScreen(int codeRow, String phone, String password) {
        // setupActivity runs the activity up to resumed; the login form is a fragment in
        // frameActLogin, so the chooser lives in that fragment's child manager.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        chooseCode(activity, activity.getSupportFragmentManager().findFragmentById(R.id.frameActLogin).getChildFragmentManager(),
                R.id.TvActLoginStateCode, codeRow);
        type(activity, R.id.edtAccount_activityLogin, phone);
        type(activity, R.id.edtPassword_activityLogin, password);
        return activity;
    }

    // J05
    @Test
    public void j05_logInRemembersTheMemberWithItsGcmToken() {
        // Row 2 chooses +86 for this mainland number.
        LoginActivity activity = loginScreen(2, "18600000000", "123456789");
        // Ticking remember-password is what makes the session keep the phone number checked below.
        activity.findViewById(R.id.mIvRememberPwd).performClick();
        activity.findViewById(R.id.btnLogin_activityLogin).performClick();
        // next waits until the login launches MainActivity.
        next(activity, MainActivity.class);
        assertEquals("10000001", UserSession.getUserId(activity));
        // The session must store the token the server issued to this member.
        assertEquals(server.token("10000001"), UserSession.getToken(activity));
        assertEquals("18600000000", UserSession.getRememberPhoneNumber(activity));
        // A non-empty notificationId on the server record shows the login sent the device's push
        // token.
        assertFalse(server.member("10000001").optString("notificationId").isEmpty());
    }

    @Test
    public void loginRefusesEmptyFieldsAndNamesEachServerError() {
        // An empty phone number is refused with a toast before anything is sent.
        LoginActivity activity = loginScreen(2, "", "123456789");
        activity.findViewById(R.id.btnLogin_activityLogin).performClick();
        assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edtAccount_activityLogin, "18600000000");
        type(activity, R.id.edtPassword_activityLogin, "");
        activity.findViewById(R.id.btnLogin_activityLogin).performClick();
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        // No message dialog appears, so both checks above stay local to the screen.
        assertNull(message());

        activity = loginScreen(2, "18600000000", "wrong-password");
        activity.findViewById(R.id.btnLogin_activityLogin).performClick();
        // until(Await::message) waits for a message to appear and returns its text.
        assertEquals("Wrong phone number or password", until(Await::message));
        // The message is closed so that the next wait sees the next message and not this one.
        closeMessage();
        // The server holds this second account as frozen.
        activity = loginScreen(2, "18611111111", "123456789");
        activity.findViewById(R.id.btnLogin_activityLogin).performClick();
        assertEquals("This account is frozen", until(Await::message));
        // A refused login leaves the session without a user ID.
        assertTrue(UserSession.getUserId(activity).isEmpty());
    }

    // J06
    @Test
    public void aRecreatedLoginScreenHoldsOneForm() {
        // recreate rebuilds the activity as a configuration change would; one fragment means the
        // form is not added again on top of the restored one.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void j06_skipLoginFromTheLauncher() {
        // started returns the LoginActivity that the launcher screen opened.
        LoginActivity login = started(Robolectric.setupActivity(LoadActivity.class), LoginActivity.class);
        login.findViewById(R.id.tvSkipped_activity).performClick();
        next(login, MainActivity.class);
        // Skipping finishes the login screen once MainActivity starts.
        assertTrue(login.isFinishing());
    }

    // J07
    @Test
    public void j07_registerThenActivateWithTheSmsCode() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.btnRegister_activityLogin).performClick();
        LoginRegisterAcitivity register = started(login, LoginRegisterAcitivity.class);
        fillRegister(register, "61110000", "Abcdefg1");
        // The terms must be accepted, or registration stops with a toast, as the test further down
        // shows.
        register.findViewById(R.id.ImgActRegisterAgreeDeclaration).performClick();
        register.findViewById(R.id.BtnActRegisterRegister).performClick();
        LoginVerifyCodeActivity verify = started(register, LoginVerifyCodeActivity.class);
        // The new member is found by code "852" and phone, which matches row 0 of the chooser used
        // by fillRegister.
        String memberId = server.memberId("852", "61110000");
        // A newly registered member stays inactive until the SMS code is entered.
        assertFalse(server.member(memberId).getBoolean("active"));

        // The code typed is the last one the server sent to this member.
        type(verify, R.id.EdtActRegisterVerifyInputCode, server.lastSmsCode(memberId));
        verify.findViewById(R.id.BtnActRegisterVerifyRegister).performClick();
        next(verify, MainActivity.class);
        assertTrue(server.member(memberId).getBoolean("active"));
        assertEquals(memberId, UserSession.getUserId(verify));
        // After activation the session holds the new member's ID and server token, as after a
        // login.
        assertEquals(server.token(memberId), UserSession.getToken(verify));
    }

    private static void fillRegister(LoginRegisterAcitivity register, String phone, String password) {
        // Registration always uses row 0, so every member registered here has code 852.
        chooseCode(register, register.getSupportFragmentManager(), R.id.TvActRegisterStateCode, 0);
        type(register, R.id.EdtActRegisterMobile, phone);
        type(register, R.id.EdtActRegisterLoginPWD, password);
        type(register, R.id.EdtActRegisterConfirmPWD, password);
        // Both payment-password fields get the same six-digit value, so only the login passwords
        // vary between calls.
        type(register, R.id.EdtPaymentPWD, "135790");
        type(register, R.id.EdtPaymentConfirmPWD, "135790");
    }

    @Test
    public void registerChecksPasswordsAndTermsBeforeAskingTheServer() {
        LoginRegisterAcitivity register = Robolectric.setupActivity(LoginRegisterAcitivity.class);
        // An empty password fails first, with a toast.
        fillRegister(register, "61234567", "");
        register.findViewById(R.id.BtnActRegisterRegister).performClick();
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        // A password that differs from the accepted one only in the case of its first letter is
        // refused with register_psw_error.
        fillRegister(register, "61234567", "abcdefg1");
        register.findViewById(R.id.BtnActRegisterRegister).performClick();
        assertEquals(register.getString(R.string.register_psw_error), ShadowToast.getTextOfLatestToast());
        fillRegister(register, "61234567", "Abcdefg1");
        register.findViewById(R.id.BtnActRegisterRegister).performClick();
        // With valid passwords, the terms check comes next and still runs before any server call.
        assertEquals("Please accept the terms first", ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.ImgActRegisterAgreeDeclaration).performClick();
        register.findViewById(R.id.BtnActRegisterRegister).performClick();
        // Only now does the server answer, because this number already belongs to a member.
        assertEquals("This phone number is already registered", until(Await::message));
    }

    // J08
    @Test
    public void j08_notActivatedLoginResendsTheCodeAndActivates() throws Exception {
        // Row 0 chooses +852; the server holds this member as not activated.
        LoginActivity login = loginScreen(0, "61234567", "123456789");
        login.findViewById(R.id.btnLogin_activityLogin).performClick();
        // The login opens an alert, and its negative button is the one that leads to the code
        // screen here.
        until(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoginVerifyCodeActivity verify = started(login, LoginVerifyCodeActivity.class);
        // The first code is read before the resend, so that it can be shown to be refused
        // afterwards.
        String first = server.lastSmsCode("10000003");
        // resend taps the get-code view and returns the new code the server sent.
        String resent = Await.resend(verify, R.id.TvActRegisterVerifyGetCode, server, "10000003");
        // After a resend, the earlier code is refused.
        type(verify, R.id.EdtActRegisterVerifyInputCode, first);
        verify.findViewById(R.id.BtnActRegisterVerifyRegister).performClick();
        assertEquals("Wrong verification code", until(Await::message));
        closeMessage();
        type(verify, R.id.EdtActRegisterVerifyInputCode, resent);
        verify.findViewById(R.id.BtnActRegisterVerifyRegister).performClick();
        next(verify, MainActivity.class);
        assertTrue(server.member("10000003").getBoolean("active"));
    }

    // J09
    @Test
    public void j09_privacyPolicyFromTheRegisterScreen() throws Exception {
        LoginRegisterAcitivity register = Robolectric.setupActivity(LoginRegisterAcitivity.class);
        register.findViewById(R.id.TvActRegisterDisclaimer).performClick();
        LoginRegisterPrivacyPolicyAcitvity policy = started(register, LoginRegisterPrivacyPolicyAcitvity.class);
        // Robolectric's WebView only records the URL it was asked to load, so the page is fetched
        // directly to check its content.
        String url = shadowOf((WebView) policy.findViewById(R.id.webViewFgSettingAbout)).getLastLoadedUrl();
        assertTrue(Await.fetch(url).contains("Privacy policy"));
    }

    // J10
    @Test
    public void j10_resetForgottenLoginPasswordWithAResentSmsCode() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tvForgetPwd_activityLogin).performClick();
        LoginResetPwdInputPhoneAcitivity phone = started(login, LoginResetPwdInputPhoneAcitivity.class);
        chooseCode(phone, phone.getSupportFragmentManager(), R.id.TvActRegisterResetInputPhoneStateCode, 2);
        type(phone, R.id.EdtActRegisterResetInputPhone, "18600000000");
        phone.findViewById(R.id.BtnActRegisterResetInputPhoneNext).performClick();
        LoginResetPwdAcitivity reset = started(phone, LoginResetPwdAcitivity.class);
        // The code typed is the one the resend returns for member 10000001, the owner of this +86
        // number.
        type(reset, R.id.EdtActRegisterResetVerifyCode, Await.resend(reset, R.id.TvActRegisterResetVerifyCode, server, "10000001"));
        type(reset, R.id.EdtActRegisterNewPassword, "Newpass123");
        type(reset, R.id.EdtActRegisterResetConfirmResetPwd, "Newpass123");
        reset.findViewById(R.id.BtnActRegisterResetRegister).performClick();
        // The reset ends with this message.
        assertEquals("The password has been reset", until(Await::message));
        // Logging in with the new password proves that the server stored it.
        LoginActivity again = loginScreen(2, "18600000000", "Newpass123");
        again.findViewById(R.id.btnLogin_activityLogin).performClick();
        next(again, MainActivity.class);
    }
}
