/*
 * Single-method callback delivering one double value.
 */
package com.dramenex.koc.callback;

public interface DoubleValueListener {
    void onValue(double value);
}
