/*
 * Lets the user tick several class members in a letter-indexed list and returns their ids as one
 * comma-separated string. onCreate reads the class, earlier choices, a request role and an
 * optional role filter from the intent, wires the views, then calls loadUsers. The response is
 * filtered by role, given pinyin, sorted and copied into users, the list the adapter was built
 * with, and the earlier ids are added to the adapter's checked collection. Row taps and the
 * select-all row edit that collection, and the confirm view turns it into the result.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Arrays;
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

public class HomeworkUserActivity extends BaseActivity implements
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

	private ClassUserAdapter userAdapter;

	/**
	 * Must be present in the "bean" extra, since loadUsers reads its clazz id for the request.
	 */
	private ClazzBean clazz;
	private BXProgressDialog progressDialog;
	// 加载索引的popupwindow
	private TextView overlay;
	// 保存要显示的用户信息
	private List<ClassUser> users = new ArrayList<ClassUser>();;
	// 保存已经选择的用户ids
	private List<String> checkedUserIds = new ArrayList<String>();;
	// 上一个页面已经选择的用户id
	private String toUserIds;
	// 加载的角色
	private String roleInClazz = "";
	// 过滤返回角色
	private String[] filterRoleInClazz;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_user);

		clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
		toUserIds = getIntent().getStringExtra("toUserIds");
		checkedUserIds.clear();
		if (!TextUtils.isEmpty(toUserIds)) {
			// A comma list such as "3,8" seeds two ids; a missing or empty extra leaves nothing
			// pre-checked.
			checkedUserIds.addAll(Arrays.asList(toUserIds.split(",")));
		}
		roleInClazz = getIntent().getStringExtra("roleInClazz");
		// Null keeps every returned user; otherwise a user is kept when its role equals an entry
		// in this array.
		filterRoleInClazz = getIntent().getStringArrayExtra("filterRoleInClazz");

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
		cb_allUser = (CheckBox) findViewById(R.id.checkBox_alluser);
		contact_GroupListView = (GroupListView) findViewById(R.id.homework_user_group_list);
		sideBar = (SideBar) findViewById(R.id.homework_sideBar);
		initOverlay();
	}

	/**
	 * The overlay is added straight to the window as a non-focusable, non-touchable view, so it
	 * can float over the list without taking touches; it starts invisible and is handed to the
	 * SideBar.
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

		// users is later cleared and refilled in place, then notifyDataSetChanged is called,
		// rather than a new list being passed to the adapter.
		userAdapter = new ClassUserAdapter(this, users);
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
						// The row's own checkbox gives the current state: a checked row is
						// unchecked and its id removed from the adapter's collection, otherwise it
						// is checked and its id added.
						if (viewHolder.checkBox.isChecked()) {
							viewHolder.checkBox.setChecked(false);
							userAdapter.getCheckedUserIds().remove(
									user.getUserId());
						} else {
							viewHolder.checkBox.setChecked(true);
							userAdapter.getCheckedUserIds().add(user.getUserId());
						}
					}
				});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				if (userAdapter != null) {
					// Only the first character of the touched letter is looked up; -1 means no
					// section starts there, so the list stays where it is.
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
				// Flips the header checkbox and adds or removes the id of each loaded user, then
				// redraws the list once after the loop.
				if (cb_allUser.isChecked()) {
					cb_allUser.setChecked(false);
					for (ClassUser user : users) {
						userAdapter.getCheckedUserIds().remove(
								user.getUserId());
					}
					userAdapter.notifyDataSetChanged();
				} else {
					cb_allUser.setChecked(true);
					for (ClassUser user : users) {
						userAdapter.getCheckedUserIds().add(user.getUserId());
					}
					userAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The dialog cannot be dismissed by touching outside it; both callbacks cancel it before doing
	 * anything else.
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
				List<ClassUser> tmpUsers = new Gson().fromJson(arg1,
						new TypeToken<List<ClassUser>>() {
						}.getType());
				// With a filter, each user is tested against every entry: filter {"a","b"} and
				// roles a, c, b keep the first and third users. Each user's role must be non-null
				// whenever a filter is given, because equals is called on it.
				List<ClassUser> filterUsers = new ArrayList<ClassUser>();
				// 根据角色过滤
				if (null == filterRoleInClazz) {
					if (null != tmpUsers) {
						filterUsers.addAll(tmpUsers);
					}
				} else {
					if (null != tmpUsers && tmpUsers.size() > 0) {
						for (ClassUser user : tmpUsers) {
							for (int i = 0; i < filterRoleInClazz.length; i++) {
								if (user.getRoleInClazz().equals(
										filterRoleInClazz[i])) {
									filterUsers.add(user);
								}
							}
						}
					}
				}
				// No users left after filtering empties the shown list and skips the pinyin, sort
				// and pre-check steps.
				if (filterUsers == null || filterUsers.size() == 0) {
					users.clear();
					userAdapter.notifyDataSetChanged();
					return;
				}

				users.clear();
				for (ClassUser user : filterUsers) {
					// Pinyin of the full name is filled in before Collections.sort orders the
					// users by ClassUser's natural ordering.
					user.setPinyin(Pinyin4jUtil.getPinyin(user.getFullName()));
				}
				Collections.sort(filterUsers);
				users.addAll(filterUsers);
				// 设置已经选中的用户
				if (null != checkedUserIds && checkedUserIds.size() > 0) {
					// Earlier ids are added only once users exist, just before the redraw below.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:// 选择完成
			submitResult();
			break;
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 拼接选择的 userid
	 */
	private String buildUserIds() {
		// Each checked id gets a trailing comma and the last one is cut: ids 7 and 9 build "7,9,"
		// and return "7,9"; with nothing checked the builder holds no comma and is returned as it
		// is.
		StringBuilder userId = new StringBuilder();
		for (String id : userAdapter.getCheckedUserIds()) {
			userId.append(id).append(",");
		}

		// 通过上述的拼接，现在的userId中的最后一项会多一个逗号,故，拼接好后，需要把佣人后的一个“，”去掉。
		// 先判断收件人中是否包括逗号，如果包括就去掉最后一个字符，不包括就还用原来的字符串。
		String ped = "";
		ped = userId.toString().contains(",") ? userId.toString().substring(0,
				userId.length() - 1) : userId.toString();

		return ped;
	}

	/**
	 * 返回选中的值
	 */
	private void submitResult() {
		// Returns the joined ids and the checked-collection size as userCount with result code
		// 916, then closes; back finishes without calling setResult.
		Intent intent = new Intent();
		intent.putExtra("toUserIds", buildUserIds());
		intent.putExtra("userCount", userAdapter.getCheckedUserIds().size());
		setResult(916, intent);
		finish();
	}
}
