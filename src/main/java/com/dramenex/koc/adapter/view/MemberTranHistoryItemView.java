/*
 * Renders one transaction record as a list row. setData stores the record and calls setView, which
 * fills the currency, ID, type label, time and merchant texts, then picks a signed amount and, in
 * one case, shows a consumed/refund/round breakdown. Type labels come from TransactionTypes, while
 * the debit-or-credit choice matches the type string against TransactionCode constants in a local
 * loop. clear blanks the main texts so a reused row can be bound again.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.view.transaction.TransactionItemView;
import com.dramenex.koc.adapter.view.transaction.TransactionTypes;
import com.dramenex.koc.adapter.view.transaction.TransactionTypes.TransactionCode;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.lib.log.LoggerProvider;

import java.util.Locale;

import org.slf4j.Logger;

public class MemberTranHistoryItemView extends LinearLayout implements
        TransactionItemView
{

    private final Logger logger = LoggerProvider.getInstance().getLogger(
            MemberTranHistoryItemView.class);

    private final Context context;

    private TextView tradeNumberView, tradeTypeView, tradeTimeView, amountView,
            tpConsumptionView, merchantView, consumeAmtView, currencyTypeView,
            refundAmtView, roundAmtView;

    private LinearLayout detailLayout;

    /**
     * The record currently shown. It is null until setData runs, and setView dereferences it, so a
     * null here is caught and logged rather than thrown.
     */
    private TPTransaction transaction;

    public MemberTranHistoryItemView(Context paramContext)
    {
        super(paramContext);
        this.context = paramContext;
        // Inflating with this as root adds the layout's children to this LinearLayout, and
        // initViews searches those children, so initViews must stay after this call.
        LayoutInflater.from(paramContext).inflate(
                R.layout.item_member_tran_history, this);
        initViews();
    }

    private void initViews()
    {
        tradeNumberView = (TextView) findViewById(R.id.mTvTradeNumber);
        merchantView = (TextView) findViewById(R.id.mTvMerchant);
        tradeTypeView = (TextView) findViewById(R.id.mTvTradeType);
        tradeTimeView = (TextView) findViewById(R.id.mTvTradeTime);
        amountView = (TextView) findViewById(R.id.mTvTradeAmount);

        tpConsumptionView = (TextView) findViewById(R.id.tvName_itemWalletTransationHistoryTPConsumption);
        currencyTypeView = (TextView) findViewById(R.id.mTvCurrencyType);

        consumeAmtView = (TextView) findViewById(R.id.TvConsumeAmt);
        refundAmtView = (TextView) findViewById(R.id.TvRefundAmt);
        roundAmtView = (TextView) findViewById(R.id.TvRoundAmt);

        detailLayout = (LinearLayout) findViewById(R.id.llTransDetail);
    }

    /**
     * Blanks only six texts. Merchant and breakdown texts are left as they are, because setView
     * always rewrites the merchant and hides the breakdown unless it applies.
     */
    private void clearViews()
    {
        try {
            tradeNumberView.setText("");
            tradeTypeView.setText("");
            tradeTimeView.setText("");
            amountView.setText("");
            tpConsumptionView.setText("");
            currencyTypeView.setText("");
        } catch (Exception e) {
            logger.error("Function clear() Error:" + e.toString());
        }
    }

    /**
     * Requires transaction to be set. Any exception is logged and stops the update partway. A type
     * string with no TransactionCode constant gets an empty label and shows its credit.
     */
    public void setView()
    {
        logger.debug("Set EWalletTPTransationItemView Item View");
        try {
            String transactionCurrency = transaction.getCurrency();
            currencyTypeView.setText(FormatUtils.getLimitTypeLabel(context,
                    transactionCurrency));
            tradeNumberView.setText(transaction.getTransactionId());

            String code = transaction.getTransactionType();
            tradeTypeView.setText(TransactionTypes.getTypeLabel(context, code));
            // Uses a 12-hour clock with an AM/PM marker in English, so a time of 14:05 prints as
            // 02:05 PM after the date.
            tradeTimeView.setText(DateUtils2.formatDate(
                    transaction.getTransactionDate(),
                    "yyyy-MM-dd hh:mm a",
                    Locale.ENGLISH));

            // Store name first, then the separator string and the network name, added only when
            // the network name is non-empty.
            StringBuilder partnerBuilder = new StringBuilder();
            partnerBuilder.append(transaction.getStoreName());
            if (!TextUtils.isEmpty(transaction.getNetworkName())) {
                partnerBuilder.append(context.getString(R.string.dot1))
                        .append(transaction.getNetworkName());
            }

            merchantView.setText(partnerBuilder.toString());

            double txAmount;
            String sUp;
            // The amount is cleared and the breakdown hidden before the amount is worked out, so
            // if a later step throws, a reused row shows no stale amount or breakdown from its
            // previous record.
            amountView.setText("");
            detailLayout.setVisibility(View.GONE);
            TransactionCode transactionTypeCode = null;
            // Keeps the last constant whose name equals the type string. Names are unique, so at
            // most one matches, and an unknown or null type leaves null.
            for (TransactionCode typeCode : TransactionCode.values()) {
                if (typeCode.toString().equals(code)) {
                    transactionTypeCode = typeCode;
                }
            }

            // These five types are shown as outgoing: the debit with a minus prefix, e.g. a debit
            // of 100 becomes the hyphen string plus formatMoney(100). Every other type, including
            // null, shows the credit with a plus prefix.
            if (transactionTypeCode == TransactionCode.PR_0200_22
                    || transactionTypeCode == TransactionCode.PR_0400_23
                    || transactionTypeCode == TransactionCode.T2_0400_22
                    || transactionTypeCode == TransactionCode.T2_0200_23
                    || transactionTypeCode == TransactionCode.EX_0200_12) {
                txAmount = transaction.getDebit();
                sUp = context.getString(R.string.hyphen)
                        + FormatUtils.formatMoney(txAmount);
            } else {
                txAmount = transaction.getCredit();
                sUp = context.getString(R.string.plus)
                        + FormatUtils.formatMoney(txAmount);
            }
            amountView.setText(sUp);

            // Only T0 consumption shows the breakdown. Consumed is debit minus refund minus round
            // amount, e.g. 100 - 30 - 0.5 = 69.5.
            if ("T0".equals(transactionCurrency)
                    && transactionTypeCode == TransactionCode.PR_0200_22) {
                detailLayout.setVisibility(View.VISIBLE);

                double refundAmt = transaction.getRefundAmount();
                double roundAmt = transaction.getRoundAmount();

                refundAmtView.setText(FormatUtils.formatMoney(refundAmt));
                roundAmtView.setText(FormatUtils.formatMoney(roundAmt));
                // txAmount here is the debit, because PR_0200_22 takes the debit branch above.
                consumeAmtView.setText(FormatUtils.formatMoney(txAmount
                        - refundAmt - roundAmt));
            } else {
                detailLayout.setVisibility(View.GONE);
            }

        } catch (Exception localException) {
            logger.error("Function setView() Error:"
                    + localException.toString());
        }
    }

    @Override
    public void clear()
    {
        clearViews();
    }

    public TPTransaction getData()
    {
        return transaction;
    }

    /**
     * Stores the record and renders it at once, so this is the call that meets setView's
     * precondition.
     */
    @Override
    public void setData(TPTransaction paramTPTransation)
    {
        this.transaction = paramTPTransation;
        setView();
    }

}
