/*
 * Maps transaction type strings to display labels and to one of three kind ordinals, and creates
 * the row view used for every type. TransactionCode ties each type string to a label resource and
 * a TransactionKind. Lookups scan all constants comparing names, so an unknown or null type yields
 * an empty label and the first kind.
 */
package com.dramenex.koc.adapter.view.transaction;

import android.content.Context;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.view.MemberTranHistoryItemView;

public class TransactionTypes
{
    private static final String className = TransactionTypes.class.getName();

    /**
     * Returns 3, one for each TransactionKind constant.
     */
    public static int getTypeCount()
    {
        return TransactionKind.count;
    }

    public static int getTypeOrdinal(String transactionType)
    {
        // A type matching no constant yields a null kind, which falls back to the
        // first kind.
        TransactionKind kind = TransactionCode
                .findKind(transactionType);
        if (kind == null) {
            kind = TransactionKind.CONSUMPTION;
        }

        // The ordinal follows declaration order, e.g. EX_0200_12 maps to EXPIRE and returns 2,
        // while an unknown type returns 0.
        return TransactionKind.getOrdinal(kind);
    }

    /**
     * Returns the same view class whatever the type.
     */
    public static TransactionItemView createItemView(Context context)
    {
        return new MemberTranHistoryItemView(context);
    }

    public static String getTypeLabel(Context context, String transactionType)
    {
        return TransactionCode.findLabel(context, transactionType);
    }

    /**
     * Constant names are the type strings themselves. Lookups compare toString(), so
     * renaming a constant changes which strings match.
     */
    public enum TransactionCode
    {
        PR_0200_22(R.string.consumption, TransactionKind.CONSUMPTION),
        PR_0200_23(R.string.consumption_cancel, TransactionKind.PURCHASETP),
        PR_0400_22(R.string.consumption_reverse, TransactionKind.PURCHASETP),
        PR_0400_23(R.string.consumption_cancel_reverse, TransactionKind.CONSUMPTION),
        DD_0200_26(R.string.purchase_tp, TransactionKind.PURCHASETP),
        EX_0200_12(R.string.expire_tp, TransactionKind.EXPIRE),
        RB_0200_20(R.string.trade_return, TransactionKind.PURCHASETP),
        T2_0200_22(R.string.Topup, TransactionKind.PURCHASETP),
        T2_0200_23(R.string.TopUp_cancel, TransactionKind.PURCHASETP),
        T2_0200_27(R.string.TopUp_reverse_reverse, TransactionKind.PURCHASETP),
        T2_0400_22(R.string.TopUp_reverse, TransactionKind.PURCHASETP);

        private final int labelRes;
        private final TransactionKind kind;

        TransactionCode(int res, TransactionKind kind)
        {
            this.labelRes = res;
            this.kind = kind;
        }

        private static TransactionKind findKind(String transactionType)
        {
            TransactionKind _kind = null;
            // Scans every constant without stopping early. Names are unique, so at most one
            // matches.
            for (TransactionCode code : values()) {
                if (code.toString().equals(transactionType)) {
                    _kind = code.kind;
                }
            }
            return _kind;
        }

        private static String findLabel(Context context, String transactionType)
        {
            // Starts empty, so a type with no matching constant returns an empty string.
            String label = "";
            for (TransactionCode code : values()) {
                if (code.toString().equals(transactionType)) {
                    label = context.getString(code.labelRes);
                }
            }
            return label;
        }
    }

    private enum TransactionKind
    {
        /**
         * This order fixes the ordinals returned by getTypeOrdinal, so reordering the constants
         * changes them.
         */
        CONSUMPTION, PURCHASETP, EXPIRE;

        private static final int count = TransactionKind
                .values().length;

        private static int getOrdinal(TransactionKind kind)
        {
            return kind.ordinal();
        }

    }
}
