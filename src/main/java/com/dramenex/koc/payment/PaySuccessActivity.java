/*
 * Shows a completed payment that PayInfoActivity passes under the
 * "FLAG_PAYINFO_ACTIVITY_TO_PAYSUCCESS_ACTIVITY" extra. onCreate runs initPage, which reads the
 * Transaction and binds the views. It then sets the title, shows the back arrow and fills in the
 * order number, store name, amount and time. Pressing the back arrow finishes the screen.
 */
package com.dramenex.koc.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Transaction;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

/**
 * 此类描述的是：交易信息
 *
 */
public class PaySuccessActivity extends BaseActivity {
    private final Logger logger = LoggerProvider.getInstance().getLogger(PaySuccessActivity.class);
    public static String TAG = "PaySuccessActivity";
    private TextView titleText, storeNameText, orderNoText, amountText, submitTimeText, unfilledLineText;
    private ImageView backButton;
    private LinearLayout layout;

    private Transaction transactionInfo;

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * attachContext must run first so transactionInfo is set before initView reads it; findViews
     * must precede every step that uses the views.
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
        // requestWindowFeature has to come before setContentView, which loads the
        // activity_pay_info layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay_info);
        initPage();
    }

    @Override
    protected void attachContext() {
        super.attachContext();
        try {
            logger.debug("init Data");
            final Intent intent = getIntent();
            if (intent != null) {
                // The key must match the one PayInfoActivity writes. If it is missing,
                // transactionInfo stays null and initView logs the resulting exception.
                transactionInfo = intent.getParcelableExtra("FLAG_PAYINFO_ACTIVITY_TO_PAYSUCCESS_ACTIVITY");

            }
        } catch (Exception e) {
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
        layout = (LinearLayout) this.findViewById(R.id.pay_ll_payinfo_layout);
        unfilledLineText = (TextView) this.findViewById(R.id.mSubmitUnFillLine);
    }

    @Override
    protected void initView() {
        super.initView();
        try {
            logger.debug("set Widget");
            // The pay_ll_payinfo_layout section of the shared layout is hidden on this screen.
            layout.setVisibility(View.GONE);

            orderNoText.setText(transactionInfo.getId());
            storeNameText.setText(transactionInfo.getName());
            // Amount is in hundredths: 2500 becomes 25.0 before formatMoney, with no currency
            // prefix.
            String amount = FormatUtils.formatMoney((transactionInfo.getAmount() / 100.00));
            amountText.setText(amount);
            String date = DateUtils2.formatDate(transactionInfo.getDate());
            submitTimeText.setText(date);
        } catch (Exception e) {
            // Any exception is logged, leaving the remaining fields unset.
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        try {
            logger.debug("set Widget Listener");
            backButton.setOnClickListener(backClickListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        try {
            logger.debug("init TitleBar");
            titleText.setText(R.string.payInfo_title);
            // Unlike PayInfoActivity, this screen shows both the back arrow and the unfilled line.
            backButton.setVisibility(View.VISIBLE);
            unfilledLineText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            logger.error("Function initTitleBar() Error:" + e.toString());
        }
    }
}
