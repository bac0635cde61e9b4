package com.dramenex.koc.setting.activity;

import static com.dramenex.koc.login.AppRun.await;
import static com.dramenex.koc.login.AppRun.awaitMessage;
import static com.dramenex.koc.login.AppRun.closeMessage;
import static com.dramenex.koc.login.AppRun.follow;
import static com.dramenex.koc.login.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.login.AppRun;
import com.dramenex.koc.setting.SettingTest;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.lib.crypto.Md5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {
    private StubServer.Hooks server;
    private String token;

    @Before
    public void setUp() {
        server = AppRun.freshServer();
        token = AppRun.signIn(server);
    }

    /** Opens the settings screen and the account row `row`; returns the screen it starts. */
    private static <T extends Activity> T openRow(int row, Class<T> type) {
        MainActivity main = SettingTest.openSettings();
        main.findViewById(row).performClick();
        return follow(type, shadowOf(main).getNextStartedActivity());
    }

    private static long day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date).getTime();
    }

    // J38
    @Test
    public void j38_editProfileIsSavedAndShown() throws Exception {
        MainActivity main = SettingTest.openSettings();
        main.findViewById(R.id.mRlEdit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        EditPersonInfoActivity edit = follow(EditPersonInfoActivity.class, request.intent);
        type(edit, R.id.edtActSettingNickName, "Tai Tai");
        type(edit, R.id.edtActSettingEmail, "tai@example.com");
        edit.findViewById(R.id.tvActSettingSex).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sex = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ChooseStateCodeDialogFragment");
        ((ListView) sex.getView().findViewById(R.id.LvFmDialogChooseCode)).performItemClick(null, 1, 0);
        edit.findViewById(R.id.tvActSettingBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1991, 2, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnActSettingSave).performClick();
        await(edit::isFinishing);

        assertEquals("Tai Tai", server.member("10000001").getString("displayName"));
        assertEquals("F", server.member("10000001").getString("gender"));
        assertEquals(day("1991-03-03"), server.member("10000001").getLong("birthday"));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Tai Tai", ((TextView) main.findViewById(R.id.tvNickName_fragmentPersonalAccount)).getText().toString());
    }

    @Test
    public void birthdayUnder18IsRefused() throws Exception {
        MemberApi.modifyMemberInfo("10000001", "Chan Tai Man", "Tai Man", "M", "2012-06-01", "", null, token);
        EditPersonInfoActivity edit = openRow(R.id.mRlEdit, EditPersonInfoActivity.class);
        edit.findViewById(R.id.tvActSettingBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2012, 5, 1);
        assertTrue(picker.getDatePicker().getYear() < 2012);
        picker.cancel();
        edit.findViewById(R.id.btnActSettingSave).performClick();
        assertEquals("You must be at least 18 years old.", ShadowToast.getTextOfLatestToast());
    }

    // J39
    @Test
    public void j39_changeLoginPasswordRefusesAWrongOldOne() throws Exception {
        ChangeLoginPwdActivity change = openRow(R.id.rlFgSettingPersonalAccountLoginPwd, ChangeLoginPwdActivity.class);
        fill(change, R.id.edtActSettingChangeLoginPwdOldPwd, "Wrong1234", "Newpass123");
        assertEquals("The old password is wrong", awaitMessage());
        closeMessage();
        fill(change, R.id.edtActSettingChangeLoginPwdOldPwd, "123456789", "Newpass123");
        assertEquals("The password has been changed", awaitMessage());
        assertEquals(Md5Util.md5Upper("Newpass123"), server.member("10000001").getString("password"));
    }

    /** Types the old password, the new one twice, and saves (login or payment password screen). */
    private static void fill(Activity screen, int oldId, String old, String next) {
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
        assertEquals("The old password is wrong", awaitMessage());
        closeMessage();
        type(change, R.id.edtActSettingChangePayPwdOldPwd, "334455");
        type(change, R.id.edtActSettingChangePayPwdConfirmPwd, "246800");
        change.findViewById(R.id.btnActSettingSave).performClick();
        assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
        fill(change, R.id.edtActSettingChangePayPwdOldPwd, "334455", "246802");
        assertEquals("The password has been changed", awaitMessage());
        assertEquals("246802", server.member("10000001").getString("payPassword"));
    }

    // J41
    @Test
    public void j41_resetPaymentPasswordBySms() throws Exception {
        ChangePayPwdActivity change = openRow(R.id.rlFgSettingPersonInfoChangePayPwd, ChangePayPwdActivity.class);
        change.findViewById(R.id.mTvForgetPwd).performClick();
        Intent request = AppRun.awaitStarted(change, ResetPaymentPwdAcitivity.class);
        ResetPaymentPwdAcitivity reset = follow(ResetPaymentPwdAcitivity.class, request);
        type(reset, R.id.EdtActRegisterResetVerifyCode, server.lastSmsCode("10000001"));
        type(reset, R.id.EdtPaymentNewPassword, "975310");
        type(reset, R.id.EdtPaymentResetConfirmResetPwd, "975310");
        reset.findViewById(R.id.BtnPaymentResetRegister).performClick();
        assertEquals("The password has been reset", awaitMessage());
        closeMessage();
        assertEquals("975310", server.member("10000001").getString("payPassword"));
        shadowOf(change).receiveResult(request, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertTrue(change.isFinishing());
    }

    // J42
    @Test
    public void j42_bindMemberCardByItsIntent() throws Exception {
        BindMemberCardActivity bind = Robolectric.setupActivity(BindMemberCardActivity.class);
        type(bind, R.id.edtActSettingBindMemberCardNumber, "100000000000000");
        bind.findViewById(R.id.btnSettingBindMemberSumbit).performClick();
        assertEquals("The card number must have at least 16 characters",
                ((TextView) bind.findViewById(R.id.tvActSettingActSettingBindMemberCardError)).getText().toString());
        type(bind, R.id.edtActSettingBindMemberCardNumber, "1000000000000000");
        type(bind, R.id.edtActSettingBindMemberCardPwd, "123456");
        bind.findViewById(R.id.btnSettingBindMemberSumbit).performClick();
        assertEquals("Wrong card number or card password", awaitMessage());
        closeMessage();
        type(bind, R.id.edtActSettingBindMemberCardPwd, "000000");
        bind.findViewById(R.id.btnSettingBindMemberSumbit).performClick();
        assertEquals("The card is bound", awaitMessage());
        closeMessage();
        assertEquals("1000000000000000", server.member("10000001").getString("cardNum"));
        Intent result = shadowOf(bind).getResultIntent();
        assertTrue(result.getBooleanExtra("FLAG_ACT_BIND_CARD_MEMBER_INFO_SUCCESS", false));
    }
}
