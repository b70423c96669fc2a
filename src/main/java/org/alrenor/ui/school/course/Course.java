/*
 * Shows a weekly course timetable screen made of a header strip of column titles and a grid below
 * it, with data loaded on a background executor through CourseController. On creation it syncs
 * from the server when the course unread count is positive, and otherwise reads stored data; then
 * it builds the header and grid views. The selectedWeek and pageIndex fields are shared by the
 * popup menus, horizontal flings and the background tasks. Each load passes them to
 * controller.fillCourse before controller.loadCourseData. Tapping a view whose tag is a JSONObject
 * opens CourseDetailDialog for that cell.
 */
package org.alrenor.ui.school.course;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.CourseController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.BxPreferences;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PopupDialogLeft;
import org.alrenor.ui.common.PopupDialogRight;
import org.alrenor.ui.guide.TranDialog;
import org.alrenor.utils.UIHelper;
import org.json.JSONObject;

public class Course extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {

	String tag = "Course";
	
	public BxApplication app;
	public CourseController controller;
	/**
	 * Rows go to CourseContentView; columnCount goes to both CourseTopView and CourseContentView,
	 * so the header columns match the grid columns.
	 */
	public int rowCount = 8;
	public int columnCount = 5;
	/**
	 * Position picked in the left popup; the unread-sync path resets it to 0.
	 */
	public int selectedWeek = 0;
	/**
	 * Position picked in the right popup or reached by a fling; flings keep it within 0 and
	 * rightItems.length - 1.
	 */
	public int pageIndex = 0;
	public String sectionTitle = "";
	public String sectionCode = "";
	/**
	 * contentWidth and contentHeight are set by the runnable posted in initViews, so they stay 0
	 * until the container has been laid out.
	 */
	public int contentWidth;
	public int contentHeight;

	public String sectionSuffix = "";
	public JSONObject json;
	public List<Map<String, Object>> dataList;

