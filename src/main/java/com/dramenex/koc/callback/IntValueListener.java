/*
 * Single-method callback delivering one int value.
 */
package com.dramenex.koc.callback;

public interface IntValueListener {
    void onValue(int value);
}
