/*
 * Holds a layout's pull list view and empty-state text; the constructor fills both through
 * ButterKnife and fails if either ID is absent.
 */
package org.alrenor.ui.school.homework2;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import org.alrenor.R;
import org.alrenor.ui.common.pull2listview.XListView;

class ViewHolder {
    @InjectView(R.id.emptyView)
    TextView emptyView;

    @InjectView(R.id.listview)
    XListView listview;

    public ViewHolder(View view) {
        ButterKnife.inject(this, view);
    }
}
