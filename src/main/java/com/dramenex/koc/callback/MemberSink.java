/*
 * Settable store for a TPTransaction list and its Summary paging state, each read back through a
 * matching getter.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Summary;
import com.dramenex.koc.model.TPTransaction;

import java.util.List;

public interface MemberSink {

    void setTpTransactions(List<TPTransaction> items);

    List<TPTransaction> getTpTransactions();

    void setTpTransactionsPaging(Summary selected);

    Summary getTpTransactionsPaging();

}
