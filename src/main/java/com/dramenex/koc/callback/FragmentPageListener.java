/*
 * Callback that reports a fragment together with a page number.
 */
package com.dramenex.koc.callback;

import android.support.v4.app.Fragment;

public interface FragmentPageListener {

    void onFragmentPage(Fragment fragment, int page);

}
