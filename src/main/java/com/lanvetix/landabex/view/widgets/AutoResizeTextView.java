/*
 * A TextView that shrinks its text to fit one line. Three events trigger a resize: setTextSize,
 * which also records a new preferred size, a change of width, and a change of text. resizeText
 * then measures the text with a copy of the view's paint and steps the size down until it fits or
 * reaches the minimum. The smaller size is applied through the superclass, so the preferred size
 * is never overwritten.
 */
package com.lanvetix.landabex.view.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size it was given down to a minimum, until the
 * text fits its width on one line. The given size comes back when the text fits again.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 6;

    /**
     * The size set through setTextSize, in pixels. Resizing never changes it.
     */
    private float preferredTextSize;
    /**
     * 6 sp converted to pixels for this display, so on a density of 2 it is 12 px.
     */
    private float minTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        initialize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        preferredTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        preferredTextSize = getTextSize();
        // The new preferred size may be too wide for the current width, so the text is fitted
        // again at once.
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only the width changes the fit of a single line, so a change of height alone does
        // nothing.
        if (width != oldWidth) {
            resizeText(width);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth());
    }

    /**
     * Steps down one pixel at a time from the preferred size. Nothing happens before the view has
     * a width.
     */
    private void resizeText(int viewWidth) {
        int availableWidth = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        if (preferredTextSize <= 0 || availableWidth <= 0 || text == null || text.length() == 0) {
            return;
        }
        // The measuring is done on a copy, so the trial sizes never touch the paint the view draws
        // with.
        TextPaint textPaint = new TextPaint(getPaint());
        float textSize = preferredTextSize;
        textPaint.setTextSize(textSize);
        while (textSize > minTextSize && textPaint.measureText(text, 0, text.length()) > availableWidth) {
            // Math.max makes the loop land exactly on the minimum. With a 12 px minimum, a size of
            // 12.5 steps to 12, not 11.5, and the loop stops there even if the text is still too
            // wide.
            textSize = Math.max(minTextSize, textSize - 1);
            textPaint.setTextSize(textSize);
        }
        if (textSize != getTextSize()) {
            // super.setTextSize is used so that the override does not reset preferredTextSize to
            // the shrunken size and start another resize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
