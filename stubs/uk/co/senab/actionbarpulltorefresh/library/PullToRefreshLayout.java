// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: while enabled, a downward pull that
// starts with its children scrolled to the top and covers the set share of its height marks it
// refreshing and calls the listener, until setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private float scrollDistance;
    private boolean pullable;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Options options, boolean allChildrenPullable, OnRefreshListener listener) {
        this.scrollDistance = options.scrollDistance;
        this.pullable = allChildrenPullable;
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pulled(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pulled(event);
        return true;
    }

    /** Tracks the pull; true once it has started a refresh. */
    private boolean pulled(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return false;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || !isEnabled() || !pullable || refreshing
                || event.getY() - downY < getHeight() * scrollDistance || childScrolledDown()) {
            return false;
        }
        // This only sets the flag and calls the listener, unlike the library, which also shows a
        // header with a progress bar until setRefreshComplete() hides it.
        refreshing = true;
        if (listener != null) {
            listener.onRefreshStarted(this);
        }
        return true;
    }

    private boolean childScrolledDown() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
