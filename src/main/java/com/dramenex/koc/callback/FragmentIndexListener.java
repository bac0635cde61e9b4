/*
 * Callback that reports a fragment together with its index.
 */
package com.dramenex.koc.callback;

import android.support.v4.app.Fragment;

public interface FragmentIndexListener {
    void onFragmentIndex(int index, Fragment fragment);
}
