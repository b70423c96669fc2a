package org.alrenor.ui.common.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;

/**
 * ViewPager whose page-turn effect is chosen with setTransitionEffect. Its adapter registers each
 * page object under its position as the page is created.
 */
public class JazzyViewPager extends ViewPager {

	/** Page-turn effects; Standard is the plain slide of ViewPager. */
	public enum TransitionEffect {
		Standard
	}

	private TransitionEffect effect = TransitionEffect.Standard;
	private final SparseArray<Object> objects = new SparseArray<Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		objects.put(position, obj);
	}
}
