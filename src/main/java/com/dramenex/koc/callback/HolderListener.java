/*
 * Callback that hands over one MemberCard.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.MemberCard;

public interface HolderListener {
void onHolder(MemberCard ewCard);


}
