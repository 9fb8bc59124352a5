// Stand-in for android-viewbadger's BadgeView: a TextView badge that show() puts over a corner (or
// the centre) of its target, by wrapping the target in a FrameLayout in the target's place.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private final View target;
    private int position = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
    }

    public void setBadgePosition(int position) {
        this.position = position;
    }

    /**
     * Unlike the library's BadgeView, show() here gives the badge no default red rounded
     * background and no corner margins, and it plays no fade animation.
     */
    public void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity());
        if (getParent() == null) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this, params);
            parent.addView(frame, index, targetParams);
        } else {
            setLayoutParams(params);
        }
        setVisibility(View.VISIBLE);
    }

    private int gravity() {
        switch (position) {
            case POSITION_TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case POSITION_CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.TOP | Gravity.RIGHT;
        }
    }
}
