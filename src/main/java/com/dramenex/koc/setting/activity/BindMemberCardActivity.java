/*
 * Lets a signed-in user bind a member card by entering a card number and password, then reports
 * the outcome back to the activity that started it. onCreate inflates the layout and wires views
 * and listeners; a submit click runs checkInput, checks the network, and starts a BindCardTask
 * with the user id, card fields and token. The task shows a loading indicator, calls MemberApi off
 * the UI thread, and maps the returned code to a tip dialog. Every tip dialog shares the single
 * dialog field, and each dialog listener clears that field when it closes the dialog. On success,
 * the dialog's OK button returns the card number in the result intent and closes the screen.
 */
package com.dramenex.koc.setting.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;

import org.slf4j.Logger;

public class BindMemberCardActivity extends BaseActivity {

    /**
     * Trimmed input captured by checkInput; submitListener reads both, and cardNumber is returned
     * to the caller after a successful bind.
     */
    private String cardNumber;
    private String cardPassword;

    private TextView titleView;
    private TextView cardNumberErrorView;
    private EditText cardNumberInput;
    private TextView pwdErrorView;
    private EditText pwdInput;
    private Button submitButton;

    private ImageView backButton;
    /**
     * The one tip dialog currently shown, or null. Both showTipDialog overloads do nothing while
     * it is non-null, so a tip requested while another is open is dropped until a listener resets
     * it.
     */
    private Dialog dialog;
    private Logger log;
    private final String TAG = "BindMemberCardActivity";


    /**
     * Runs the bind request on a background thread; the loading indicator is opened in
     * onPreExecute and closed in handleResult back on the UI thread.
     */
    private class BindCardTask extends AsyncTask<String, Void, Integer> {
        protected Integer bindCard(String... params) {
            Integer ret = null;
            try {
                Log.d(TAG, "AnsyRegister>>>");
                publishProgress();
                // Parameter order follows submitListener. Any exception is printed and leaves ret
                // null, which handleResult reports as a generic failure.
                ret = MemberApi.bindMemberCard(params[0], params[1], params[2], params[3]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        protected void handleResult(Integer responseCode) {
            super.onPostExecute(responseCode);
            LoadingUtils.dismiss();
            Log.v(TAG, "ResponseCode=" + responseCode);

            // Code 1 logs an analytics success event and shows a mode-1 dialog, so OK returns the
            // result and closes the screen. Code 4 shows the combined number-or-password message.
            // Every other value, null included, shows the generic failure message. Both failure
            // dialogs only dismiss.
            if (responseCode != null && responseCode == 1) {
                AnalyticsHelper.sendEventRes(BindMemberCardActivity.this, R.string.ga_screenname_bind_card,
                        R.string.ga_action_bind, R.string.ga_label_bind_success, 1l);
                showTipDialog(R.string.bind_member_success, 1);
            } else if (responseCode != null && responseCode == 4) {
                // card number or password error
                showTipDialog(R.string.bind_member_card_no_or_psw_error, 2);
            } else {
                showTipDialog(R.string.bind_member_fail, 2);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.bind_member_now);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return bindCard(params);
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            handleResult(responseCode);
        }
    }

    /**
     * Always uses the dismiss-only listener; used for local validation and network tips that must
     * not close the screen.
     */
    private void showTipDialog(int messageId) {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, messageId, mBtnDismissOnClickListener);
        }
    }

    // dialogMode 1 closes this activity with a result on OK, any other mode only dismisses
    private void showTipDialog(int messageId, int dialogMode) {
        if (dialog == null) {
            if (dialogMode == 1) {
                dialog = DialogUtils.showResDialog(context, messageId, mBtnOkOnClickListener);
            } else {
                dialog = DialogUtils.showResDialog(context, messageId, mBtnDismissOnClickListener);
            }
        }
    }

    private void focusEditText(EditText editText) {
        // make soft key board appear when the EditText has error
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Focus is taken first because the input method shows its keyboard for the focused view.
        editText.requestFocus();

        InputMethodManager inputManager =
                (InputMethodManager) editText.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * findViews must run before initView and initListener because they use the views it looks up.
     * Otherwise their try blocks would only log the failure.
     */
    private void initViews() {
        attachContext();
        findViews();
        initView();
        initListener();
    }

    /**
     * Checks the card number, then the password's presence, then its length, and stops at the
     * first failure after focusing that field. It returns true only when all checks pass, with
     * cardNumber and cardPassword set as a side effect.
     */
    private boolean checkInput() {
        boolean ret = false;
        log.debug(" check user input ");
        // get the card number
        cardNumber = cardNumberInput.getText().toString().trim();

        final int CARD_NUMBER_LAST_LENGTH = 16;
        // For example, an empty field shows the must-exist text, "1234" (4 characters) shows the
        // number-format tip, and any value of 16 or more characters passes. The inner length check
        // separates these two messages.
        if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < CARD_NUMBER_LAST_LENGTH) {
            focusEditText(cardNumberInput);
            if (cardNumber.length() == 0) {
                cardNumberErrorView.setText(R.string.bind_member_card_must_exist);
                cardNumberErrorView.setVisibility(View.VISIBLE);
            } else {
                cardNumberErrorView.setText(R.string.bind_member_card_number_error_tips);
                cardNumberErrorView.setVisibility(View.VISIBLE);
            }
            return ret;
        }
        // get password
        cardPassword = pwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(cardPassword)) {
            focusEditText(pwdInput);
            pwdErrorView.setText(R.string.bind_member_input_card_pwd);
            pwdErrorView.setVisibility(View.VISIBLE);
            return ret;
        }

