// Stand-in for the Android support library class android.support.v7.widget.Toolbar: the framework
// android.widget.Toolbar under the support name, so layouts can name it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