	/**
	 * While leftItems or rightItems is null, the matching popup is not shown; while rightItems is
	 * null, flings are ignored as well.
	 */
	public String[] leftItems;
	public String[] rightItems;
	public PopupDialogLeft leftPopup;
	public PopupDialogRight rightPopup;
	public DisplayMetrics displayMetrics;
	public TextView titleView, tvWeek;
	public LinearLayout titleLayout,rootLayout;
	public RelativeLayout layoutContainer;
	public ImageView downArrow;
	String accNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_course);

		app = BxApplication.getInstance();

		// The image view is looked up before the data load; the other views are looked up in
		// initViews.
		findViews();
		
		accNo = app.getDecryptedUserId();
		
		// accNo and controller must exist before loadCourses, because its background task uses
		// both.
		controller = new CourseController(this);

		loadCourses();
		
		//引导层
		boolean isShow = BxPreferences.getGlobalBoolean(this, guideShowKey, false);
		// The guide shows while the stored flag is false, which is also the default when the key
		// is absent.
		if(!isShow){
			TranDialog dialog = new TranDialog(this);
			dialog.show();
		}
		
		initViews();

	}
	
	private void findViews(){
		downArrow = (ImageView) findViewById(R.id.img_down);
	}
	
	private final String guideShowKey = "course_guide_show";
	private void initViews(){
		
		tvWeek = (TextView) findViewById(R.id.tv_week);
		titleView = (TextView) findViewById(R.id.title);
		titleLayout = (LinearLayout) findViewById(R.id.llo_title);
		titleLayout.setOnClickListener(this);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		layoutContainer = (RelativeLayout) findViewById(R.id.rll_layout);
		// The posted runnable runs after layout, so getHeight and getWidth return real sizes; one
		// view_20dp is taken off the height.
		layoutContainer.post(new Runnable() {

			public void run() {
				contentHeight = layoutContainer.getHeight() - getResources().getDimensionPixelSize(R.dimen.view_20dp);
				contentWidth = layoutContainer.getWidth();
			}
		});
		
		rootLayout = (LinearLayout) findViewById(R.id.llo_root);
		
		 //设置layoutContainer高度
		ViewGroup.LayoutParams params = layoutContainer.getLayoutParams();
		// The container takes 80% of the screen height and the full width.
		params.height =  (int) (displayMetrics.heightPixels * 0.8);
		params.width = displayMetrics.widthPixels ;
		layoutContainer.setLayoutParams(params);
		  //设置顶部封面
		CourseTopView top = new CourseTopView(this, columnCount);
        ViewGroup.LayoutParams ccv_t = new ViewGroup.LayoutParams(displayMetrics.widthPixels,
        		getResources().getDimensionPixelSize(R.dimen.view_30dp));
        top.setLayoutParams(ccv_t);
        // Index 2 places the header among the children already declared in rootLayout's layout.
        rootLayout.addView(top,2);
        
		//设置表格
        CourseContentView ccv = new CourseContentView(this, rowCount, columnCount);
        // The grid is 130% of the screen height, taller than its 80% container. For example, a
        // 1920-pixel screen gives a 1536-pixel container and a 2496-pixel grid.
        ViewGroup.LayoutParams ccv_c = new ViewGroup.LayoutParams(displayMetrics.widthPixels, (int)(displayMetrics.heightPixels * 1.3));
        ccv.setLayoutParams(ccv_c);
        layoutContainer.addView(ccv);
        
	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.right_1:
			refreshCourseData(app, accNo);
			break;
		case R.id.right_2:
			if (rightItems != null) {
				// Popup width is the longest item measured at size 16, plus two view_20dp margins,
				// plus 20 pixels.
				int maxWidth = (int) UIHelper.measureLongestTextWidth(this,
						rightItems, 16);
				rightPopup = new PopupDialogRight(this, rightItems,
						rightItemListener, maxWidth + 2
								* getResources().getDimensionPixelSize(R.dimen.view_20dp)+20, false);
				rightPopup.update();
				rightPopup.showAsDropDown(v,0,getResources().getDimensionPixelSize(R.dimen.view_4dp));
			}
			break;
		case R.id.llo_title:
			if (leftItems != null) {
				int maxWidth = (int) UIHelper.measureLongestTextWidth(this,
						leftItems, 16);
				leftPopup = new PopupDialogLeft(this, leftItems, leftItemListener,
						2* getResources().getDimensionPixelSize(R.dimen.view_20dp)+maxWidth+20);
				leftPopup.update();
				leftPopup.showAsDropDown(titleView, 0,
						getResources().getDimensionPixelSize(R.dimen.view_4dp));
			}
			break;
		default:
			// Only views carrying a JSONObject tag open details; views without a tag are ignored.
			Object obj = v.getTag();
			if (obj != null) {
				JSONObject jso = (JSONObject) obj;
				CourseDetailDialog dialog = new CourseDetailDialog(this, jso);
				dialog.show();
			}
			break;

		}
	}
	
	public AdapterView.OnItemClickListener rightItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			rightPopup.dismiss();
			pageIndex = position;
			// Changing page loads with isCurrent false, unlike week selection and startup, which
			// pass true.
			loadCourseData(app, accNo);
		}
	};

	public AdapterView.OnItemClickListener leftItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			leftPopup.dismiss();
			selectedWeek = position;
			// A new week always starts again at its first page.
			pageIndex = 0;
			final BXProgressDialog bar = app.createProgressDialog(Course.this,getString(R.string.tip_load_data));
			bar.show();
			loadCourseAsync(app, accNo, true, bar);
		}
	};

	private void loadCourseData(final BxApplication bxApp, final String accNo) {
		final BXProgressDialog bar = bxApp.createProgressDialog(this,getString(R.string.tip_load_data));
		bar.show();
		loadCourseAsync(bxApp, accNo, false, bar);
	}

	private void loadCourseAsync(final BxApplication bxApp,
			final String accNo, final boolean isCurrent, final BXProgressDialog bar) {
		bxApp.runOnTaskExecutor(new Thread() {
			@Override
			public void run() {
				// Both controller calls run on the executor in this order, so the course is filled
				// before loadCourseData runs. The bar is handed to loadCourseData and is not
				// cancelled here.
				controller.fillCourse(Course.this, app, selectedWeek, pageIndex,
						accNo, isCurrent);
				controller.loadCourseData(Course.this, app, accNo, bar);
			}
		});
	}

	// 从服务去重新加载数据。
	private void refreshCourseData(final BxApplication bxApp, final String accNo) {
		final BXProgressDialog bar = app.createProgressDialog(this,
				getString(R.string.tip_load_data));
		bar.show();

		bxApp.runOnTaskExecutor(new Thread() {

			@Override
			public void run() {
				// fillCourse runs whether or not the sync succeeds; the result only gates
				// loadCourseData, and the bar is cancelled in every case.
				boolean isOk = controller.syncFromServer(Course.this,
						bxApp, accNo);// 总是要执行
				controller.fillCourse(Course.this, app, selectedWeek, pageIndex,
						accNo, true);// 根据当前时间动态判断本周是当周第几周.

				if (isOk) {
					controller.loadCourseData(Course.this, bxApp, accNo, bar);
				}
				bar.cancel();
			}
		});
	}

	// 根据当前时间动态判断本周是当周第几周
	private void loadCourses() {
		// 有未读,从服务器去数据，再展示。动态判断本周是当周第几周.
		int count = UnreadManager.getInstance().getUnreadCount(
				this,
				accNo,
				"UNREAD_FLAG_COURSE");
		// A positive unread count takes the server path; zero or less reads stored data.
		if (count > 0) {
			final BXProgressDialog bar = app.createProgressDialog(this,
					getString(R.string.tip_load_data));
			bar.show();

			app.runOnTaskExecutor(new Thread() {

				@Override
				public void run() {
					boolean isOk = controller.syncFromServer(Course.this, app,
							accNo);// 总是要执行
					// The sync path always shows the first week and page.
					pageIndex = 0;
					selectedWeek = 0;
					controller.fillCourse(Course.this, app, selectedWeek, pageIndex,
							accNo, true);// 根据当前时间动态判断本周是当周第几周.

					if (isOk) {
						// The unread flag is cleared only after a successful sync, so a failed
						// sync is tried again on the next visit.
						UnreadManager.getInstance().removeUnread(
								Course.this,
								accNo,
								"UNREAD_FLAG_COURSE");

						controller.loadCourseData(Course.this, app,
								accNo, bar);
					}
					bar.cancel();
				}
			});

		} else {
			// 无未读，直接从本地库读取数据,不用请求后台，有个动态判断本周是当周第几周.
			final BXProgressDialog bar = app.createProgressDialog(this,
					getString(R.string.tip_load_data));
			bar.show();
			loadCourseAsync(app, accNo, true, bar);
		}
	}

	float downX, downY;

	private VelocityTracker velocityTracker;
	private float lastTouchX, lastTouchY;
	private int dragDistance = 0;
	private int dragState = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The tracker is obtained lazily here and recycled on ACTION_UP.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			lastTouchY = y;
			break;

		case MotionEvent.ACTION_MOVE: {
			final int deltaX = (int) (lastTouchX - x);
			final int deltaY = (int) (lastTouchY - y);

			// Small moves that are mostly vertical keep the old reference point. For example,
			// deltaX 50 and deltaY 30 leave lastTouchX and lastTouchY unchanged.
			if (Math.abs(deltaX) < 200 && Math.abs(deltaY) > 10) {
				break;
			}

			lastTouchY = y;
			lastTouchX = x;
			break;
		}
		case MotionEvent.ACTION_UP:

			// Without right items there is no page count, so the fling is skipped.
			if (rightItems == null)
				break;

			final VelocityTracker velocityTracker = this.velocityTracker;
			// Units of 1000 give velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			int initialVelocity = (int) velocityTracker.getXVelocity();
			// A rightward fling above 600 px/s goes back one page and a leftward one goes forward.
			// For example, velocity 800 on page 0 does nothing, since 0 - 1 < 0.
			if ((initialVelocity > 600) && (pageIndex - 1 >= 0)) {
				showPage(pageIndex - 1);
			} else if (initialVelocity < -600
					&& (pageIndex + 1) < rightItems.length) {
				showPage(pageIndex + 1);
			}
			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			dragState = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragState = 0;
			break;
		}
		// Returning true keeps this activity receiving the rest of the gesture.
		return true;
	}

	public void showPage(int whichScreen) {
		pageIndex = whichScreen;
		// Passing a null bar means flings load without a progress dialog.
		loadCourseAsync(app, accNo, false, null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof TextView) {
			float currentX = event.getX();
			float currentY = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = currentX;
				downY = currentY;
				break;
			case MotionEvent.ACTION_UP:
				// A press that moves under 5 pixels on both axes counts as a tap.
				if (Math.abs(currentX - downX) < 5
						&& Math.abs(currentY - downY) < 5) {
					// 表示点的操作
					Object obj = v.getTag();
					if (obj != null) {
						JSONObject jso = (JSONObject) obj;
						CourseDetailDialog dialog = new CourseDetailDialog(
								this, jso);
						dialog.show();
						return true;
					}
				}
				break;

			default:
				break;
			}
		}

		// Every event is forwarded, so a fling that starts on a cell still changes the page.
		return onTouchEvent(event);
	}

}
