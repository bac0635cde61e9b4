/*
 * Renders one e-dollar transaction row. The constructor inflates the row layout and caches its
 * child views. setData then stores an EPTransaction and fills the id, type label, signed amount,
 * icon and formatted time. The raw type string is parsed into TransactionType twice: getTypeLabel
 * uses it to pick the label, and setType uses it to choose whether the credit or the debit is
 * shown and with which mark. clear blanks the text fields so the row can be reused for another
 * record.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.lib.log.LoggerProvider;

import java.util.Locale;

import org.slf4j.Logger;

public class EDollarTransactionView extends LinearLayout {
    private final Logger logger = LoggerProvider.getInstance().getLogger(EDollarTransactionView.class);

    private final Context context;
    /**
     * Null until setData is called; any exception from reading an unset record is caught and
     * logged by showData.
     */
    private EPTransaction data;

    private TextView idView;
    private TextView typeView;
    private TextView timeView;
    private TextView amountView;
    private ImageView iconView;

    public EDollarTransactionView(Context context) {
        super(context);
        this.context = context;
        // Passing this as the root attaches the inflated children to this LinearLayout, which
        // bindViews needs before findViewById can locate them.
        LayoutInflater.from(this.context).inflate(R.layout.item_edollar_tran_history, this);
        bindViews();
    }

    /**
     * Returns an empty string for any code that parses to UNKNOWN, after logging an error, so an
     * unrecognized type leaves the type field blank instead of throwing.
     */
    private String getTypeLabel(Context context, String type){
        String typeName="";
        switch (TransactionType.parse(type)){
            case DD_0200_26:
                typeName = context.getResources().getString(R.string.purchase_tp);
                break;
            case RB_0200_10:
                typeName = context.getResources().getString(R.string.freeback_EP);
                break;
            case EX_0200_12:
                typeName = context.getResources().getString(R.string.expired_retracement);
                break;
            case DD_0200_13:
                typeName = context.getResources().getString(R.string.recharge_edollor);
                break;
            case DD_0200_15:
                typeName = context.getResources().getString(R.string.hand_recharge_edollor);
                break;
            case RB_0200_20:
                typeName = context.getResources().getString(R.string.transaction_return);
                break;
            case DD_0300_15:
                typeName = context.getResources().getString(R.string.Topup);
                break;
            default:
                logger.error("Fuction getEPTransactionType(Context pContext, String pType) error: type=" + type);
                break;
        }
        return typeName;
    }

    private void bindViews() {
        idView = (TextView) findViewById(R.id.TvTransactionID);
        typeView = (TextView) findViewById(R.id.TvTransactionType);
        timeView = (TextView) findViewById(R.id.TvTransactionTime);
        amountView = (TextView) findViewById(R.id.TvTransactionAmount);
        iconView = (ImageView) findViewById(R.id.img_increment_type);
    }

    private void showData() {
        logger.debug("Set EWalletTPTransationItemView Item View");
        try {
            idView.setText(data.getTransactionId());

            String type = data.getTransactionType();
            typeView.setText(getTypeLabel(context, type));
            // Runs before the date is formatted, so if the date step throws, the id, label and
            // amount are already shown and only the time keeps its old text.
            setType(type);

            // The hh and a pattern gives a 12-hour clock with an English AM/PM marker whatever the
            // device locale.
            String formattedDate = DateUtils2.formatDate(data.getTransactionDate(),
                    "yyyy-MM-dd hh:mm a", Locale.ENGLISH);
            timeView.setText(formattedDate);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Function setView() Error:" + e.toString());
        }
    }

    /**
     * Only the four text fields are blanked; the icon keeps its last background until the next
     * setData.
     */
    private void clearViews() {
        try {
            idView.setText("");
            amountView.setText("");
            typeView.setText("");
            timeView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Function clear() Error:" + e.toString());
        }
    }

    /**
     * Credit branch: puts the plus string before the formatted credit and ignores the debit value.
     */
    private void showIncrement() {
        String plusMark = context.getString(R.string.plus);
        String formatAmount = FormatUtils.formatMoney(data.getCredit());
        String plusAmount = plusMark + formatAmount;
        amountView.setText(plusAmount);
        iconView.setBackgroundResource(R.drawable.added2x);
    }

    /**
     * Debit branch: puts the hyphen string before the formatted debit and ignores the credit
     * value.
     */
    private void showDeduction() {
        String addMark = context.getString(R.string.hyphen);
        String formatAmount = FormatUtils.formatMoney(data.getDebit());
        String subAmount = addMark + formatAmount;
        amountView.setText(subAmount);
        iconView.setBackgroundResource(R.drawable.subtract2x);
    }

    /**
     * Three codes show a deduction. The other four known codes and UNKNOWN show the credit as an
     * increment, so any unrecognized type is displayed as a credit.
     */
    private void setType(String type) {
        switch (TransactionType.parse(type)) {
            case DD_0200_26:
                showDeduction();
                break;
            case RB_0200_10:
                showDeduction();
                break;
            case EX_0200_12:
                showDeduction();
                break;
            case DD_0200_13:
                showIncrement();
                break;
            case DD_0200_15:
                showIncrement();
                break;
            case RB_0200_20:
                showIncrement();
                break;
            case DD_0300_15:
                showIncrement();
                break;
            default:
                showIncrement();
                break;
        }
    }

    public enum TransactionType {
        DD_0200_26, RB_0200_10, EX_0200_12,
        DD_0200_13, DD_0200_15, RB_0200_20, DD_0300_15, UNKNOWN;

        /**
         * A linear scan over values() with exact, case-sensitive name matching. Null or any
         * unmatched string returns UNKNOWN instead of throwing as valueOf would.
         */
        public static TransactionType parse(String id) {
            for (TransactionType type : values()) {
                if (type.name().equals(id)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public void clear() {
        clearViews();
    }

    /**
     * GONE also removes the line's layout space; nothing in this class makes it visible again, so
     * the line stays hidden when the view is reused.
     */
    public void hideUpLine() {
        findViewById(R.id.view_up_line).setVisibility(View.GONE);
    }

    public void hideDownLine() {
        findViewById(R.id.view_down_line).setVisibility(View.GONE);
    }

    public EPTransaction getData() {
        return data;
    }

    /**
     * There is no separate refresh call; each setData redraws every field from the new record at
     * once.
     */
    public void setData(EPTransaction data) {
        this.data = data;
        showData();
    }


}
