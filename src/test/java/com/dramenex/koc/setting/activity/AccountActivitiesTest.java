/*
 * Drives the account-settings screens end to end against a stub server and checks both what the
 * screens show and what the server stored for member 10000001. Each test starts signed in; most
 * open the settings screen, tap one account row, fill the form through the Await helpers and save.
 * Server answers arrive as a message that the test waits for and closes before the next try, while
 * form errors show as a toast or in an error view. Stored values are then read back from the stub
 * server's member record, and some screens hand a result back to the screen that opened them.
 */
package com.dramenex.koc.setting.activity;

import static com.dramenex.koc.Await.closeMessage;
import static com.dramenex.koc.Await.idle;
import static com.dramenex.koc.Await.returnResult;
import static com.dramenex.koc.Await.started;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.type;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.dramenex.koc.Await;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.setting.SettingTest;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.lib.crypto.Md5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {
    /**
     * Hooks of the stub server for the signed-in session: they read back the stored member record
     * and give the member's token for direct API calls.
     */
    private StubServer.Hooks server;

    @Before
    public void setUp() {
        // Runs before each test, so every test begins signed in and gets the server hooks anew.
        server = Await.signIn();
    }

    /** Opens the settings screen and the account row `row`; returns the screen it starts. */
    private static <T extends Activity> T openRow(int row, Class<T> type) {
        MainActivity main = SettingTest.openSettings();
        main.findViewById(row).performClick();
        // Yields the activity of the given class that the click started from the main screen.
        return started(main, type);
    }

    /**
     * Turns a yyyy-MM-dd date into epoch milliseconds at midnight in the JVM's default time zone,
     * because SimpleDateFormat parses in that zone. Locale.ROOT keeps the digits and the pattern
     * independent of the device locale.
     */
    private static long day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date).getTime();
    }

    // J38
    @Test
    public void j38_editProfileIsSavedAndShown() throws Exception {
        MainActivity main = SettingTest.openSettings();
        main.findViewById(R.id.mRlEdit).performClick();
        EditPersonInfoActivity edit = started(main, EditPersonInfoActivity.class);
        type(edit, R.id.edtActSettingNickName, "Tai Tai");
        type(edit, R.id.edtActSettingEmail, "tai@example.com");
        edit.findViewById(R.id.tvActSettingSex).performClick();
        idle();
        // The sex picker is a dialog fragment found by its tag. Idling first lets the fragment
        // transaction run, since otherwise the lookup finds nothing.
        DialogFragment sex = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ChooseStateCodeDialogFragment");
        ((ListView) sex.getView().findViewById(R.id.LvFmDialogChooseCode)).performItemClick(null, 1, 0);
        edit.findViewById(R.id.tvActSettingBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (1991, 2, 3) is 3 March 1991, which is the date the
        // birthday assertion below builds with day("1991-03-03").
        picker.updateDate(1991, 2, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        edit.findViewById(R.id.btnActSettingSave).performClick();
        // Waits until the save round trip finishes the edit screen, so the server record is read
        // only after it was written.
        until(edit::isFinishing);

        assertEquals("Tai Tai", server.member("10000001").getString("displayName"));
        // Item 1 of the sex list is stored on the server as "F".
        assertEquals("F", server.member("10000001").getString("gender"));
        assertEquals(day("1991-03-03"), server.member("10000001").getLong("birthday"));
        // Delivers the edit screen's result to the main screen, which then shows the new nickname
        // in the account fragment.
        returnResult(main, edit);
        assertEquals("Tai Tai", text(main, R.id.tvNickName_fragmentPersonalAccount));
    }

    @Test
    public void birthdayUnder18IsRefused() throws Exception {
        // Writes a 2012-06-01 birthday straight through the API before the form opens, so the form
        // starts with an under-age date.
        MemberApi.modifyMemberInfo("10000001", "Chan Tai Man", "Tai Man", "M", "2012-06-01", "", null, server.token(Await.MEMBER));
        EditPersonInfoActivity edit = openRow(R.id.mRlEdit, EditPersonInfoActivity.class);
        edit.findViewById(R.id.tvActSettingBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2012, 5, 1);
        // The request was for 1 June 2012, but the picker's year comes out below 2012, so the
        // picker does not accept a date that late.
        assertTrue(picker.getDatePicker().getYear() < 2012);
        // Cancelling leaves the under-age birthday loaded from the server in the form, so the save
        // is refused with a toast and nothing reaches the server.
        picker.cancel();
        edit.findViewById(R.id.btnActSettingSave).performClick();
        assertEquals("You must be at least 18 years old.", ShadowToast.getTextOfLatestToast());
    }

    // J39
    @Test
    public void j39_changeLoginPasswordRefusesAWrongOldOne() throws Exception {
        ChangeLoginPwdActivity change = openRow(R.id.rlFgSettingPersonalAccountLoginPwd, ChangeLoginPwdActivity.class);
        fill(change, R.id.edtActSettingChangeLoginPwdOldPwd, "Wrong1234", "Newpass123");
        // A wrong old password is refused by the server and shown as a message. That message has
        // to be closed before the next attempt, so that the next wait reads the new one.
        assertEquals("The old password is wrong", until(Await::message));
        closeMessage();
        fill(change, R.id.edtActSettingChangeLoginPwdOldPwd, "123456789", "Newpass123");
        assertEquals("The password has been changed", until(Await::message));
        // The login password is stored as the upper-case MD5 of the new password, not as plain
        // text.
        assertEquals(Md5Util.md5Upper("Newpass123"), server.member("10000001").getString("password"));
    }

    /** Types the old password, the new one twice, and saves (login or payment password screen). */
    private static void fill(Activity screen, int oldId, String old, String next) {
        // Any old-password id other than the login screen's counts as the payment screen, which
        // picks the payment screen's new and confirm fields.
        boolean login = oldId == R.id.edtActSettingChangeLoginPwdOldPwd;
        type(screen, oldId, old);
        type(screen, login ? R.id.edtActSettingChangeLoginPwdNewPwd : R.id.edtActSettingChangePayPwdNewPwd, next);
        type(screen, login ? R.id.edtActSettingChangeLoginPwdConfirmPwd : R.id.edtActSettingChangePayPwdConfirmPwd, next);
        screen.findViewById(R.id.btnActSettingSave).performClick();
    }

    // J40
    @Test
    public void j40_changePaymentPassword() throws Exception {
        ChangePayPwdActivity change = openRow(R.id.rlFgSettingPersonInfoChangePayPwd, ChangePayPwdActivity.class);
        fill(change, R.id.edtActSettingChangePayPwdOldPwd, "000000", "246802");
        assertEquals("The old password is wrong", until(Await::message));
        closeMessage();
        // The new field still holds 246802 from the fill above. The confirm field now differs
        // (246800), so the check is made on the screen and shows a toast, not a server message.
        type(change, R.id.edtActSettingChangePayPwdOldPwd, "334455");
        type(change, R.id.edtActSettingChangePayPwdConfirmPwd, "246800");
        change.findViewById(R.id.btnActSettingSave).performClick();
        assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
        // Only this second fill, with the right old password and matching fields, changes the
        // stored value. Unlike the login password, the payment password is stored as the plain
        // digits.
        fill(change, R.id.edtActSettingChangePayPwdOldPwd, "334455", "246802");
        assertEquals("The password has been changed", until(Await::message));
        assertEquals("246802", server.member("10000001").getString("payPassword"));
    }

    // J41
    @Test
    public void j41_resetPaymentPasswordWithAResentSmsCode() throws Exception {
        ChangePayPwdActivity change = openRow(R.id.rlFgSettingPersonInfoChangePayPwd, ChangePayPwdActivity.class);
        change.findViewById(R.id.mTvForgetPwd).performClick();
        ResetPaymentPwdAcitivity reset = started(change, ResetPaymentPwdAcitivity.class);
        // Taps the resend-code view and types the SMS code that the stub server issued to the
        // member into the code field.
        type(reset, R.id.EdtActRegisterResetVerifyCode, Await.resend(reset, R.id.TvActRegisterResetVerifyCode, server, "10000001"));
        type(reset, R.id.EdtPaymentNewPassword, "975310");
        type(reset, R.id.EdtPaymentResetConfirmResetPwd, "975310");
        reset.findViewById(R.id.BtnPaymentResetRegister).performClick();
        assertEquals("The password has been reset", until(Await::message));
        closeMessage();
        assertEquals("975310", server.member("10000001").getString("payPassword"));
        // Handing the reset screen's result back to the change screen makes the change screen
        // finish as well.
        returnResult(change, reset);
        assertTrue(change.isFinishing());
    }

    // J42
    @Test
    public void j42_bindMemberCardByItsIntent() throws Exception {
        // Started on its own, with no settings screen behind it, so the outcome is read from its
        // result intent.
        BindMemberCardActivity bind = Robolectric.setupActivity(BindMemberCardActivity.class);
        type(bind, R.id.edtActSettingBindMemberCardNumber, "100000000000000");
        bind.findViewById(R.id.btnSettingBindMemberSumbit).performClick();
        // Fifteen digits are refused on the screen, in the error view, before any request is sent.
        assertEquals("The card number must have at least 16 characters", text(bind, R.id.tvActSettingActSettingBindMemberCardError));
        type(bind, R.id.edtActSettingBindMemberCardNumber, "1000000000000000");
        type(bind, R.id.edtActSettingBindMemberCardPwd, "123456");
        bind.findViewById(R.id.btnSettingBindMemberSumbit).performClick();
        // Sixteen digits pass the length check, but card password 123456 is refused by the server.
        // The card is bound only with 000000.
        assertEquals("Wrong card number or card password", until(Await::message));
        closeMessage();
        type(bind, R.id.edtActSettingBindMemberCardPwd, "000000");
        bind.findViewById(R.id.btnSettingBindMemberSumbit).performClick();
        assertEquals("The card is bound", until(Await::message));
        closeMessage();
        assertEquals("1000000000000000", server.member("10000001").getString("cardNum"));
        assertTrue(shadowOf(bind).getResultIntent().getBooleanExtra("FLAG_ACT_BIND_CARD_MEMBER_INFO_SUCCESS", false));
    }
}
