/*
 * Shows a pull-to-refresh scroll view whose refresh listener ends the refresh at once. A pull
 * plays the gesture and then returns to rest without loading anything. The inner ScrollView is
 * kept in a field once setup is done.
 */
package org.alrenor.ui.pulltorefresh;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;

import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshScrollView;

import org.alrenor.R;

public final class PullToRefreshScrollViewActivity extends Activity {
    PullToRefreshScrollView pullToRefreshScrollView;
    ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptr_scrollview);

        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // This is called from the same callback that started the refresh, so the
                // refreshing state is cleared straight away.
                pullToRefreshScrollView.onRefreshComplete();
            }
        });

        scrollView = pullToRefreshScrollView.getRefreshableView();
    }
}
