/*
 * Callback delivering a name together with an int count.
 */
package com.dramenex.koc.callback;

public interface PairListener {
void onPair(String name, int count);
}
