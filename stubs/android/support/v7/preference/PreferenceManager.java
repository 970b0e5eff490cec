// Stand-in for the Android support library class android.support.v7.preference.PreferenceManager,
// with the short member names of the shrunk build. Values live in the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import com.ixronia.Cheikh_Khalid_AlRachid.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    /** The preference screen shown by the fragment (mPreferenceScreen), or null. */
    public PreferenceScreen c;

    /** The file is the package name plus "_preferences", as the framework names it. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * inflateFromResource, with the one resource the shrunk build passes (the app's
     * R.xml.podcast_preferences): adds a preference for each ListPreference in that XML to root,
     * or to a new screen when root is null, and returns that screen.
     */
    public PreferenceScreen a(Context context, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(R.xml.podcast_preferences);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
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
