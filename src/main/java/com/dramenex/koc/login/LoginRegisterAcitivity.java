/*
 * Registration screen that collects a country code, mobile number, login password, payment
 * password with their confirmations, and an agreement toggle. submitRegistration checks these in a
 * fixed order and reports only the first failure, then runs RegisterTask to call
 * MemberApi.registerMember off the main thread. onPostExecute turns the returned status into
 * either a move to LoginVerifyCodeActivity or a message dialog. countryCode is set only through
 * onPair from the picker dialog fragment, and the single dialog field stops a second message from
 * showing until dismissDialogListener clears it.
 */
package com.dramenex.koc.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.PairListener;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.KeyboardUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.api.RegisterDetailResult;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;

import org.slf4j.Logger;

public class LoginRegisterAcitivity extends BaseActivity implements PairListener {
    private final String tag = "LoginRegisterAcitivity";
    private Logger logger;
    private ImageView backIcon;
    private TextView stateCodeText;
    private EditText mobileInput;
    private EditText loginPwdInput;
    private EditText confirmPwdInput;
    private Button registerButton;
    private TextView mobileErrorText;
    private TextView ensurePwdErrorText;
    private LinearLayout layout;

    private ImageView agreeIcon;
    /**
     * Starts false through attachContext and is flipped by agreeClickListener; submission only
     * proceeds while it is true.
     */
    private boolean agreed;
    private TextView disclaimerText;
    /**
     * Holds at most one request in flight; it is cancelled on resubmit and in onDestroy, so its
     * onPostExecute skips all UI work.
     */
    private RegisterTask registerTask;
    private EditText paymentPwdInput;
    private EditText paymentConfirmPwdInput;
    private TextView paymentPwdErrorText;
    /**
     * Code from the state-code picker, stored without the R.string.plus prefix; it stays null
     * until onPair arrives with which 0, and until then every submit stops at the first check.
     */
    private String countryCode;

    /**
     * While non-null, showMessageDialog ignores new messages; dismissDialogListener dismisses it
     * and resets it to null.
     */
    private Dialog dialog;

