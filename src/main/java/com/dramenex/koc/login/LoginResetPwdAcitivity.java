/*
 * Second step of a password reset: it shows the number chosen on the phone step, checks the SMS
 * code and the new password, and submits them through MemberApi on a background task. stateCode,
 * phoneNumber, smsId and memberId arrive as intent extras in attachContext. ResetSmsTask can
 * resend the code, replacing smsId and restarting a 60-second countdown that keeps the resend link
 * disabled. ResetPasswordTask sends the code, member id, password and smsId, and maps each status
 * to a dialog. The dialog field tracks the single dialog open at a time, and the success dialog's
 * button closes the activity.
 */
package com.dramenex.koc.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.api.SmsResponse;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.ToastUtil;

import org.slf4j.Logger;

/**
 * 修改密码步骤2的Activity.
 *
 */
public class LoginResetPwdAcitivity extends BaseActivity {
    private Logger logger;
    private ImageView backImage;
    private TextView mobileNumberText;
    private TextView verifyCodeText;
    private TextView tipsText;
    private EditText verifyCodeEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button submitButton;

    /**
     * These four fields are filled from intent extras in attachContext, so any of them is null
     * when its extra is absent; a successful resend replaces only smsId.
     */
    private String stateCode;
    private String phoneNumber;
    private String smsId;
    private String memberId;

    /**
     * Holds the one open dialog; showDialog shows nothing while it is non-null, and the dismiss
     * listeners and onDestroy set it back to null.
     */
    private Dialog dialog;
    /**
     * Replaced by each startCountDown call and cancelled in onDestroy.
     */
    private VerifyCodeTimer verifyCodeTimer;

