// Small replacement for the Android-PullToRefresh library (not served): a vertical layout with a
// loading label above (pull from start) or below (pull from end) the refreshable view. A drag of
// more than a fifth of the view's height at the top or the bottom, or setRefreshing, starts a
// refresh and calls the listener; onRefreshComplete ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library, whose header slides in with the finger during a drag, nothing moves here
 * until the finger lifts, and the labels then appear or hide at once with no animation.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T mRefreshableView;
    private final Labels mStartLabels;
    private final Labels mEndLabels;
    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mRefreshing;
    private float mDownY;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = createRefreshableView(context);
        mStartLabels = new Labels(context);
        mEndLabels = new Labels(context);
        super.addView(mStartLabels, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        super.addView(mEndLabels, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final Labels start = includeStart ? mStartLabels : null;
        final Labels end = includeEnd ? mEndLabels : null;
        return new ILoadingLayout() {
            public void setPullLabel(CharSequence label) {
                if (start != null) start.pull = label;
                if (end != null) end.pull = label;
            }

            public void setRefreshingLabel(CharSequence label) {
                if (start != null) start.refreshing = label;
                if (end != null) end.refreshing = label;
            }

            public void setReleaseLabel(CharSequence label) {
                if (start != null) start.release = label;
                if (end != null) end.release = label;
            }
        };
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * The doScroll argument is ignored in this stub, whereas the library scrolls the header into
     * view when it is true.
     */
    public void setRefreshing(boolean doScroll) {
        refresh(mMode != Mode.PULL_FROM_END);
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mStartLabels.setVisibility(GONE);
        mEndLabels.setVisibility(GONE);
    }

    private void refresh(boolean fromStart) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        Labels labels = fromStart ? mStartLabels : mEndLabels;
        labels.setText(labels.refreshing);
        labels.setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onRefresh(this);
        } else if (mListener2 != null) {
            if (fromStart) {
                mListener2.onPullDownToRefresh(this);
            } else {
                mListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - mDownY;
            float min = Math.max(getHeight() / 5f, 1);
            if (dy > min && mMode != Mode.PULL_FROM_END && !mRefreshableView.canScrollVertically(-1)) {
                refresh(true);
            } else if (-dy > min && mMode != Mode.PULL_FROM_START && !mRefreshableView.canScrollVertically(1)) {
                refresh(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The pull and release texts are stored but never displayed by this stub, which only ever
     * shows the refreshing text; the library shows them during the drag.
     */
    private static class Labels extends TextView {
        CharSequence pull = "";
        CharSequence refreshing = "";
        CharSequence release = "";

        Labels(Context context) {
            super(context);
            setVisibility(GONE);
        }
    }
}
