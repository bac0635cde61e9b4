/*
 * Shows a pending transaction passed in through the intent and lets the user pay it with a
 * six-digit password, cancel it, or reload its details from the server. onCreate runs initPage,
 * which fills transactionInfo and orderId from the intent, binds the views and attaches the click
 * listeners. Each server call runs in its own AsyncTask. The task shows a loading indicator, makes
 * its TransactionRequests call off the UI thread, and passes the result (or null after any
 * exception) to an on...Result method. That method maps the numeric code to navigation or a
 * message dialog, and all message dialogs share the single messageDialog field.
 */
package com.dramenex.koc.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Transaction;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.PinBlock;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.PageInfo;
import com.dramenex.koc.utils.api.QueryTransactionResult;
import com.dramenex.koc.utils.api.StoreLocation;
import com.dramenex.koc.utils.api.TransactionRequests;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DialogUtil;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.Date;

import org.slf4j.Logger;

/**
 * 此类描述的是：交易信息页面
 *
 */
public class PayInfoActivity extends BaseActivity {
    private final Logger logger = LoggerProvider.getInstance().getLogger(PayInfoActivity.class);

    private static final String TAG = PayInfoActivity.class.getName();
    private TextView titleText, storeNameText, orderNoText, amountText, submitTimeText,
            memberCardAmountText, offPeakPassAmountText, unfilledLineText;
    private TextView insufficientBalanceText;
    private ImageView backButton;
    private Button payButton;
    private Button cancelButton;
    private ImageView refreshButton;
    private LinearLayout statusLayout;

    /**
     * Copied from transactionInfo's id in attachContext and read by the pay and query tasks. The
     * cancel task instead receives transactionInfo.getId() as its parameter.
     */
    private String orderId;

    /**
     * Parcelable read from the "TRANSACTION_CLASS" extra. A successful query overwrites its fields
     * in place, and a successful payment forwards it to PaySuccessActivity. It stays null if the
     * intent lacks the extra.
     */
    private Transaction transactionInfo;

    /**
     * Trimmed text from the password dialog. submitPasswordListener sets it before starting
     * PayTransactionTask, whose doInBackground reads it.
     */
    private String payPassword;

    /**
     * The one message dialog on screen, or null. Each show* method opens a dialog only while this
     * is null, and the close listeners reset it, so a result arriving while a dialog is up shows
     * nothing.
     */
    private Dialog messageDialog;
    /**
     * Replaced with a new view every time showPasswordDialog runs; submitPasswordListener reads
     * the password from it.
     */
    private EditText passwordEdit;
    private AlertDialog passwordDialog;

