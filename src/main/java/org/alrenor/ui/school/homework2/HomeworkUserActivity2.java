/*
 * Shows the class's users in a letter-indexed list and returns the first user tapped, by full name
 * and id. onCreate reads the class and a request role from the intent and hides the select-all row
 * and the row checkboxes; loadUsers then fetches, sorts and copies the users into the list the
 * adapter was built with. A row tap updates the adapter's checked ids, sets result 916 with that
 * user's extras and finishes, so one choice comes back; back finishes with no result.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClassUser;
import org.alrenor.model.ClazzBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.GroupListView;
import org.alrenor.ui.common.SideBar;
import org.alrenor.utils.Pinyin4jUtil;

public class HomeworkUserActivity2 extends BaseActivity implements
		View.OnClickListener {

	private Context context;
	private LinearLayout goback;// 返回
	private TextView title;// Title
	private TextView right_cancel;// 确定

	private CheckBox cb_allUser;// 全选按钮
	private LinearLayout llo_all_user;// 全选布局
	private GroupListView contact_GroupListView;//用户列表
	private SideBar sideBar; // 导航
	private WindowManager windowManager;

	/**
	 * Holds the checked-id collection that the row tap edits.
	 */
	private ClassUserAdapter userAdapter;

	private ClazzBean clazz;
	private BXProgressDialog progressDialog;
	// 加载索引的popupwindow
	private TextView overlay;
	// 保存要显示的用户信息
	private List<ClassUser> users = new ArrayList<ClassUser>();;
	// 保存已经选择的用户ids
	private List<String> checkedUserIds = new ArrayList<String>();;
	// 加载的角色
	private String roleInClazz = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_user);

		// Must be present, since loadUsers reads its clazz id for the request.
		clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
		checkedUserIds.clear();
		roleInClazz = getIntent().getStringExtra("roleInClazz");
		findViews();
		initViews();
		initListeners();

		loadUsers();
	}

	private void findViews() {
		context = this;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		goback = (LinearLayout) findViewById(R.id.goback);
		title = (TextView) findViewById(R.id.title);
		right_cancel = (TextView) findViewById(R.id.right_cancel);

		llo_all_user = (LinearLayout) findViewById(R.id.llo_homework_user_all);
		// With the select-all row gone, a row tap is the only way to choose a user.
		llo_all_user.setVisibility(View.GONE);
		cb_allUser = (CheckBox) findViewById(R.id.checkBox_alluser);
		contact_GroupListView = (GroupListView) findViewById(R.id.homework_user_group_list);
		sideBar = (SideBar) findViewById(R.id.homework_sideBar);
		initOverlay();
	}

	/**
	 * Adds a non-focusable, non-touchable letter overlay straight to the window so it floats over
	 * the list without taking touches, then hands it to the SideBar.
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(context).inflate(
				R.layout.groupindex_popview, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(overlay, lp);
		sideBar.setTextView(overlay);
	}

	private void initViews() {
		title.setText(R.string.homework_select_student);
		title.setTextSize(18);
		right_cancel.setText(R.string.sure);
		right_cancel.setVisibility(View.VISIBLE);

		userAdapter = new ClassUserAdapter(this, users);
		// Checkboxes are hidden, yet the adapter still keeps checked ids, which the row tap
		// updates before finishing.
		userAdapter.setCheckBoxVisibility(View.GONE);
		contact_GroupListView.setAdapter(userAdapter);
		contact_GroupListView.setGroupTitleView(this, R.layout.groupindex_title,
				R.id.contactitem_catalog);
	}

	private void initListeners() {
		goback.setOnClickListener(this);
		right_cancel.setOnClickListener(this);
		contact_GroupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ClassUser user = (ClassUser) parent
								.getItemAtPosition(position);
						final ClassUserAdapter.ViewHolder viewHolder = (ClassUserAdapter.ViewHolder) view
								.getTag();
						// The checked state flips as usual, but the screen finishes right after,
						// so the extras name the tapped user whether it was just checked or
						// unchecked.
						if (viewHolder.checkBox.isChecked()) {
							viewHolder.checkBox.setChecked(false);
							userAdapter.getCheckedUserIds().remove(
									user.getUserId());
						} else {
							viewHolder.checkBox.setChecked(true);
							userAdapter.getCheckedUserIds().add(user.getUserId());
						}
						// Only fullName and userId go back, under result code 916.
						Intent intent = new Intent();
						intent.putExtra("fullName",user.getFullName());
						intent.putExtra("userId", user.getUserId());
						setResult(916,intent);
						finish();
					}
				});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				if (userAdapter != null) {
					// The first character picks a section; -1 means none starts with it and the
					// list is not moved.
					int position = userAdapter.getPositionForSection(s
							.charAt(0));
					if (position != -1) {
						contact_GroupListView.setSelection(position);
					}
				}
			}
		});

		// 全选/取消全选
		llo_all_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds or removes each loaded user's id, redrawing after every one.
				if (cb_allUser.isChecked()) {
					cb_allUser.setChecked(false);
					for (ClassUser user : users) {
						userAdapter.getCheckedUserIds().remove(
								user.getUserId());
						userAdapter.notifyDataSetChanged();
					}
				} else {
					cb_allUser.setChecked(true);
					for (ClassUser user : users) {
						userAdapter.getCheckedUserIds().add(user.getUserId());
						userAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Requests the class's users with roleInClazz as a parameter; every user in the response is
	 * kept, and both callbacks cancel the dialog first.
	 */
	private void loadUsers() {
		progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		RequestParams params = new RequestParams();
		params.put("roleInClazz", roleInClazz);
		AsyncHttpHelper.getClassUsers(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] header, String arg1) {
				super.onSuccess(arg0, header, arg1);
				progressDialog.cancel();
				// 名单数据
				List<ClassUser> users2 = new Gson().fromJson(arg1,
						new TypeToken<List<ClassUser>>() {
						}.getType());

				// A null or empty response clears the shown list and returns before the pinyin and
				// sort steps.
				if (users2 == null || users2.size() == 0) {
					users.clear();
					userAdapter.notifyDataSetChanged();
					return;
				}

				users.clear();
				for (ClassUser user : users2) {
					// Pinyin of each full name is set before Collections.sort applies ClassUser's
					// natural ordering.
					user.setPinyin(Pinyin4jUtil.getPinyin(user.getFullName()));
				}
				Collections.sort(users2);
				users.addAll(users2);
				// 设置已经选中的用户
				if (null != checkedUserIds && checkedUserIds.size() > 0) {
					userAdapter.getCheckedUserIds().addAll(checkedUserIds);
				}
				userAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int arg0, Header[] header, String arg1,
					Throwable arg2) {
				super.onFailure(arg0, header, arg1, arg2);
				progressDialog.cancel();
				showErrorToast(arg1);
			}
		}, params, clazz.getClazzId());
	}

	/**
	 * Only back is handled here; a choice is returned from the row tap, not from a click.
	 */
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


}
