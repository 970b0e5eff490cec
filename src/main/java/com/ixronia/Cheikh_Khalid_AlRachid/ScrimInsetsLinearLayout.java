/*
 * The LinearLayout counterpart of ScrimInsetsFrameLayout. It reads the insetForeground drawable
 * from the same styleable and keeps a copy of the insets passed to fitSystemWindows. After the
 * children draw, it paints that drawable over the top, bottom, left and right inset bands. Drawing
 * is off until insets arrive and stays off when no drawable was given. The OnInsetsCallback is
 * only stored.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (styledAttrs == null) {
            return;
        }
        // The shared styleable's insetForeground attribute. A missing attribute leaves the
        // drawable null and turns the scrim off.
        scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
        styledAttrs.recycle();
        // Drawing is skipped until fitSystemWindows has supplied insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth(), height = getHeight();
        if ((insets != null) && (scrimDrawable != null)) {
            final int saveCount = canvas.save();
            // The canvas moves by the scroll offset so the bands stay pinned to the view's visible
            // edges. restoreToCount removes the shift.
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
        // Keeps its own Rect, so later changes to the passed object do not move the bands.
        // Returning true consumes the insets, so children do not see them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets invalidations from the drawable redraw this layout. The link is removed on
            // detach.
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
