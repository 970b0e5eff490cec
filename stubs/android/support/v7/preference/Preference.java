// Stand-in for the Android support library class android.support.v7.preference.Preference: a row
// with a title and a summary.
package android.support.v7.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    Preference(Context context, String key, CharSequence title) {
        this.context = context;
        this.key = key;
        this.title = title;
    }

    /** Shown under the title, at once if the row is on screen. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** The row is no longer shown. */
    public void onDetached() {
        summaryView = null;
    }

    /** Makes this preference's row (a two-line list item); a tap calls onClick. */
    View createRow(ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        summaryView = (TextView) row.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preference.this.onClick();
            }
        });
        return row;
    }

    /**
     * Does nothing in this stub, while the library's Preference click also calls its click
     * listener and starts its intent, if set.
     */
    void onClick() {
    }
}
