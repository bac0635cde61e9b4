/*
 * Settable OffPeakPass list plus a selected Summary, each with a matching getter.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.OffPeakPass;
import com.dramenex.koc.model.Summary;

import java.util.List;

public interface ListSink {

    void setItems(List<OffPeakPass> items);

    List<OffPeakPass> getItems();

    void setSelected(Summary selected);

    Summary getSelected();

}
