/*
 * Contract for transaction rows: clear blanks the row, setData binds one record.
 */
package com.dramenex.koc.adapter.view.transaction;

import com.dramenex.koc.model.TPTransaction;

public abstract interface TransactionItemView
{
    void clear();

    void setData(TPTransaction paramTPTransation);
}
