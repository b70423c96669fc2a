/*
 * Shows, for one homework, which class members fall on each side of a status split, with two radio
 * tabs picking the side. The intent's type chooses a title, a pair of tab keys and their label and
 * colour resources from three static tables, and the first key starts selected. loadStatusData
 * fetches one HomeworkStatus, showStatus appends its six lists to the six list fields, and
 * refreshList copies the list for the current key into datas, which the adapter was built with.
 * Switching tabs only changes the key, restyles and refreshes, with no new request.
 */
package org.alrenor.ui.school.homework2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkStatus;
import org.alrenor.model.ClassUser;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

/**
 * 作业查看：作业详情
 * 
 */
public class HomeworkUserStatusActivity extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private Button btn_back;// 返回按钮
	private TextView title;
	private RadioGroup rgGroup;
	private RadioButton rbLeft;
	private RadioButton rbRight;
	private TextView noData;
	private ListView listView;

	private HomeworkStatusListAdapter adapter;
	private List<ClassUser> datas = new ArrayList<ClassUser>();
	/**
	 * One list per tab key, filled by showStatus and read by refreshList: ypy and wpy for evaluate
	 * and unevaluate, ytj and wtj for submit and unsubmit, ydx and wdx for read and unread.
	 */
	private List<ClassUser> ypy = new ArrayList<ClassUser>();
	private List<ClassUser> wpy = new ArrayList<ClassUser>();
	private List<ClassUser> ytj = new ArrayList<ClassUser>();
	private List<ClassUser> wtj = new ArrayList<ClassUser>();
	private List<ClassUser> ydx = new ArrayList<ClassUser>();
	private List<ClassUser> wdx = new ArrayList<ClassUser>();

	/**
	 * Must be present, since loadStatusData passes its clazz id along with the homework id.
	 */
	private ClazzBean clazz;
	private BXProgressDialog progressDialog;
	// 作业的id
	private String homeworkId;
	// 查看类型：评语；上传；点阅
	private String type;
	// 状态类型
	private String tempType;

	/**
	 * 各查看类型的标题
	 */
	private static final Map<String, Integer> statusTitles = new HashMap<String, Integer>();
	/**
	 * 按钮显示状态资源
	 */
	private static final Map<String, Integer[]> statusButtonResources = new HashMap<String, Integer[]>();
	/**
	 * 按钮类型
	 */
	private static final Map<String, String[]> statusTypeTabs = new HashMap<String, String[]>();

	static {
		// Only these three type values have a title and a tab pair; type must be one of them,
		// since initViews unboxes the title and indexes the tab array directly.
		statusTitles.put(Constants.HomeworkStatusType.pending,
				R.string.homework_evaluate_status);
		statusTitles.put(Constants.HomeworkStatusType.submitted,
				R.string.homework_submit_status);
		statusTitles.put(Constants.HomeworkStatusType.reviewed,
				R.string.homework_read_status);

		// Each array is {left label, left colour, right label, right colour} as switchTab reads
		// it; the selected side is white and the other black, so "evaluate" whitens the left tab
		// and "unevaluate" the right.
		statusButtonResources
				.put("evaluate",
						new Integer[] {
								R.string.homework_submitState_2,
								R.color.white,
								R.string.homework_submitState_1,
								R.color.black });// 已评语
		statusButtonResources
				.put("unevaluate",
						new Integer[] {
								R.string.homework_submitState_2,
								R.color.black,
								R.string.homework_submitState_1,
								R.color.white });// 未评语
		statusButtonResources
				.put("submit",
						new Integer[] { R.string.homework_detail_btn1,
								R.color.white, R.string.homework_detail_btn2,
								R.color.black });// 已上传
		statusButtonResources
				.put("unsubmit",
						new Integer[] { R.string.homework_detail_btn1,
								R.color.black, R.string.homework_detail_btn2,
								R.color.white });// 未上传
		statusButtonResources.put(Constants.HomeworkReadStatusType.read,
				new Integer[] { R.string.read, R.color.white, R.string.unread,
						R.color.black });// 已点阅
		statusButtonResources.put(Constants.HomeworkReadStatusType.unread,
				new Integer[] { R.string.read, R.color.black, R.string.unread,
						R.color.white });// 未点阅

		// Maps each type to its left and right keys, which index statusButtonResources and are
		// matched in refreshList.
		statusTypeTabs.put(Constants.HomeworkStatusType.pending, new String[] {
				"evaluate", "unevaluate" });
		statusTypeTabs.put(Constants.HomeworkStatusType.submitted,
				new String[] { "submit", "unsubmit" });
		statusTypeTabs.put(Constants.HomeworkStatusType.reviewed, new String[] {
				Constants.HomeworkReadStatusType.read,
				Constants.HomeworkReadStatusType.unread });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
		homeworkId = getIntent().getStringExtra("homeworkId");
		type = getIntent().getStringExtra("type");
		// The layout must be set before findViews looks up the views.
		setContentView(R.layout.homework_userwork_status);

		findViews();
		initViews();
		initListeners();
		loadStatusData();
	}

	private void findViews() {
		btn_back = (Button) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		rgGroup = (RadioGroup) findViewById(R.id.rg_change);
		rbLeft = (RadioButton) findViewById(R.id.rb_left);
		rbRight = (RadioButton) findViewById(R.id.rb_right);
		noData = (TextView) findViewById(R.id.no_data);
		listView = (ListView) findViewById(R.id.listView);
	}

	private void initViews() {
		title.setText(statusTitles.get(type));
		title.setTextSize(18);

		adapter = new HomeworkStatusListAdapter(this, datas);
		listView.setAdapter(adapter);
		
		// 默认第一个tab为选中状态
		tempType = statusTypeTabs.get(type)[0];
		// Only the tab style is set here; the lists stay empty until the request returns, and
		// showStatus refreshes then.
		switchTab(statusButtonResources.get(tempType));
	}

	private void initListeners() {
		btn_back.setOnClickListener(this);
		rgGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Sends type as a parameter with the class and homework ids and parses the whole reply as one
	 * HomeworkStatus.
	 */
	private void loadStatusData() {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		RequestParams params = new RequestParams();
		params.put("type", type);

		AsyncHttpHelper.getUserworkDetail(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] header, String arg1) {
				super.onSuccess(arg0, header, arg1);
				progressDialog.cancel();
				HomeworkStatus status = new Gson().fromJson(arg1,
						new TypeToken<HomeworkStatus>() {
						}.getType());
				showStatus(status);
			}

			@Override
			public void onFailure(int arg0, Header[] header, String arg1,
					Throwable arg2) {
				super.onFailure(arg0, header, arg1, arg2);
				progressDialog.cancel();
				showErrorToast(arg1);
			}
		}, params, clazz.getClazzId(), homeworkId);
	}

	private void showStatus(HomeworkStatus status) {
		// Null shows the no-data view; otherwise each non-null list is appended to its field, so
		// this expects one call per screen, and refreshList then shows the current tab's list.
		if (null == status) {
			noData.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			if (null != status.getEvaluateData()) {
				ypy.addAll(status.getEvaluateData());
			}
			if (null != status.getUnEvaluateData()) {
				wpy.addAll(status.getUnEvaluateData());
			}
			if (null != status.getSubmitData()) {
				ytj.addAll(status.getSubmitData());
			}
			if (null != status.getUnSubmitData()) {
				wtj.addAll(status.getUnSubmitData());
			}
			if (null != status.getReadData()) {
				ydx.addAll(status.getReadData());
			}
			if (null != status.getUnReadData()) {
				wdx.addAll(status.getUnReadData());
			}

			refreshList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Called by the RadioGroup when its checked button changes; any other id is ignored.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_left:
			selectLeftTab();
			break;
		case R.id.rb_right:
			selectRightTab();
			break;
		default:
			break;
		}
	}

	/**
	 * Re-reads the key pair for type each time: the pending type on the left tab gives "evaluate"
	 * and shows ypy.
	 */
	private void selectLeftTab() {
		tempType = statusTypeTabs.get(type)[0];
		switchTab(statusButtonResources.get(tempType));
		refreshList();
	}

	/**
	 * On the right tab the pending type gives "unevaluate" and shows wpy.
	 */
	private void selectRightTab() {
		tempType = statusTypeTabs.get(type)[1];
		switchTab(statusButtonResources.get(tempType));
		refreshList();
	}

	/**
	 * Copies into a fresh list so datas never aliases a field; a key matching no branch leaves it
	 * empty.
	 */
	private void refreshList() {
		List<ClassUser> status = new ArrayList<ClassUser>();
		if ("evaluate".equals(tempType)) {// 已点评
			status.addAll(ypy);
		} else if ("unevaluate".equals(tempType)) {// 未点评
			status.addAll(wpy);
		} else if ("submit".equals(tempType)) {// 已提交
			status.addAll(ytj);
		} else if ("unsubmit".equals(tempType)) {// 未提交
			status.addAll(wtj);
		} else if (Constants.HomeworkReadStatusType.read.equals(tempType)) {// 已点阅
			status.addAll(ydx);
		} else if (Constants.HomeworkReadStatusType.unread.equals(tempType)) {// 未点阅
			status.addAll(wdx);
		}

		// An empty tab clears datas and swaps the list for the no-data view.
		if (status == null || status.size() == 0) {
			datas.clear();
			adapter.notifyDataSetChanged();
			noData.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}

		// datas is refilled in place, not reassigned, because the adapter was constructed with
		// this list.
		datas.clear();
		datas.addAll(status);
		noData.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 两个tab切换公用的样式更换
	 * 
	 * @param ids
	 */
	private void switchTab(Integer[] ids) {
		// Entries are colour resource ids, so getResources().getColor turns them into colour
		// values before use.
		rbLeft.setText(ids[0]);
		rbLeft.setTextColor(getResources().getColor(ids[1]));
		rbRight.setText(ids[2]);
		rbRight.setTextColor(getResources().getColor(ids[3]));
	}

}
