/*
 * Settable list of Coupon items and its Summary paging state, with matching getters.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Summary;

import java.util.List;

public interface MemberItemSink {

    void setItems(List<Coupon> items);

    List<Coupon> getItems();

    void setItemsPaging(Summary selected);

    Summary getItemsPaging();

}
