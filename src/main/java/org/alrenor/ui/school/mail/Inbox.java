package org.alrenor.ui.school.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.HtmlPushTable;
import org.alrenor.model.HtmlPushBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.mail.adapter.InboxAdapter;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail list for one box. Loads it in pages, supports pull-to-refresh and load-more, and has an
 * edit mode for marking and deleting checked mails.
 */
public class Inbox extends MailBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.IXListViewListener {
	private XListView listView;
	private InboxAdapter adapter;
	public Button rightButton2, leftButton2;
	private TextView emptyView;
	private ImageView rightIcon1, rightIcon2;
	public ArrayList<InboxModel> mailList = new ArrayList<InboxModel>();
	private int boxId;
	private TextView titleView, titleView2;
	private TextView cancelView, selectAllView;
	private View titleTopView, titleEditView, bottomEditView;
	private final int resultCode2 = 15;
	private final int requestCode2 = 1;
	boolean editMode = false;
	public String boxName;
	Dialog dialog;
	int offset = 0;
	/**
	 * Size of a full page. A shorter reply means no more mails follow.
	 */
	final int pageSize = 20;
	ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
	boolean readFlag = true;// 标记已读 还是 未读

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail);
		this.initViews();
		loadInbox();
	}

	private void initViews() {
		emptyView = (TextView) findViewById(R.id.emptyView);

		rightIcon1 = (ImageView) findViewById(R.id.right_1);
		rightIcon2 = (ImageView) findViewById(R.id.right_2);
		titleView = (TextView) findViewById(R.id.title);
		titleView2 = (TextView) findViewById(R.id.title2);

		rightButton2 = (Button) findViewById(R.id.btn_right);
		leftButton2 = (Button) findViewById(R.id.btn_left);
		rightIcon1.setImageResource(R.drawable.icon_create_new);
		rightIcon2.setImageResource(R.drawable.edit_real);

		titleView.setText(R.string.mail);
		titleView2.setText(R.string.mail);

		leftButton2.setText(R.string.markRead);
		bottomEditView = findViewById(R.id.edit_bottom);

		titleTopView = findViewById(R.id.title_top);

		titleEditView = findViewById(R.id.title_edit);
		selectAllView = (TextView) findViewById(R.id.select_all);
		cancelView = (TextView) findViewById(R.id.cancel);
		selectAllView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		titleEditView.setOnClickListener(this);

		Intent intent = getIntent();
		// boxId is 0 when the extra is missing.
		boxId = intent.getIntExtra("boxId", 0);
		boxName = getIntent().getStringExtra("boxName");

		if ("inbox".equals(boxName)) {
			titleView.setText(R.string.inbox);
		}
		if ("draft".equals(boxName)) {
			titleView.setText(R.string.draftbox);
		}
		if ("sendbox".equals(boxName)) {
			titleView.setText(R.string.sendbox);
		}
		if ("trash".equals(boxName)) {
			titleView.setText(R.string.deletebox);
			rightButton2.setText(R.string.mail_delete);
		}
		listView = (XListView) findViewById(R.id.listview);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(this);
		adapter = new InboxAdapter(Inbox.this, mailList);
		listView.setAdapter(adapter);
	}

	/**
	 * Reloads when a mail opened from this list returns 15. requestCode2 equals the inherited
	 * requestCode used in onItemClick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode2) {
			if (resultCode == this.resultCode2) {
				loadInbox();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List view positions are one ahead of mailList, so position 1 is the first mail.
		InboxModel model = mailList.get(position - 1);
		if (model.isReaded() == false) {
			// This reuses the edit-mode selection list. Any earlier selection is replaced by this
			// single index, which the handler's case 1 marks with the current readFlag.
			selectedIndexes.clear();
			selectedIndexes.add(position - 1);
			markRead(String.valueOf(model.getId()), selectedIndexes, true);
		}
		Intent i = new Intent(this, MailDetail.class);
		i.putExtra("model", model);
		i.putExtra("boxName", boxName);
		startActivityForResult(i, requestCode);
	}

	/**
	 * Created on the main thread, so list and view updates run there. Every message first stops
	 * the refresh and load-more indicators.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			stopLoading();
			switch (msg.what) {
			case 0:
				// arg1 is 0 only for a full page from loadInbox or loadMore. Any other value means
				// the last page has been reached.
				if (msg.arg1 == 0) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}

				if (msg.obj != null) {
					List<InboxModel> data = (List<InboxModel>) msg.obj;
					for (InboxModel inboxModel : data) {
						mailList.add(inboxModel);
					}
					adapter.notifyDataSetChanged();
				}

				if (mailList.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				break;
			case 1:// 标记已读/未读
				// These indexes point into mailList as it was when the selection was collected. A
				// reload in between would make them hit other mails or go out of range.
				ArrayList<Integer> indexs = (ArrayList<Integer>) msg.obj;
				for (int i = 0; i < indexs.size(); i++) {
					int pos = indexs.get(i);
					mailList.get(pos).setReaded(readFlag);
				}
				for (int i = 0; i < mailList.size(); i++) {
					mailList.get(i).setEdit(false);
				}
				editMode = false;
				refreshEditState();
				listView.setPullRefreshEnable(true);
				bottomEditView.setVisibility(View.GONE);
				if (mailList.size() >= 20) {
					listView.setPullLoadEnable(false);
				}
				editMode = false;
				setResult(resultCode2);
				break;
			case 6:// 删除
			case 7:// 彻底删除
				// The list is copied before removing because selectedIndexes hold positions from
				// before deletion. With indexes [1, 3], removing position 1 first would move the
				// mail at 3 to 2. Removing the copy's objects keeps each index aimed at the mail
				// that was checked.
				ArrayList<InboxModel> temp = new ArrayList<InboxModel>();
				for (int i = 0; i < mailList.size(); i++) {
					temp.add(mailList.get(i));
					mailList.get(i).setEdit(false);
				}
				for (int i = 0; i < selectedIndexes.size(); i++) {
					int pos = selectedIndexes.get(i);
					mailList.remove(temp.get(pos));
				}
				editMode = false;
				refreshEditState();
				listView.setPullRefreshEnable(true);
				bottomEditView.setVisibility(View.GONE);
				if (mailList.size() >= 20) {
					listView.setPullLoadEnable(false);
				}
				editMode = false;
				setResult(resultCode2);
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			editMode = false;
			exitEditMode();
			selectAllView.setText(R.string.selectAll);
			break;
		case R.id.right_1:
			startActivity(new Intent(Inbox.this, SendMail.class));
			break;
		case R.id.goback:
			finish();
			break;
		case R.id.right_2:
			selectAllView.setText(R.string.selectAll);
			editMode = true;
			refreshEditState();
			break;
		case R.id.select_all:
			toggleSelectAll();
			break;
		case R.id.btn_left:
			showMarkDialog();
			break;
		case R.id.btn_right:
			onDeleteClicked();
			break;
		}
	}

	private void loadInbox() {
		// Cleared before the fetch so the handler's append builds a fresh list rather than adding
		// to the old one.
		mailList.clear();
		adapter.notifyDataSetChanged();
		// Network and parsing run on the task executor, and only the handler touches views. A
		// false status or a parse error only stops the indicators.
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				String result = BxApplication.getInstance().getControllerNet().getLatestMails(String.valueOf(boxId));
				try {
					JSONObject jso = new JSONObject(result);
					if (jso.getBoolean("status")) {
						HtmlPushTable smlt = BxApplication.getInstance().getSingletonManager().htmlPushTable;
						HtmlPushBean bean = smlt.getBeanByModuleType(String.valueOf(7));
						if (bean != null && bean.getStatus() > 0) {
							smlt.resetModuleStatus(7);
						}
						List<InboxModel> data = JsonTools.jsonToInboxModel(jso.getString("data"));
						Message msg = new Message();
						msg.obj = data;
						msg.what = 0;
						// With pageSize 20, a reply of 20 mails sets arg1 to 0 and enables
						// pull-to-load. A reply of 7 sets 10 and disables it.
						if (data.size() >= pageSize) {
							msg.arg1 = 0;
						} else {
							msg.arg1 = 10;
						}
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					BxApplication.getInstance().showToast(R.string.getDataErr);
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	private void loadMore() {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				// Pages by the id of the last loaded mail. This needs a non-empty mailList.
				// Pull-to-load is only enabled after a page of at least pageSize arrived.
				int from = mailList.get(mailList.size() - 1).getId();
				String result = BxApplication.getInstance().getControllerNet().getHistoricMails(String.valueOf(boxId), String.valueOf(from));
				try {
					JSONObject jso = new JSONObject(result);
					if (jso.getBoolean("status")) {
						List<InboxModel> data = JsonTools.jsonToInboxModel(jso.getString("data"));
						Message msg = new Message();
						msg.obj = data;
						msg.what = 0;
						if (data.size() >= pageSize) {
							msg.arg1 = 0;
						} else
							msg.arg1 = 10;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					BxApplication.getInstance().showToast(R.string.getDataErr);
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	private void markRead(final String mailId, final ArrayList<Integer> indexs, final boolean isRead) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				String result = BxApplication.getInstance().getControllerNet().setReadedStatus(mailId, String.valueOf(isRead));
				try {
					JSONObject jso = new JSONObject(result);
					Message msg = new Message();
					if (jso.getBoolean("status")) {
						msg.what = 1;
						msg.obj = indexs;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Item 0 marks read and item 1 marks unread. readFlag records the choice for the handler.
	 */
	private void showMarkDialog() {
		new AlertDialog.Builder(this).setItems(R.array.chooseMark, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					readFlag = true;
					markRead(collectCheckedIds(), selectedIndexes, true);
					break;
				case 1:
					readFlag = false;
					markRead(collectCheckedIds(), selectedIndexes, false);
					break;
				}
			}
		}).create().show();
	}

	/**
	 * Trash and drafts ask for confirmation, then delete permanently. Inbox and sendbox delete
	 * without asking. Any other box name does nothing.
	 */
	private void onDeleteClicked() {
		if ("trash".equals(boxName)) {
			dialog = createDoubleBtnDialog(Inbox.this, Inbox.this.getString(R.string.mail_delete_info),
					org.alrenor.R.drawable.question, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					deletePermanently(collectCheckedIds());
				}
			});
			dialog.show();
		} else if ("sendbox".equals(boxName) || "inbox".equals(boxName)) {
			deleteMails(collectCheckedIds());
		} else if ("draft".equals(boxName)) {
			dialog = createDoubleBtnDialog(Inbox.this, Inbox.this.getString(R.string.mail_delete_draft), org.alrenor.R.drawable.question,
					null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					deletePermanently(collectCheckedIds());
				}
			});
			dialog.show();
		}
	}

	/**
	 * Rebuilds selectedIndexes from the check flags and returns the checked ids joined by commas;
	 * for example, ids 12 and 15 give "12,15". The handler later uses these indexes, so this must
	 * run right before the request it feeds.
	 */
	private String collectCheckedIds() {
		selectedIndexes.clear();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mailList.size(); i++) {
			InboxModel model = mailList.get(i);
			if (model.isCheck()) {
				selectedIndexes.add(i);
				// Nothing has been appended yet, so no leading comma.
				if (TextUtils.isEmpty(sb)) {
					sb = sb.append(model.getId());
				} else {
					sb = sb.append(",").append(model.getId());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Pull-to-refresh callback that reloads from the first page.
	 */
	@Override
	public void onRefresh() {
		loadInbox();
	}

	/**
	 * Pull-to-load callback.
	 */
	@Override
	public void onLoadMore() {
		loadMore();
	}

	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	/**
	 * Callers set editMode to false first. The loop relies on that to clear both the edit and
	 * check flags.
	 */
	private void exitEditMode() {
		titleEditView.setVisibility(View.GONE);
		titleTopView.setVisibility(View.VISIBLE);
		bottomEditView.setVisibility(View.GONE);
		listView.setPullRefreshEnable(true);
		if (mailList.size() >= 20) {
			listView.setPullLoadEnable(false);
		}
		for (int i = 0; i < mailList.size(); i++) {
			mailList.get(i).setEdit(editMode);
			mailList.get(i).setCheck(editMode);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * An empty list cannot enter edit mode. A toast is shown and no view changes, even if the
	 * caller already set editMode.
	 */
	private void refreshEditState() {
		if (mailList == null || mailList.size() <= 0) {
			showToast(R.string.mail_not_edit);
			return;
		}
		if (editMode) {
			// The action buttons stay disabled until a mail is checked, because every check flag
			// is cleared below.
			leftButton2.setEnabled(false);
			rightButton2.setEnabled(false);
			titleEditView.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);
			titleTopView.setVisibility(View.GONE);
			bottomEditView.setVisibility(View.VISIBLE);
		} else {
			leftButton2.setEnabled(true);
			rightButton2.setEnabled(true);
			titleEditView.setVisibility(View.GONE);
			titleTopView.setVisibility(View.VISIBLE);
			bottomEditView.setVisibility(View.GONE);
			listView.setPullRefreshEnable(true);
			if (mailList.size() >= 20) {
				listView.setPullLoadEnable(false);
			}
		}
		// The mark button is hidden for drafts.
		if ("draft".equals(boxName)) {
			leftButton2.setVisibility(View.GONE);
		} else {
			leftButton2.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mailList.size(); i++) {
			mailList.get(i).setEdit(editMode);
			mailList.get(i).setCheck(false);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * On success this posts 6 so the handler drops the checked mails. The progress dialog is
	 * closed on the UI thread in every outcome, exceptions included.
	 */
	public void deleteMails(final String mailIds) {
		final BXProgressDialog dialog = this.createProgressBar(this, this.getString(R.string.deleting_mail));
		dialog.show();
		mApp.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				String result = mApp.getControllerNet().removeMails(mailIds);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getBoolean("status")) {
						mApp.showToast(R.string.deleteSucc);
						// Lets the screen that opened this one reload its boxes.
						setResult(resultCode2);
						handler.sendEmptyMessage(6);
					} else {
						ErrorMessageManager.handleErrorWithDialog(Inbox.this, obj);
					}
				} catch (Exception e) {
					mApp.showToast(R.string.replyFail);
					LogUtils4Exception.logException("MailDetail", e);
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.cancel();
						}
					});
				}
			}
		});
	}

	/**
	 * Same flow as deleteMails, but posts 7. The handler treats 6 and 7 alike.
	 */
	public void deletePermanently(final String mailIds) {
		final BXProgressDialog dialog = this.createProgressBar(this, this.getString(R.string.deleting_mail));
		dialog.show();
		mApp.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				new StringBuilder();
				String result = mApp.getControllerNet().deleteMails(mailIds);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getBoolean("status")) {
						mApp.showToast(R.string.deleteSucc);
						setResult(resultCode2);
						handler.sendEmptyMessage(7);
					} else {
						ErrorMessageManager.handleErrorWithDialog(Inbox.this, obj);
					}
				} catch (Exception e) {
					mApp.showToast(R.string.replyFail);
					LogUtils4Exception.logException("MailDetail", e);
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.cancel();
						}
					});
				}
			}
		});
	}

	/**
	 * The direction comes from the label text, so the label must match the check state. Cancel and
	 * entering edit mode reset it to select-all.
	 */
	private void toggleSelectAll() {
		String text = selectAllView.getText().toString();
		// 选中状态
		boolean isSelect;
		if (getString(R.string.selectAll).equals(text)) {
			isSelect = true;
		} else {
			isSelect = false;
		}
		if (isSelect) {
			selectAllView.setText(R.string.mail_deselect_all);
		} else {
			selectAllView.setText(R.string.selectAll);
		}
		for (int i = 0; i < mailList.size(); i++) {
			mailList.get(i).setCheck(isSelect);
		}
		adapter.notifyDataSetChanged();
		// Mark and delete act only on checked mails, so they are enabled exactly when something is
		// checked.
		leftButton2.setEnabled(isSelect);
		rightButton2.setEnabled(isSelect);
	}

	/**
	 * The label reads deselect-all only when every mail is checked. An empty list counts as all
	 * checked.
	 */
	public void refreshSelectAllState() {
		int size = 0;
		boolean isEnabled = false;
		for (int i = 0; i < mailList.size(); i++) {
			if (mailList.get(i).isCheck()) {
				size++;
				isEnabled = true;
			}
		}
		if (size != mailList.size()) {
			selectAllView.setText(R.string.selectAll);
		} else {
			selectAllView.setText(R.string.mail_deselect_all);
		}
		leftButton2.setEnabled(isEnabled);
		rightButton2.setEnabled(isEnabled);
	}
}
