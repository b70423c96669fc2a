/*
 * Abstract base activity holding the paging state that the student and teacher homework lists
 * share. Its helpers format today, seven days back and thirty days back as yyyy-MM-dd strings in
 * the device's default time zone.
 */
package org.alrenor.ui.school.homework;

import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.alrenor.BxApplication;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.json.JSONArray;

public abstract class HomeworkList extends BaseActivity implements OnClickListener {
	/**
	 * Subclasses treat a reply with at least this many rows as a full page, so pull-up paging
	 * stays enabled.
	 */
	final int pageSize = 20;
	
	public PullToRefreshListView refreshListView;
	public ListView listView;
	public int page = 1;
	
	public BaseAdapter adapter;// 列表适配器
	public BxApplication application = null;
	public JSONArray dataArray = null;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public String getToday(){
		Calendar c = Calendar.getInstance();
		Date today = c.getTime();
		return dateFormat.format(today);
	}
	
	public String getWeekAgo(){
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls the larger fields too, so stepping back across the start of a month
		// or year lands in the previous one.
		c.add(Calendar.DAY_OF_YEAR, -7);
		Date today_plus1 = c.getTime();
		return dateFormat.format(today_plus1);
	}
	
	public String getMonthAgo(){
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -30);
		Date today_plus1 = c.getTime();
		return dateFormat.format(today_plus1);
	}
	
}
