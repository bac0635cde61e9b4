/*
 * First step of the password reset: the user picks a state code in a dialog and enters a phone
 * number, then a background task asks MemberApi to send a reset SMS. The chosen state code arrives
 * through onPair, and phoneNumber is stored when Next is clicked, then read again when the task
 * result comes back. Before sending, local checks and a network-type check run. On success,
 * LoginResetPwdAcitivity is started with the code, phone, SMS id and member id as extras, and this
 * activity finishes.
 */
package com.dramenex.koc.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dramenex.koc.callback.PairListener;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.api.SmsResponse;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;

import org.slf4j.Logger;

/**
 * 重置密码步骤1（输入手机号）的Activity.
 *
 */
public class LoginResetPwdInputPhoneAcitivity extends BaseActivity implements PairListener {
    private Logger logger;
    private ImageView backImage;
    private TextView stateCodeText;
    private TextView errorText;
    private EditText phoneEdit;
    private Button nextButton;

    /**
     * Stays null until onPair sets it, and validatePhone blocks sending while it is empty.
     */
    private String stateCode;
    /**
     * Set on each Next click, and read again in onSmsResult to build the extras for the next step.
     */
    private String phoneNumber;
    /**
     * Tracks the single open dialog; showMessageDialog shows nothing while it is non-null.
     */
    private Dialog dialog;

