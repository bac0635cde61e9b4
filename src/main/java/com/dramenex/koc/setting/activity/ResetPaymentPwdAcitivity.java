/*
 * Lets the user set a new payment password by entering an SMS code and the new password twice.
 * attachContext reads an SMS id and member id from the intent, initView shows the stored phone
 * number, and a 60-second countdown keeps the resend link disabled. Submitting checks the input on
 * the UI thread and then runs ResetPwdTask, which sends the code, the new password, memberId,
 * smsId and the session token. ResendSmsTask requests a fresh SMS, and on success replaces smsId
 * and restarts the countdown. Both tasks report their outcome through the single dialog field.
 */
package com.dramenex.koc.setting.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.api.SmsResponse;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.ToastUtil;

import org.slf4j.Logger;

public class ResetPaymentPwdAcitivity extends BaseActivity {
    private Logger logger;

    private ImageView backImage;
    private TextView mobileNumText, verifyCodeText;
    private EditText verifyCodeEdit, newPwdEdit, confirmPwdEdit;
    private Button submitButton;

    /**
     * Holds at most one message dialog. The dismiss listeners set it back to null, and
     * showMessageDialog shows nothing new while it is set.
     */
    private Dialog dialog;

    /**
     * Replaced on each startCountDown. onDestroy cancels it so that no tick or finish touches
     * views after the activity is gone.
     */
    private SmsCountDownTimer countDownTimer;

    /**
     * Starts as the intent extra and is overwritten by a successful resend. ResetPwdTask sends
     * whichever value is current.
     */
    private String smsId;
    /**
     * Taken only from the intent. The member id in a resend response is logged but never stored
     * here.
     */
    private String memberId;