        // bind card password needs at least 6 characters
        final int PASSWORD_LENGTH = 6;
        // For example, "abc12" (5 characters) fails. This case shows a dialog with the same
        // number-or-password message as server code 4, rather than the inline pwdErrorView.
        if (cardPassword.length() < PASSWORD_LENGTH) {
            focusEditText(pwdInput);
            showTipDialog(R.string.bind_member_card_no_or_psw_error);
            return ret;
        }

        ret = true;
        return ret;
    }

    @Override
    protected void findViews() {
        super.findViews();
        backButton = (ImageView) findViewById(R.id.imgBack_titleDefault);
        titleView = (TextView) findViewById(R.id.tvTitle_titleDefault);

        cardNumberErrorView = (TextView) findViewById(R.id.tvActSettingActSettingBindMemberCardError);
        cardNumberInput = (EditText) findViewById(R.id.edtActSettingBindMemberCardNumber);
        // The phone input type gives the card number field a numeric-style keypad.
        cardNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        pwdErrorView = (TextView) findViewById(R.id.TvActActSettingBindMemberCardPwdError);
        pwdInput = (EditText) findViewById(R.id.edtActSettingBindMemberCardPwd);
        submitButton = (Button) findViewById(R.id.btnSettingBindMemberSumbit);
    }

    @Override
    protected void initView() {
        super.initView();
        log.debug("set widget");
        try {
            titleView.setText(R.string.bind_member_title);
            backButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            log.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        log.debug("set widget listener");
        try {
            submitButton.setOnClickListener(submitListener);
            cardNumberInput.addTextChangedListener(textWatcher);
            backButton.setOnClickListener(backListener);
        } catch (Exception e) {
            log.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    private final OnClickListener submitListener = new OnClickListener() {
        public void onClick(View v) {
            if (checkInput()) {
                // network type 3 means no network available
                if (NetworkUtil.getNetworkType(context) == 3) {
                    showTipDialog(R.string.insure_your_network_have_open);
                } else {
                    // user id, card number, card password and token
                    String[] params = new String[4];
                    params[0] = UserSession.getUserId(context);
                    params[1] = cardNumber;
                    params[2] = cardPassword;
                    params[3] = UserSession.getToken(context);
                    BindCardTask task = new BindCardTask();
                    // A new task is created on every click because an AsyncTask instance can be
                    // executed only once.
                    task.execute(params);
                }
            }
        }
    };

    // dialog OK onclick listener
    private final OnClickListener mBtnOkOnClickListener = new OnClickListener() {
        // The extras carry a true success flag and the bound card number. The dialog is dismissed
        // and cleared before the activity finishes.
        public void onClick(View v) {
            if (dialog != null) {
                Intent intent = new Intent();
                intent.putExtra("FLAG_ACT_BIND_CARD_MEMBER_INFO_SUCCESS", true);
                intent.putExtra("FLAG_ACT_BIND_CARD_MEMBER_INFO", cardNumber);
                setResult(Activity.RESULT_OK, intent);   // set the result of this activity

                dialog.dismiss();
                dialog = null;
                finish();           // close this view
            }
        }
    };

    // dialog click to dismiss
    private final OnClickListener mBtnDismissOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final OnClickListener backListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            // Back also reports RESULT_OK, so the caller learns the outcome from the success
            // extra, which is false here.
            intent.putExtra("FLAG_ACT_BIND_CARD_MEMBER_INFO_SUCCESS", false);
            setResult(Activity.RESULT_OK, intent);   // set the result of this activity
            finish();
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit to the card number hides its error text; the password error view is not
            // reset here.
            cardNumberErrorView.setVisibility(View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = LoggerProvider.getInstance().getLogger(BindMemberCardActivity.class);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_member_card);
        // Runs after setContentView because findViews looks its views up in the inflated layout.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen name set in onResume is cleared here, so analytics attributes events to this
        // screen only while it is visible.
        AnalyticsHelper.sendScreenName(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.sendScreenName(getResources().getString(R.string.ga_screenname_bind_card));
    }
}
