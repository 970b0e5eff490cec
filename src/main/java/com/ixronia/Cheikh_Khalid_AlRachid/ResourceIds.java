/*
 * Exposes a generated styleable array under another name, so views index ScrimInsetsFrameLayout
 * without naming R.styleable.ScrimInsetsView.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Resource ids the custom views read under their own names.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class StyleableIds {

        private StyleableIds() {
        }

        /** Attributes of the scrim-inset layouts; index 0 is the inset drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
    }
}
