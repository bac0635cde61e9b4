/*
 * Stand-in for Chris Banes' Android-PullToRefresh (com.handmark.pulltorefresh.library), which no
 * Maven registry serves. Only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

/**
 * The loading layout (the header row) as returned by {@link PullToRefreshBase#getLoadingLayoutProxy()}.
 */
public interface ILoadingLayout {

    /**
     * Sets the second line the header row shows while it refreshes.
     */
    void setLastUpdatedLabel(CharSequence label);
}