    private final OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("ImgActRegister clicked.");
            finish();
        }
    };

    private final OnClickListener stateCodeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mTvActRegisterResetStateCode clicked.");
            showStateCodeDialog();
        }
    };

    private final OnClickListener nextListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mTvActRegisterResetVerifyCodeListener clicked.");
            // Stored before validation, so the field holds the last value submitted even if the
            // checks fail.
            phoneNumber = phoneEdit.getText().toString().trim();
            if (validatePhone(phoneNumber)) {
                int networkType = NetworkUtil.getNetworkType(context);
                // When NetworkUtil.getNetworkType returns 3, a message dialog is shown and no
                // request is sent.
                if (networkType == 3) {
                    showMessageDialog(R.string.insure_your_network_have_open);
                } else {
                    new SendSmsTask().execute(phoneNumber, stateCode);
                }
            }
        }
    };

    private final OnClickListener dismissListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the field lets the next showMessageDialog call open a new dialog.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private void showMessageDialog(int stringId) {
        if (dialog == null) {
            // 弹出消息提醒框
            dialog = DialogUtils.showResDialog(context, stringId, dismissListener);
        }
    }

    private void focusEditText(EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et, 0);
    }

    /**
     * The checks run in order: state code, then an empty number, then length. Only the length
     * failure uses the inline errorText instead of a dialog.
     */
    private boolean validatePhone(String phone) {
        if (TextUtils.isEmpty(stateCode)) {
            showMessageDialog(R.string.please_choose_state_code);
            return false;
        } else if (TextUtils.isEmpty(phone)) {
            showMessageDialog(R.string.register_phone_number_empty);
            focusEditText(phoneEdit);
            return false;
        } else {
            int phoneLength = phone.length();
            // The bounds are inclusive: 7 characters fail, and 8 or 11 pass, as does an 11-digit
            // number; 12 fail.
            if (phoneLength >= 8 && phoneLength <= 11) {
                return true;
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(context.getString(R.string.register_phone_number_error));
                focusEditText(phoneEdit);
                return false;
            }
        }
    }

    /**
     * attachContext and findViews run before initListener, so the views exist when listeners are
     * attached.
     */
    private void initAll() {
        attachContext();
        findViews();
        initView();
        initListener();
    }

    /**
     * Not cancelable, so it closes only through its own controls. Passing this as the callback
     * routes the selection to onPair.
     */
    private void showStateCodeDialog() {
        ChooseStateCodeDialogFragment fragment = new ChooseStateCodeDialogFragment();
        fragment.setCancelable(false);
        fragment.setCallback(this);
        // 1: 无标题样式
        fragment.setStyle(1, 0);
        fragment.show(getSupportFragmentManager(), "ChooseStateCodeDialogFragment");
    }

    @Override
    public void onPair(String key, int index) {
        // A null key keeps the previous state code, and index is not used.
        if (key != null) {
            stateCode = key;
            String code = context.getString(R.string.plus) + stateCode;
            stateCodeText.setText(code);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        // These IDs come from fragment_reset_password_input_phone, which onCreate sets before
        // initAll.
        backImage = (ImageView) findViewById(R.id.ImgActRegisterResetInputPhoneBack);
        stateCodeText = (TextView) findViewById(R.id.TvActRegisterResetInputPhoneStateCode);
        errorText = (TextView) findViewById(R.id.TvActResetPWDInputPhoneMoblieError);
        phoneEdit = (EditText) findViewById(R.id.EdtActRegisterResetInputPhone);
        nextButton = (Button) findViewById(R.id.BtnActRegisterResetInputPhoneNext);
    }

    @Override
    protected void initListener() {
        super.initListener();
        backImage.setOnClickListener(backListener);
        stateCodeText.setOnClickListener(stateCodeListener);
        nextButton.setOnClickListener(nextListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_reset_password_input_phone);
        logger = LoggerProvider.getInstance().getLogger(LoginResetPwdAcitivity.class);
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open dialog, including the success message shown just before finish().
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void attachContext() {
        // Only the base behavior runs, because this step reads no extras.
        super.attachContext();
    }

    private class SendSmsTask extends AsyncTask<String, Integer, SmsResponse> {

        @Override
        protected SmsResponse doInBackground(String... params) {

            // Any exception leaves the response null, which onSmsResult reports as a network
            // error.
            SmsResponse response = null;
            try {
                Log.d("ResetPwdInputPhone", "AnsyGetSms4ResetPwd>>>");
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
            // Stays up until onSmsResult dismisses it.
            LoadingUtils.show(context, R.string.sending);
        }

        @Override
        protected void onPostExecute(SmsResponse result) {
            super.onPostExecute(result);
            onSmsResult(result);// 返回结果
        }

        protected void onSmsResult(SmsResponse response) {
            // Dismissed before the null check so the indicator clears on every path.
            LoadingUtils.dismiss();
            if (response == null) {
                showMessageDialog(R.string.network_error);
                return;
            }

            int code = response.getStatus();
            String smsId = response.getSmsId();
            String memberId = response.getMemberId();

            Log.v("ResetPwdInputPhone", "ResponseCode=" + code);
            Log.v("ResetPwdInputPhone", "SmsID=" + smsId);
            Log.v("ResetPwdInputPhone", "MemberID=" + memberId);
            // A status outside 0 to 3 shows nothing.
            switch (code) {
                case 1: // 发送sms成功
                    // The extras keys must match those read in
                    // LoginResetPwdAcitivity.attachContext; finish() then leads to onDestroy,
                    // which dismisses this message.
                    showMessageDialog(R.string.get_reset_pwd_sms_succeed);
                    Intent intent = new Intent(context, LoginResetPwdAcitivity.class);
                    intent.putExtra("FLAG_LOGIN_RESET_MOBILE_CODE", stateCode);
                    intent.putExtra("FLAG_LOGIN_RESET_MOBILE_PHONE", phoneNumber);
                    intent.putExtra("FLAG_LOGIN_RESET_SMS_ID", smsId);
                    intent.putExtra("FLAG_LOGIN_RESET_MEMBER_ID", memberId);
                    startActivity(intent);
                    finish();
                    break;
                case 2: // 发送sms失败
                    showMessageDialog(R.string.get_reset_pwd_sms_failed);
                    break;
                case 3:
                    showMessageDialog(R.string.register_phone_number_no_exist);
                    break;
                case 0: // 连 接 Server 失败
                    showMessageDialog(R.string.network_error);
                    break;
            }
        }
    }
}
