package com.dramenex.koc.callback;

import com.dramenex.koc.model.Summary;
import com.dramenex.koc.model.TPTransaction;

import java.util.List;

/**
 * Holds a TPTransaction list and its selected Summary, read back by getters.
 */
public interface MemberSink {

    void setItems3(List<TPTransaction> items);

    List<TPTransaction> getItems3();

    void setSelected6(Summary selected);

    Summary getSelected6();

}
