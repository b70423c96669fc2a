/*
 * Shows one course from a class's study space: its name, author, relative open time, cover,
 * avatar, description and lesson count. Two radio tabs switch between the lesson list and a
 * scrolling description. onCreate reads courseId, the class bean and ownerId from the intent,
 * builds the views, then calls loadCourseDetail. That request parses the response into a
 * QZStudySpaceBean, and showCourse fills the views and the lesson adapter. Tapping a lesson opens
 * the lesson detail screen. Two buttons, hidden for roles "3" and "4", open a web page of class
 * performance and the course on/off screen.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.RoundImageView;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.utils.TimeUtils;

public class QZStudySpaceCourseDetailActivity extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener {
	public ClazzBean clazzBean;
	public BXProgressDialog progressDialog = null;
	private int pageIndex = 0;
	private String courseId;
	private TextView courseNameView, fullNameView, timeView, numView, descriptionView;
	private ImageView coverView;
	private RoundImageView avatarView;
	private TextView directButton, onOffButton;
	private ScrollView scrollView;
	private ListView listView;
	private RadioGroup radioGroup;
	private RadioButton leftRadio, rightRadio;
	private ImageView leftDivider, rightDivider;
	/**
	 * Not used on this screen itself. It is forwarded to the lesson detail screen.
	 */
	private String ownerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_study_space_coures_detail);
		// The "bean" extra must be present because initViews reads its role. courseId is needed to
		// build the request and the button targets.
		courseId = getIntent().getStringExtra("courseId");
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		ownerId = getIntent().getStringExtra("ownerId");
		initViews();
		loadCourseDetail();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.qzstudyCourse);
		title.setTextSize(18);
		findViewById(R.id.right_1).setVisibility(View.GONE);
		findViewById(R.id.goback).setOnClickListener(this);
		courseNameView = (TextView) findViewById(R.id.tv_courses_name);
		fullNameView = (TextView) findViewById(R.id.tv_fullname);
		timeView = (TextView) findViewById(R.id.tv_time);
		numView = (TextView) findViewById(R.id.tv_num);
		descriptionView = (TextView) findViewById(R.id.tv_description);
		coverView = (ImageView) findViewById(R.id.icon);
		avatarView = (RoundImageView) findViewById(R.id.img_icon);
		directButton = (TextView) findViewById(R.id.btn_direct);
		directButton.setOnClickListener(this);
		onOffButton = (TextView) findViewById(R.id.btn_on_off);
		onOffButton.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		listView = (ListView) findViewById(R.id.listview);
		radioGroup = (RadioGroup) findViewById(R.id.rg_change);
		leftRadio = (RadioButton) findViewById(R.id.rb_left);
		rightRadio = (RadioButton) findViewById(R.id.rb_right);
		radioGroup.setOnCheckedChangeListener(this);
		leftDivider = (ImageView) findViewById(R.id.left_divider);
		rightDivider = (ImageView) findViewById(R.id.right_divider);
		// The listener is registered above, so checking the left tab runs onCheckedChanged if it
		// was not already checked. The left divider is also colored directly, so it is red either
		// way.
		leftRadio.setChecked(true);
		leftDivider.setBackgroundColor(getResources().getColor(R.color.red2));
		// Roles "3" and "4" hide both the guidance and on/off buttons. Every other role, including
		// null, keeps them.
		if ("4".equals(clazzBean.getRoleInClazz())
				|| "3".equals(clazzBean.getRoleInClazz())) {
			directButton.setVisibility(View.GONE);
			onOffButton.setVisibility(View.GONE);
		}
	}

	private void showCourse(final QZStudySpaceBean bean) {
		courseNameView.setText(bean.getCourseName());
		fullNameView.setText(bean.getFullName());
		timeView.setText(TimeUtils.formatRelativeTime(bean.getOpenTime()));
		ImageLoader.getInstance().displayImage(bean.getCoverUrl(), coverView);
		ImageLoader.getInstance().displayImage(bean.getUserAvatar(), avatarView);
		descriptionView.setText(bean.getDescription());
		numView.setText(getString(R.string.qzstudyNum) + bean.getRecordNum());
		// The adapter uses the lesson list from the bean directly, and a null list shows no rows.
		listView.setAdapter(new AllLessonsAdapter(this, bean.getAllLessons()));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Intent i = new Intent(getApplicationContext(),
						QZStudySpaceLessonDetailActivity.class);
				// The list has no header view, so pos indexes getAllLessons directly. The lesson
				// is cast to Serializable so it can travel as an extra.
				i.putExtra("lesson", (Serializable) bean.getAllLessons().get(
						pos));
				i.putExtra("bean", clazzBean);
				i.putExtra("courseId", courseId);
				i.putExtra("ownerId", ownerId);
				startActivity(i);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.btn_direct:
				// The URL is the user's space host followed by a fixed path with the class id and
				// course id inserted. It is passed to MobileBoxiao under "tradeInterface", with
				// the title.
				String url = BxApplication.getInstance().userInfo.getData().getBxc_user().getBxcSpaceHost()
						+ "bxc-space-course/phonepage/course/" + clazzBean.getClazzId()
						+ "/performStatPage/" + courseId;
				// 显示该班的同学表现
				String title = "指导学习";
				Intent i = new Intent(getContext(), MobileBoxiao.class);
				i.putExtra("title", title);
				i.putExtra("tradeInterface", url);
				startActivity(i);
			break;
		case R.id.btn_on_off:
			Intent i2 = new Intent(getContext(),
					QZStudySpaceCourseOnOffActivity.class);
			i2.putExtra("bean", clazzBean);
			i2.putExtra("courseId", courseId);
			startActivity(i2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int id) {
		// The left tab shows the lesson list and hides the scroll view, and the right tab does the
		// reverse. The chosen tab gets red2 text and divider, and the other tab gets black text
		// and a gray6 divider.
		switch (id) {
		case R.id.rb_left:
			setTabColors(R.color.red2, R.color.black, R.color.red2, R.color.gray6);
			listView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			break;
		case R.id.rb_right:
			setTabColors(R.color.black, R.color.red2, R.color.gray6, R.color.red2);
			listView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * All four arguments are color resource ids, resolved through getResources, not color values.
	 */
	private void setTabColors(int leftTextColor, int rightTextColor, int leftDividerColor,
			int rightDividerColor) {
		leftRadio.setTextColor(getResources().getColor(leftTextColor));
		rightRadio.setTextColor(getResources().getColor(rightTextColor));
		leftDivider.setBackgroundColor(getResources().getColor(leftDividerColor));
		rightDivider.setBackgroundColor(getResources().getColor(rightDividerColor));
	}

	private void loadCourseDetail() {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.show();
		// The request has no parameters. The class id and course id passed to getCourse identify
		// the course.
		RequestParams params = new RequestParams();
		AsyncHttpHelper.getCourse(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.cancel();
				// The whole body is parsed as the course bean, with no wrapper object around it.
				QZStudySpaceBean bean = new Gson().fromJson(response,
						QZStudySpaceBean.class);
				showCourse(bean);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response,
					Throwable throwable) {
				super.onFailure(statusCode, headers, response,
						throwable);
				progressDialog.cancel();
				// On failure no fields are filled, so the views keep their layout defaults.
				showErrorToast(response);
			}
		}, params, clazzBean.getClazzId(), courseId);
	}

	/**
	 * One row per lesson, showing only the lesson name. A null list gives zero rows.
	 */
	class AllLessonsAdapter extends BaseAdapter {
		String tag = this.getClass().getName();
		private List<QZStudySpaceBean.LessonBean> data;
		private Context context;

		@Override
		public Object getItem(int arg0) {
			return getLesson(arg0);
		}

		public AllLessonsAdapter(Context cxt,
				List<QZStudySpaceBean.LessonBean> data) {
			this.data = data;
			context = cxt;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		public QZStudySpaceBean.LessonBean getLesson(int arg0) {
			// Returns null only when the list is null. Otherwise an index out of range throws from
			// List.get.
			return data == null ? null : data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup arg2) {
			ViewHolder holder;
			// A recycled row reuses the TextView held in its tag, and only a new row is inflated
			// and looked up.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.qz_study_space_coures_detail_item, null);
				holder.name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			QZStudySpaceBean.LessonBean bean = getLesson(pos);
			holder.name.setText(bean.getLessonName());
			return view;
		}

		class ViewHolder {
			public TextView name;
		}
	}
}
