/*
 * Lets the user pick members of the circle linked to a chat group and invite them into that group.
 * onCreate binds the views and calls loadMembers. On a background task, loadMembers finds the
 * circle and collects the group's current members and the circle's members. Back on the UI thread
 * it splits the circle members into teachers and others and gives each list its own adapter. Both
 * adapters share this activity's existedMembers and choosedMembers lists, so clicks handled in
 * onItemClick and the rows the adapters draw see the same selection. After a confirmation dialog,
 * the ok button hands choosedMembers to QzController on a background task.
 */
package org.alrenor.ui.qz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzMemberCompartor;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;

public class InviteQzMemberToQzMuc extends BaseActivity implements AdapterView.OnItemClickListener{		
	private IMMUCBean mucBean;	// 马上讨论组信息
	private BxApplication app;
	
    private View choosedTeacherView;
    private View choosedOtherView;
	private TextView teacherCntTv;
    private TextView otherCntTv;
	private ListView teacherListView; 
    private ListView otherListView;
	private List<QzMember> qzMembers = new ArrayList<QzMember>();		// 群的全部成员
	/**
	 * Only onItemClick changes this list; both adapters hold it by reference and the ok button
	 * sends it as it is.
	 */
	private List<QzMember> choosedMembers = new ArrayList<QzMember>();		// 选择要加入马上讨论组的群成员
	private List<QzMember> teachers = new ArrayList<QzMember>();		// 群成员中的教师列表
	private List<QzMember> others = new ArrayList<QzMember>();		// 群成员中的其他成员列表
	private List<QzMember> existedMembers = new ArrayList<QzMember>();		// 马上讨论组现有成员列表
	private InviteQzMemberToQzMucAdapter teacherAdapter;
    private InviteQzMemberToQzMucAdapter otherAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_qz_member_to_qzmuc);
		app = BxApplication.getInstance();
		// Read from the "mucBean" extra; when it is absent loadMembers does nothing, so the lists
		// stay empty and the sections are never made visible.
		mucBean = (IMMUCBean)getIntent().getSerializableExtra("mucBean");
        choosedTeacherView = findViewById(R.id.choosedTeacherView);
        choosedOtherView = findViewById(R.id.choosedOtherView);
		otherListView = (ListView)findViewById(R.id.choosedOtherGv);
		teacherListView = (ListView)findViewById(R.id.choosedTeacherGv);
        otherCntTv = (TextView) findViewById(R.id.otherCntTv);
        teacherCntTv = (TextView) findViewById(R.id.teacherCntTv);
        loadMembers();
		otherListView.setOnItemClickListener(this);
		teacherListView.setOnItemClickListener(this);
	}	
	
	private void loadMembers() {
		// 获取马上讨论组现有成员和群成员
		app.runOnTaskExecutor(new Runnable(){
			@Override
			public void run() {
				if(mucBean != null) {
					// Maps the chat group id to its circle id; with no circle id, or no local
					// circle for it, nothing is loaded.
					String circleId = app.getSingletonManager().qzMucsRelationTable.findCircleIdByGroupId(mucBean.getId());
					if(!TextUtils.isEmpty(circleId)) {
						QZBean qzBean = QzManager.getInstance().getQzById(circleId);
						if(qzBean != null) {
					 		Set<String> existedJids = mucBean.getMemberJids();
					 		
					 		BxIMManager mBxIMManager = BxIMManager.getInstance();
					 		// When the bean carries no member jids they are read from mucRoomTable
					 		// and, if non-empty, stored back on the bean and cached in BxIMManager
					 		// so later reads skip the table.
					 		if(null == existedJids) {
					 			IMMucRoomTable mIMMucRoomTable = app.getSingletonManager().mucRoomTable;
					 			existedJids = mIMMucRoomTable.getMemberJids(mucBean.getId());
					 			if(null != existedJids && !existedJids.isEmpty()) {
									mucBean.setMemberJids(existedJids);
									BxIMManager.getInstance().cacheRoom(mucBean);
					 			}
					 		}
					 		
					 		if(null != existedJids) {
						 		for(String singleId : existedJids) {
						 			IMFriendBean singleFriend = mBxIMManager.getFriendBean(singleId);
						 			// Each jid is wrapped as a QzMember built from the friend bean
						 			// that BxIMManager returns for it.
						 			existedMembers.add(new QzMember(singleFriend));
						 		}
					 		}
					 		
					 		// The owner goes to the front of existedMembers, so the owner's row
					 		// also hides its checkbox and ignores clicks.
					 		if(null != mucBean.getOwnerId()) {
					 			IMFriendBean owner = mBxIMManager.getFriendBean(mucBean.getOwnerId());
					 			if(owner != null)
					 				existedMembers.add(0, new QzMember(owner));
					 		}
					 		
					 		// A circle with no cached members is synced first; if it still has
					 		// none, qzMembers stays empty and the UI step below does nothing.
					 		if(qzBean.getMembers() == null || qzBean.getMembers().isEmpty())
					 			qzBean = QzController.syncQzMembers(qzBean);
					 		
					 		if(qzBean.getMembers() != null && !qzBean.getMembers().isEmpty())
					 			qzMembers.addAll(qzBean.getMembers());					 		
					 		
							// Splitting, sorting and adapter binding run on the UI thread because
							// they touch views.
							runOnUiThread(new Runnable(){
		    					public void run() {
		    						if(!qzMembers.isEmpty()) {
		    							// The split lists are cleared first so a repeated pass
		    							// does not double entries; adapters are created only once
		    							// because they keep these same list objects.
		    							teachers.clear();
		    				    		others.clear();
		    				    		for(QzMember bc : qzMembers) {
		    				    			if(bc.isTeacher()) 
		    				    				teachers.add(bc);
		    				    			else
		    				    				others.add(bc);
		    				    		}
		    				    		
		    				    		// Teachers are ordered by QzMemberCompartor, others by
		    				    		// QzMember's natural ordering.
		    				    		Collections.sort(teachers, new QzMemberCompartor());
		    				    		Collections.sort(others);		    										    					    		
		    				    		if(null == teacherAdapter) {
		        							teacherAdapter = new InviteQzMemberToQzMucAdapter(teachers, InviteQzMemberToQzMuc.this, existedMembers, choosedMembers);
		        		        			teacherListView.setAdapter(teacherAdapter);
		    				    		}
		    				    		if(null == otherAdapter) {
		        							otherAdapter = new InviteQzMemberToQzMucAdapter(others, InviteQzMemberToQzMuc.this, existedMembers, choosedMembers);
		        		        			otherListView.setAdapter(otherAdapter);
		    				    		}	    				    	   				    		
		    				    		
		    		        			// A header shows the count in parentheses only when its
		    		        			// section has members, e.g. three teachers give the
		    		        			// teacher label followed by (3).
		    		        			if(!teachers.isEmpty())
		    								teacherCntTv.setText(getString(R.string.choosedTeacher)+"("+teachers.size()+")");
		    		        			else
		    		        				teacherCntTv.setText(getString(R.string.choosedTeacher));
		    		        			
		    		        			if(!others.isEmpty())
		    		        				otherCntTv.setText(getString(R.string.choosedOther)+"("+others.size()+")");
		    		        			else
		    		        				otherCntTv.setText(getString(R.string.choosedOther));
	    		        				
		    		        			choosedTeacherView.setVisibility(View.VISIBLE);
		    		        			choosedOtherView.setVisibility(View.VISIBLE);
		    						}
		    					}
							});
						}
					}
				}
			}
		});
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.ok: {
				// With nothing selected a toast is shown and nothing is sent; otherwise the invite
				// waits for the user to confirm, and cancel just closes the dialog.
				if(choosedMembers.isEmpty()) {
					showToast(R.string.plsChooseDeleteMember);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(InviteQzMemberToQzMuc.this);
					builder.setTitle(R.string.warn);
					builder.setMessage(String.format(getString(R.string.inviteQzMemberToQzMucWarn)));
					builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							final BXProgressDialog dia = createProgressBar(InviteQzMemberToQzMuc.this, getString(R.string.invitingQzMemberToQzMuc));
							dia.show();
							// The invite runs on the task executor; the progress dialog is handed
							// to QzController.inviteMembersToMuc and is not dismissed in this
							// class.
							app.runOnTaskExecutor(new Runnable(){
								@Override
								public void run() {
									QzController.inviteMembersToMuc(InviteQzMemberToQzMuc.this, mucBean, choosedMembers, dia);
								}
							});
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        InviteQzMemberToQzMucAdapter.ViewHolder holder;
        QzMember bean;
        if(parent.getId() == R.id.choosedOtherGv ) {
			if(otherAdapter != null && otherAdapter.getMembers() != null && !otherAdapter.getMembers().isEmpty()) {
				List<QzMember> members = otherAdapter.getMembers();
				bean = members.get(position);
				
				// Current group members and the current user cannot be selected, which matches the
				// rows where the adapter hides the checkbox.
				if(existedMembers.contains(bean) || app.isCurrentUserId(bean.getUserId()))
					return;
				
				// The row's ViewHolder comes from the tag set in the adapter's getView, and its
				// checkbox is updated directly, so the row changes without a rebind.
				holder = (InviteQzMemberToQzMucAdapter.ViewHolder) view.getTag();
				// Toggle: a chosen member is unchecked and removed, an unchosen one is added and
				// checked; contains and remove rely on QzMember equality.
				if (choosedMembers.contains(bean)) {
					holder.checkBox.setChecked(false);
					choosedMembers.remove(bean);
				} else {
					choosedMembers.add(bean);
					holder.checkBox.setChecked(true);
				}
			}
        }
		if(parent.getId() == R.id.choosedTeacherGv) {
			if(teacherAdapter != null && teacherAdapter.getMembers() != null && !teacherAdapter.getMembers().isEmpty()) {
				List<QzMember> members = teacherAdapter.getMembers();
				bean = members.get(position);
				
				if(existedMembers.contains(bean) || app.isCurrentUserId(bean.getUserId()))
					return;
				
				holder = (InviteQzMemberToQzMucAdapter.ViewHolder) view.getTag();
				if (choosedMembers.contains(bean)) {
					holder.checkBox.setChecked(false);
					choosedMembers.remove(bean);
				} else {
					choosedMembers.add(bean);
					holder.checkBox.setChecked(true);
				}
			}
		}
	}
}
