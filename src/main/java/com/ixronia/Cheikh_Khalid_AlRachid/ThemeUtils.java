/*
 * Static helpers around a context's theme: they read an attribute's resource id or the primary
 * text colour, or wrap the context in an extra theme.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the toolbar tint.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme refers to, or 0 when it has none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; an attribute that
        // holds a raw value rather than a resource leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of the context's theme (0 when the theme sets none). */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0);
        // recycle returns the TypedArray to a shared pool, so it must come after getColor; the
        // array may not be read afterwards.
        a.recycle();
        return color;
    }

    /** The context with a theme resource applied over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        // The wrapper's theme is the base theme with themeResId applied on top, so it changes only
        // the attributes that themeResId sets.
        return new ContextThemeWrapper(context, themeResId);
    }
}
