/*
 * Lets the signed-in member change a numeric payment password, or start the reset flow when it is
 * forgotten. The save button runs checkInput, which validates the three fields locally and checks
 * the network. It then hands the member id, the old and new passwords and the session token to
 * ChangePayPwdTask, whose integer reply picks a success or error dialog. The forgot link runs
 * SmsCodeTask, which asks for an SMS code and on success opens ResetPaymentPwdAcitivity for a
 * result; a RESULT_OK reply under request code 20000 closes this screen as well. All dialogs go
 * through the single dialog field, so at most one shows at a time, and onDestroy dismisses any
 * still open.
 */
package com.dramenex.koc.setting.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.api.SmsResponse;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;

import org.slf4j.Logger;

public class ChangePayPwdActivity extends BaseActivity{
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private TextView titleText;
    private ImageView backImage;
    private Button saveButton;
    private TextView forgetPwdText;
    /**
     * Holds whichever message dialog is open, or null when none is. Each show method does nothing
     * while it is set, and each dismiss listener clears it so the next message can appear.
     */
    private Dialog dialog;
    /**
     * Tag for the android.util.Log calls, which run alongside the slf4j logger.
     */
    private final String tag = "ChangePayPwdActivity";
    /**
     * Created in onCreate before init, since the init steps and the click listeners all log
     * through it.
     */
    private Logger logger;

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mBtnActSettingSaveOnClickListener clicked.");
            checkInput();
        }
    };
    /**
     * Requests an SMS code for resetting the payment password; the reply is handled in
     * SmsCodeTask.onPostExecute.
     */
    private final View.OnClickListener forgetPwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mBtnActSettingSaveOnClickListener clicked.");
            SmsCodeTask task = new SmsCodeTask();
            task.execute();
        }
    };


    /**
     * Order matters: findViews looks up the views that initView and initListener then use.
     */
    private void init(){
        attachContext();
        findViews();
        initView();
        initListener();
        loadData();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with one toast; an empty field
     * also gets the keyboard opened on it. Every value is trimmed first, so " 123456 " counts as
     * "123456" and a field of only spaces counts as empty.
     */
    private void checkInput() {
        logger.debug(" check user input ");

        String strOldPwd = oldPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(strOldPwd)){
            AppUtils.showKeyboard(oldPwdEdit);
            ToastUtil.showToast(context, context.getString(R.string.input_old_pwd));
            return;
        }
        String strNewPwd = newPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(strNewPwd)){
            AppUtils.showKeyboard(newPwdEdit);
            ToastUtil.showToast(context, context.getString(R.string.input_new_pwd));
            return;
        }
        String strConfirmPwd = confirmPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(strConfirmPwd)){
            AppUtils.showKeyboard(confirmPwdEdit);
            ToastUtil.showToast(context, context.getString(R.string.confirm_new_pwd));
            return;
        }
        // Old and new each need at least six characters, and new must be all digits. Confirm gets
        // no length check of its own because it must later equal new. Example: an old value of
        // "12345" stops here even if new and confirm are valid.
        if(strOldPwd.length() < 6){
            ToastUtil.showToast(context, context.getString(R.string.change_pay_pwd_limited));
            return;
        }

        if(strNewPwd.length() < 6){
            ToastUtil.showToast(context, context.getString(R.string.change_pay_pwd_limited));
            return;
        }

        if(!FormatUtils.isNumeric(strNewPwd)){
            AppUtils.showKeyboard(newPwdEdit);
            ToastUtil.showToast(context, context.getString(R.string.change_pay_pwd_limited));
            return;
        }
        if(!FormatUtils.isNumeric(strConfirmPwd)){
            ToastUtil.showToast(context, context.getString(R.string.change_pay_pwd_limited));
            return;
        }

        // Tested before the confirm match so an unchanged password gets its own message: old, new
        // and confirm all "123456" stop here.
        if(strOldPwd.equals(strNewPwd)){
            ToastUtil.showToast(context, context.getString(R.string.change_pay_old_new_pwd_same));
            return;
        }

        if(!strNewPwd.equals(strConfirmPwd)){
            AppUtils.showKeyboard(confirmPwdEdit);
            ToastUtil.showToast(context, context.getString(R.string.old_psw_not_equal_confirm_psw));
            return;
        }
        // A network type of 3 shows the network error dialog and stops before any request is made.
        int networkType = NetworkUtil.getNetworkType(context);
        if (networkType == 3) {
            showErrorDialog(R.string.insure_your_network_have_open);
            return;
        }
        String memberId = UserSession.getUserId(context);
        String token  = UserSession.getToken(context);

        // Argument order must match the indices read in ChangePayPwdTask.doInBackground: member
        // id, old password, new password, token.
        ChangePayPwdTask task = new ChangePayPwdTask();
        task.execute(memberId, strOldPwd, strNewPwd, token);
    }

    /**
     * Shows the given string resource in a dialog closed by dismissDialogListener. The call is
     * ignored while another dialog is held, so the first message wins.
     */
    private void showErrorDialog(int errorMsgRes) {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, errorMsgRes, dismissDialogListener);
        }
    }

    private final View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * Uses the same dialog slot as the errors, but its button goes through successListener, which
     * also closes the activity.
     */
    private void showChangeSucceed() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.change_pwd_succeed, successListener);
        }
    }

    private final View.OnClickListener successListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                // Acts only while the dialog is held, so a tap arriving after the field was
                // cleared does nothing.
                finish();
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    @Override
    protected void findViews() {
        super.findViews();

        oldPwdEdit = (EditText) findViewById(R.id.edtActSettingChangePayPwdOldPwd);
        newPwdEdit = (EditText) findViewById(R.id.edtActSettingChangePayPwdNewPwd);
        confirmPwdEdit = (EditText) findViewById(R.id.edtActSettingChangePayPwdConfirmPwd);
        titleText = (TextView) findViewById(R.id.tvTitle_titleDefault);
        backImage = (ImageView) findViewById(R.id.imgBack_titleDefault);
        saveButton = (Button) findViewById(R.id.btnActSettingSave);
        forgetPwdText = (TextView) findViewById(R.id.mTvForgetPwd);

        confirmPwdEdit.setSelection(0);
        oldPwdEdit.setSelection(0);
        newPwdEdit.setSelection(0);

    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("set widget");
        // Exceptions are logged, not rethrown, so a failing view leaves the title bar partly set
        // up instead of stopping the screen.
        try {
            backImage.setVisibility(View.VISIBLE);
            titleText.setText(R.string.change_login_pwd_pay_title);
        } catch (Exception e) {
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        logger.debug("set widget listener");
        // A failure is only logged; any listener after the failing line stays unset.
        try {
            backImage.setOnClickListener(backListener);

            saveButton.setOnClickListener(saveListener);
            forgetPwdText.setOnClickListener(forgetPwdListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
            Log.e(tag, "Function setWidgetListener() Error:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 重设支付密码sms authorization code async task
     */
    private class SmsCodeTask extends AsyncTask<String, Void, SmsResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator opened here is closed in onPostExecute on every outcome,
            // including a null response.
            LoadingUtils.show(context, R.string.sending);
        }

        @Override
        protected SmsResponse doInBackground(String... params) {
            SmsResponse response = null;
            try {
                Log.d(tag, "AnsyGetSms4ResetPwd>>>");
                publishProgress();

                // If loadUserInfo yields null or the request throws, the exception is caught and
                // null is returned. onPostExecute then closes the loading indicator and shows
                // nothing.
                UserInfo bean = UserSession.loadUserInfo(context);
                response = MemberApi.requestResetPayPassword(bean.getPhoneNumber(), bean.getCountryCode(), bean.getToken());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }


        @Override
        protected void onPostExecute(SmsResponse resultRespose) {
            super.onPostExecute(resultRespose);

            LoadingUtils.dismiss();
            // the request failed with an exception
            if (resultRespose == null) {
                return;
            }
            int responseCode = resultRespose.getStatus();
            String smsId = resultRespose.getSmsId();
            String memberId = resultRespose.getMemberId();

            Log.v(tag,"ResponseCode="+responseCode);
            Log.v(tag,"SmsID="+smsId);
            Log.v(tag,"MemberID="+memberId);

            // Codes 0, 2 and 3 show an error dialog and 1 opens the reset screen. Any other value
            // does nothing beyond closing the loading indicator.
            switch (responseCode){
                case 0:
                    showErrorDialog(R.string.system_error);
                    break;
                case 1:
                    //get reset pwd sms code success
                    Intent resetPaymentPasswordIntent = new Intent(context, ResetPaymentPwdAcitivity.class);
                    resetPaymentPasswordIntent.putExtra("FLAG_RESET_PAYMENT_PASSWORD_SMS_ID",smsId);
                    resetPaymentPasswordIntent.putExtra("FLAG_RESET_PAYMENT_PASSWORD_MEMBER_ID",memberId);
                    // Request code 20000 is matched in onActivityResult; the SMS id and member id
                    // from this reply travel in the extras.
                    startActivityForResult(resetPaymentPasswordIntent,20000);
                    break;
                case 2:
                    //get reset pwd sms code error
                    showErrorDialog(R.string.get_reset_pwd_sms_failed);
                    break;
                case 3:
                    //register phone number no exist
                    showErrorDialog(R.string.register_phone_number_no_exist);
                    break;
            }
        }
    }

    /**
     * Sends the change request off the UI thread and turns the integer reply into a dialog. It has
     * no onPreExecute, so the loading indicator is opened from onProgressUpdate instead.
     */
    private class ChangePayPwdTask extends AsyncTask<String,Void,Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer result = null;
            try {
                Log.d(tag, "AnsyChangePwd>>>");
                // publishProgress posts onProgressUpdate to the UI thread, which opens the loading
                // indicator while the request runs here.
                publishProgress();
                String memberId = params[0];
                String oldPwd = params [1];
                String newPwd = params [2];
                String token = params [3];
                // Any exception leaves result null, which onPostExecute turns into the system
                // error dialog.
                result = MemberApi.modifyPaymentPassword(memberId, oldPwd, newPwd, token);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            super.onPostExecute(responseCode);
            LoadingUtils.dismiss();
            // the request failed with an exception
            if (responseCode == null) {
                showErrorDialog(R.string.system_error);
                return;
            }
            Log.v(tag,"ResponseCode="+responseCode);
            // 0 only closes the loading indicator, 1 shows the success dialog, 2 shows a system
            // error and 3 says the old password is wrong; other codes show nothing.
            switch(responseCode){
                case 0:
                    break;
                case 1:
                    showChangeSucceed();
                    break;
                case 2:
                    showErrorDialog(R.string.system_error);
                    break;
                case 3:
                    showErrorDialog(R.string.change_oldpwd_error);
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            LoadingUtils.show(context,R.string.changing);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen only when the reset screen started by SmsCodeTask reports RESULT_OK;
        // if it returns any other result, the user stays here.
        if (requestCode == 20000 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LoggerProvider.getInstance().getLogger(ChangePayPwdActivity.class);
        // requestWindowFeature must come before setContentView, and the layout must be set before
        // init looks up its views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_pay_pwd);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes any dialog still open so it does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
