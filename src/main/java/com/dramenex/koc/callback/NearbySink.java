/*
 * Settable store for an EPTransaction list and its Summary paging state, each read back through a
 * matching getter.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.model.Summary;

import java.util.List;

public interface NearbySink {

    void setEpTransactions(List<EPTransaction> items);

    List<EPTransaction> getEpTransactions();

    void setEpTransactionsPaging(Summary selected);

    Summary getEpTransactionsPaging();

}
