/*
 * Stand-in for Chris Banes' Android-PullToRefresh (com.handmark.pulltorefresh.library), which no
 * Maven registry serves. Only the members the app calls, as a small working view: a vertical drag
 * beyond a threshold while the content is at its start (or end) starts a refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout that holds the refreshable view in a FrameLayout. Pulling down while
 * {@link #isReadyForPullStart()} (mode PULL_FROM_START or BOTH) or up while
 * {@link #isReadyForPullEnd()} (mode PULL_FROM_END or BOTH) by at least {@link #PULL_THRESHOLD_DP}
 * calls the listener; {@link #onRefreshComplete()} ends the refreshing state.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The drag distance (in dp) that starts a refresh when the finger is lifted. */
    public static final int PULL_THRESHOLD_DP = 64;

    private final T refreshableView;
    private final FrameLayout refreshableViewWrapper;
    private final TextView loadingView;
    private final int touchSlop;
    private final float pullThreshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private CharSequence lastUpdatedLabel;
    private boolean beingDragged;
    private boolean pullingDown;
    private float initialY;

    private final ILoadingLayout loadingLayoutProxy = new ILoadingLayout() {
        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdatedLabel = label;
            updateLoadingView();
        }
    };

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = PULL_THRESHOLD_DP * density;

        loadingView = new TextView(context);
        loadingView.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        loadingView.setPadding(padding, padding, padding, padding);
        loadingView.setVisibility(GONE);
        updateLoadingView();

        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshableViewWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Creates the view that scrolls (called once from the constructor). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the content is scrolled to its start, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** True when the content is scrolled to its end, so a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return refreshableViewWrapper;
    }

    /** The small view a subclass shows as its header row; visible only while refreshing from the start. */
    protected final View getLoadingView() {
        return loadingView;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            loadingView.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = trackPull(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Take the rest of the gesture when nothing inside does and a pull could begin.
            return !refreshing && (isReadyForPullStart() || isReadyForPullEnd());
        }
        return handled;
    }

    private boolean trackPull(MotionEvent event) {
        float dy = event.getY() - initialY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !refreshing && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
                        beingDragged = true;
                        pullingDown = true;
                    } else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                        beingDragged = true;
                        pullingDown = false;
                    }
                }
                if (beingDragged) {
                    float distance = pullingDown ? Math.max(dy, 0) : Math.min(dy, 0);
                    refreshableViewWrapper.setTranslationY(distance / 2);
                }
                return beingDragged;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                refreshableViewWrapper.setTranslationY(0);
                float distance = pullingDown ? dy : -dy;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= pullThreshold) {
                    startRefreshing(pullingDown);
                }
                return true;
            default:
                return beingDragged;
        }
    }

    private void startRefreshing(boolean fromStart) {
        refreshing = true;
        if (fromStart) {
            loadingView.setVisibility(VISIBLE);
        }
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void updateLoadingView() {
        loadingView.setText(lastUpdatedLabel == null ? "Loading..." : "Loading...\n" + lastUpdatedLabel);
    }
}
