/*
 * A screen where the user picks a reason for reporting content and sends it to one of three
 * endpoints. onCreate reads the target ids and category from the intent, then binds views, builds
 * the list and fills it with fixed reasons. A tap on a row records the reason and shows the
 * free-text box only for the last row. The confirm button checks the reason, then the intent's
 * tipoffCategory picks the request. Success closes the screen; failure leaves it open.
 */
package org.alrenor.ui.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;

public class TipOffActivity extends BaseActivity implements View.OnClickListener {

	@InjectView(R.id.goback)
	LinearLayout goback;
	@InjectView(R.id.title)
	TextView title;
	@InjectView(R.id.right_cancel)
	TextView confirm;
	@InjectView(R.id.tipoff_list)
	ListView tipoffListView;
	@InjectView(R.id.other_reason)
	EditText otherReason;

	private TipOffAdapter adapter;
	private List<String> reasons = new ArrayList<String>();
	private String selectedReason; // 选中的理由
	/**
	 * All three submit methods send clazz.getClazzId() with the request, so the starting intent
	 * must carry a "bean" extra.
	 */
	private ClazzBean clazz;
	private String targetId;
	private BXProgressDialog progressDialog;

	/**
	 * Must equal "feed_tipoff", "coursefag_tipoff" or "homework_excellent_tipoff". Any other value
	 * sends nothing.
	 */
	private String tipoffCategory;
	private String tipoffType; // 课程提问回复的举报类型
	private String commentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tipoff);
		clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
		targetId = getIntent().getStringExtra("targetId");
		tipoffCategory = getIntent().getStringExtra("tipoffCategory");
		tipoffType = getIntent().getStringExtra("tipoffType");
		commentId = getIntent().getStringExtra("commentId");
		// Order matters: injectViews injects the views, which initViews then uses, and
		// initViews creates the adapter that loadReasons notifies. Swapping any two of these
		// throws a NullPointerException.
		injectViews();
		initViews();
		initListeners();
		loadReasons();
	}

	private void injectViews() {
		ButterKnife.inject(this);
	}

	private void initViews() {
		title.setText(R.string.tipoff);
		title.setTextSize(18);
		confirm.setVisibility(View.VISIBLE);
		confirm.setText(R.string.sure);
		adapter = new TipOffAdapter(this, reasons);
		tipoffListView.setAdapter(adapter);
	}

	private void initListeners() {
		goback.setOnClickListener(this);
		confirm.setOnClickListener(this);
		tipoffListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the reason text, not the index, because the submit methods compare it
				// with "其他理由" and send it as content.
				selectedReason = reasons.get(position);
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				// The free-text box belongs to the last entry, "其他理由", so that entry must stay
				// last in loadReasons.
				if (position == reasons.size() - 1) {
					otherReason.setVisibility(View.VISIBLE);
				} else {
					otherReason.setVisibility(View.GONE);
				}
			}
		});
	}

	private void loadReasons() {
		reasons.add("辱骂他人、人身攻击");
		reasons.add("存在色情、有害或违法信息");
		reasons.add("虚假不实信息");
		reasons.add("其他理由");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.right_cancel:
			submitTipoff();
			break;
		default:
			break;
		}
	}

	/**
	 * The reason check runs before dispatch. With no matching category the method returns quietly,
	 * with no request and no toast.
	 */
	private void submitTipoff() {
		if (!hasValidReason()) {
			showToast(R.string.tip_select_tipoff);
			return;
		}
		if ("feed_tipoff".equals(tipoffCategory)) {
			submitFeedTipoff();
		} else if ("coursefag_tipoff".equals(tipoffCategory)) {
			submitCoursefagTipoff();
		} else if ("homework_excellent_tipoff".equals(tipoffCategory)) {
			submitHomeworkTipoff();
		}
	}

	/**
	 * Null or empty selection gives false. For "其他理由" the result depends on whether the box holds
	 * text, so an empty box gives false. Any other picked reason gives true.
	 */
	private boolean hasValidReason() {
		return TextUtils.isEmpty(selectedReason) ? false : "其他理由".equals(selectedReason) ? !TextUtils
				.isEmpty(otherReason.getText())
				: true;
	}

	/**
	 * 提交动态举报
	 */
	private void submitFeedTipoff() {
		// The dialog cannot be closed by an outside touch, so it stays up until a callback cancels
		// it.
		progressDialog = new BXProgressDialog(this,
				getString(R.string.homework_submiting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		// The request travels as POST and names PUT in the "_method" field. The tipoff type is
		// fixed to "comment" here.
		params.put("_method", "PUT");
		params.put("tipoffType", "comment");
		params.put("targetId", targetId);
		params.put("content",
				"其他理由".equals(selectedReason) ? otherReason.getText()
						: selectedReason);

		// On success the dialog is closed, a toast is shown and the activity finishes. On failure
		// only the dialog closes and the server text is shown, so the user can send again.
		AsyncHttpHelper.postFeedTipoffs(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				super.onSuccess(statusCode, headers, content);
				progressDialog.cancel();
				showToast(R.string.tipoff_success);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
				super.onFailure(statusCode, headers, content, error);
				progressDialog.cancel();
				showErrorToast(content);
			}
		}, params, clazz.getClazzId());
	}

	/**
	 * 提交课程答疑举报结果
	 */
	private void submitCoursefagTipoff() {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.homework_submiting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		// Unlike the feed request, the type comes from the intent's tipoffType extra and no
		// "_method" field is sent.
		params.put("tipoffType", tipoffType);
		params.put("targetId", targetId);
		params.put("content", "其他理由".equals(selectedReason) ? otherReason.getText()
				: selectedReason);

		AsyncHttpHelper.postFaqTipoffs(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				super.onSuccess(statusCode, headers, content);
				progressDialog.cancel();
				showToast(R.string.tipoff_success);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
				super.onFailure(statusCode, headers, content, error);
				progressDialog.cancel();
				showErrorToast(content);
			}
		}, params, clazz.getClazzId());
	}

	/**
	 * 作业举报
	 */
	private void submitHomeworkTipoff() {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.homework_submiting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.put("content", "其他理由".equals(selectedReason) ? otherReason.getText()
				: selectedReason);
		// This request names its target by commentId instead of targetId.
		params.put("commentId", commentId);

		AsyncHttpHelper.postHomeworkExcellentTipoffs(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				super.onSuccess(statusCode, headers, content);
				progressDialog.cancel();
				showToast(R.string.tipoff_success);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
				super.onFailure(statusCode, headers, content, error);
				progressDialog.cancel();
				showErrorToast(content);
			}
		}, params, clazz.getClazzId());
	}
}
