/*
 * Shows one homework's submissions for a class as a pull-to-refresh list with three drop-down
 * filters: submitted, replied and read. The rows are fetched from the server by homeworkId and
 * class id and filtered on the device. allUserworks keeps the full server list, and userworks is
 * the filtered subset bound to the adapter. Every filter choice, reload or handler message
 * rebuilds userworks from allUserworks through filterUserworks. Tapping a row opens the detail
 * screen with the ids still unreplied, and its result can trigger a reload. Going back returns
 * hasEvaluated to the caller.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.yyydjk.library.DropDownMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkUserwork;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;

/**
 * 在线批改
 */
public class HomeworkEvaluateOnLineActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private LinearLayout backLayout;
	private TextView titleView, cancelView, emptyView;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private HomeworkEvaluateOnLineAdapter evaluateAdapter;
	private BXProgressDialog progressDialog;
	private ClazzBean clazzBean;
	private String homeworkId;

	private DropDownMenu dropDownMenu;
	private ListView submitMenuList, evaluateMenuList, readMenuList;
	private GirdDropDownAdapter submitMenuAdapter, evaluateMenuAdapter, readMenuAdapter;
	/**
	 * This same list instance is handed to the adapter in initViews, so it is only ever cleared
	 * and refilled, never reassigned, or the list view would stop seeing changes.
	 */
	private List<HomeworkUserwork> userworks = new ArrayList<HomeworkUserwork>();
	private List<HomeworkUserwork> allUserworks = new ArrayList<HomeworkUserwork>();
	/**
	 * Each filter is null before its menu is first used and "" after "全部" is picked; both mean "no
	 * filter". Otherwise it holds "0" or "1", the same codes the adapter turns into labels.
	 */
	private String submitFilter, evaluateFilter, readFilter;
	/**
	 * Built from the filtered userworks, not allUserworks, and then replaced by whatever the
	 * detail screen sends back with result 553.
	 */
	private ArrayList<String> notEvaluatedIds = new ArrayList<String>();
	private String[] tabTitles = { "提交状态", "批复状态", "查看状态" };
	private String[] submitOptions = { "全部", "未提交", "已提交" };
	private String[] evaluateOptions = { "全部", "未批复", "已批复" };
	private String[] readOptions = { "全部", "未读", "已读" };
	private List<View> popViews = new ArrayList<View>();
	private int currentPosition = -1;
	/**
	 * Set from the detail screen's result and passed back to this screen's caller by
	 * finishWithResult.
	 */
	private boolean hasEvaluated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_evaluate_online);
		// Both extras must be supplied by the caller: loadUserworks calls clazzBean.getClazzId()
		// and sends homeworkId as a request parameter.
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		homeworkId = getIntent().getStringExtra("homeworkId");
		findViews();
		// Must run before initViews and initListeners, because it creates refreshListView,
		// listView and emptyView, which both of those use.
		initDropDownMenu();
		initViews();
		initListeners();
		loadData();
	}

	private void findViews() {
		context = this;
		backLayout = (LinearLayout) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		cancelView = (TextView) findViewById(R.id.right_cancel);
	}

	private void initDropDownMenu() {
		// title
		dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);

		// center popup items
		submitMenuList = new ListView(this);
		// Menu position 0 is "全部" and clears the filter, while positions 1 and 2 become filter
		// values "0" and "1" in the click listeners below.
		submitMenuAdapter = new GirdDropDownAdapter(this, Arrays.asList(submitOptions));
		submitMenuList.setAdapter(submitMenuAdapter);

		evaluateMenuList = new ListView(this);
		evaluateMenuAdapter = new GirdDropDownAdapter(this, Arrays.asList(evaluateOptions));
		evaluateMenuList.setAdapter(evaluateMenuAdapter);

		readMenuList = new ListView(this);
		readMenuAdapter = new GirdDropDownAdapter(this, Arrays.asList(readOptions));
		readMenuList.setAdapter(readMenuAdapter);

		popViews.add(submitMenuList);
		popViews.add(evaluateMenuList);
		popViews.add(readMenuList);

		// center body
		View onlineUserView = LayoutInflater.from(this).inflate(R.layout.homework_evaluate_online_user, null);
		refreshListView = (PullToRefreshListView) onlineUserView
				.findViewById(R.id.evaluate_online_listview);
		listView = refreshListView.getRefreshableView();
		emptyView = (TextView) onlineUserView.findViewById(R.id.no_data);
		// set title, popup items and body
		dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), popViews, onlineUserView);
	}

	private void initViews() {
		// title
		titleView.setText(R.string.homework_approve2);
		titleView.setTextSize(18);

		// center body
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		// The adapter shares userworks, so each notifyDataSetChanged after a change to that list
		// redraws the rows.
		evaluateAdapter = new HomeworkEvaluateOnLineAdapter(this, userworks);
		listView.setAdapter(evaluateAdapter);
		listView.setDividerHeight(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		userworks.clear();
		allUserworks.clear();
	}

	/**
	 * Keeps a bean only if it matches every non-empty filter; a null or empty filter skips that
	 * check. For example ("1", "", "0") keeps submitted, unread work whatever its reply state.
	 * Returns a new list and leaves allUserworks unchanged.
	 */
	private List<HomeworkUserwork> filterUserworks(String isSubmit, String isEvaluate, String isRead) {
		List<HomeworkUserwork> list = new ArrayList<HomeworkUserwork>();
		for (HomeworkUserwork bean : allUserworks) {
			if (!TextUtils.isEmpty(isSubmit) && !bean.getIsSubmit().equals(isSubmit)) {
				continue;
			}
			if (!TextUtils.isEmpty(isEvaluate) && !bean.getIsEvaluate().equals(isEvaluate)) {
				continue;
			}
			if (!TextUtils.isEmpty(isRead) && !bean.getIsRead().equals(isRead)) {
				continue;
			}
			list.add(bean);
		}

		return list;
	}

	private void initListeners() {
		// title
		backLayout.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		submitMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				submitMenuAdapter.setCheckItem(position);
				// When "全部" is picked the tab shows its title again; otherwise it shows the chosen
				// option's label.
				dropDownMenu.setTabText(position == 0 ? tabTitles[0] : submitOptions[position]);
				dropDownMenu.closeMenu();
				// Position 1 ("未提交") gives "0" and position 2 ("已提交") gives "1"; position 0 gives
				// "", which removes this filter.
				submitFilter = position == 0 ? "" : String.valueOf(position - 1);
				// The other two filters keep their current values, so the three choices combine.
				List<HomeworkUserwork> result = filterUserworks(submitFilter, evaluateFilter, readFilter);
				userworks.clear();
				userworks.addAll(result);
				evaluateAdapter.notifyDataSetChanged();
			}
		});

		evaluateMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				evaluateMenuAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[1] : evaluateOptions[position]);
				dropDownMenu.closeMenu();
				// Same position-to-code mapping as the submit menu, applied to the isEvaluate
				// field.
				evaluateFilter = position == 0 ? "" : String.valueOf(position - 1);
				List<HomeworkUserwork> result = filterUserworks(submitFilter, evaluateFilter, readFilter);
				userworks.clear();
				userworks.addAll(result);
				evaluateAdapter.notifyDataSetChanged();
			}
		});

		readMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				readMenuAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[2] : readOptions[position]);
				dropDownMenu.closeMenu();
				// Same mapping again, applied to the isRead field.
				readFilter = position == 0 ? "" : String.valueOf(position - 1);
				List<HomeworkUserwork> result = filterUserworks(submitFilter, evaluateFilter, readFilter);
				userworks.clear();
				userworks.addAll(result);
				evaluateAdapter.notifyDataSetChanged();
			}
		});

		// body
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh() {
				// Both lists are cleared before the reload, because the success branch of
				// loadUserworks only appends to allUserworks.
				userworks.clear();
				allUserworks.clear();
				evaluateAdapter.notifyDataSetChanged();
				// Flag -1 skips the extra handler re-filter after loading.
				loadUserworks(-1);
			}

			@Override
			public void onPullUpToRefresh() {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeworkUserwork userwork = (HomeworkUserwork) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, HomeworkEvaluateDetailActivity.class);
				intent.putExtra("bean", clazzBean);
				intent.putExtra("userWorkId", userwork.getUserWorkId());
				intent.putExtra("homeworkId", homeworkId);
				// These are the not-yet-replied ids among the rows currently shown, as gathered by
				// the last collectNotEvaluatedIds or the last 553 result.
				intent.putStringArrayListExtra("not_evaluated_ids", notEvaluatedIds);
				// Request code 551 is the one onActivityResult checks for both detail results.
				startActivityForResult(intent, 551);
			}
		});
	}

	private void loadData() {
		loadUserworks(-1);
	}

	/**
	 * A code of "0" marks work not yet replied. Rows hidden by the current filters are left out,
	 * because this reads userworks rather than allUserworks.
	 */
	private void collectNotEvaluatedIds() {
		notEvaluatedIds.clear();
		for (HomeworkUserwork item : userworks) {
			if ("0".equals(item.getIsEvaluate())) {
				notEvaluatedIds.add(item.getUserWorkId());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			openSummary();
			break;
		case R.id.goback:
			finishWithResult();
			break;
		default:
			break;
		}
	}

	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("isHasEvaluated", hasEvaluated);
		// Result code 578 carries hasEvaluated, which the detail screen reported during this
		// visit.
		setResult(578, intent);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 552 always clears both lists and reloads. Result 553 replaces notEvaluatedIds
		// with the detail screen's list and reloads only when it reports that a reply was made.
		if (requestCode == 551 && resultCode == 552) {
			hasEvaluated = data.getBooleanExtra("isHasEvaluated", false);
			userworks.clear();
			allUserworks.clear();
			evaluateAdapter.notifyDataSetChanged();
			loadUserworks(1);
		} else if (requestCode == 551 && resultCode == 553) {
			ArrayList<String> noEvaluateDatas = data.getStringArrayListExtra("not_evaluate_datas");
			hasEvaluated = data.getBooleanExtra("isHasEvaluated", false);
			notEvaluatedIds.clear();
			notEvaluatedIds.addAll(noEvaluateDatas);
			if (hasEvaluated) {
				userworks.clear();
				allUserworks.clear();
				evaluateAdapter.notifyDataSetChanged();
				loadUserworks(1);
			}
		}
	}

	private void openSummary() {
		Intent intent = new Intent(this, HomeworkSummaryActivity.class);
		intent.putExtra("bean", clazzBean);
		intent.putExtra("homeworkId", homeworkId);
		startActivity(intent);
	}

	/**
	 * Shows a progress dialog that a touch outside will not close, then fetches the submissions
	 * for homeworkId in the class. When flag is 0 or more, a successful load also posts handler
	 * message 1, which filters the list once more.
	 */
	private void loadUserworks(final int flag) {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.put("homeworkId", homeworkId);

		AsyncHttpHelper.getHomeworkUserworks(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.cancel();
				refreshListView.onRefreshComplete();
				// Gson reads the body as a JSON array of HomeworkUserwork. A null or empty result
				// shows the empty-data text and hides the list.
				List<HomeworkUserwork> list = new Gson().fromJson(response,
						new TypeToken<List<HomeworkUserwork>>() {
						}.getType());
				if (list == null || list.size() == 0) {
					userworks.clear();
					allUserworks.clear();
					// Runs on the now-empty userworks, so it leaves notEvaluatedIds empty too.
					collectNotEvaluatedIds();
					evaluateAdapter.notifyDataSetChanged();
					emptyView.setVisibility(View.VISIBLE);
					refreshListView.setVisibility(View.GONE);
				} else {
					userworks.clear();
					// Only appends, so callers clear allUserworks first, as the pull-down and
					// activity-result paths do; on the first load from onCreate it is still empty.
					allUserworks.addAll(list);
					// The current filters are applied again, so a reload keeps what the user
					// picked in the menus.
					List<HomeworkUserwork> result = filterUserworks(submitFilter, evaluateFilter, readFilter);
					if (result != null && result.size() > 0) {
						userworks.addAll(result);
					}
					collectNotEvaluatedIds();
					emptyView.setVisibility(View.GONE);
					refreshListView.setVisibility(View.VISIBLE);
					evaluateAdapter.notifyDataSetChanged();
				}
				if (flag >= 0) {
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				progressDialog.cancel();
				refreshListView.onRefreshComplete();
				// On failure the lists keep whatever they held; the pull-down and activity-result
				// paths have already emptied them, so the list shows no rows.
				evaluateAdapter.notifyDataSetChanged();
				showErrorToast(response);
			}
		}, params, clazzBean.getClazzId());
	}

	/**
	 * Message 1 rebuilds userworks from allUserworks with the current filters. It does the same as
	 * the success branch, but later, from the message queue of the thread that created this
	 * activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				List<HomeworkUserwork> result = filterUserworks(submitFilter, evaluateFilter, readFilter);
				userworks.clear();
				userworks.addAll(result);
				evaluateAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
}
