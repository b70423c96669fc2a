/*
 * Lets the user choose which teachers of the current circle are administrators. onCreate collects
 * teacher members other than the creator and notes which are already admins. It copies those
 * admins into selectedAdmins as the starting selection, and item clicks toggle members in and out
 * of that list. On OK the difference between the original and selected admins goes to
 * QzController.updateAdminPrivileges on the application's task executor, with a progress dialog
 * shown meanwhile.
 */
package org.alrenor.ui.qz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzMemberCompartor;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class QzAdminSetting extends BaseActivity implements AdapterView.OnItemClickListener {

	private BxApplication app;
	/**
	 * Teachers other than the circle creator, sorted; list positions index into it directly.
	 */
	private List<QzMember> teacherMembers = new ArrayList<QzMember>();
	/**
	 * Admins at screen entry, always a subset of teacherMembers; the baseline for working out
	 * changes on OK.
	 */
	private List<QzMember> adminMembers = new ArrayList<QzMember>();
	/**
	 * The current selection, starting as a copy of adminMembers; contains and remove rely on
	 * QzMember.equals.
	 */
	public List<QzMember> selectedAdmins = new ArrayList<QzMember>();
	
	public QZBean qzBean;
	private ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_setting_admins);
		
		app = BxApplication.getInstance();
		imageLoader = ImageLoader.getInstance();
		
		qzBean = QzManager.getInstance().getCurrentQz();
		
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		
		List<QzMember> members = qzBean.getMembers();
		for(QzMember m : members) {
			if(m.isTeacher() && !m.getUserId().equals(qzBean.getCreatorId())) {
				teacherMembers.add(m);
				if(m.isAdmin()) {
					adminMembers.add(m);
				}
			}
		}
		// Sorting happens before the adapter is set, so adapter positions and onItemClick
		// positions both refer to the sorted order.
		Collections.sort(teacherMembers, new QzMemberCompartor());
		selectedAdmins.addAll(adminMembers);
		
		QzAdminSettingAdapter adapter = new QzAdminSettingAdapter();
		listView.setAdapter(adapter);
		
		// With no eligible teachers there is nothing to change, so the OK button is hidden.
		if(teacherMembers.isEmpty()) {
			findViewById(R.id.ok).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes teacherMembers directly, since getItem returns null; the view's tag is
		// the ViewHolder set in getView.
		QzMember member = teacherMembers.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		if(member.getUserId().equals(qzBean.getCreatorId())) {
			holder.checkBox.setChecked(false);
		} else {
			if(selectedAdmins.contains(member)) {
				holder.checkBox.setChecked(false);
				selectedAdmins.remove(member);
			} else {
				holder.checkBox.setChecked(true);
				selectedAdmins.add(member);
			}
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
			
			break;
		case R.id.ok:
			final List<QzMember> removedAdmins = new ArrayList<QzMember>();
			final List<QzMember> addedAdmins = new ArrayList<QzMember>();
			// Example: original admins A and B with selection B and C gives added C and removed A.
			// If nothing changed, both lists are empty and the request is still sent.
			for(QzMember m : selectedAdmins) {
				if(!adminMembers.contains(m)) {//新的管理员中不在现在的管理员中，则是新增的
					addedAdmins.add(m);
				}
			}
			for(QzMember m : adminMembers) {
				if(!selectedAdmins.contains(m)) {//现在管理员中不在新的管理员中，则是要移除的
					removedAdmins.add(m);
				}
			}
			final BXProgressDialog dialog = createProgressBar(this, getString(R.string.settingPrivilege));
			dialog.show();
			// The update runs off the UI thread, and the progress dialog is handed to the
			// controller along with both lists.
			app.runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					QzController.updateAdminPrivileges(QzAdminSetting.this, dialog, qzBean.getCircleId(), removedAdmins, addedAdmins);
				}
			});
			
			break;
		}
	}
	
	class QzAdminSettingAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return teacherMembers == null ? 0 : teacherMembers.size();
		}
		@Override
		public Object getItem(int position){
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(QzAdminSetting.this).inflate(R.layout.qz_admin_setting_item, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			QzMember member = teacherMembers.get(position);
			holder.nameView.setText(member.getName());
			imageLoader.displayImage(member.getAvatarUrlPre(), holder.avatar);
			if(member.getUserId().equals(qzBean.getCreatorId())) {
				holder.checkBox.setChecked(false);
			} else {
				// The check state comes from selectedAdmins rather than from the row, so recycled
				// rows show the right state.
				holder.checkBox.setChecked(selectedAdmins.contains(member));
			}
			
			return convertView;
		}
	}
	
	class ViewHolder {
		ImageView avatar;
		TextView nameView;
		CheckBox checkBox;
	}
}
