/*
 * Searches microsites by keyword and shows the results page by page in a pull-to-refresh list.
 * Each search runs the network call in the background, parses the JSON reply and posts a message
 * to the handler: what 0 carries the parsed list, and -1 signals failure. The handler merges each
 * page into the shared results list that backs the adapter. currentPage is shared state: onResume,
 * the search key and refresh reset it to 1, load-more increments it, and a failed load-more steps
 * it back. A touch outside the focused EditText hides the keyboard.
 */
package org.alrenor.ui.school.microsite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.microsite.adapter.MicrositeAdapter;
import org.alrenor.ui.school.microsite.model.MicrositeModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.json.JSONException;
import org.json.JSONObject;

public class MicrositeSearch extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private ImageView rightIcon1, rightIcon2;
	private TextView title;

	private XListView listView;
	private TextView emptyView;

	private EditText keyWordEdit;

	private MicrositeAdapter adapter;
	/**
	 * results is the adapter's backing list, so it is changed in place and never replaced;
	 * newResults only holds the most recently received page.
	 */
	private ArrayList<MicrositeModel> results = new ArrayList<MicrositeModel>();
	private ArrayList<MicrositeModel> newResults = new ArrayList<MicrositeModel>();
	/**
	 * A page with fewer than pageSize items is taken as the last one, so load-more is turned off.
	 */
	private final int pageSize = 20;
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microsite_search);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including the first one after onCreate, reloads page 1 with the current
		// keyword.
		currentPage = 1;
		search(keyWordEdit.getText().toString(), 1);
	}

	private void initViews() {
		listView = (XListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		keyWordEdit = (EditText) findViewById(R.id.keyWord);
		title = (TextView) findViewById(R.id.title);
		rightIcon1 = (ImageView) findViewById(R.id.right_1);
		rightIcon2 = (ImageView) findViewById(R.id.right_2);

		keyWordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME search action starts a search; any other action returns false so
				// the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					currentPage = 1;
					search(keyWordEdit.getText().toString(), currentPage);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					handled = true;
				}
				return handled;
			}
		});

		rightIcon1.setVisibility(View.GONE);
		rightIcon2.setVisibility(View.GONE);
		title.setText(R.string.microsite_search);

		listView = (XListView) findViewById(R.id.listview);
		listView.setXListViewListener(this);
		// Load-more stays off until the handler receives a full page.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(this);
		adapter = new MicrositeAdapter(this, results);
		listView.setAdapter(adapter);

		search(keyWordEdit.getText().toString(), 1);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// the list's header view takes position 0
		MicrositeModel model = results.get(pos - 1);
		Intent intent = new Intent(this, MicrositeView.class);
		intent.putExtra("model", model);
		// Request code 10 pairs this launch with the check in onActivityResult.
		startActivityForResult(intent, 10);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the viewer finishes with result 15, that result is passed on to this activity's own
		// caller.
		if (resultCode == 15 && requestCode == 10) {
			setResult(15);
		}
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			// Both the refresh and load-more indicators are stopped on every message, whether it
			// reports success or failure.
			stopListRefresh();
			
			switch (msg.what) {
			case 0:
				// Page 1 replaces the list and later pages append to it; for example, a second
				// page of 20 items added to 20 gives 40 rows.
				if (currentPage == 1) {
					results.clear();
				}
				// msg.obj is null when the reply's data field was null.
				if (msg.obj == null && (results == null || results.size() == 0)) {
					emptyView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
					return;
				}
				if (msg.obj != null) {
					newResults = (ArrayList<MicrositeModel>) msg.obj;
					if (newResults.size() > 0) {
						for (MicrositeModel m : newResults) {
							results.add(m);
						}
						emptyView.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					} else if (results.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}
					// For example, 20 items enables load-more, while 7 items disables it.
					if (newResults.size()<pageSize) {
						listView.setPullLoadEnable(false);
					}else {
						listView.setPullLoadEnable(true);
					}
				}
				break;
			case -1:
				// A failed load-more goes back to the last page that loaded.
				if (currentPage > 1) {
					currentPage--;
				}
				// Results that are already shown stay in place after a failure; the empty view
				// appears only when there is nothing to show.
				if (results != null && results.size() != 0)
					return;
				emptyView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// The list is cleared right away, so it stays empty while the reload runs.
		results.clear();
		adapter.notifyDataSetChanged();
		currentPage = 1;
		search(keyWordEdit.getText().toString(), currentPage);
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the request; the -1 case in the handler steps it back
		// if the request fails.
		currentPage++;
		search(keyWordEdit.getText().toString(), currentPage);
	}

	private void stopListRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	private void search(final String keywords, final int page) {

		BxApplication.getInstance().runOnBackground(new Runnable() {

			@Override
			public void run() {
				String result = BxApplication.getInstance().getControllerNet().searchMicrosites(keywords, String.valueOf(page));
				JSONObject result_jso = null;
				try {
					result_jso = new JSONObject(result);

					// A missing or non-true status is treated as a failure, and the reply is
					// handed to the error dialog.
					if (!result_jso.has("status") || result_jso.getBoolean("status") != true) {
						handler.sendEmptyMessage(-1);

						ErrorMessageManager.handleErrorWithDialog(
								MicrositeSearch.this, result_jso);
						return;
					}

					// A null data field sends message 0 with no list, which the handler treats as
					// an empty result.
					if (result_jso.isNull("data")) {
						handler.sendEmptyMessage(0);
						return;
					}

					List<MicrositeModel> data1 = JsonTools
							.jsonToMicrositeModel(result_jso.getJSONArray(
									"data").toString());

					Message msg1 = new Message();
					msg1.what = 0;
					msg1.obj = data1;
					handler.sendMessage(msg1);

				} catch (JSONException e) {

					// result_jso is still null here if the reply itself could not be parsed as a
					// JSON object.
					ErrorMessageManager.handleErrorWithDialog(
							MicrositeSearch.this, result_jso);

					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		});

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		// The keyboard check runs only on ACTION_DOWN. Other actions skip
		// Activity.dispatchTouchEvent, go straight to the window, and fall back to onTouchEvent if
		// the window does not handle them.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// isTouchOutsideEdit returns true only for a non-null EditText, so v is non-null
			// whenever the keyboard is hidden here.
			if (isTouchOutsideEdit(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			handled = super.dispatchTouchEvent(ev);
		} else {
			handled = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}
		return handled;
	}
	
	public boolean isTouchOutsideEdit(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			// The view's window location is compared with the event coordinates using strict
			// inequalities. For example, with left at 10 and width 100, right is 110, so x = 110
			// counts as outside.
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		// A null focus or a non-EditText focus never hides the keyboard.
		return false;		
	}
}