    private final View.OnClickListener finishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();

        }
    };

    /**
     * Opens the password dialog only when hasSufficientBalance passes with the fee and balance.
     * Otherwise a toast is the only effect and nothing is sent to the server.
     */
    private final View.OnClickListener payClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (hasSufficientBalance(transactionInfo.getFee(), transactionInfo.getBalance())) {
                showPasswordDialog();
            } else {
                ToastUtil.showToast(context, getResources().getString(R.string.transaction_tip_tran_Insufficient_Balance2));
            }
        }
    };

    /**
     * 支付交易接口
     */
    private class PayTransactionTask extends AsyncTask<String, Void, StoreLocation> {

        @Override
        protected StoreLocation doInBackground(String... params) {
            StoreLocation res = null;
            try {
                Log.d(TAG, "AsynTranPay>>>");
                UserInfo info = UserSession.loadUserInfo(context);
                // PAN is the country code, phone number and email joined with no separator;
                // tranPay receives the PinBlock output built from it and payPassword, not the
                // password itself.
                String PAN = info.getCountryCode() + info.getPhoneNumber() + info.getEmail();
                res = TransactionRequests.tranPay(orderId, UserSession.getUserId(context),
                        PinBlock.pinBlock(payPassword, PAN), UserSession.getToken(context));
            } catch (Exception e) {
                // Any failure, whether in loadUserInfo, PinBlock or the request, leaves res null,
                // which onPayResult reports as a network error.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(StoreLocation result) {
            // onPostExecute runs on the UI thread, so onPayResult can update dialogs and start
            // activities directly.
            onPayResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.fragment_ewallet_loading_data);
        }
    }

    /**
     * 支付交易结果处理
     *
     * @param result 交易结果
     */
    private void onPayResult(StoreLocation result) {
        // The loading indicator is dismissed before any check, so every outcome, including a null
        // result, clears it.
        LoadingUtils.dismiss();
        if (result == null) {
            showCloseDialog(R.string.network_error);
            return;
        }
        // The result code is taken from getId of the returned StoreLocation.
        final int res = result.getId();
        Log.v(TAG, "AsynTranPay>>>" + res + ",Status=" + result.getStatus());
        switch (res) {
            case 1://Payment success
                Intent intent = new Intent();
                // Type is set to 0 before the object is handed on under the key that
                // PaySuccessActivity reads back.
                transactionInfo.setType(0);
                intent.putExtra("FLAG_PAYINFO_ACTIVITY_TO_PAYSUCCESS_ACTIVITY", transactionInfo);
                intent.setClass(PayInfoActivity.this, PaySuccessActivity.class);
                startActivity(intent);
                // Finishing here removes the paid order's screen, so the back key from the success
                // page does not return to it.
                PayInfoActivity.this.finish();
                break;
            case 2://system internal error
                showCloseDialog(R.string.system_error);
                break;
            case 3://payment password error
                // A wrong password uses the dismiss-only dialog, leaving this screen open so the
                // user can press pay and enter the password again.
                showDismissableDialog(R.string.payment_tip_paymentpassword_error);
                break;
            case 4:
                // Codes 4 and 5 both show a dialog whose close button also finishes the activity.
                showFinishDialog(R.string.transaction_tip_cancel_transaction_finished);
                break;
            case 5:
                showFinishDialog(R.string.payment_tip_transation_fail);
                break;
            case 6://Insufficient Balance
                String msg = PayInfoActivity.this.getResources().getString(R.string.transaction_tip_tran_Insufficient_Balance2);
                // The message is the same insufficient-balance text the pay button toasts, but
                // here closing the dialog finishes the activity.
                showMessageDialog(msg);
                break;
            case 0:// Network Error
                showCloseDialog(R.string.network_error);
                break;
            // Any unlisted code leaves the screen unchanged with no message.
            default:
                break;
        }
    }

    /**
     * 查询交易信息接口
     */
    private class GetTransactionInfoTask extends AsyncTask<String, Void, QueryTransactionResult> {

        @Override
        protected QueryTransactionResult doInBackground(String... params) {
            QueryTransactionResult res = null;
            try {
                Log.d(TAG, "AsynGetTranInfo>>>");
                res = TransactionRequests.getTranInfo(orderId, UserSession.getUserId(context), UserSession.getToken(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(QueryTransactionResult result) {
            onQueryResult(result, isCancelled());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.fragment_ewallet_loading_data);
        }
    }

    /**
     * 查询交易结果
     *
     * @param qRes 结果对象
     * @param cancelled 查询任务是否已取消
     */
    private void onQueryResult(QueryTransactionResult qRes, boolean cancelled) {
        LoadingUtils.dismiss();

        // A cancelled query only clears the loading indicator and shows nothing.
        if (cancelled) {
            return;
        }
        if (qRes == null) {
            showCloseDialog(R.string.network_error);
            return;
        }
        final int res = qRes.getResultCode();
        Log.v(TAG, "AsynGetTranInfo>>>" + res);
        switch (res) {
            case 1:
                // On code 1 the server fields overwrite transactionInfo in place. The amount is
                // widened to double, and the date is built from the returned value as milliseconds
                // for java.util.Date.
                transactionInfo.setId(qRes.getTransactionId());
                transactionInfo.setName(qRes.getName());
                transactionInfo.setCode(qRes.getCode());
                transactionInfo.setAmount((double) qRes.getAmount());
                transactionInfo.setDate(new Date(qRes.getDate()));
                transactionInfo.setCode(qRes.getCode());
                transactionInfo.setName(qRes.getName());
                transactionInfo.setType(qRes.getType());

                ToastUtil.showToast(context, getString(R.string.refresh_success));
                // initView redraws every field from the updated object and re-evaluates the
                // insufficient-balance label.
                initView();
                break;
            case 2://Transaction Failed
                showFinishDialog(R.string.payment_tip_transation_fail);
                break;
            case 3://Insufficient Balence
                // Unlike the payment path, an insufficient balance here uses showCloseDialog,
                // whose close button always finishes the activity.
                showCloseDialog(R.string.transaction_tip_tran_Insufficient_Balance2);
                break;
            case 4://Invalid QR code
                showFinishDialog(R.string.transaction_tip_invaild_qrcode);
                break;
            case 0:// Network Error
                showCloseDialog(R.string.network_error);
                break;
            default:
                break;
        }
    }

    /**
     * 取消交易接口
     */
    private class CancelTransactionTask extends AsyncTask<String, Void, PageInfo> {

        @Override
        protected PageInfo doInBackground(String... params) {
            PageInfo res = null;
            try {
                Log.d(TAG, "AsynTranCancel>>>");
                // params[0] is the order id that confirmCancelListener passes from
                // transactionInfo.getId().
                res = TransactionRequests.tranCancel(params[0], UserSession.getUserId(context), UserSession.getToken(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(PageInfo result) {
            onCancelResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.fragment_ewallet_loading_data);
        }
    }

    /**
     * 取消交易结果
     *
     * @param cRes 结果对象
     */
    private void onCancelResult(PageInfo cRes) {
        LoadingUtils.dismiss();
        if (cRes == null) {
            showCloseDialog(R.string.network_error);
            return;
        }
        // The cancel result code is read from getPageIndex.
        final int res = cRes.getPageIndex();
        Log.v(TAG, "AsynTranCancel>>>" + res);
        switch (res) {
            case 1:
                // Within code 1, getPageSize holds a second code. 0 finishes the activity at once,
                // 2 shows the failure dialog, and any other value does nothing.
                final int rCode = cRes.getPageSize();
                switch (rCode) {
                    case 0://Success
                        this.finish();
                        break;
                    case 2://Fail
                        showCloseDialog(R.string.transaction_tip_cancel_transaction_fail);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                showCloseDialog(R.string.transaction_tip_cancel_transaction_fail);
                break;
            case 4:
                showCloseDialog(R.string.transaction_tip_cancel_transaction_finished);
                // The activity finishes when the dialog is closed.
                break;
            case 0:// Network Error
                showCloseDialog(R.string.network_error);
                break;
            default:
                break;
        }
    }

    private final View.OnClickListener submitPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text is trimmed only at its ends, so " 123456 " is accepted as "123456" and
            // "12345" triggers the length toast. In both toast cases the dialog stays open for
            // correction.
            payPassword = passwordEdit.getText().toString().trim();
            if (payPassword.equals("")) {
                Toast.makeText(PayInfoActivity.this, R.string.payinfo_dialog_payPWD, Toast.LENGTH_SHORT).show();
            } else if (payPassword.length() != 6) {
                Toast.makeText(PayInfoActivity.this, R.string.change_pay_pwd_limited, Toast.LENGTH_SHORT).show();
            } else {
                // A network type of 3 shows the no_network_link dialog instead of starting the
                // payment.
                if (NetworkUtil.getNetworkType(context) == 3) {
                    showCloseDialog(R.string.no_network_link);
                } else {
                    new PayTransactionTask().execute();
                }
                // The password dialog closes once a six-character value passes, whether the task
                // started or the no-network dialog appeared.
                passwordDialog.dismiss();
            }
        }
    };

    private final View.OnClickListener cancelPasswordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            passwordDialog.dismiss();
        }
    };

    /**
     * Builds a fresh dialog from dialog_pay_pwd on each call and stores its EditText and
     * AlertDialog in fields, which the submit and cancel listeners use.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 设置内容区域为自定义View
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_pay_pwd, null);

        Button submit_btn_payPWD = (Button) contentView.findViewById(R.id.submit_btn_payPWD);
        Button cancel_btn_payPWD = (Button) contentView.findViewById(R.id.cancel_btn_payPWD);
        TextView tvTitleDefault = (TextView) contentView.findViewById(R.id.tvTitle_titleDefault);
        passwordEdit = (EditText) contentView.findViewById(R.id.PWD_edt_PWDdlg);
        tvTitleDefault.setText(R.string.payinfo_dialog_payPWD);
        submit_btn_payPWD.setOnClickListener(submitPasswordListener);
        cancel_btn_payPWD.setOnClickListener(cancelPasswordListener);
        builder.setView(contentView);
        passwordDialog = builder.show();
    }

    private final View.OnClickListener cancelPaymentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The submit button runs confirmCancelListener and the cancel button only dismisses,
            // so nothing is sent until the user confirms.
            DialogUtil.showAlertDialog(context, R.style.AppTheme, -1, R.string.payinfo_cancel_payment_transaction,
                    R.string.cancel, R.string.submit, dismissDialogListener, confirmCancelListener);
        }
    };

    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // As with payment, a network type of 3 shows the no_network_link dialog rather than
            // querying.
            if (NetworkUtil.getNetworkType(context) == 3) {
                showCloseDialog(R.string.no_network_link);
            } else {
                new GetTransactionInfoTask().execute();
            }
        }
    };
    private final DialogInterface.OnClickListener confirmCancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (NetworkUtil.getNetworkType(context) == 3) {
                showCloseDialog(R.string.no_network_link);
            } else {
                // The id comes from transactionInfo and travels as the task parameter rather than
                // through orderId.
                new CancelTransactionTask().execute(transactionInfo.getId());
            }
            // The confirmation dialog is dismissed in both branches.
            dialog.dismiss();
        }
    };

    private final DialogInterface.OnClickListener dismissDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }
    };

    /**
     * dialogFinishListener dismisses the dialog if one is recorded and then always finishes the
     * activity.
     */
    private void showCloseDialog(int resID) {
        if (messageDialog == null) {
            messageDialog = DialogUtils.showResDialog(context, resID, dialogFinishListener);
        }
    }

    /**
     * closeAndFinishListener finishes the activity only while messageDialog is still recorded.
     */
    private void showFinishDialog(int resID) {
        if (messageDialog == null) {
            messageDialog = DialogUtils.showResDialog(context, resID, closeAndFinishListener);
        }
    }

    private void showMessageDialog(String message) {
        if (messageDialog == null) {
            messageDialog = DialogUtils.showTextDialog(context, message, closeAndFinishListener);
        }
    }

    /**
     * The only show method whose close button leaves the activity running.
     */
    private void showDismissableDialog(int resID) {
        if (messageDialog == null) {
            messageDialog = DialogUtils.showResDialog(context, resID, dialogDismissListener);
        }
    }

    /**
     * True when the transaction amount does not exceed the sum of the two arguments; callers pass
     * getFee and getBalance. Example: an amount of 5000 with 2000 and 3000 gives 5000 <= 5000,
     * which is true, while 2000 and 2999 sum to 4999, which is false.
     */
    private boolean hasSufficientBalance(double offPeakPass, double memberCard) {
        return transactionInfo.getAmount() <= (offPeakPass + memberCard);
    }

    private final View.OnClickListener closeAndFinishListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Dismissing, clearing and finishing happen only when a dialog is recorded, so a
            // repeat click after clearing does nothing.
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
                finish();
            }
        }
    };

    private final View.OnClickListener dialogFinishListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            // Finishes even when no dialog is recorded.
            finish();
        }
    };

    private final View.OnClickListener dialogDismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        }
    };


    /**
     * The order matters. attachContext reads transactionInfo from the intent and findViews looks
     * up the views; both must finish before loadData, initView and initListener use them.
     */
    private void initPage() {
        attachContext();
        findViews();
        loadData();
        initView();
        initListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; the platform rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay_info_new);
        initPage();
    }

    @Override
    protected void attachContext() {
        super.attachContext();
        try {
            logger.debug("init Data");
            final Intent intent = getIntent();
            if (intent != null) {
                // If the extra is absent, transactionInfo and orderId both stay null.
                transactionInfo = intent.getParcelableExtra("TRANSACTION_CLASS");
            }
            if (transactionInfo != null) {
                orderId = transactionInfo.getId();
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed so onCreate continues into the rest of
            // initPage.
            logger.error("Function initData() Error:" + e.toString());
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        titleText = (TextView) this.findViewById(R.id.tvActRechargeInfoTitle);
        backButton = (ImageView) this.findViewById(R.id.imgActRechargeInfoBack);
        storeNameText = (TextView) this.findViewById(R.id.payInfo_TV_storeName);
        orderNoText = (TextView) this.findViewById(R.id.payInfo_TV_OrderNo);
        amountText = (TextView) this.findViewById(R.id.payInfo_TV_Amount);
        submitTimeText = (TextView) this.findViewById(R.id.payInfo_TV_submitTime);
        insufficientBalanceText = (TextView) this.findViewById(R.id.tv_balance_not_enough);
        payButton = (Button) this.findViewById(R.id.pay_btn_payInfo);
        cancelButton = (Button) this.findViewById(R.id.cancel_btn_payInfo);
        unfilledLineText = (TextView) this.findViewById(R.id.mSubmitUnFillLine);
        offPeakPassAmountText = (TextView) this.findViewById(R.id.payInfo_TV_Off_Peak_Pass_Amount);
        memberCardAmountText = (TextView) this.findViewById(R.id.payInfo_TV_Member_Card_Amount);
        refreshButton = (ImageView) this.findViewById(R.id.mIvRefresh);
        statusLayout = (LinearLayout) this.findViewById(R.id.payInfo_ll_status);
    }

    @Override
    protected void initView() {
        super.initView();
        try {
            logger.debug("set Widget");
            unfilledLineText.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            orderNoText.setText(transactionInfo.getId());
            storeNameText.setText(transactionInfo.getName());
            // Amounts are held in hundredths, so 12345 becomes 123.45 before formatMoney. The
            // result is prefixed with the HKD string and a space.
            String amount = context.getString(R.string.HKD) + " "
                    + FormatUtils.formatMoney(transactionInfo.getAmount() / 100.00);
            amountText.setText(amount);
            String date = DateUtils2.formatDate(transactionInfo.getDate());
            submitTimeText.setText(date);
            // Both balances are also in hundredths and are divided by 100 for display the same
            // way.
            double memberCardAmount = transactionInfo.getBalance();
            double offPeakPassAmount = transactionInfo.getFee();
            offPeakPassAmountText.setText(FormatUtils.formatMoney(offPeakPassAmount / 100.00));
            memberCardAmountText.setText(FormatUtils.formatMoney(memberCardAmount / 100.00));
            // The label shows only when the balance check fails; it is re-evaluated after each
            // successful refresh.
            if (hasSufficientBalance(offPeakPassAmount, memberCardAmount)) {
                insufficientBalanceText.setVisibility(View.GONE);
            } else {
                insufficientBalanceText.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // A failure partway leaves the later fields unset and is only logged.
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        try {
            logger.debug("set Widget Listener");
            // The back button still gets a listener even though loadData has already hidden it.
            backButton.setOnClickListener(finishClickListener);
            payButton.setOnClickListener(payClickListener);
            cancelButton.setOnClickListener(cancelPaymentClickListener);
            refreshButton.setOnClickListener(refreshClickListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        try {
            logger.debug("init Title Bar");
            titleText.setText(R.string.payInfo_title);
            // The back arrow is hidden on this screen, unlike on PaySuccessActivity.
            backButton.setVisibility(View.GONE);
        } catch (Exception e) {
            logger.error("Function initTitleBar() Error:" + e.toString());
        }
    }

}
