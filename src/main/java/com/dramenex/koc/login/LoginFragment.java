/*
 * Implements the login screen: it takes a country code, phone number and password, checks them,
 * and logs in on a background task. The login button calls attemptLogin, which validates input and
 * calls proceedLogin; on API 23 and up this may first ask for the phone-state permission, and the
 * answer comes back through onRequestPermissionsResult with request code 110. performLogin fetches
 * a device token into the deviceId field when it is empty, then startLoginTask runs LoginTask,
 * whose handleResult turns the status code into a saved session and navigation, an error dialog,
 * or, for an account not yet enabled, an offer to resend a verification code through
 * RequestVerifyCodeTask. Several fields are shared across these steps: stateCode (restored from
 * the session or set by the chooser dialog through onPair), the dialog guard, and actionMode,
 * which picks the screen shown after a successful login.
 */
package com.dramenex.koc.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.callback.PairListener;
import com.dramenex.koc.home.fragment.HomeFragment;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.LoginResponse;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.koc.utils.notifictionUtils.GcmTokenHelper;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DialogUtil;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import org.slf4j.Logger;

/**
 * Implements PairListener so the country-code chooser dialog, given this fragment as its callback,
 * can report the chosen code through onPair.
 */
public class LoginFragment extends BaseFragment implements PairListener {

    // 输入手机号码
    private EditText accountInput;
    // 输入密码
    private EditText passwordInput;
    // 登录按钮
    private Button loginButton;
    // 注册按钮
    private Button registerButton;
    // 忘记密码
    private TextView forgetPwdText;
    // 跳过登录
    private TextView skipText;
    // 国码区域
    private TextView stateCodeText;
    // 错误提示区域
    private TextView mobileErrorText;
    // 错误提示区域
    private TextView passwordErrorText;
    // 記住密碼
    private ImageView rememberImage;

    /**
     * Kept so that starting a new login cancels the previous one, and so onDestroyView can cancel
     * whichever task is still running.
     */
    private LoginTask loginTask;
    private RequestVerifyCodeTask verifyTask;
    /**
     * Read from the arguments in initView and 0 when absent. Mode 0 opens MainActivity, 1 swaps
     * this fragment for HomeFragment, and 2 returns RESULT_OK to the calling activity; modes 1 and
     * 2 also show the top bar and hide the skip link.
     */
    private int actionMode = 0;
    /**
     * Forwarded to MainActivity as extras only in mode 0, and only when non-empty.
     */
    private String couponId;
    private String messageType;
    /**
     * Starts empty so the first login fetches a token through GcmTokenHelper; once it holds a
     * non-empty token, later logins skip that fetch and go straight to the task.
     */
    private String deviceId = "";
    private Logger logger;
    private View rootView;
    /**
     * The error dialog currently shown. showErrorDialog opens no new dialog while this is
     * non-null, and only dismissDialogClickListener clears it.
     */
    private Dialog dialog;
    /**
     * Null until restoreSavedAccount or onPair sets it; attemptLogin stops with a dialog while it
     * is empty, and LoginTask sends it with the credentials.
     */
    private String stateCode;

