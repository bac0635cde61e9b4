/*
 * Screen that checks an SMS code for a login: it sends the typed code to the member API on a
 * background task and, on success, saves the user session and opens the main screen as the root of
 * a new task. onCreate sets the layout and logger, then initAll reads the intent extras, binds
 * views, sets texts and listeners, and starts a 60-second countdown that locks the resend control.
 * Resend runs ResendCodeTask, which restarts the countdown when it succeeds. Both tasks report
 * results through showMessageDialog, which keeps at most one dialog open via the shared
 * messageDialog field.
 */
package com.dramenex.koc.login;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.api.ResultInfo;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class LoginVerifyCodeActivity extends BaseActivity {
    /**
     * Non-null while a result dialog is open; showMessageDialog creates no new dialog until
     * dismissClickListener or onDestroy sets this back to null.
     */
    private Dialog messageDialog;
    private Dialog resendDialog;
    private Logger logger;
    private ImageView backImage;
    private EditText codeInput;
    private TextView mobileText;
    private TextView getCodeButton;
    private Button submitButton;
    private String mobile;
    private String countryCode;
    /**
     * memberId and smsId come from the intent and go with both the verify and resend requests.
     */
    private String memberId;
    private String smsId;
    private String cardPrefixCode;
    private TextView modifyCodeText;
    /**
     * Replaced by each startCountDown call; onDestroy cancels whichever one is current.
     */
    private CountDownHelper countDownTimer;

    /**
     * Takes memberId, code and smsId as params[0..2], in the order submitClickListener passes
     * them.
     */
    private class VerifyCodeTask extends AsyncTask<String, Void, ResultInfo> {
        @Override
        protected ResultInfo doInBackground(String... params) {
            ResultInfo resultInfo = null;
            try {
                Log.d("LoginVerifyCodeActivity", "AnsyVerifyCode>>>");
                publishProgress(new Void[0]);
                resultInfo = MemberApi.verifySmsCode(params[0], params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultInfo;
        }

        @Override
        protected void onPostExecute(ResultInfo result) {
            super.onPostExecute(result);
            LoadingUtils.dismiss();
            // A null result maps to 0, so a thrown exception and a server code of 0 take the same
            // branch; on success the result's message carries the session token.
            int responseCode = result == null ? 0 : result.getCode();
            String token = result == null ? null : result.getMessage();
            Log.v("LoginVerifyCodeActivity", "ResponseCode=" + responseCode);
            switch (responseCode) {
                case 0:// network error
                    showMessageDialog(R.string.network_error);
                    break;
                case 1:
                    showMessageDialog(R.string.verify_succeed);

                    // The stored user is built from the intent values plus the returned token,
                    // with status 1.
                    UserInfo user = new UserInfo();
                    user.setCountryCode(countryCode);
                    user.setDeviceId(AppUtils.getDeviceId(context));
                    user.setPhoneNumber(mobile);
                    user.setToken(token);
                    user.setUserId(memberId);
                    user.setCardPrefixCode(cardPrefixCode);
                    user.setStatus(1);
                    UserSession.saveUserInfo(context, user, false);

                    Intent intent = new Intent();
                    intent.setClass(context, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the activities already in the
                    // task, so MainActivity becomes the root and Back does not return to the login
                    // screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    AppUtils.enabled = true;
                    finish();
                    break;
                case 2:
                    showMessageDialog(R.string.verify_fail);
                    break;
                case 3: // Error verification code
                    showMessageDialog(R.string.reset_pwd_verificationCode_error);
                    // Only the wrong-code case puts focus back on the input and opens the
                    // keyboard, so the user can type again.
                    focusEditText(codeInput);
                    break;
                case 4:
                    showMessageDialog(R.string.verify_pass);
                    break;

                // Other codes show nothing; the loading indicator has already been dismissed
                // above.
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.verifying);
        }
    }

    /**
     * Takes memberId and smsId and returns the API's integer result code.
     */
    private class ResendCodeTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer i = null;
            try {
                Log.d("LoginVerifyCodeActivity", "AnsyChangePwd>>>");
                // This progress call triggers onProgressUpdate on the UI thread, which is where
                // this task shows its loading indicator.
                publishProgress(new Void[0]);
                i = MemberApi.resendVerifyCode(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LoadingUtils.dismiss();
            // A null result from an exception becomes 2, the same branch as a reported failure.
            int responseCode = result == null ? 2 : result;
            Log.v("LoginVerifyCodeActivity", "ResponseCode=" + responseCode);
            switch (responseCode) {
                case 1:
                    // A successful resend starts a new 60-second lock on the resend control.
                    startCountDown();
                    break;
                case 2:
                    showMessageDialog(R.string.resend_sms_failed);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            LoadingUtils.show(context, R.string.sending);
        }
    }

    /**
     * A message that arrives while another dialog is open is dropped, not queued: if verify_fail
     * is showing and the wrong-code result follows, only verify_fail stays visible.
     */
    private void showMessageDialog(int messageCode) {
        if (messageDialog == null) {
            messageDialog = DialogUtils.showResDialog(context, messageCode, dismissClickListener);
        }
    }

    private void focusEditText(EditText editText) {
        // The field is made focusable in touch mode before requestFocus, and the input method is
        // then asked to show the keyboard with no extra flags.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    private void initAll() {
        // The order matters: attachContext fills mobile and countryCode before initView formats
        // them, and findViews must run before initView and initListener use the views.
        attachContext();
        findViews();
        initView();
        initListener();
        startCountDown();
    }

    private void startCountDown() {
        // The resend control stays disabled until CountDownHelper.onFinish turns it back on, 60
        // 000 ms later with ticks every 1000 ms.
        getCodeButton.setEnabled(false);
        countDownTimer = new CountDownHelper(60000L, 1000L);
        countDownTimer.start();
    }

    class CountDownHelper extends CountDownTimer {
        /**
         * These strings are read from context when the helper is built, so context must already be
         * set when startCountDown first runs.
         */
        final String surplusText = context.getString(R.string.register_reset_surplus);
        final String secondText = context.getString(R.string.register_reset_Second);

        public CountDownHelper(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setEnabled(true);
            // Restores the control's white text and original label after the lock ends.
            getCodeButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            getCodeButton.setText(R.string.register_reset_password_gain_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 45 500 ms left shows 45 between the two
            // label strings.
            String msg = surplusText + (millisUntilFinished / 1000L) + secondText;
            getCodeButton.setText(msg);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        backImage = ((ImageView) findViewById(R.id.ImgActRegisterVerifyBack));
        mobileText = ((TextView) findViewById(R.id.TvActRegisterVerifyMobile));
        getCodeButton = ((TextView) findViewById(R.id.TvActRegisterVerifyGetCode));
        codeInput = ((EditText) findViewById(R.id.EdtActRegisterVerifyInputCode));
        submitButton = ((Button) findViewById(R.id.BtnActRegisterVerifyRegister));
        modifyCodeText = ((TextView) findViewById(R.id.mTvModifyCode));
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("set widget listener");
        try {
            // The label is the plus string, the country code, a space and the mobile number, and
            // the same text is placed between check_code0 and check_code1 for the description.
            String txtCountryAreaCode = this.context.getString(R.string.plus) + countryCode + " " + mobile;
            mobileText.setText(txtCountryAreaCode);
            String txtCheckCodeDsc = getString(R.string.check_code0) + txtCountryAreaCode + getString(R.string.check_code1);
            modifyCodeText.setText(txtCheckCodeDsc);
        } catch (Exception e) {
            // On an error the labels are left unset and the screen keeps running.
            this.logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        backImage.setOnClickListener(backClickListener);
        submitButton.setOnClickListener(submitClickListener);
        getCodeButton.setOnClickListener(getCodeClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regisiter_verify_code);
        // The logger must be set before initAll, because initView logs through it.
        this.logger = LoggerProvider.getInstance().getLogger(LoginResetPwdAcitivity.class);
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mImgActRegisterResetBackListener clicked.");
            finish();
        }
    };

    private final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mBtnSumbitListener clicked.");
            String code = codeInput.getText().toString().trim();
            // Input is trimmed first, so a code made only of spaces counts as empty: a toast is
            // shown, focus goes back to the field and no request is sent.
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showToast(LoginVerifyCodeActivity.this,
                        getString(R.string.register_reset_verify_empty));
                focusEditText(codeInput);
            } else {
                VerifyCodeTask ansyVerifyCode = new VerifyCodeTask();
                // The argument order must match what VerifyCodeTask reads from params[0],
                // params[1] and params[2].
                ansyVerifyCode.execute(memberId, code, smsId);
            }
        }
    };

    private final View.OnClickListener getCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mTvActRegisterVerifyGetCodeListener clicked.");
            // The listener itself does not check the countdown; the control is disabled while the
            // countdown runs, and that is what limits resends.
            ResendCodeTask ansyReCode = new ResendCodeTask();
            ansyReCode.execute(memberId, smsId);
            if (resendDialog != null) {
                resendDialog.dismiss();
                resendDialog = null;
            }
        }
    };

    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageDialog != null) {
                messageDialog.dismiss();
                // Clearing the field lets the next showMessageDialog call open a new dialog.
                messageDialog = null;
            }
        }
    };

    @Override
    protected void attachContext() {
        super.attachContext();
        Intent intent = getIntent();
        // A missing extra leaves its field null, and that null is carried unchanged into the
        // labels, the requests and the saved UserInfo.
        if (intent != null) {
            mobile = intent.getStringExtra("FLAG_LOGIN_VERIFY_MOBILEL");
            countryCode = intent.getStringExtra("FLAG_LOGIN_COUNTRY_CODE");
            memberId = intent.getStringExtra("FLAG_LOGIN_MEMBER_ID");
            smsId = intent.getStringExtra("FLAG_LOGIN_SMS_ID");
            cardPrefixCode = intent.getStringExtra("FLAG_LOGIN_CARDPRFIX_CODE");
        }
    }
}
