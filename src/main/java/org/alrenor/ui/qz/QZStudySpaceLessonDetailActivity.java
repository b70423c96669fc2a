/*
 * Shows one lesson of a class study space in two tabs: the left tab lists the lesson's topics
 * under an expandable description header, and the right tab lists the questions asked on the
 * lesson with a bar for asking a new one. onCreate reads the class, lesson, course id and owner id
 * from the intent and fetches the lesson; the parsed result is kept in fetchedLesson and drawn by
 * showLesson. Each network action shows a progress dialog held in the shared progressDialog field,
 * and each success or failure callback cancels it before updating the view or showing an error
 * toast. Tapping a topic opens a web page for it, tapping a question opens its answer screen, and
 * a 131 result from that screen reloads the questions. The title-bar button fetches the course's
 * opened lessons into a picker, and picking one replaces lesson and fetches it again.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.QZStudySpaceBean.LessonBean;
import org.alrenor.model.QZStudySpaceBean.TopicBean;
import org.alrenor.model.QZStudySpaceQuestionsBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.CommentDialog;
import org.alrenor.ui.common.ExpandableTextView;
import org.alrenor.ui.common.PickeLessonDialog;
import org.alrenor.ui.common.TipOffActivity;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QZStudySpaceLessonDetailActivity extends BaseActivity implements
		OnClickListener,OnCheckedChangeListener {

	private static final String TAG = QZStudySpaceLessonDetailActivity.class
			.getSimpleName();

	/**
	 * Course id from the "courseId" extra; used only as the courseId parameter when fetching
	 * lessons for the picker.
	 */
	private String courseId;
	/**
	 * Class from the "bean" extra; its id goes into every request here and it is passed on to the
	 * answer and report screens, so it must be non-null.
	 */
	public ClazzBean clazz;
	/**
	 * Lesson being shown; starts as the "lesson" extra and is replaced when a lesson is picked.
	 * Its id drives the lesson, performance and question requests and the topic page URL.
	 */
	public LessonBean lesson;
	/**
	 * Full lesson parsed from the server's answer for lesson; stays null until the first fetch
	 * succeeds.
	 */
	public LessonBean fetchedLesson;
	private TextView titleView;
	private EditText contentEdit;
	private Button sendButton;
	private Button finishButton;
	private RadioGroup tabGroup;
	private RadioButton leftTab;
	private RadioButton rightTab;
	private ImageView leftDivider;
	private ImageView rightDivider;
	private XListView listView;
	private View headerView;
	private ExpandableTextView descriptionView;
	/**
	 * Expanded or collapsed state of the description text, keyed by position; the header uses key
	 * 0.
	 */
	private SparseBooleanArray expandedStates;
	/**
	 * Dialog of the request in flight; each request replaces it, and callbacks cancel whatever
	 * this field holds when they run.
	 */
	public BXProgressDialog progressDialog = null;
	private TextView emptyView;
	/**
	 * Lessons from the last picker fetch; the picker's click position indexes straight into this
	 * list.
	 */
	private List<LessonBean> lessonList;

	private CommentDialog commentDialog;
	/**
	 * Owner id from the intent, passed unchanged to the answer detail screen.
	 */
	private String ownerId;

	private PickeLessonDialog lessonPickerDialog;

	/**
	 * Sent as a string with each question fetch; no code in this class changes it from 0.
	 */
	private int pageNumber = 0;// 页码

	/**
	 * Extras are read before initViews because it shows lesson's name at once; loadLesson then
	 * fills the list when the server answers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_study_space_lesson_detail);
		this.courseId = this.getIntent().getStringExtra("courseId");
		this.clazz = (ClazzBean) this.getIntent()
				.getSerializableExtra("bean");
		this.ownerId = this.getIntent().getStringExtra("ownerId");
		this.lesson = (LessonBean) this.getIntent().getSerializableExtra(
				"lesson");
		this.expandedStates = new SparseBooleanArray();

		this.initViews();

		this.loadLesson();
	}

	private void initViews() {
		this.findViewById(R.id.goback).setOnClickListener(this);

		this.titleView = (TextView) findViewById(R.id.title);
		this.titleView.setText(R.string.qzstudySpace);
		this.titleView.setTextSize(18);

		TextView right_cancel = (TextView) this
				.findViewById(R.id.right_cancel);
		right_cancel.setOnClickListener(this);
		this.titleView = (TextView) findViewById(R.id.title);
		this.contentEdit = (EditText) findViewById(R.id.edt_content);
		this.sendButton = (Button) findViewById(R.id.send);
		this.sendButton.setOnClickListener(this);
		this.finishButton = (Button) findViewById(R.id.btn_finish);
		this.emptyView = (TextView) this.findViewById(R.id.emptyView);

		// The title bar's right button opens the lesson picker through onClick.
		right_cancel.setVisibility(View.VISIBLE);
		right_cancel.setText("课节");
		// Shows the intent's lesson name until showLesson replaces it with the fetched one.
		this.titleView.setText(this.lesson.getLessonName());

		this.listView = (XListView) this.findViewById(R.id.listview);
		// Pull-to-refresh and load-more are both off; the list is refilled only by the explicit
		// loads below.
		this.listView.setPullLoadEnable(false);
		this.listView.setPullRefreshEnable(false);
		
		this.tabGroup = (RadioGroup) this.findViewById(R.id.rg_change);
		this.leftTab = (RadioButton) findViewById(R.id.rb_left);
		this.rightTab = (RadioButton) findViewById(R.id.rb_right);
		this.tabGroup.setOnCheckedChangeListener(this);
		this.leftDivider = (ImageView) this.findViewById(R.id.left_divider);
		this.rightDivider = (ImageView) this
				.findViewById(R.id.right_divider);
		// Inflated once and reused: showLesson attaches it to the list and showQuestions detaches
		// it.
		this.headerView = LayoutInflater.from(this).inflate(
				R.layout.qz_study_space_lesson_detail_header, null);
		this.descriptionView = (ExpandableTextView) this.headerView
				.findViewById(R.id.expand_text_view);

		this.finishButton.setOnClickListener(this);
		// Visible from the start because the left tab is the default; onCheckedChanged hides it on
		// the right tab.
		this.finishButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Draws lessonBean on the left tab: title, checked left tab, description header and topic
	 * rows, plus a click listener bound to this lessonBean.
	 */
	private void showLesson(final LessonBean lessonBean) {
		this.titleView.setText(lessonBean.getLessonName());
		// If the right tab was checked, this fires onCheckedChanged, which resets the tab colors,
		// hides the send bar and shows the finish button.
		this.leftTab.setChecked(true);
		this.leftDivider.setBackgroundColor(getResources().getColor(R.color.red2));
		this.descriptionView.setTextAndState(lessonBean.getDescription(),
				this.expandedStates, 0);

		this.emptyView.setVisibility(View.GONE);
		this.listView.setVisibility(View.VISIBLE);
		StudyAdapter adapter = new StudyAdapter(this, lessonBean.getTopicList());
		
		// Removing before adding keeps a single header when showLesson runs again on the same
		// list, as after a tab switch or a newly picked lesson.
		this.listView.removeHeaderView(this.headerView);
		this.listView.addHeaderView(this.headerView);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(null);
		this.listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Topic rows start at position 2, so position 2 is topic index 0 and position 4 is
				// index 2; lower positions are rows above the topics and do nothing.
				if (position >= 2) {
					List<TopicBean> topicList = lessonBean.getTopicList();
					if (topicList != null) {
						TopicBean topicBean = topicList.get(position - 2);
						if (topicBean != null) {
							// The URL joins the user's space host with class id, lesson id and
							// topic id; for class "c1", lesson "l9" and topic "t3" it ends in
							// "bxc-space-course/phonepage/course/c1/lessonPage/l9?topicId=t3".
							String tradeInterface = BxApplication.getInstance().userInfo
									.getData().getBxc_user().getBxcSpaceHost()
									+ "bxc-space-course/phonepage/course/"
									+ clazz.getClazzId() + "/lessonPage/"
									+ lesson.getId()
									+ "?topicId=" + topicBean.getId();
							String title = topicBean.getTopicName();
							Intent i = new Intent(getContext(),
									MobileBoxiao.class);
							i.putExtra("title", title);
							i.putExtra("tradeInterface", tradeInterface);
							QZStudySpaceLessonDetailActivity.this
									.startActivity(i);

						}
					}
				}
			}

		});
	}

	/**
	 * Switches the list to question rows without the description header; loadQuestions calls it
	 * only for a non-empty list.
	 */
	private void showQuestions(final List<QZStudySpaceQuestionsBean> list) {
		
		this.listView.removeHeaderView(this.headerView);
		this.listView.setAdapter(new QuestionsAdapter(this, list));
		this.listView.setOnItemClickListener(null);
		this.listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.verbose(this.getClass().getSimpleName(), "=======问答列表");
				// Question rows start at position 1 once the header is removed, so position 1 is
				// list index 0; the answer screen is started for result so a 131 reply refreshes
				// this list.
				QZStudySpaceQuestionsBean questionsBean = list.get(position - 1);

				Intent i = new Intent(QZStudySpaceLessonDetailActivity.this
						.getApplicationContext(),
						QZStudySpaceAnswerDetailActivity.class);
				i.putExtra("bean", clazz);
				i.putExtra("questionsBean", questionsBean);
				i.putExtra("ownerId", ownerId);
				QZStudySpaceLessonDetailActivity.this.startActivityForResult(i,
						130);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 130 is the answer screen opened from a question row; result 131 sets the right
		// tab's colors and reloads questions, without checking which tab is checked.
		if (requestCode == 130
				&& resultCode == 131) {
			setTabColors(R.color.black,R.color.red2,R.color.gray6,R.color.red2);
			this.loadQuestions();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			this.loadLessonList();
			break;
		case R.id.goback:
			this.finish();
			break;
		case R.id.send:
			// Empty text only shows a prompt; any non-empty text, whitespace included, is posted.
			String s = this.contentEdit.getText().toString();
			if (TextUtils.isEmpty(s)) {
				Toast.makeText(this, "请输入问题", Toast.LENGTH_SHORT).show();
			} else {
				submitQuestion(s);
			}
			break;
		case R.id.btn_finish:
			this.submitPerformance();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The question input bar, visible only while the right tab is checked.
		View view = this.findViewById(R.id.llo_send);
		switch (checkedId) {
		case R.id.rb_left:
			// Colors are passed as left text, right text, left divider, right divider: here the
			// left tab is highlighted.
			setTabColors(R.color.red2,R.color.black,R.color.red2,R.color.gray6);
			// Draws only once fetchedLesson has been set by the lesson fetch started in onCreate or
			// after a lesson pick.
			if (this.fetchedLesson != null) {
				this.showLesson(this.fetchedLesson);
			}
			view.setVisibility(View.GONE);
			this.finishButton.setVisibility(View.VISIBLE);
			break;
		case R.id.rb_right:
			setTabColors(R.color.black,R.color.red2,R.color.gray6,R.color.red2);
			// Questions are fetched again each time the right tab is checked; nothing is cached.
			this.loadQuestions();
			view.setVisibility(View.VISIBLE);
			this.finishButton.setVisibility(View.GONE);
			break;

		}
	}

	/**
	 * Resolves each color resource id through the resources and applies it; callers pass the
	 * selected tab's red and the other tab's black and gray.
	 */
	private void setTabColors(int leftTextColor, int rightTextColor,
			int leftDividerColor, int rightDividerColor) {
		this.leftTab.setTextColor(getResources().getColor(leftTextColor));
		this.rightTab.setTextColor(getResources().getColor(rightTextColor));
		this.leftDivider
				.setBackgroundColor(getResources().getColor(leftDividerColor));
		this.rightDivider
				.setBackgroundColor(getResources().getColor(rightDividerColor));
	}

	/**
	 * Fetches the lesson for clazz and lesson ids; on success it stores and draws fetchedLesson,
	 * on failure it only shows the error, so the earlier content stays on screen.
	 */
	private void loadLesson() {
		this.progressDialog = new BXProgressDialog(this,
				this.getString(R.string.tip_getting_data));
		this.progressDialog.show();
		RequestParams rp = new RequestParams();
		AsyncHttpHelper.getCourseLesson(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();
				fetchedLesson = new Gson().fromJson(responseString,
						LessonBean.class);

				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				showLesson(fetchedLesson);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}
		}, rp, this.clazz.getClazzId(), this.lesson.getId()); // 获取课节
	}

	/**
	 * Reports the current lesson as learned for the class and shows a toast on success; the screen
	 * itself does not change.
	 */
	private void submitPerformance() {
		this.progressDialog = new BXProgressDialog(this,
				this.getString(R.string.tip_getting_data));
		this.progressDialog.show();
		RequestParams rp = new RequestParams();
		// The verb travels in the _method field, the same way deleteQuestion sends DELETE.
		rp.put("_method", "POST");

		AsyncHttpHelper.postLessonPerformance(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();
				Toast.makeText(getContext(), "已学完!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}
		}, rp, this.clazz.getClazzId(), this.lesson.getId()); // 学完本节课
	}

	/**
	 * Adapter over one lesson's topics; a null list reads as zero rows.
	 */
	class StudyAdapter extends BaseAdapter {

		String className = this.getClass().getName();
		private Context context;
		private List<TopicBean> topics;

		public StudyAdapter(Context cxt, List<TopicBean> data) {
			super();
			this.topics = data;
			this.context = cxt;
		}

		@Override
		public int getCount() {
			return this.topics == null ? 0 : this.topics.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getTopic(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are inflated only when no recycled view is offered; a recycled row reuses the
			// holder stored in its tag.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(this.context).inflate(
						R.layout.qz_study_space_study_item, null);

				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.name = (TextView) view.findViewById(R.id.name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			TopicBean bean = this.getTopic(pos);
			// Only the topic name is bound to the row.
			holder.name.setText(bean.getTopicName());

			return view;
		}

		public TopicBean getTopic(int position) {
			// With a null list this returns null; otherwise List.get throws for a position outside
			// the list.
			return this.topics == null ? null : this.topics.get(position);
		}

		class ViewHolder {
			public ImageView icon;
			public TextView name;
		}
	}

	/**
	 * Adapter over a lesson's questions; a null list reads as zero rows, and each row's menu opens
	 * the report or delete dialog.
	 */
	class QuestionsAdapter extends BaseAdapter {

		String className = this.getClass().getName();
		private Context context;
		private List<QZStudySpaceQuestionsBean> questions;

		public QuestionsAdapter(Context cxt, List<QZStudySpaceQuestionsBean> data) {
			super();
			this.questions = data;
			this.context = cxt;
		}

		@Override
		public int getCount() {
			return this.questions == null ? 0 : this.questions.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getQuestion(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder = null;

			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(this.context).inflate(
						R.layout.qz_study_space_questions_item, null);

				holder.icon = (ImageView) view.findViewById(R.id.img_icon);
				holder.menuLayout = (LinearLayout) view
						.findViewById(R.id.llo_img_menu);
				holder.menuIcon = (ImageView) view
						.findViewById(R.id.img_menu);
				holder.fullNameView = (TextView) view
						.findViewById(R.id.tv_fullname);
				holder.contentView = (TextView) view
						.findViewById(R.id.tv_content);
				holder.timeView = (TextView) view.findViewById(R.id.tv_time);
				holder.countView = (TextView) view
						.findViewById(R.id.tv_count);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final QZStudySpaceQuestionsBean bean = this.getQuestion(pos);
			holder.fullNameView.setText(bean.getFullName());
			holder.contentView.setText(bean.getContent());
			holder.timeView.setText(bean.getCreateTime());
			// The count is the record number followed by a string resource, so a record number of
			// 3 shows "3" plus that text.
			holder.countView.setText(String.valueOf(bean.getRecordNum())
					+ getString(R.string.qzstudyQuestion));

			// A new listener is set on every bind because a recycled row must act on the question
			// it shows now, not the one it showed before.
			holder.menuLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showCommentDialog(bean.getId());
				}
			});

			return view;
		}

		public QZStudySpaceQuestionsBean getQuestion(int position) {
			return this.questions == null ? null : this.questions.get(position);
		}

		class ViewHolder {
			public ImageView icon;
			public LinearLayout menuLayout;
			public ImageView menuIcon;
			public TextView fullNameView;
			public TextView contentView;
			public TextView timeView;
			public TextView countView;

		}
	}

	// This listener is invoked every time when a lesson item is selected.
	OnItemClickListener lessonClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The picker is closed first; position indexes lessonList directly, and the chosen
			// lesson replaces lesson and is fetched, which redraws the left tab via showLesson.
			lessonPickerDialog.cancel();
			lesson = lessonList.get(position);
			loadLesson();
		}

	};

	/** 提问列表 */
	private void loadQuestions() {
		// Fetches page pageNumber of questions for the current lesson within the class.
		this.progressDialog = new BXProgressDialog(QZStudySpaceLessonDetailActivity.this,
				getString(R.string.tip_getting_data));
		this.progressDialog.show();
		RequestParams requestParams = new RequestParams();
		requestParams.put("lessonId", this.lesson.getId());
		requestParams.put("pageNumber", "" + this.pageNumber);
		AsyncHttpHelper.getFaqQuestions(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();
				try {
					// The answer is a JSON object whose "content" field holds the question array,
					// parsed with Gson.
					JSONObject jo = new JSONObject(responseString);
					String content = jo.getString("content");

					List<QZStudySpaceQuestionsBean> list = new Gson()
							.fromJson(
									content,
									new TypeToken<List<QZStudySpaceQuestionsBean>>() {
									}.getType());

					// A null or empty list shows the empty view instead of the list.
					if (list == null || list.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						showQuestions(list);
					}
				} catch (JSONException e) {
					// A malformed answer is only logged under TAG; the dialog is already cancelled
					// and the list keeps its previous state.
					LogUtils.debug(TAG, Log.getStackTraceString(e));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}

		}, requestParams, this.clazz.getClazzId());
	}

	/** 提问 */
	private void submitQuestion(String content) {
		// Posts the text as a question on the current lesson; on success it clears the input box,
		// shows a toast and reloads the question list.
		this.progressDialog = new BXProgressDialog(QZStudySpaceLessonDetailActivity.this,
				getString(R.string.tip_getting_data));
		this.progressDialog.show();
		RequestParams requestParams = new RequestParams();
		requestParams.put("lessonId", this.lesson.getId());
		requestParams.put("content", content);
		AsyncHttpHelper.postFaqQuestions(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();

				contentEdit.setText("");

				Toast.makeText(getApplicationContext(), "提问完成！",
						Toast.LENGTH_LONG).show();

				loadQuestions();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}

		}, requestParams, this.clazz.getClazzId());
	}

	/**
	 * Fetches the opened lessons of courseId in the class and shows them in a newly built picker
	 * each time; picks are handled by lessonClickListener.
	 */
	private void loadLessonList() {
		this.progressDialog = new BXProgressDialog(this,
				this.getString(R.string.tip_getting_data));
		this.progressDialog.show();
		RequestParams rp = new RequestParams();
		rp.put("courseId", this.courseId);
		AsyncHttpHelper.getOpenedLessons(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();
				lessonList = new Gson().fromJson(responseString,
						new TypeToken<List<LessonBean>>() {
						}.getType());
				lessonPickerDialog = new PickeLessonDialog(getContext(),
						lessonList, lessonClickListener);
				lessonPickerDialog.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}
		}, rp, this.clazz.getClazzId());
	}

	/** 评论弹出框 */
	public void showCommentDialog(final String targetId) {
		// The first listener reports the question and the second deletes it; each dismisses the
		// dialog after starting its action.
		this.commentDialog = new CommentDialog(this, new OnClickListener() {
			@Override
			public void onClick(View v) {
				reportQuestion(targetId);
				commentDialog.dismiss();
			}

		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteQuestion(targetId);
				commentDialog.dismiss();
			}

		}, true, true);
		this.commentDialog.show();
	}

	/**
	 * Opens the report screen for one question with the class, a category, type "faq" and the
	 * question id as target.
	 */
	private void reportQuestion(String targetId) {
		Intent intent = new Intent(this, TipOffActivity.class);
		intent.putExtra("bean", this.clazz);
		intent.putExtra("tipoffCategory", "coursefag_tipoff");
		intent.putExtra("tipoffType", "faq");
		intent.putExtra("targetId", targetId);
		this.startActivity(intent);
	}

	/**
	 * 删除提问
	 * 
	 * @param faqId
	 */
	private void deleteQuestion(String faqId) {

		// The dialog cannot be closed by an outside touch, so it stays up until the delete
		// answers.
		this.progressDialog = new BXProgressDialog(this,
				this.getString(R.string.deleting));
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.show();
		RequestParams rp = new RequestParams();
		// The delete is sent as a POST carrying DELETE in _method and the question id in faqId.
		rp.put("_method", "DELETE");
		rp.put("faqId", faqId);
		AsyncHttpHelper.postFaqQuestionList(new BxTextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				progressDialog.cancel();
				showToast(R.string.deleteSucc);
				// Reloads the questions so the deleted row disappears.
				loadQuestions();
			}

			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				progressDialog.cancel();
				showErrorToast(responseString);
			}

		}, rp, this.clazz.getClazzId());

	}
}
