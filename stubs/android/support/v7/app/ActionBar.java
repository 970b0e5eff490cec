// Stand-in for the Android support library class android.support.v7.app.ActionBar: the short
// member names of the shrunk build, each handed to the activity's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayShowTitleEnabled(true) */
    public void a() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** setDisplayShowHomeEnabled(true) */
    public void b() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** setDisplayUseLogoEnabled(boolean) */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setDisplayHomeAsUpEnabled(boolean): the up arrow, reported as android.R.id.home. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled(boolean) */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setTitle(int) */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