    //顶部返回按钮
    private ImageView backImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created before init because setWidgetListener logs through it.
        logger = LoggerProvider.getInstance().getLogger(LoginFragment.class);
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // 取得資料
        init();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so neither result
        // handler runs against views that no longer exist.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (verifyTask != null) {
            verifyTask.cancel(true);
            verifyTask = null;
        }
    }

    /**
     * The order matters: initView reads actionMode from the arguments before initListener uses it
     * for top-bar visibility, setWidgetListener needs the views that initListener found, and
     * restoreSavedAccount runs last because it writes into those views and sets stateCode.
     */
    private void init() {
        /* 各項初始設定 */
        // 取得传递資料
        initView();
        // 初始化Views
        initListener();
        loadData();
        // 设置listeners
        setWidgetListener();
        initData();
        // 还原记住的账号
        restoreSavedAccount();
    }

    //错误提示
    private void showErrorDialog(int msgResId) {
        // While a dialog is still open, later errors are dropped rather than stacked.
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, msgResId, dismissDialogClickListener);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        /**
         * 方法描述：Google Analytics
         */
        AnalyticsHelper.sendScreenName((String) null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 110:
                // An empty grantResults array, which comes back when the permission request is
                // interrupted, counts as a denial and shows the failure toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 登入
                    performLogin();
                } else {
                    ToastUtil.showToast(context, R.string.Access_Read_Phone_State_Fail);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /** 方法描述：Google Analytics */
        AnalyticsHelper.sendScreenNameRes(getActivity(), R.string.ga_screenname_login);
    }

    @Override
    protected void initView() {
        super.initView();
        // 取得传递的参数
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Bundle.getInt returns 0 for a missing key, so callers that pass no mode get the
            // MainActivity route.
            actionMode = bundle.getInt("FLAG_LOGIN_FRAGMENT_INTENT_ACTION_MODE_ON_SUCCESS");
            couponId = bundle.getString("CouponID", "");
            messageType = bundle.getString("MessageType", "");
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        backImage = (ImageView) rootView.findViewById(R.id.imgBack_titleDefault);
        TextView title_tvTitle = (TextView) rootView.findViewById(R.id.tvTitle_titleDefault);
        title_tvTitle.setText(R.string.login);
        RelativeLayout top_bar = (RelativeLayout) rootView.findViewById(R.id.default_top_bar);

        accountInput = (EditText) rootView.findViewById(R.id.edtAccount_activityLogin);
        passwordInput = (EditText) rootView.findViewById(R.id.edtPassword_activityLogin);
        loginButton = (Button) rootView.findViewById(R.id.btnLogin_activityLogin);
        registerButton = (Button) rootView.findViewById(R.id.btnRegister_activityLogin);
        forgetPwdText = (TextView) rootView.findViewById(R.id.tvForgetPwd_activityLogin);
        skipText = (TextView) rootView.findViewById(R.id.tvSkipped_activity);
        stateCodeText = (TextView) rootView.findViewById(R.id.TvActLoginStateCode);
        mobileErrorText = (TextView) rootView.findViewById(R.id.TvFmLoginMoblieError);
        passwordErrorText = (TextView) rootView.findViewById(R.id.TvFmLoginPasswordError);

        // Only modes 1 and 2 run inside a host that needs a back button; in mode 0 the bar is
        // hidden and skipping stays possible.
        if (actionMode == 1 || actionMode == 2) {
            skipText.setVisibility(View.GONE);
            top_bar.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.VISIBLE);
        } else {
            top_bar.setVisibility(View.GONE);
            backImage.setVisibility(View.GONE);
        }

        // 記住密碼
        rememberImage = (ImageView) rootView.findViewById(R.id.mIvRememberPwd);
    }

    @Override
    protected void setWidgetListener() {
        super.setWidgetListener();
        // If any lookup left a view null, the exception is logged and the listeners after that
        // point are not attached.
        try {
            logger.debug("set Widget Listener");
            // 当按钮或文字被按时，设置相对的回应
            backImage.setOnClickListener(backClickListener);
            loginButton.setOnClickListener(loginClickListener);
            registerButton.setOnClickListener(registerClickListener);
            skipText.setOnClickListener(skipClickListener);
            forgetPwdText.setOnClickListener(forgetPwdClickListener);
            stateCodeText.setOnClickListener(stateCodeClickListener);
            accountInput.addTextChangedListener(mobileTextWatcher);
            passwordInput.addTextChangedListener(passwordTextWatcher);
            rememberImage.setOnClickListener(rememberClickListener);

        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }


    private final View.OnClickListener rememberClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Toggles the selected state, which handleResult later passes to
            // UserSession.saveUserInfo as the remember-password flag.
            if (rememberImage.isSelected()) {
                rememberImage.setSelected(false);
            } else {
                rememberImage.setSelected(true);
            }
        }
    };


    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };
    // 跳过登入
    private final View.OnClickListener skipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mSkippedListener clicked.");
            // Clears the session and sets AppUtils.enabled to false before opening MainActivity; a
            // successful login in navigateAfterLogin sets it back to true.
            AppUtils.enabled = false;
            UserSession.clearUserInfo(context);
            Intent mIntent = new Intent(context, MainActivity.class);
            startActivity(mIntent);
            activity.finish();
        }
    };

    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRegisterListener clicked.");
            AnalyticsHelper.sendEventRes(getActivity(), R.string.ga_category_login,
                    R.string.ga_action_register_now, R.string.ga_label_click_register, 1L);

            Intent intent = new Intent(context, LoginRegisterAcitivity.class);
            startActivity(intent);
        }
    };

    private final View.OnClickListener forgetPwdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mForgetPwdListener clicked.");
            Intent intent = new Intent(context, LoginResetPwdInputPhoneAcitivity.class);
            startActivity(intent);
        }
    };

    private final TextWatcher mobileTextWatcher = new TextWatcher() {
        // 每个字符输入改变，调用此方法
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // 输入前调用此方法
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // 输入后调用此方法
        public void afterTextChanged(Editable s) {
            // Any edit hides the phone error text so a stale message does not stay under new
            // input.
            mobileErrorText.setVisibility(View.GONE);
        }
    };

    private final TextWatcher passwordTextWatcher = new TextWatcher() {
        // 每个字符输入改变，调用此方法
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // 输入前调用此方法
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // 输入后调用此方法
        public void afterTextChanged(Editable s) {
            // Hides the inline error that handleResult shows for status 3 as soon as the user
            // edits the password.
            passwordErrorText.setVisibility(View.GONE);
        }
    };


    /**
     * Arguments come from the login response of an account not yet enabled, by way of
     * showNotActivatedDialog.
     */
    private void startVerifyCodeRequest(String memberID, String smsID, String cardprefixid) {
        //判定当前联网模式
        int networkType = NetworkUtil.getNetworkType(context);
        // Network type 3 is what the code treats as no connection, so no task is started.
        if (networkType == 3) {
            //无网路联接
            ToastUtil.showToast(context, R.string.no_network_link);
            return;
        } else {
            //对连结状态无影响，直接取消当前的asytask
            if (verifyTask != null) {
                verifyTask.cancel(true);
                verifyTask = null;
            }
            //带入参数，启动验证码请求
            verifyTask = new RequestVerifyCodeTask();
            // Parameter order matters: requestVerifyCode reads member id, SMS id and card prefix
            // by index 0, 1 and 2.
            verifyTask.execute(memberID, smsID, cardprefixid);
        }
    }

    /**
     * If the session has remember-password on, this restores the country code, phone number and
     * password and checks the box; otherwise it clears the password and leaves stateCode null, so
     * the user must pick a code before logging in.
     */
    private void restoreSavedAccount() {
        //如果记住账号
        if (UserSession.isRememberPasswordEnabled(context)) {
            //勾选记住账号
            rememberImage.setSelected(true);
            //还原用户的上一次输入信息
            stateCode = UserSession.getRememberCountryCode(context);
            // For example, a stored code of 86 is shown as +86.
            String countryCode = "+" + stateCode;
            stateCodeText.setText(countryCode);

            accountInput.setText(UserSession.getRememberPhoneNumber(context));
            passwordInput.setText(UserSession.getRememberPassword(context));
        } else {
            //未记得账号
            //初始化记住密码
            rememberImage.setSelected(false);
            passwordInput.setText("");
        }
    }

    // 登录账号没有被启用
    private class RequestVerifyCodeTask extends AsyncTask<String, Void, Integer> {

        /**
         * Set on the background thread and read in handleResponse on the main thread to fill the
         * extras for the verification screen.
         */
        String memberId;
        String smsId;
        String cardPrefix;

        protected Integer requestVerifyCode(String... params) {
            Integer ret = null;
            try {
                Log.d("LoginFragment", "AnsyRequestVerityCode>>>");
                memberId = params[0];
                smsId = params[1];
                // 要取得卡样信息，登入的时候取得此cardPrefix
                cardPrefix = params[2];

                publishProgress();
                // The result is an Integer status code; any exception leaves ret null, which
                // handleResponse treats as 0.
                ret = MemberApi.resendVerifyCode(memberId, smsId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return requestVerifyCode(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background call and dismissed first thing in
            // handleResponse.
            LoadingUtils.show(context, R.string.sending);
        }

        protected void handleResponse(Integer result) {
            super.onPostExecute(result);
            // 取消Dialog
            LoadingUtils.dismiss();

            // A null result becomes 0 and shows the network error; codes other than 0, 1 and 2
            // only dismiss the loading indicator.
            int mResponseCode = result != null ? result : 0;
            Log.d("LoginFragment", "AnsyLogin>>>onPostExecute::ResponseCode=" + mResponseCode);
            switch (mResponseCode) {
                case 0:
                    showErrorDialog(R.string.network_error);
                    break;
                case 1:
                    // 返回的是1，进入验证界面
                    Intent mIntent = new Intent(activity, LoginVerifyCodeActivity.class);
                    // 带入国家码
                    mIntent.putExtra("FLAG_LOGIN_COUNTRY_CODE", stateCode);
                    // 带入輸入的手机号码
                    mIntent.putExtra("FLAG_LOGIN_VERIFY_MOBILEL", accountInput.getText().toString().trim());
                    // 带入member id
                    mIntent.putExtra("FLAG_LOGIN_MEMBER_ID", memberId);
                    // 带入判定码
                    mIntent.putExtra("FLAG_LOGIN_SMS_ID", smsId);
                    // 带入卡页信息
                    mIntent.putExtra("FLAG_LOGIN_CARDPRFIX_CODE", cardPrefix);

                    // Starts the verification screen with the captured ids and the trimmed phone
                    // number, then finishes the host activity so going back does not land on this
                    // login.
                    activity.startActivity(mIntent);
                    activity.finish();
                    break;
                case 2:
                    showErrorDialog(R.string.system_error);
                    break;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResponse(result);
        }
    }

    //验证通知
    private void showNotActivatedDialog(String memberId, String smsId, String cardPrefix) {
        // Cancel just closes the alert; submit starts the verify-code request with the ids from
        // the login response and then closes it.
        DialogUtil.showAlertDialog(context, R.style.AppTheme, -1, R.string.login_account_not_activated,
                R.string.cancel, R.string.submit, cancelDialogClickListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startVerifyCodeRequest(memberId, smsId, cardPrefix);
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * Checks run in order and stop at the first failure: an empty country code shows a dialog, an
     * empty phone number or one shorter than 8 characters (for example a 7-digit "1234567") shows
     * a toast and focuses the phone field, and an empty password focuses the password field. Only
     * when all pass does it call proceedLogin. Input is trimmed, so spaces alone count as empty.
     */
    private void attemptLogin() {

        // 取得输入的手机号码和密码
        String mobile = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(stateCode)) {
            showErrorDialog(R.string.please_choose_state_code);
            return;
        }
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showToast(context, R.string.register_phone_number_empty);
            focusEditText(accountInput);
        } else if (mobile.length() < 8) {
            // 判断手机号码是否正常
            ToastUtil.showToast(context, R.string.register_phone_number_error);
            // 手机号码需要重设
            focusEditText(accountInput);
        } else if (TextUtils.isEmpty(password)) {
            // 判断拿到的密码字串是否为空，若是，出现提示，并进入密码输入状态
            ToastUtil.showToast(context, getString(R.string.login_password_number_error));
            // 密码需要重新输入
            focusEditText(passwordInput);
        } else {
            // for Android 6.0
            proceedLogin();
        }
    }

    /**
     * Makes the field focusable, focuses it and asks the input method to show the keyboard, so the
     * user can correct the value right away.
     */
    private void focusEditText(EditText editTextControl) {
        editTextControl.setFocusable(true);
        editTextControl.setFocusableInTouchMode(true);
        editTextControl.requestFocus();
        InputMethodManager inputMethodManagerControl = (InputMethodManager) editTextControl
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManagerControl.showSoftInput(editTextControl, 0);
    }

    //执行登入
    private void performLogin() {
        //判断联网的方式
        int networkType = NetworkUtil.getNetworkType(context);
        // With no connection this shows a dialog and shows no loading indicator.
        if (networkType == 3) {
            //没有联网，错误提示
            showErrorDialog(R.string.insure_your_network_have_open);
            return;
        } else {
            // The loading indicator shown here is dismissed in LoginTask.handleResult, in the
            // token callback when it is not connected, or in startLoginTask when the network is
            // gone.
            LoadingUtils.show(context, R.string.logining);
            //如果device ID为空，取得 device ID，然后启动登入的task
            if (TextUtils.isEmpty(deviceId)) {
                GcmTokenHelper gcmTokenHelper = new GcmTokenHelper();
                gcmTokenHelper.setListener(new GcmTokenHelper.TokenCallback() {
                    @Override
                    public void onTokenReady(String token, Boolean connected) {
                        // The token is stored even when connected is false; if it is non-empty,
                        // the next attempt skips the token fetch.
                        deviceId = token;
                        if (connected) {
                            //获取到device ID，启动登入的task
                            navigateToLoginTask();
                        } else {
                            //获取device ID失败
                            LoadingUtils.dismiss();
                        }
                    }
                });
                //启动device ID工作
                gcmTokenHelper.requestToken(getActivity());
            } else {
                //启动登入的task
                navigateToLoginTask();
            }
        }
    }

    /**
     * Only forwards to startLoginTask; it is the single entry point for both the token callback
     * and the branch that already has a token.
     */
    private void navigateToLoginTask() {
        startLoginTask();
    }

    private void proceedLogin() {
        // From API 23 the phone-state permission has to be granted at run time before login; older
        // versions get it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android6.0需要用下列方式检查权限
            boolean hasPermission = hasPhonePermission();

            if (!hasPermission) {
                //向用户询问是否启动得到权限
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 110);
                //结果会由方法onRequestPermissionsResult捕捉到
            } else {
                //已得到登入权限，进行登入流程
                performLogin();
            }
        } else {
            // Android6.0以下统一处理
            performLogin();
        }
    }

    private boolean hasPhonePermission() {
        int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void startLoginTask() {
        // 判断联网模式
        int networkType = NetworkUtil.getNetworkType(context);
        // The network is checked again because the token fetch before it runs asynchronously and
        // the connection may have dropped meanwhile.
        if (networkType == 3) {
            // 没有联网，错误提示
            LoadingUtils.dismiss();
            ToastUtil.showToast(context, R.string.no_network_link);
            return;
        } else {
            //对连结状态无影响，直接取消当前的asytask
            if (loginTask != null) {
                loginTask.cancel(true);
                loginTask = null;
            }
            //取得device ID
            String deviceId = AppUtils.getDeviceId(context);
            //取得输入的手机号码
            String mobile = accountInput.getText().toString().trim();
            //取得输入的密码
            String password = passwordInput.getText().toString().trim();
            loginTask = new LoginTask();
            //启动登录的task
            loginTask.execute(mobile, password, deviceId);
        }
    }

    // 登录
    private class LoginTask extends AsyncTask<String, Void, LoginResponse> {

        /**
         * Captured in the background step so that handleResult can build UserInfo from the exact
         * values that were sent.
         */
        private String password;
        private String mobile;
        private String deviceId;

        protected LoginResponse login(String... params) {
            LoginResponse response = null;
            try {
                Log.d("LoginFragment", "AnsyLogin>>>");
                deviceId = params[2];
                mobile = params[0];
                password = params[1];
                // Sends the country code, the credentials, the device id from AppUtils and the
                // token field; any exception leaves response null.
                response = MemberApi.appLogin(stateCode, mobile, password, deviceId, LoginFragment.this.deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected LoginResponse doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(LoginResponse response) {
            handleResult(response);
        }

        protected void handleResult(LoginResponse response) {
            super.onPostExecute(response);
            //获得网络返回资料
            if (isCancelled()) return;
            // 取消Dialog
            LoadingUtils.dismiss();
            // A null response, caused by an exception in login, is reported as a network error
            // before any status is read.
            if (response == null) { showErrorDialog(R.string.network_error); return; }
            int mResponseCode = response.getStatus();
            String token = response.getToken();
            String mMemberID = response.getMemberId();
            String mSmsID = response.getSmsId();
            String mCardPrefix = response.getCardPrefixCode();
            Log.v("LoginFragment", "ResponseCode=" + mResponseCode);
            Log.v("LoginFragment", "mSmsID=" + mSmsID);
            Log.d("LoginFragment", "AnsyLogin>>>onPostExecute::result=" + mMemberID);
            // Status codes: 0 network error, 1 success, 2 system error, 3 and 6 wrong account or
            // password, 4 frozen account, 5 account not enabled. Any other value does nothing
            // beyond dismissing the loading indicator.
            switch (mResponseCode) {
                //0 表示网络错误
                case 0:
                    showErrorDialog(R.string.network_error);
                    break;
                //1 服务调用成功
                case 1:
                    AnalyticsHelper.sendEventRes(getActivity(), R.string.ga_category_login,
                            R.string.ga_action_login, R.string.ga_label_login_success, 1L);
                    UserInfo userInfo = new UserInfo();
                    userInfo.setCountryCode(stateCode);
                    userInfo.setDeviceId(deviceId);
                    userInfo.setPassword(password);
                    userInfo.setPhoneNumber(mobile);
                    userInfo.setToken(token);
                    userInfo.setUserId(mMemberID);
                    userInfo.setCardPrefixCode(mCardPrefix);
                    userInfo.setStatus(1);
                    // The remember flag comes from the checkbox state at the time the response
                    // arrives, and restoreSavedAccount later reads it back.
                    UserSession.saveUserInfo(context, userInfo, rememberImage.isSelected());
                    navigateAfterLogin();
                    break;
                //2 服务调用失败,请重试
                case 2:
                    showErrorDialog(R.string.system_error);
                    break;
                //3 用户帐号或密码不存在
                case 3:
                    // Status 3 shows the message both inline under the password field and in a
                    // dialog; status 6 uses only the dialog.
                    passwordErrorText.setVisibility(View.VISIBLE);
                    passwordErrorText.setText(R.string.login_account_not_exist_or_pwd_error);
                    showErrorDialog(R.string.login_account_not_exist_or_pwd_error);
                    break;
                //4 账号已冮停
                case 4:
                    showErrorDialog(R.string.login_account_freezed);
                    break;
                case 5:
                    // 账号未启用，询问是否重发验证码
                    showNotActivatedDialog(mMemberID, mSmsID, mCardPrefix);
                    break;
                case 6:
                    showErrorDialog(R.string.login_account_not_exist_or_pwd_error);
                    break;
            }

        }
    }

    // 选择国码
    private final View.OnClickListener stateCodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            logger.debug("mTvActLoginStateCodeListener clicked.");
            showChooseStateCodeDialog();
        }
    };

    // 选择国码
    private void showChooseStateCodeDialog() {
        // Not cancelable, so the dialog closes only through its own controls; the chosen code
        // comes back through onPair because this fragment is set as its callback.
        ChooseStateCodeDialogFragment dialogFragment = new ChooseStateCodeDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setCallback(this);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.show(getChildFragmentManager(), "ChooseStateCodeDialogFragment");
    }

    //关闭提示对话框
    private final View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the field lets showErrorDialog open the next error dialog.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    //关闭对话框
    private final DialogInterface.OnClickListener cancelDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    };

    @Override
    public void onPair(String currentCountryCode, int currentCountryCodePosition) {
        // The list position is ignored; only the code is kept for login, and it is shown with the
        // plus prefix from resources.
        stateCode = currentCountryCode;
        String countryCode = context.getString(R.string.plus) + stateCode;
        stateCodeText.setText(countryCode);
    }

    //登入成功后返回的页面
    private void navigateAfterLogin() {
        // Marks the app as logged in, the opposite of what the skip link sets.
        AppUtils.enabled = true;
        switch (actionMode) {
            case 0:
                Intent intent = new Intent(context, MainActivity.class);
                // Coupon and message extras are forwarded only when they came with non-empty
                // arguments.
                if (!TextUtils.isEmpty(couponId))
                    intent.putExtra("CouponID", couponId);
                if (!TextUtils.isEmpty(messageType))
                    intent.putExtra("MessageType", messageType);
                startActivity(intent);
                activity.finish();
                break;
            case 1:
                HomeFragment fragment = new HomeFragment();
                fragment.setTabSwitcher((MainActivity) getActivity());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces this fragment within its parent view's container, so the home tab takes
                // its place in the same activity; the cast above assumes the host is MainActivity.
                fragmentTransaction.replace(((ViewGroup) getView().getParent()).getId(), fragment, "HomeFragment");
                fragmentTransaction.commit();
                //修改选择首页菜单栏
                try {
                    ((MainActivity) getActivity()).selectHomeTab();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 2:
                //登入成功结果返回
                Activity activity = getActivity();
                // Tells the activity that opened the login that the user is now logged in, then
                // closes it.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            // For any other mode the session is saved but the screen stays as it is.
            default:
                break;
        }
    }

}
