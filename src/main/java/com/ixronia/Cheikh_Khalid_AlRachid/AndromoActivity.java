/*
 * Base screen class: onCreate first sets the subclass's layout, then, if enabled, installs
 * R.id.toolbar as the support action bar and shows the up arrow for detail screens whose parent is
 * reachable. A main-thread handler runs onDelayedAdLoad one second after onCreate, and onDestroy
 * removes that callback so it never runs on a destroyed screen. Choosing the up arrow finishes the
 * screen instead of starting the parent. ParentChecker tests whether any parent class name other
 * than the screen's own resolves to a declared activity.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its R.id.toolbar the action bar,
 * gives detail screens an up arrow that returns to the screen below, and calls
 * onDelayedAdLoad once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after onCreate onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the main looper, so the delayed ad load runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance kept in a field, so that onDestroy can remove exactly the callback that
     * onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached by up navigation.
     */
    public static class ParentChecker {

        /**
         * True when the activity's parent class names include a declared activity other than
         * itself. The navigation style is "material" (the toolbar's up arrow), the only one here.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // The names are checked in order and the loop stops at the first match; an empty array
            // gives false.
            for (String className : activity.getParentClassNamesArray()) {
                // The screen's own class is skipped, so a screen never counts as its own parent; a
                // non-null resolveActivity means the manifest declares that class, and the method
                // then returns true.
                if (!className.equals(activity.getClass().getName())
                        && new Intent().setClassName(activity, className)
                                .resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen gets an up arrow when its parent is reachable. */
    protected abstract boolean isDetailActivity();

    /** Colours taken from the toolbar, -1 for one not determined. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Runs once, a moment after onCreate, for the screen to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar exists only once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar can still return null, so it is checked; the screen must be
                // a detail screen and its parent must be reachable, or no up arrow appears.
                if (actionBar != null && isDetailActivity() && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // Posted once for each onCreate, so a recreated screen posts again on its new instance.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so a screen destroyed within its first second never runs
        // onDelayedAdLoad.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's title, which the toolbar shows. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its items (the base adds none);
     * returns whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The framework's result is joined with showMenu by &&, so the menu shows only when both
        // are true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /** The up arrow closes this screen, returning to the one below it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; any other item goes to the superclass, and its
        // answer is returned.
        if (item.getItemId() == android.R.id.home) {
            // finish returns to whatever screen lies below in the task, which need not be the
            // declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
