package org.alrenor.ui.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Every time a row view is created, each item of this row will be passed to this adapter
 * by {@link #getItemView(int, View, ViewGroup)} method. <br/>
 * When the col num (default is 1) of this adapter is set to 1, it behaves just like a normal list adapter.
 */
public abstract class ListAsGridBaseAdapter extends BaseAdapter {

    private GridItemClickListener gridItemClickListener;
    private Context context;
    private int numColumns;
    private int horizontalPadding;
    private int itemBackgroundRes = -1;

    /**
     * Creates an adapter with a single column.
     *
     * @param context
     */
    public ListAsGridBaseAdapter(Context context) {
        this.context = context;
        this.numColumns = 1;
    }

    public final void setOnGridItemClickListener(GridItemClickListener onGridItemClickListener) {
        this.gridItemClickListener = onGridItemClickListener;
    }

    private final void onItemClicked(View v, int position) {
        if (gridItemClickListener != null) {
            gridItemClickListener.onGridItemClick(v, position, this.getItemId(position));
        }
    }

    /**
     * @return The number of columns in each row of this repeater.
     */
    public final int getNumColumns() {
        return numColumns;
    }

    /**
     * Sets the number of columns and the horizontal padding, then refreshes the rows.
     *
     * @param numColumns  The number of children cells in a row view.
     * @param hPadingPixel
     */
    public final void setColumnsAndPadding(int numColumns, int hPadingPixel) {
        this.numColumns = numColumns;
        this.horizontalPadding = hPadingPixel;
        // Row count and cell widths depend on the columns, so every row is rebuilt.
        this.notifyDataSetChanged();
    }

    /**
     * Dispatching the real number of items of this dataset that will be showed inside the rows
     * of this repeater to the {@link #getCount()} method.
     *
     * @return The total number of items of this dataset
     */
    public abstract int getItemCount();

    /**
     * @return The number of rows needed to show all items.
     */
    @Override
    public final int getCount() {
        // Rows are ceil(items / columns), e.g. 7 items over 3 columns gives 3 rows. Zero items
        // gives 0 rows. numColumns must be at least 1.
        return (int) Math.ceil((getItemCount() * 1.0f) / getNumColumns());
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout rowView;
        int columnWidth = 0;
        if (parent != null) {
            // This is 0 until the parent has been laid out.
            columnWidth = parent.getWidth() / numColumns;
        } else if (convertView != null) {
            columnWidth = convertView.getWidth() / numColumns;
        }

        if (convertView == null) {
            rowView = createRow(position, parent, columnWidth);
        } else {
            rowView = (LinearLayout) convertView;
            updateRow(position, parent, rowView, columnWidth);
        }
        return rowView;
    }

    private LinearLayout createRow(int position, ViewGroup parent, int columnWidth) {
        LinearLayout rowView;
        rowView = new LinearLayout(context);
        // The default of -1 leaves the row without a background. Only positive resource ids are
        // applied.
        if (itemBackgroundRes > 0) {
            rowView.setBackgroundResource(itemBackgroundRes);
        }
        // Padding is shared across the columns, e.g. width 1080, 3 columns and padding 30 give 360
        // - 10 = 350.
        int realColumnWidth = columnWidth - horizontalPadding / numColumns;
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setGravity(Gravity.CENTER);
        for (int i = 0; i < numColumns; i++) {
            // the column count * row index + i_st column, this is the index of current item in dataset
            int currentPos = numColumns * position + i;
            View theView;
            if (currentPos < getItemCount()) {

                // The item view is created with null, then bound by passing it back. The click
                // listener goes on the view that is returned.
                theView = getItemView(currentPos, null, parent);
                theView.setVisibility(View.VISIBLE);
                View boundView = getItemView(currentPos, theView, parent);
                boundView.setOnClickListener(new ListItemClickListener(currentPos));
            } else {
                // Cells past the last item become invisible placeholders, so they keep their width
                // and the real cells stay aligned.
                theView = new View(context);
                theView.setVisibility(View.INVISIBLE);
            }
            // addView before modify it
            rowView.addView(theView);
            // Params are non-null only after addView assigns default ones.
            ViewGroup.LayoutParams headLayParam = theView.getLayoutParams();
            headLayParam.width = realColumnWidth;
            theView.setLayoutParams(headLayParam);
        }
        return rowView;
    }

    private void updateRow(int position, ViewGroup parent, LinearLayout rowView, int columnWidth) {
        int realColumnWidth = columnWidth - horizontalPadding / numColumns;
        for (int i = 0; i < numColumns; i++) {
            // the column count * row index + i_st column, this is the index of current item in dataset
            int currentPos = numColumns * position + i;

            View theView = rowView.getChildAt(i);

            // Adds a cell when the recycled row has fewer children than numColumns, e.g. after the
            // column count grows.
            if (theView == null) {
                theView = new View(context);
                rowView.addView(theView);
            }
            // reset layout params
            ViewGroup.LayoutParams headLayParam = theView.getLayoutParams();
            headLayParam.width = realColumnWidth;
            theView.setLayoutParams(headLayParam);
            // update view (if possible)
            if (currentPos < getItemCount()) {
                theView.setVisibility(View.VISIBLE);
                View tempThemView = getItemView(currentPos, theView, parent);
                tempThemView.setOnClickListener(new ListItemClickListener(currentPos));
                if (!tempThemView.equals(theView)) {
                    rowView.removeViewAt(i);
                    rowView.addView(tempThemView, i);
                    ViewGroup.LayoutParams tempLayParam = tempThemView.getLayoutParams();
                    tempLayParam.width = realColumnWidth;
                    tempThemView.setLayoutParams(tempLayParam);
                    tempThemView.setVisibility(View.VISIBLE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's width in a short last row.
                theView.setVisibility(View.INVISIBLE);
            }
        }
        if (rowView.getChildCount() > numColumns) {
            rowView.removeViews(numColumns, rowView.getChildCount() - numColumns);
        }
    }

    private class ListItemClickListener implements View.OnClickListener {

        private int position;

        public ListItemClickListener(int currentPos) {
            this.position = currentPos;
        }

        @Override
        public void onClick(View v) {
            onItemClicked(v, position);
        }
    }

    /**
     * Child adapters implement this method to create or update the view of a single item.
     *
     * @param position
     * @param convertView
     * @param parent
     * @return a view represented current item that will be shown in the current row
     */
    protected abstract View getItemView(int position, View convertView, ViewGroup parent);
}