    private final OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("ImgActRegister clicked.");
            finish();
        }
    };

    private final OnClickListener submitListener = new OnClickListener() {

        public void onClick(View v) {
            logger.debug("mBtnSumbitListener clicked.");

            // Trimmed first, so a code of only spaces counts as empty.
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                ToastUtil.showToast(LoginResetPwdAcitivity.this, getString(R.string.register_reset_verify_empty));
                focusEditText(verifyCodeEdit);
                return;
            }
            String password = newPasswordEdit.getText().toString().trim();

            // An empty password puts a tip in tipsText rather than a toast; passwordWatcher clears
            // that tip on the next edit.
            if (TextUtils.isEmpty(password)) {
                focusEditText(newPasswordEdit);
                tipsText.setText(R.string.change_login_pwd_input_new_psw);
                return;
            }

            // The trimmed password must pass FormatUtils.validatePassword and be at least 8
            // characters. A failure shows a dialog instead of a toast, and nothing appears if a
            // dialog is already open.
            if (!FormatUtils.validatePassword(password) || password.length() < 8) {
                focusEditText(newPasswordEdit);
                showDialog(R.string.register_psw_error, 0);
                return;
            }

            // This confirmation value is what gets sent; because both values are trimmed,
            // "abc12345 " and "abc12345" count as equal.
            String newPassword = confirmPasswordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newPassword)) {
                focusEditText(confirmPasswordEdit);
                ToastUtil.showToast(LoginResetPwdAcitivity.this, getString(R.string.input_psw_again));
                return;
            }

            if (!password.equals(newPassword)) {
                focusEditText(confirmPasswordEdit);
                ToastUtil.showToast(LoginResetPwdAcitivity.this, getString(R.string.register_please_ensure_password_tip));
                return;
            }

            // Argument order must match MemberApi.resetPassword: code, member id, password, sms
            // id. memberId comes from the extras set by the phone step, smsId from them or the last
            // resend.
            new ResetPasswordTask().execute(verifyCode, memberId, newPassword, smsId);
        }
    };

    private final OnClickListener sendCodeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mTvActRegisterResetVerifyCodeListener clicked.");
            new ResetSmsTask().execute(phoneNumber, stateCode);
        }
    };

    private final OnClickListener dismissListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Setting the field back to null is what lets the next showDialog call open a new
            // dialog.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    // 隐藏dialog并且关闭activity
    private final OnClickListener dismissAndFinishListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the activity only when a tracked dialog exists; showDialog attaches this
            // listener when flag is non-zero, which happens on a successful reset.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
                finish();
            }
        }
    };

    private final TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change to the new-password field clears the tip set when that field was
            // submitted empty.
            tipsText.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Flag 0 gives a dialog whose button only dismisses it; any other flag also finishes the
     * activity. ResetPasswordTask passes 1 only on success.
     */
    private void showDialog(int stringId, int flag) {
        if (dialog == null) {
            // 弹出消息提醒框
            if (flag == 0) {
                dialog = DialogUtils.showResDialog(context, stringId, dismissListener);
            } else {
                dialog = DialogUtils.showResDialog(context, stringId, dismissAndFinishListener);
            }
        }
    }

    /**
     * Used to point the user at the field that failed; it focuses the field and asks the input
     * method to show the keyboard for it.
     */
    private void focusEditText(EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et, 0);
    }

    /**
     * Order matters. attachContext reads the extras that initView shows, and findViews binds the
     * views that initView, startCountDown and initListener use.
     */
    private void initAll() {
        attachContext();
        findViews();
        initView();
        startCountDown();
        initListener();
    }

    /**
     * Called from initAll and after each successful resend. The old timer is cancelled first so
     * that two timers don't both write to verifyCodeText; the new one runs 60 s with 1 s ticks.
     */
    private void startCountDown() {
        verifyCodeText.setEnabled(false);
        if (verifyCodeTimer != null) {
            verifyCodeTimer.cancel();
        }
        verifyCodeTimer = new VerifyCodeTimer(60000, 1000);
        verifyCodeTimer.start();
    }

    @Override
    protected void findViews() {
        super.findViews();
        // These IDs come from fragment_reset_password, so onCreate's setContentView must run
        // before this method.
        backImage = (ImageView) findViewById(R.id.ImgActRegisterResetBack);
        mobileNumberText = (TextView) findViewById(R.id.TvActResetPWDMoblieNum);
        verifyCodeText = (TextView) findViewById(R.id.TvActRegisterResetVerifyCode);
        tipsText = (TextView) findViewById(R.id.TvRegisterVerifyPpasswordTips);
        verifyCodeEdit = (EditText) findViewById(R.id.EdtActRegisterResetVerifyCode);
        newPasswordEdit = (EditText) findViewById(R.id.EdtActRegisterNewPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.EdtActRegisterResetConfirmResetPwd);
        submitButton = (Button) findViewById(R.id.BtnActRegisterResetRegister);
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("set widget listener");
        try {
            // For example, with stateCode "44" and phoneNumber "12345678", the label is the plus
            // string followed by "44 12345678".
            String mobile = context.getString(R.string.plus) + stateCode + " " + phoneNumber;
            mobileNumberText.setText(mobile);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        backImage.setOnClickListener(backListener);
        submitButton.setOnClickListener(submitListener);
        verifyCodeText.setOnClickListener(sendCodeListener);
        newPasswordEdit.addTextChangedListener(passwordWatcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_reset_password);
        // Must be assigned before initAll, because initView and the listeners log through it.
        logger = LoggerProvider.getInstance().getLogger(LoginResetPwdAcitivity.class);
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from updating views after the activity is gone.
        if (verifyCodeTimer != null) {
            verifyCodeTimer.cancel();
            verifyCodeTimer = null;
        }
        if (dialog != null) {
            // An Android dialog left showing after its activity is destroyed leaks its window, so
            // it is closed here.
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void attachContext() {
        super.attachContext();
        Intent intent = getIntent();
        // Each getStringExtra returns null for a missing key; the keys match the ones
        // LoginResetPwdInputPhoneAcitivity puts.
        if (intent != null) {
            stateCode = intent.getStringExtra("FLAG_LOGIN_RESET_MOBILE_CODE");
            phoneNumber = intent.getStringExtra("FLAG_LOGIN_RESET_MOBILE_PHONE");
            smsId = intent.getStringExtra("FLAG_LOGIN_RESET_SMS_ID");
            memberId = intent.getStringExtra("FLAG_LOGIN_RESET_MEMBER_ID");
        }
    }

    class VerifyCodeTimer extends CountDownTimer {
        /**
         * Both strings are read once, when the timer is built, and are reused on every tick.
         */
        final String surplusText = context.getString(R.string.register_reset_surplus);
        final String secondText = context.getString(R.string.register_reset_Second);

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables the resend link, which startCountDown disabled so that it would take no
            // clicks, and restores its color and label.
            verifyCodeText.setEnabled(true);
            verifyCodeText.setTextColor(ContextCompat.getColor(context, R.color.white));
            verifyCodeText.setText(R.string.register_reset_password_gain_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds: 59400 ms left gives surplusText + "59" +
            // secondText.
            String showText = surplusText + millisUntilFinished / 1000 + secondText;
            verifyCodeText.setText(showText);
        }
    }

    private class ResetSmsTask extends AsyncTask<String, Integer, SmsResponse> {

        @Override
        protected SmsResponse doInBackground(String... params) {

            // Any exception leaves the response null, which onSmsResult reports as a network
            // error.
            SmsResponse response = null;
            try {
                Log.d("LoginResetPwdAcitivity", "AnsyGetSms4ResetPwd>>>");
                publishProgress();
                response = MemberApi.requestResetPassword(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator stays up until onSmsResult dismisses it.
            LoadingUtils.show(context, R.string.resending);
        }

        @Override
        protected void onPostExecute(SmsResponse result) {
            super.onPostExecute(result);

            onSmsResult(result);// 返回结果
        }

        protected void onSmsResult(SmsResponse response) {
            // Dismissed first so that every branch below, including the null case, clears the
            // indicator.
            LoadingUtils.dismiss();

            if (response == null) {
                showDialog(R.string.network_error, 0);
                return;
            }
            int code = response.getStatus();
            String smsId = response.getSmsId();
            String memberId = response.getMemberId();

            Log.v("LoginResetPwdAcitivity", "ResponseCode=" + code);
            Log.v("LoginResetPwdAcitivity", "SmsID=" + smsId);
            Log.v("LoginResetPwdAcitivity", "MemberID=" + memberId);
            // A status outside 0 to 3 shows nothing and leaves the countdown as it is.
            switch (code) {
                case 1: // 再次发送sms成功
                    // The local smsId shadows the field, so the outer instance is named
                    // explicitly; memberId from the response is only logged, and the one from the
                    // extras stays in use.
                    LoginResetPwdAcitivity.this.smsId = smsId;
                    startCountDown();
                    break;
                case 2: // 发送sms失败
                    showDialog(R.string.get_reset_pwd_sms_failed, 0);
                    break;
                case 3:
                    showDialog(R.string.register_phone_number_no_exist, 0);
                    break;
                case 0: // 连 接 Server 失败
                    showDialog(R.string.network_error, 0);
                    break;
            }
        }

    }

    // 重置密码的异步任务
    private class ResetPasswordTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Any exception leaves null here, which onPostExecute turns into 0.
            Integer response = null;
            try {
                Log.d("LoginResetPwdAcitivity", "AnsyResetPwd>>>");
                publishProgress();
                response = MemberApi.resetPassword(params[0], params[1], params[2], params[3]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.reseting);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A null result becomes 0, so a thrown exception shows the same network-error dialog
            // as a failed server connection.
            onResetResult(result != null ? result : 0);// 返回结果
        }

        protected void onResetResult(int responseCode) {
            LoadingUtils.dismiss();

            Log.v("LoginResetPwdAcitivity", "ResponseCode=" + responseCode);
            switch (responseCode) {
                case 0: // 连接 Server 失败
                    showDialog(R.string.network_error, 0);
                    break;
                case 1: // 重置成功
                    // Flag 1 attaches dismissAndFinishListener, so pressing the dialog button
                    // leaves this screen after a successful reset.
                    showDialog(R.string.reset_pwd_succeed, 1);
                    break;
                case 2: // 重置失败
                    showDialog(R.string.reset_pwd_failed, 0);
                    break;
                case 3: // 验证码错误
                    showDialog(R.string.reset_pwd_verificationCode_error, 0);
                    // The dialog opens first, and then focus returns to the code field so the user
                    // can correct it.
                    focusEditText(verifyCodeEdit);
                    break;
            }
        }

    }
}
