/*
 * Paints a drawable over the system window insets around a frame layout. initAttributes reads the
 * insetForeground drawable and turns drawing off. fitSystemWindows stores a copy of the insets,
 * turns drawing back on when a drawable exists and schedules a redraw. draw then paints four bands
 * over the children. The callback passed to setOnInsetsCallback is only stored.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (styledAttrs == null) {
            return;
        }
        // Reads the insetForeground attribute. A missing attribute leaves the drawable null and
        // no scrim is drawn.
        scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
        styledAttrs.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth(), height = getHeight();
        if ((insets != null) && (scrimDrawable != null)) {
            final int saveCount = canvas.save();
            // Shifts by the scroll offset so the bands stay over the screen edges while the
            // content scrolls. restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable's own invalidate requests redraw this view. It is
            // cleared on detach so the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
