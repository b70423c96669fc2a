/*
 * Leaves or tears down a group chat and clears its local history, using the shared message, room
 * and recent-message tables. quitOrDestroyMuc chooses by role. An owner with remaining members
 * picks a successor from a dialog, and ownership is transferred before leaving. An owner with no
 * members destroys the room, and anyone else simply quits. Each result branch cancels the passed
 * progress dialog on the UI thread. Each success also deletes the local room row and finishes the
 * activity with RESULT_OK.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.database.IMRecentMessageTable;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppMuc;

public class IMMucController {


	private IMMucMessageTable mucMessageTable;
	private IMMucRoomTable mucRoomTable;
	private IMRecentMessageTable recentMessageTable;


	public IMMucController(){
		mucMessageTable=BxApplication.getInstance().getSingletonManager().mucMessageTable;
		mucRoomTable=BxApplication.getInstance().getSingletonManager().mucRoomTable;
		recentMessageTable=BxApplication.getInstance().getSingletonManager().recentMessageTable;
	}

	public void quitOrDestroyMuc( final Activity cxt, final  BXProgressDialog dialog, final IMMUCBean room, final List<IMFriendBean> members){


		try {
			if(BxIMManager.getInstance().isOwner(room)){
				// A null members list throws here and lands in the catch, which shows the generic
				// error toast.
				if(members.size()>0){

					// Names are copied in list order, so the chooser's which index maps straight
					// back to members.get(which).
					final String[] names=new String[members.size()];                            
					for (int i = 0; i < names.length; i++) {
						names[i]=members.get(i).getName();                                
					}

					cxt.runOnUiThread(new Runnable() {
						public void run() {
							// The progress dialog is dismissed while the chooser is open and shown
							// again once a successor is picked.
							dialog.dismiss();
							AlertDialog.Builder builder= new  AlertDialog.Builder(cxt);
							builder.setTitle(R.string.grantAnotherOwner);
							builder.setItems(names ,new DialogInterface.OnClickListener() {
								// dialog1 is the chooser, while dialog is still the progress
								// dialog reused below.
								public void onClick(DialogInterface dialog1, final int which) {
									dialog1.cancel();
									dialog.show();
									// The transfer runs on the app's task executor, away from the
									// UI thread where this click arrives.
									BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
										public void run() {

											IMFriendBean  newOwner=members.get(which);
											String tipTxt=String.format(cxt.getString(R.string.ownerGrantAnotherOwner), BxApplication.getInstance().userInfo.getData().getBxc_user().getName(),newOwner.getName());
											// The tip text names the current user and the chosen
											// successor. Both the new owner's id and the room's
											// present owner id are passed.
											boolean result=XmppMuc.getInstance().transferOwnershipAndQuit(room, newOwner.getUserId(), tipTxt, room.getOwnerId());
											if(result){
												// The local row is removed only after the server
												// step succeeds; on failure the room stays in the
												// table and only an error toast is shown.
												mucRoomTable.deleteRoom(room, true);

												cxt.runOnUiThread(new Runnable() {
													public void run() {
														//实际退出
														dialog.cancel();

														Toast.makeText(cxt, cxt.getString(R.string.quitRoomSucc), Toast.LENGTH_SHORT).show();

														cxt.setResult(Activity.RESULT_OK);
														cxt.finish();
													}
												});
											}else{
												cxt.runOnUiThread(new Runnable() {
													public void run() {
														dialog.cancel();
														Toast.makeText(cxt, cxt.getString(R.string.quitRoomErr), Toast.LENGTH_SHORT).show();
													}
												});
											}

										}
									});

								}
							});
							AlertDialog mAlertDialog=builder.create();
							mAlertDialog.show();
						}
					});

				}else{
					//没有成员了，解散房间
					boolean result= XmppMuc.getInstance().destroyRoom(room);
					if(result){
						mucRoomTable.deleteRoom(room, true);
						cxt.runOnUiThread(new Runnable() {
							public void run() {
								dialog.cancel();
								Toast.makeText(cxt, cxt.getString(R.string.destroyRoomSucc), Toast.LENGTH_SHORT).show();
								cxt.setResult(Activity.RESULT_OK);
								cxt.finish();
							}
						});
					}else{
						cxt.runOnUiThread(new Runnable() {
							public void run() {
								dialog.cancel();
								Toast.makeText(cxt, cxt.getString(R.string.destroyRoomErr), Toast.LENGTH_SHORT).show();                                        
							}
						});
					}
				}

			}else{
				// Non-owners leave through quitRoom, followed by the same delete-then-finish steps
				// on success.
				boolean result= XmppMuc.getInstance().quitRoom(room);
				if(result){
					mucRoomTable.deleteRoom(room, true);
					cxt.runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
							Toast.makeText(cxt, cxt.getString(R.string.quitRoomSucc), Toast.LENGTH_SHORT).show();
							cxt.setResult(Activity.RESULT_OK);
							cxt.finish();
						}
					});
				}else{
					cxt.runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
							Toast.makeText(cxt, cxt.getString(R.string.quitRoomErr), Toast.LENGTH_SHORT).show();                                    
						}
					});
				}
			}
		} catch (Exception e) {
			cxt.runOnUiThread(new Runnable() {
				public void run() {
					dialog.cancel();
					Toast.makeText(cxt, cxt.getString(R.string.err), Toast.LENGTH_SHORT).show();
				}
			});
			LogUtils4Exception.logException(getClass().getName(), e);
		}

	}


	/**
	 * Deletes the room's stored messages and its recent-chat entry by room id on the calling
	 * thread, then finishes with RESULT_FIRST_USER. The room row and its membership are left
	 * untouched.
	 */
	public void clearMucHistory(final Activity cxt,final BXProgressDialog dialog, final IMMUCBean mucBean){
		LogUtils.debug("群详情主动清空", "清空聊天记录");
		mucMessageTable.deleteSessionMessages(mucBean.getId());
		recentMessageTable.deleteRecentMessage(mucBean.getId());
		cxt.runOnUiThread(new Runnable() {
			public void run() {
				dialog.cancel();
				cxt.setResult(Activity.RESULT_FIRST_USER);
				cxt.finish();
			}
		});
	}
}
