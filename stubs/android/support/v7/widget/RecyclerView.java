// Stand-in for the Android support library class android.support.v7.widget.RecyclerView: a
// vertically scrolling list (a ScrollView holding a vertical LinearLayout) with one view holder
// per adapter item, created and bound through the adapter and bound again when the adapter
// reports a change. Rows are not recycled.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Nothing to do: the list's own size never depends on its rows here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        rows.removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            bindAll();
        }
    }

    /** Makes one holder per item (adding or removing rows at the end) and binds each. */
    @SuppressWarnings("unchecked")
    void bindAll() {
        int count = adapter.getItemCount();
        while (holders.size() < count) {
            // The view type is always 0 here, while the library asks the adapter's getItemViewType
            // for each position.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; position++) {
            // Every row is bound again on each change, while the library binds only the rows it
            // lays out.
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    /** The first row lying wholly inside the visible part of the list, or NO_POSITION. */
    int findFirstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int position = 0; position < holders.size(); position++) {
            View row = holders.get(position).itemView;
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return position;
            }
        }
        return NO_POSITION;
    }

    /** Scrolls the row to the top of the list at the next layout, when the rows have sizes. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < holders.size()) {
            scrollTo(0, holders.get(pendingScrollPosition).itemView.getTop());
        }
        pendingScrollPosition = NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebuilds the rows for the current item count and binds every one. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindAll();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
