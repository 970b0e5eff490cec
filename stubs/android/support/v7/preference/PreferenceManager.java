// Stand-in for the Android support library class android.support.v7.preference.PreferenceManager.
// Values live in the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    /** The preference screen shown by the fragment, or null. */
    public PreferenceScreen mPreferenceScreen;

    /** The file is the package name plus "_preferences", as the framework names it. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Adds a preference for each ListPreference in the XML resource to root, or to a new screen
     * when root is null, and returns that screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Only elements whose name ends in ListPreference become preferences, all on one
                // flat screen, while the library inflates every preference type and keeps
                // categories and nested screens.
                if (type == XmlPullParser.START_TAG && parser.getName().endsWith("ListPreference")) {
                    screen.preferences.add(new ListPreference(context, attrs));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
