/*
 * Lets a signed-in user change the login password by entering the old password, a new password and
 * its confirmation. A save click runs checkInput, checks the network, and starts a ChangePwdTask
 * with the user id, both passwords and the token. The task shows a loading indicator, calls
 * MemberApi off the UI thread, and shows a tip dialog chosen by the returned code. A single dialog
 * field guards against stacked dialogs: a tip is shown only when it is null, and the dialog
 * listeners reset it. A success dialog's OK closes the screen.
 */
package com.dramenex.koc.setting.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import org.slf4j.Logger;

public class ChangeLoginPwdActivity extends BaseActivity {

    /**
     * Trimmed values set by checkInput and read by saveListener when it builds the task
     * parameters.
     */
    private String oldPwd;
    private String newPwd;

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private TextView titleView;
    private ImageView backButton;
    private Button saveButton;
    /**
     * The open tip dialog, or null; as long as it is non-null, new tips are ignored.
     */
    private Dialog dialog;
    private Logger log;
    private final String TAG = "ChangeLoginPwdActivity";

    private class ChangePwdTask extends AsyncTask<String, Void, Integer> {
        protected Integer changePassword(String... params) {
            Integer ret = null;
            try {
                Log.d(TAG, "AnsyRegister>>>");
                publishProgress();
                // Parameters are user id, old password, new password and token, in that order. An
                // exception is printed and yields null.
                ret = MemberApi.changePassword(params[0], params[1], params[2], params[3]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        protected void handleResult(Integer responseCode) {
            super.onPostExecute(responseCode);
            LoadingUtils.dismiss();
            Log.v(TAG, "ResponseCode=" + responseCode);

            // Null is mapped to 0 so the switch cannot unbox a null. Code 1 shows a dialog whose
            // OK closes the screen, and codes 2 and 3 show dismiss-only dialogs. Any other code,
            // including null, shows no dialog, though the loading indicator was already dismissed
            // above.
            switch (responseCode == null ? 0 : responseCode) {
                case 1:
                    showTipDialog(R.string.change_pwd_succeed, 1);
                    break;
                case 2:
                    showTipDialog(R.string.change_pwd_failed);
                    break;
                case 3:
                    showTipDialog(R.string.change_oldpwd_error);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.changing);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return changePassword(params);
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            handleResult(responseCode);
        }
    }

    /**
     * Uses defaultDismissListener, which behaves the same as dismissListener.
     */
    private void showTipDialog(int messageId) {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, messageId, defaultDismissListener);
        }
    }

    // dialogMode 0 only dismisses, any other mode closes this activity on OK
    private void showTipDialog(int messageId, int dialogMode) {
        if (dialog == null) {
            if (dialogMode == 0) {
                dialog = DialogUtils.showResDialog(context, messageId, dismissListener);
            } else {
                dialog = DialogUtils.showResDialog(context, messageId, okListener);
            }
        }
    }