    /**
     * Shows one dialog at a time: a message requested while another is showing is dropped, not
     * queued.
     */
    private void showMessageDialog(int messageId) {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, messageId, dismissDialogListener);
        }
    }

    /**
     * currentPager goes to the fragment as "flag_current_pager", and the picked code comes back
     * through onPair because this activity is the callback. The later setCancelable(false)
     * overrides the earlier true.
     */
    private void showStateCodeDialog(int currentPager) {
        ChooseStateCodeDialogFragment dialogFragment = new ChooseStateCodeDialogFragment();
        dialogFragment.setCancelable(true);
        Bundle bundle = new Bundle();
        bundle.putInt("flag_current_pager", currentPager);
        dialogFragment.setArguments(bundle);
        dialogFragment.setCancelable(false);
        dialogFragment.setCallback(LoginRegisterAcitivity.this);
        dialogFragment.setStyle(ChooseStateCodeDialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.show(getSupportFragmentManager(), "ChooseStateCodeDialogFragment");
    }

    /**
     * attachContext runs first so the context is set and agreed is reset before any views are
     * touched. findViews must come before initView and initListener, which both use the view
     * fields.
     */
    private void init() {
        attachContext();
        findViews();
        initView();
        initListener();
    }

    private void updateAgreeIcon() {
        if (!agreed) {
            agreeIcon.setImageResource(R.drawable.unselect);
        } else {
            agreeIcon.setImageResource(R.drawable.select);
        }
    }

    private final View.OnClickListener agreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            agreed = !agreed;
            updateAgreeIcon();
        }
    };

    private final View.OnClickListener disclaimerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginRegisterAcitivity.this.activity, LoginRegisterPrivacyPolicyAcitvity.class);
            LoginRegisterAcitivity.this.startActivity(intent);
        }
    };

    /**
     * Each branch focuses the failing field and shows one toast or dialog, then stops. The
     * agreement check comes before both equality checks, so a password mismatch is reported only
     * once the box is ticked. Example: mobile "1234567" has length 7, which fails the 8–11 check
     * before any password is looked at.
     */
    private void submitRegistration() {
        logger.debug(" check user input ");
        String mobile = mobileInput.getText().toString().trim();
        String pwd = loginPwdInput.getText().toString().trim();
        String ensurePwd = confirmPwdInput.getText().toString().trim();
        int mobileLength = mobile.length();
        if (TextUtils.isEmpty(countryCode)) {
            showMessageDialog(R.string.please_choose_state_code);
        } else if (TextUtils.isEmpty(mobile)) {
            AppUtils.showKeyboard(mobileInput);
            ToastUtil.showToast(context, R.string.register_phone_number_empty);
        } else if (mobileLength < 8 || mobileLength > 11) {
            AppUtils.showKeyboard(mobileInput);
            ToastUtil.showToast(context, R.string.register_phone_number_error);
        } else if (TextUtils.isEmpty(pwd)) {
            AppUtils.showKeyboard(loginPwdInput);
            ToastUtil.showToast(context, R.string.login_password_number_error);
        } else if (pwd.length() < 8 || !FormatUtils.validatePassword(pwd)) {
            AppUtils.showKeyboard(loginPwdInput);
            ToastUtil.showToast(context, R.string.register_psw_error);
        } else if (TextUtils.isEmpty(ensurePwd)) {
            AppUtils.showKeyboard(confirmPwdInput);
            ToastUtil.showToast(context, R.string.input_psw_again);
        } else {
            String paymentPwd = paymentPwdInput.getText().toString().trim();
            String paymentConfirmPwd = paymentConfirmPwdInput.getText().toString().trim();

            // The payment password must be at least 6 characters and numeric according to
            // FormatUtils.isNumeric; "12345" fails, "123456" passes.
            if (TextUtils.isEmpty(paymentPwd) || paymentPwd.length() < 6 || !FormatUtils.isNumeric(paymentPwd)) {
                AppUtils.showKeyboard(paymentPwdInput);
                ToastUtil.showToast(context, R.string.change_pay_pwd_limited2);
            } else if (TextUtils.isEmpty(paymentConfirmPwd)) {
                AppUtils.showKeyboard(paymentConfirmPwdInput);
                ToastUtil.showToast(context, R.string.change_pay_pwd_input_verify_pwd);
            } else if (!agreed) {
                ToastUtil.showToast(context, R.string.register_agree_declartion);
            } else if (!pwd.equals(ensurePwd)) {
                AppUtils.showKeyboard(confirmPwdInput);
                ToastUtil.showToast(context, R.string.old_psw_not_equal_confirm_psw);
            } else if (!paymentPwd.equals(paymentConfirmPwd)) {
                AppUtils.showKeyboard(paymentConfirmPwdInput);
                ToastUtil.showToast(context, R.string.register_please_ensure_password_tip);
            } else {
                int networkType = NetworkUtil.getNetworkType(context);
                // type 3 means no connection
                if (networkType == 3) {
                    showMessageDialog(R.string.insure_your_network_have_open);
                } else {
                    // Cancels any earlier task so two registrations don't both reach onPostExecute
                    // and navigate or show dialogs.
                    if (registerTask != null) {
                        registerTask.cancel(true);
                        registerTask = null;
                    }
                    registerTask = new RegisterTask();
                    // The order must match the indices read in doInBackground: code, mobile, login
                    // password, payment password, device id, and a trailing empty string.
                    registerTask.execute(countryCode, mobile, pwd, paymentPwd, AppUtils.getDeviceId(context), "");
                }
            }
        }
    }

    @Override
    public void onPair(String pair, int which) {
        if (which == 0) {
            countryCode = pair;
            StringBuilder sb = new StringBuilder(context.getString(R.string.plus));
            sb.append(countryCode);
            stateCodeText.setText(sb.toString());
        }
    }

    /**
     * onPreExecute shows the loading indicator on the main thread, doInBackground makes the
     * blocking API call, and onPostExecute hides the indicator and acts on the status.
     */
    private class RegisterTask extends AsyncTask<String, Void, RegisterDetailResult> {
        @Override
        protected RegisterDetailResult doInBackground(String... strings) {
            RegisterDetailResult result = null;
            try {
                Log.d(tag, "AnsyRegister>>>");
                publishProgress();
                // Five empty strings are always sent ahead of the values from execute.
                result = MemberApi.registerMember("", "", "", "", "", strings[0],
                        strings[1], strings[2],
                        strings[3], strings[4],
                        strings[5]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(RegisterDetailResult result) {
            super.onPostExecute(result);
            // A cancelled task does nothing here, not even dismissing the loading indicator.
            if (!isCancelled()) {
                LoadingUtils.dismiss();

                if (result == null) {
                    showMessageDialog(R.string.network_error);
                    return;
                }

                int responseCode = result.getStatus();

                String memberID = result.getMemberId();
                String smsID = result.getSmsId();
                String cardPrefixCode = result.getCardPrefixCode();

                Log.v(tag, "ResponseCode=" + responseCode);
                Log.d(tag, "AnsyRegister>>>onPostExecute::MemberID=" + memberID);
                Log.d(tag, "AnsyRegister>>>onPostExecute::SmsID=" + smsID);
                final Intent intent = new Intent();
                // Status 1 opens the verify screen, 3 means the phone is already registered, 2 is
                // a system error and 0 a network error. Any other status only hides the loading
                // indicator.
                switch (responseCode) {
                    case 1:
                        AnalyticsHelper.sendEventRes(LoginRegisterAcitivity.this, R.string.ga_category_register,
                                R.string.ga_action_register, R.string.ga_label_register_success,
                                1L);
                        intent.setClass(context,
                                LoginVerifyCodeActivity.class);
                        // The mobile number is read from the field again at completion time, so
                        // edits made while the request ran are what gets passed on.
                        intent.putExtra("FLAG_LOGIN_VERIFY_MOBILEL",
                                mobileInput.getText().toString().trim());
                        intent.putExtra("FLAG_LOGIN_COUNTRY_CODE", countryCode);
                        intent.putExtra("FLAG_LOGIN_MEMBER_ID", memberID);
                        intent.putExtra("FLAG_LOGIN_SMS_ID", smsID);
                        intent.putExtra("FLAG_LOGIN_CARDPRFIX_CODE", cardPrefixCode);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so going back from
                        // verification does not return to the form.
                        finish();
                        break;

                    case 3:
                        showMessageDialog(R.string.register_phone_has_registered);
                        break;
                    case 2:
                        showMessageDialog(R.string.system_error);
                        break;
                    case 0:
                        showMessageDialog(R.string.network_error);
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.registering);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        backIcon = findViewById(R.id.ImgActRegisterBack);
        stateCodeText = findViewById(R.id.TvActRegisterStateCode);
        mobileInput = findViewById(R.id.EdtActRegisterMobile);
        loginPwdInput = findViewById(R.id.EdtActRegisterLoginPWD);
        confirmPwdInput = findViewById(R.id.EdtActRegisterConfirmPWD);
        registerButton = findViewById(R.id.BtnActRegisterRegister);
        mobileErrorText = findViewById(R.id.TvActRegisterMoblieError);
        agreeIcon = findViewById(R.id.ImgActRegisterAgreeDeclaration);
        disclaimerText = findViewById(R.id.TvActRegisterDisclaimer);
        ensurePwdErrorText = findViewById(R.id.TvActRegisterEnsurePwdError);
        layout = findViewById(R.id.layoutActLoginRegister);

        paymentPwdInput = findViewById(R.id.EdtPaymentPWD);
        paymentConfirmPwdInput = findViewById(R.id.EdtPaymentConfirmPWD);
        paymentPwdErrorText = findViewById(R.id.TvPaymentVerifyPwdError);
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("set widget listener");
        try {
            // The span colors the characters at indices 18 to 21 red, since the end index 22 is
            // exclusive. If the string is shorter than 22, setSpan throws and the catch only logs
            // it, so the disclaimer text is never set.
            CharSequence text = LoginRegisterAcitivity.this.getText(R.string.register_disclaimer_declartion);
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 18, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            disclaimerText.setText(spannableString);
            // LinkMovementMethod lets clickable spans inside the text react to touches. A tap on
            // the view itself opens the privacy screen through disclaimerClickListener.
            disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        logger.debug("set widget listener");
        // If any view is null, the first setter that uses it throws, and the listeners after it in
        // this block are never attached.
        try {
            backIcon.setOnClickListener(backClickListener);
            stateCodeText.setOnClickListener(stateCodeClickListener);
            registerButton.setOnClickListener(registerClickListener);
            // Tapping the background hides the soft keyboard.
            layout.setOnClickListener(layoutClickListener);
            mobileInput.addTextChangedListener(mobileWatcher);
            confirmPwdInput.addTextChangedListener(confirmPwdWatcher);
            // This watcher is attached to the confirmation field, so typing there is what hides
            // paymentPwdErrorText.
            paymentConfirmPwdInput.addTextChangedListener(paymentPwdWatcher);
            agreeIcon.setOnClickListener(agreeClickListener);
            disclaimerText.setOnClickListener(disclaimerClickListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    private final View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on layout");
            KeyboardUtils.hideKeyboard(activity);
        }
    };

    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mBtnResgisterListener clicked.");
            submitRegistration();
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mImgActRegisterBack clicked.");
            AnalyticsHelper.sendEventRes(LoginRegisterAcitivity.this, R.string.ga_category_register,
                    R.string.ga_action_leave, R.string.ga_label_leave_register_page,
                    1L);
            LoginRegisterAcitivity.this.finish();
        }
    };

    private final View.OnClickListener stateCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mTvActRegisterStateCode clicked.");
            showStateCodeDialog(0);
        }
    };

    /**
     * The three watchers only hide their error label once the text is non-empty; clearing the
     * field does not show the label again.
     */
    private final TextWatcher paymentPwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String paymentPwdValue = charSequence.toString();
            if (!TextUtils.isEmpty(paymentPwdValue)) {
                paymentPwdErrorText.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private final TextWatcher confirmPwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String ensurePwdValue = charSequence.toString();
            if (!TextUtils.isEmpty(ensurePwdValue)) {
                ensurePwdErrorText.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private final TextWatcher mobileWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String mobileValue = charSequence.toString();
            if (!TextUtils.isEmpty(mobileValue)) {
                mobileErrorText.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Clearing the field after dismissing lets the next showMessageDialog call show a dialog.
     */
    private final View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (LoginRegisterAcitivity.this.dialog != null) {
                LoginRegisterAcitivity.this.dialog.dismiss();
                LoginRegisterAcitivity.this.dialog = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init because findViews looks views up in it. The logger is
        // created before init because initView and initListener log through it.
        setContentView(R.layout.fragment_register);
        logger = LoggerProvider.getInstance().getLogger(LoginRegisterAcitivity.class);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here means a request that finishes after the activity is destroyed skips its
        // UI work in onPostExecute.
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen name is cleared on pause and set again on resume, so analytics sees the
        // register screen only while it is in the foreground.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.sendScreenName(getResources().getString(R.string.ga_screenname_register));
    }

    @Override
    protected void attachContext() {
        super.attachContext();
        // Resetting agreed here means the agreement box starts unticked on every onCreate.
        agreed = false;
    }
}
