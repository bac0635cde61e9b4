/*
 * Callback that reports a single int index.
 */
package com.dramenex.koc.callback;

public interface IndexListener {
void onIndex(int index);
}