    private void focusEditText(EditText editText) {
        // make soft key board appear when the EditText has error
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager inputManager =
                (InputMethodManager) editText.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    private void initViews() {
        attachContext();
        findViews();
        initView();
        initListener();
        // Runs last, after the views and listeners are in place.
        loadData();
    }

    /**
     * Returns true only if every check passes, leaving oldPwd and newPwd set. Empty old and
     * confirm fields get a toast and focus, while the other failures get a dismiss-only dialog and
     * focus is not moved.
     */
    private boolean checkInput() {
        log.debug(" check user input ");
        // Get old password
        oldPwd = oldPwdInput.getText().toString().trim();
        // Get the new password
        newPwd = newPwdInput.getText().toString().trim();
        // Get the new password to confirm
        String conNewPwd = confirmPwdInput.getText().toString().trim();

        // old password empty judgment
        if (TextUtils.isEmpty(oldPwd)) {
            // Set EditText can input
            focusEditText(oldPwdInput);
            ToastUtil.showToast(ChangeLoginPwdActivity.this,
                    getString(R.string.change_login_pwd_old_pwd_empty));
            return false;
        }
        // new password empty judgment
        if (TextUtils.isEmpty(newPwd)) {
            showTipDialog(R.string.input_new_psw, 0);
            return false;
        }
        // new password format verification
        if (!FormatUtils.validatePassword(newPwd)) {
            showTipDialog(R.string.new_psw_format_error, 0);
            return false;
        }
        // Compared after trimming, so an old password "abc123" and a new " abc123 " count as equal
        // and are rejected.
        if (oldPwd.equals(newPwd)) {
            showTipDialog(R.string.old_psw_can_not_equally_new_psw, 0);
            return false;
        }
        // confirm the new password is empty judgment
        if (TextUtils.isEmpty(conNewPwd)) {
            ToastUtil.showToast(ChangeLoginPwdActivity.this,
                    getString(R.string.register_please_ensure_password_tip));
            // Set EditText can input
            focusEditText(confirmPwdInput);
            return false;
        }

        // new password is equal to confirm new password
        if (!newPwd.equals(conNewPwd)) {
            showTipDialog(R.string.old_psw_not_equal_confirm_psw, 0);
            return false;
        }

        return true;
    }

    @Override
    protected void findViews() {
        super.findViews();
        oldPwdInput = (EditText) findViewById(R.id.edtActSettingChangeLoginPwdOldPwd);
        newPwdInput = (EditText) findViewById(R.id.edtActSettingChangeLoginPwdNewPwd);
        confirmPwdInput = (EditText) findViewById(R.id.edtActSettingChangeLoginPwdConfirmPwd);
        titleView = (TextView) findViewById(R.id.tvTitle_titleDefault);
        backButton = (ImageView) findViewById(R.id.imgBack_titleDefault);
        saveButton = (Button) findViewById(R.id.btnActSettingSave);

        // Places the cursor at position 0 in each password field.
        confirmPwdInput.setSelection(0);
        oldPwdInput.setSelection(0);
        newPwdInput.setSelection(0);
    }

    @Override
    protected void initView() {
        super.initView();
        log.debug("set widget");
        try {
            backButton.setVisibility(View.VISIBLE);
            titleView.setText(R.string.change_login_pwd_login_title);
        } catch (Exception e) {
            log.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        log.debug("set widget listener");
        try {
            backButton.setOnClickListener(backListener);
            saveButton.setOnClickListener(saveListener);
        } catch (Exception e) {
            log.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    /**
     * Back button click event listener
     */
    private final OnClickListener backListener = new OnClickListener() {
        public void onClick(View v) {
            ChangeLoginPwdActivity.this.finish();
        }
    };

    /**
     * Save button click event listener
     */
    private final OnClickListener saveListener = new OnClickListener() {
        public void onClick(View v) {
            log.debug("mBtnActSettingSaveOnClickListener clicked.");

            if (checkInput()) {
                // network type 3 means no network available
                if (NetworkUtil.getNetworkType(context) == 3) {
                    // Mode 0 makes the no-network tip dismiss-only, so the user stays on the form.
                    showTipDialog(R.string.insure_your_network_have_open, 0);
                } else {
                    String[] params = new String[4];
                    params[0] = UserSession.getUserId(context);
                    params[1] = oldPwd;
                    params[2] = newPwd;
                    params[3] = UserSession.getToken(context);
                    ChangePwdTask task = new ChangePwdTask();
                    // A fresh task per click, since an AsyncTask instance can be executed only
                    // once.
                    task.execute(params);
                }
            }
        }
    };

    // dialog OK onclick listener
    private final OnClickListener okListener = new OnClickListener() {
        public void onClick(View v) {
            if (dialog != null) {
                // Closes the screen without setting a result; the dialog is then dismissed and the
                // field cleared.
                ChangeLoginPwdActivity.this.finish();
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    // dialog click to dismiss
    private final OnClickListener dismissListener = new OnClickListener() {
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    // dialog click to dismiss
    private final OnClickListener defaultDismissListener = new OnClickListener() {
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = LoggerProvider.getInstance().getLogger(ChangeLoginPwdActivity.class);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_login_pwd);
        initViews();
    }
}