    private final OnClickListener backClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("ImgPayment clicked.");
            finish();
        }
    };

    /**
     * If a dialog is already showing, this message is dropped rather than queued.
     */
    private void showMessageDialog(int message, int dialogType) {
        if (dialog == null) {
            // type 0 only closes the dialog, any other type also finishes the activity
            if (dialogType == 0) {
                dialog = DialogUtils.showResDialog(context, message, dismissDialogListener);
            } else {
                dialog = DialogUtils.showResDialog(context, message, dismissAndFinishListener);
            }
        }
    }

    private final OnClickListener submitClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mBtnSumbitListener clicked.");

            // The code is trimmed, so an input of only spaces counts as empty.
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                ToastUtil.showToast(ResetPaymentPwdAcitivity.this, getString(R.string.register_reset_verify_empty));
                focusEditText(verifyCodeEdit);
                return;
            }

            String newPwd = newPwdEdit.getText().toString().trim();
            // The new password must be non-empty, at least 6 characters long and pass
            // FormatUtils.isNumeric. For example, "12345" fails on length. This branch only raises
            // the keyboard and shows no toast.
            if (TextUtils.isEmpty(newPwd) || newPwd.length() < 6 || !FormatUtils.isNumeric(newPwd)) {
                AppUtils.showKeyboard(newPwdEdit);
                return;
            }

            String confirmPwd = confirmPwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(confirmPwd)) {
                AppUtils.showKeyboard(confirmPwdEdit);
                ToastUtil.showToast(ResetPaymentPwdAcitivity.this, getString(R.string.change_pay_pwd_input_verify_pwd));
                return;
            }

            // Both values are compared after trimming, so "123456 " matches "123456".
            if (!newPwd.equals(confirmPwd)) {
                AppUtils.showKeyboard(confirmPwdEdit);
                ToastUtil.showToast(ResetPaymentPwdAcitivity.this, getString(R.string.old_psw_not_equal_confirm_psw));
                return;
            }

            // The order is fixed: ResetPwdTask reads the verification code as params[0] and the
            // new password as params[1].
            new ResetPwdTask().execute(verifyCode, newPwd);
        }
    };

    private final OnClickListener verifyCodeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mTvPaymentResetVerifyCodeListener clicked.");
            // Clicks only reach here while the countdown is not running, because startCountDown
            // disables verifyCodeText and only SmsCountDownTimer.onFinish enables it again.
            new ResendSmsTask().execute();
        }
    };

    private final OnClickListener dismissDialogListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final OnClickListener dismissAndFinishListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // RESULT_OK is set and the activity finishes only if a dialog is actually showing. A
            // second tap after dismissal does nothing.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Makes the field focusable in both modes before requesting focus, then asks the input method
     * to show the keyboard for it. The flag 0 means no special show behaviour.
     */
    private void focusEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * Order matters. attachContext reads the intent ids, and findViews binds the views that
     * initView, startCountDown and initListener then use.
     */
    private void initAll() {
        attachContext();
        findViews();
        initView();
        startCountDown();
        initListener();
    }

    /**
     * Runs at start-up and after a successful resend. In the resend case the earlier timer has
     * already finished, since the link is enabled only by onFinish.
     */
    private void startCountDown() {
        verifyCodeText.setEnabled(false);
        // Sixty seconds in total with a tick every second. The label reads surplusText, then the
        // whole seconds left, then secondText.
        countDownTimer = new SmsCountDownTimer(60000, 1000);
        countDownTimer.start();
    }


    @Override
    protected void findViews() {
        super.findViews();

        backImage = (ImageView) findViewById(R.id.ImgActResetPWDBack);
        mobileNumText = (TextView) findViewById(R.id.TvActResetPWDMoblieNum);
        verifyCodeText = (TextView) findViewById(R.id.TvActRegisterResetVerifyCode);
        verifyCodeEdit = (EditText) findViewById(R.id.EdtActRegisterResetVerifyCode);
        newPwdEdit = (EditText) findViewById(R.id.EdtPaymentNewPassword);
        confirmPwdEdit = (EditText) findViewById(R.id.EdtPaymentResetConfirmResetPwd);
        submitButton = (Button) findViewById(R.id.BtnPaymentResetRegister);
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("set widget listener");
        try {
            UserInfo userInfo = UserSession.loadUserInfo(context);
            // Joins the plus string resource, the country code, a space and the phone number. Any
            // exception is logged and leaves the layout's own text in place.
            String mobileNum = context.getString(R.string.plus) + userInfo.getCountryCode() + " "
                    + userInfo.getPhoneNumber();
            mobileNumText.setText(mobileNum);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        backImage.setOnClickListener(backClickListener);
        submitButton.setOnClickListener(submitClickListener);
        verifyCodeText.setOnClickListener(verifyCodeClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_payment_password);
        // Must be assigned before initAll runs, because initView and the click listeners log
        // through it.
        logger = LoggerProvider.getInstance().getLogger(ResetPaymentPwdAcitivity.class);

        initAll();
    }

    class SmsCountDownTimer extends CountDownTimer {
        /**
         * Both strings are read once, when the timer is constructed, and reused on every tick.
         */
        final String surplusText = context.getString(R.string.register_reset_surplus);
        final String secondText = context.getString(R.string.register_reset_Second);

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the link is re-enabled and shows the text asking the user
            // to request a code.
            verifyCodeText.setEnabled(true);
            verifyCodeText.setTextColor(ContextCompat.getColor(context, R.color.white));
            verifyCodeText.setText(R.string.register_reset_password_gain_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the seconds. For example, 59800 ms left gives 59800 /
            // 1000 = 59.
            String buttonText = surplusText + millisUntilFinished / 1000 + secondText;
            verifyCodeText.setText(buttonText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void attachContext() {
        super.attachContext();

        Intent intent = this.getIntent();
        if (intent != null) {
            // Either extra is null if the intent lacks it, and is passed on to resetPayPassword as
            // it is.
            smsId = intent.getStringExtra("FLAG_RESET_PAYMENT_PASSWORD_SMS_ID");
            memberId = intent.getStringExtra("FLAG_RESET_PAYMENT_PASSWORD_MEMBER_ID");
        }
    }

    private class ResendSmsTask extends AsyncTask<String, Integer, SmsResponse> {

        @Override
        protected SmsResponse doInBackground(String... params) {

            // Stays null if loading the user or the request throws. onPostExecute treats null as a
            // network error.
            SmsResponse sms = null;
            try {
                Log.d("LoginResetPwdAcitivity", "AnsyRequestResetPwd>>>");
                publishProgress();

                UserInfo userInfo = UserSession.loadUserInfo(context);
                sms = MemberApi.requestResetPayPassword(
                        userInfo.getPhoneNumber(),
                        userInfo.getCountryCode(),
                        userInfo.getToken()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sms;
        }

        @Override
        protected void onPostExecute(SmsResponse result) {
            super.onPostExecute(result);
            // Closes the loading indicator opened in onPreExecute before any result dialog is
            // shown.
            LoadingUtils.dismiss();
            int respCode;
            String SMSID;
            String MemberID;
            if (result == null) {
                showMessageDialog(R.string.network_error, 0);
                return;
            }
            respCode = result.getStatus();
            SMSID = result.getSmsId();
            MemberID = result.getMemberId();
            Log.v("LoginResetPwdAcitivity", "ResponseCode=" + respCode);
            Log.v("LoginResetPwdAcitivity", "SmsID=" + SMSID);
            Log.v("LoginResetPwdAcitivity", "MemberID=" + MemberID);
            // 1 means the SMS was sent, so the new SMS id is kept and the countdown restarts. 0, 2
            // and 3 each show an error dialog of type 0, and any other status shows nothing.
            switch (respCode) {
                case 0:
                    showMessageDialog(R.string.network_error, 0);
                    break;
                case 1:
                    smsId = SMSID;
                    startCountDown();
                    break;
                case 2:
                    showMessageDialog(R.string.get_reset_pwd_sms_failed, 0);
                    break;
                case 3:
                    showMessageDialog(R.string.register_phone_number_no_exist, 0);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the indicator is visible for the
            // whole request.
            LoadingUtils.show(context, R.string.resending);
        }
    }

    private class ResetPwdTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Stays null if the request throws, which onPostExecute reports as a network error.
            Integer respCode = null;
            try {
                Log.d("LoginResetPwdAcitivity", "AnsyResetPwd>>>");
                publishProgress();
                UserInfo userInfo = UserSession.loadUserInfo(context);
                respCode = MemberApi.resetPayPassword(
                        params[0],
                        params[1],
                        memberId,
                        smsId,
                        userInfo.getToken()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return respCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LoadingUtils.dismiss();
            if (result == null) {
                showMessageDialog(R.string.network_error, 0);
                return;
            }
            int respCode = result.intValue();
            Log.v("LoginResetPwdAcitivity", "ResponseCode=" + respCode);
            // Only 1 uses dialog type 1, whose button returns RESULT_OK and finishes. Status 3
            // also puts focus back on the code field. Unknown statuses show nothing.
            switch (respCode) {
                case 0:
                    showMessageDialog(R.string.network_error, 0);
                    break;
                case 1:
                    showMessageDialog(R.string.reset_pwd_succeed, 1);
                    break;
                case 2:
                    showMessageDialog(R.string.reset_pwd_failed, 0);
                    break;
                case 3:
                    showMessageDialog(R.string.reset_pwd_verificationCode_error, 0);
                    focusEditText(verifyCodeEdit);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.reseting);
        }
    }
}
