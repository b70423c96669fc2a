/*
 * Pages through a fixed list of prebuilt views, such as face grid pages. Each view is its own key
 * object, matched by identity. When a page is created it is added to the container and registered
 * with the JazzyViewPager at its position.
 */
package org.alrenor.ui.im.roster;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import org.alrenor.ui.common.pager.JazzyViewPager;

/**
 * 表情管理
 * 
 */
public class FacePageAdeapter extends PagerAdapter {
	private List<View> pages;

	private JazzyViewPager viewPager;

	public FacePageAdeapter(List<View> pages, JazzyViewPager viewPager) {
		this.pages = pages;
		this.viewPager = viewPager;
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pages.get(position), 0);
		viewPager.setObjectForPosition(pages.get(position), position);
		return pages.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
