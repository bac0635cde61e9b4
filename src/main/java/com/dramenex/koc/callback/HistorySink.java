/*
 * Settable store for a MemberCard list and its Summary paging state, each with a matching getter.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.MemberCard;
import com.dramenex.koc.model.Summary;

import java.util.List;

public interface HistorySink {

    void setMemberCards(List<MemberCard> items);

    List<MemberCard> getMemberCards();

    void setMemberCardsPaging(Summary selected);

    Summary getMemberCardsPaging();

}
