/*
 * Shows a class's homework feedback as a pull-to-refresh, paged list with two tabs. The left tab
 * sends no publisher filter, and the right tab filters by the ClazzBean's user id. onCreate reads
 * the ClazzBean extra, which initViews and every request depend on. onResume, onRefresh and tab
 * changes all reset pageNumber to 0, clear the feedbackList the adapter reads, and call
 * loadFeedbacks; onLoadMore advances the page instead. loadFeedbacks sends the page and optional
 * filter, appends the parsed results, enables load-more only after a full page, and steps the page
 * back when a load-more request fails.
 */
package org.alrenor.ui.school.hw4feedback;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.server.HWFeedbackData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HWFeedbackList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener, XListView.IXListViewListener {

	@InjectView(R.id.title)
	TextView title;
	@InjectView(R.id.llo_emptyview)
	LinearLayout lloEmptyView;

	@InjectView(R.id.listview)
	XListView listview;
	@InjectView(R.id.right_1)
	ImageView right_1;

	@InjectView(R.id.right_divider)
	ImageView right_divider;

	@InjectView(R.id.left_divider)
	ImageView left_divider;

	@InjectView(R.id.rg_change)
	RadioGroup rg_change;
	@InjectView(R.id.rb_left)
	RadioButton rb_left;
	@InjectView(R.id.rb_right)
	RadioButton rb_right;

	/**
	 * Null until a tab is checked; null and "" both mean no publisherId parameter is sent, since
	 * TextUtils.isEmpty covers both.
	 */
	String publisherId;
	private HWFeedbackListAdapter adapter;
	/**
	 * The adapter holds this same list object, so it must be changed in place (clear/add) and
	 * never reassigned, or the adapter would keep showing the old list.
	 */
	private List<HWFeedbackData> feedbackList = new ArrayList<>();

	ClazzBean clazzBean;
	/**
	 * Not sent to the server; a response with fewer than 20 items is taken as the last page.
	 */
	private final int pageSize = 20;
	private int pageNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hw_feedback);
		ButterKnife.inject(this);
		// Must come before initViews, which calls clazzBean.getRoleInClazz(); a missing "bean"
		// extra would throw a NullPointerException there.
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		initViews();
	}

	private void initViews() {
		rg_change.setOnCheckedChangeListener(this);

		left_divider.setBackgroundColor(getResources().getColor(R.color.red2));

		right_1.setImageResource(R.drawable.homework_publish);

		right_1.setVisibility(View.VISIBLE);
		// Only the role values "6" and "1" get the publish button; INVISIBLE rather than GONE
		// keeps its space in the title bar.
		if ("6".equals(clazzBean.getRoleInClazz())
				|| "1".equals(clazzBean
						.getRoleInClazz())) {
			right_1.setVisibility(View.VISIBLE);
			right_1.setImageResource(R.drawable.homework_publish);
		} else {
			right_1.setVisibility(View.INVISIBLE);
		}
		title.setText(R.string.hw_feedback);

		listview.setXListViewListener(this);
		// Load-more stays off until a response returns a full page.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(true);
		listview.setOnItemClickListener(this);

		adapter = new HWFeedbackListAdapter(this, feedbackList);
		listview.setAdapter(adapter);
		listview.setPullLoadEnable(false);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int postion, long id) {
		// position 0 is the list header
		HWFeedbackData model = feedbackList.get(postion - 1);
        Intent intent = new Intent(this, HWFeedbackDetailTea.class);
		intent.putExtra("feedbackId", model.id);
		intent.putExtra("bean", clazzBean);
		// No result is read from the detail screen; the list reloads from page 0 in onResume when
		// this activity returns.
		startActivityForResult(intent, 20);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_1:
			Intent intent = new Intent(this, HWFeedbackPublish.class);
			intent.putExtra("bean", clazzBean);
			startActivityForResult(intent, 20);
			break;

		case R.id.goback:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 根据隐含在从父控件的checkedId得到被选中的单选按钮
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab first sets the filter, then refreshes from page 0, so the request is built with
		// the new filter.
		switch (checkedId) {
		case R.id.rb_left:
			applyTabColors(R.color.red2, R.color.black, R.color.red2,
					R.color.gray6);
			publisherId = "";
			onRefresh();
			break;
		case R.id.rb_right:
			applyTabColors(R.color.black, R.color.red2, R.color.gray6,
					R.color.red2);
			publisherId = clazzBean.getUserId();
			onRefresh();
			break;

		default:
			break;
		}
	}

	/**
	 * The arguments are color resource ids, resolved to colors here.
	 */
	private void applyTabColors(final int tab1TextColor,
			final int tab2TextColor, final int tab1DividerColor,
			final int tab2DividerColor) {
		rb_left.setTextColor(getResources().getColor(tab1TextColor));
		rb_right.setTextColor(getResources().getColor(tab2TextColor));
		left_divider.setBackgroundColor(getResources().getColor(
				tab1DividerColor));
		right_divider.setBackgroundColor(getResources().getColor(
				tab2DividerColor));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start right after onCreate and after every return from the detail or
		// publish screen, so the list is always rebuilt from page 0.
		pageNumber = 0;
		feedbackList.clear();
		adapter.notifyDataSetChanged();
		loadFeedbacks();
	}

	private static final String TAG = HWFeedbackList.class.getSimpleName();

	@Override
	public void onRefresh() {
		// Clearing before the request keeps new page-0 results from being appended to the old
		// ones.
		pageNumber = 0;
		feedbackList.clear();
		adapter.notifyDataSetChanged();
		loadFeedbacks();

	}

	@Override
	public void onLoadMore() {
		// pageNumber is reset to 0 by a full reload and stepped back when a load-more fails, so
		// this always fetches the page after the last one loaded.
		pageNumber++;
		loadFeedbacks();

	}

	private void stopListRefresh() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	private void loadFeedbacks() {
		// Each request creates its own dialog, which only its own callbacks cancel.
		final BXProgressDialog bar = new BXProgressDialog(this,
				getString(R.string.tip_getting_data));
		bar.show();

		final RequestParams params = new RequestParams();
		// Captured so the failure handler knows which page this request asked for, even if
		// pageNumber has changed since.
		final int requestedPage = pageNumber;
		params.put("pageNumber", "" + pageNumber);
		if (!TextUtils.isEmpty(publisherId)) {
			params.put("publisherId", publisherId);
		}

		AsyncHttpHelper.getFeedbacks(new BxTextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String response) {
				super.onSuccess(statusCode, headers, response);
				// Both indicators are stopped because the callback does not know whether a refresh
				// or a load-more started it.
				stopListRefresh();
				bar.cancel();
				JSONObject json;
				try {
					json = new JSONObject(response);
					// A body without a "data" key throws JSONException, which is only logged: the
					// list stays unchanged, and the dialog and indicators were already stopped
					// above.
					String result = json.getString("data");
					Gson gson = new Gson();

					List<HWFeedbackData> list = gson.fromJson(result,
							new TypeToken<List<HWFeedbackData>>() {}.getType());
					if (list != null) {
						// For example, 20 items enables load-more and 7 disables it; if the last
						// page holds exactly 20, the next load returns fewer and turns it off.
						if (list.size() < pageSize) {
							listview.setPullLoadEnable(false);
						} else {
							listview.setPullLoadEnable(true);
						}
						for (HWFeedbackData entity : list) {
							feedbackList.add(entity);
						}

						// The empty view depends on the whole accumulated list, so an empty later
						// page leaves earlier items visible.
						if (feedbackList.size() > 0) {
							listview.setVisibility(View.VISIBLE);
							lloEmptyView.setVisibility(View.GONE);
						} else {
							listview.setVisibility(View.GONE);
							lloEmptyView.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					} else {
						// Reached when Gson yields null, for example when "data" is the JSON value
						// null.
						listview.setVisibility(View.GONE);
						lloEmptyView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					LogUtils.debug(TAG, Log.getStackTraceString(e));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Only load-more pages are rolled back, and only if no refresh or later load has
				// changed pageNumber. For example, a failed load of page 2 sets pageNumber back to
				// 1, so the next pull asks for page 2 again; a failed page-0 load leaves it at 0.
				if (requestedPage > 0 && pageNumber == requestedPage) {
					pageNumber--;
				}
				bar.cancel();
				stopListRefresh();
				showErrorToast(responseString);
			}
		}, params, clazzBean.getClazzId());
	}
}
