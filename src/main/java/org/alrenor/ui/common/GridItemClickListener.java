/*
 * Receives taps on one grid cell with its dataset position and id.
 */
package org.alrenor.ui.common;

import android.view.View;

public interface GridItemClickListener {

    public abstract void onGridItemClick(View v, int position, long id);
}
