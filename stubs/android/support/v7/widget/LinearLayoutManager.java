// Stand-in for the Android support library class android.support.v7.widget.LinearLayoutManager:
// the vertical layout of the RecyclerView stand-in it is set on, which does the work.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleRow();
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }
}
