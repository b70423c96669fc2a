/*
 * Lists who has read or replied to a class notice and who has not, on two radio tabs. onCreate
 * reads the class, the notice and the mode, builds the views with zero counts, and then requests
 * the records. When the reply arrives, the two lists for the chosen mode are parsed, the tab
 * counts are retitled and the left tab's list is shown. Switching tabs rebuilds the ListView from
 * doneList or notDoneList through StatusAdapter, which shows reply texts only in the replied list.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.NoticeBean2;
import org.alrenor.model.RepliesData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who has read a class notice and who has not (extra from="read"), or who has replied and who
 * has not (from="reply"), for the space admin and the teachers. Reads the class ("bean") and the
 * notice ("notice") and loads the notice's records (notice-records?noticeId=), an object holding
 * readList, unReadList, replyList and unReplyList.
 */
public class QzNoticeStatusList extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private ClazzBean clazzBean;
	private NoticeBean2 notice;
	/**
	 * "read" shows the read/unread tabs, anything else the replied/unreplied ones.
	 */
	private boolean readMode;

	private RadioButton leftTab;
	private RadioButton rightTab;
	private ListView listView;
	private TextView emptyView;

	/**
	 * Read or replied members in read or reply mode; replaced on each load and empty until then,
	 * so the tabs first show (0).
	 */
	private List<RepliesData> doneList = new ArrayList<RepliesData>();
	/**
	 * Members who have not read, or have not replied.
	 */
	private List<RepliesData> notDoneList = new ArrayList<RepliesData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_notice_status_list);
		clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
		notice = (NoticeBean2) getIntent().getSerializableExtra("notice");
		// A missing "from" extra falls into reply mode.
		readMode = "read".equals(getIntent().getStringExtra("from"));
		initViews();
		// The views must exist first, because the response handler retitles the tabs and fills the
		// list.
		loadRecords();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(notice.getTitle());
		title.setTextSize(18);
		findViewById(R.id.goback).setOnClickListener(this);

		leftTab = (RadioButton) findViewById(R.id.rb_left);
		rightTab = (RadioButton) findViewById(R.id.rb_right);
		listView = (ListView) findViewById(R.id.listView);
		emptyView = (TextView) findViewById(R.id.emptyView);
		showTabTitles();
		((RadioGroup) findViewById(R.id.rg_change)).setOnCheckedChangeListener(this);
	}

	private void showTabTitles() {
		if (readMode) {
			leftTab.setText(getString(R.string.readList) + "(" + doneList.size() + ")");
			rightTab.setText(getString(R.string.unReadList) + "(" + notDoneList.size() + ")");
		} else {
			leftTab.setText(getString(R.string.replyList) + "(" + doneList.size() + ")");
			rightTab.setText(getString(R.string.unReplyList) + "(" + notDoneList.size() + ")");
		}
	}

	private void loadRecords() {
		// Shown until either callback cancels it.
		final BXProgressDialog dialog = createProgressBar(this, getString(R.string.tip_getting_data));
		dialog.show();
		RequestParams params = new RequestParams();
		// The request carries the notice id in its parameters and the class id as the last
		// argument.
		params.put("noticeId", notice.getId());
		AsyncHttpHelper.getNoticeRecords(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				dialog.cancel();
				try {
					// If the body is not a JSON object, both lists keep their old contents and the
					// code below still runs.
					JSONObject jso = new JSONObject(response);
					// Only the two keys for the current mode are read; the other pair is ignored.
					doneList = parseList(jso.optString(readMode ? "readList" : "replyList"));
					notDoneList = parseList(jso.optString(readMode ? "unReadList" : "unReplyList"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showTabTitles();
				// Checking a tab that is already checked fires no change event, so in that case
				// the list is drawn directly; otherwise checking the left tab lets
				// onCheckedChanged draw it.
				if (leftTab.isChecked()) {
					showList(true);
				} else {
					leftTab.setChecked(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				dialog.cancel();
				// The error toast is built from the response body.
				showErrorToast(response);
			}
		}, params, clazzBean.getClazzId());
	}

	/**
	 * A missing or empty array gives an empty list.
	 */
	private List<RepliesData> parseList(String json) {
		List<RepliesData> list = null;
		if (!TextUtils.isEmpty(json)) {
			// The TypeToken keeps the element type, so Gson builds RepliesData objects rather than
			// maps.
			list = new Gson().fromJson(json, new TypeToken<List<RepliesData>>() {
			}.getType());
		}
		// A JSON null also makes Gson return null, which likewise becomes an empty list; callers
		// never get null.
		return list == null ? new ArrayList<RepliesData>() : list;
	}

	/**
	 * Shows those who have read (replied), or with done false those who have not.
	 */
	private void showList(boolean done) {
		List<RepliesData> list = done ? doneList : notDoneList;
		if (list.isEmpty()) {
			// The adapter is dropped and the empty text shown instead of an empty list.
			listView.setAdapter(null);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			// reply texts are shown only in the list of replies
			listView.setAdapter(new StatusAdapter(this, list, done && !readMode));
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_left:
			showList(true);
			break;
		case R.id.rb_right:
			showList(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * One row per member: avatar, name, time and, in the list of replies, the reply text.
	 */
	static class StatusAdapter extends BaseAdapter {
		private Context context;
		private List<RepliesData> records;
		private boolean showReplyContent;

		StatusAdapter(Context context, List<RepliesData> records, boolean showReplyContent) {
			this.context = context;
			this.records = records;
			this.showReplyContent = showReplyContent;
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
			return records == null ? 0 : records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.qz_notice_reply_item, null);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
				holder.nameView = (TextView) convertView.findViewById(R.id.replyName);
				holder.timeView = (TextView) convertView.findViewById(R.id.replyTime);
				holder.contentView = (TextView) convertView.findViewById(R.id.replyContent);
				// The delete control in the shared row layout is always hidden on this screen.
				convertView.findViewById(R.id.reply_delete).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RepliesData record = records.get(position);
			// The avatar is loaded from the record's userAvatar URL into the row's image view.
			ImageLoader.getInstance().displayImage(record.userAvatar, holder.avatarView);
			holder.nameView.setText(record.fullName);
			holder.timeView.setText(record.createTime);
			if (showReplyContent && !TextUtils.isEmpty(record.replyContent)) {
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(record.replyContent);
			} else {
				// The text is cleared as well as hidden, so that a recycled row cannot carry an
				// earlier reply.
				holder.contentView.setVisibility(View.GONE);
				holder.contentView.setText("");
			}
			return convertView;
		}

		class ViewHolder {
			ImageView avatarView;
			TextView nameView;
			TextView timeView;
			TextView contentView;
		}
	}
}
