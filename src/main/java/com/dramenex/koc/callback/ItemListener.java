/*
 * Callback that hands over one OffPeakPass.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.OffPeakPass;

public interface ItemListener {
void onItem(OffPeakPass ewCard);


}
