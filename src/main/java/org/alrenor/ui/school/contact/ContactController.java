/*
 * Fetches contact data from the server, stores it through ContactDBController, and refreshes a
 * contact tab on the UI thread. It also sends XMPP subscription requests to the contacts chosen in
 * ContactChooseHelper, and opens a chat with a given user. Each reply is a JSON object whose
 * boolean "status" picks the path: true reads "data", false hands the whole object to
 * ErrorMessageManager. The load methods and sendFriendRequests use the net controller's return
 * value directly and post every view change with runOnUiThread, while openChatWithUser moves its
 * own lookup onto the application's task executor. Toasts are shown through bxApp.showToast from
 * whatever thread is running.
 */
package org.alrenor.ui.school.contact;

import org.alrenor.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BaseUserController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.BaseUserTable;
import org.alrenor.database.ContactDBController;
import org.alrenor.database.IMFriendTable;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppBuddies;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactController {

    /**
     * Requests the full contact list, saves its "teacher" object and its "clazz" array, and on
     * success clears the contact unread count and shows the departments. Nothing runs when the tab
     * is null or its activity is missing or finishing. Every path that does not reach
     * showDepartments, whether a failed save, a false status or an exception, calls
     * notifyDataReady.
     */
    public void loadTeacherContacts(final BxApplication bxApp, final TabTeacherContact context, final ContactDBController dc) {
        if (context != null) {
            Activity cxt = context.activity;
            if (cxt != null && !cxt.isFinishing()) {
                boolean isSuccess = false;
                try {
                    bxApp.showToast(R.string.tip_getting_data);

                    // The adapter URL comes from the logged-in user's data, so it is read on every
                    // call, and the contact request is built from it.
                    String url = bxApp.userInfo.getData().getBxc_user().getUrl_adapter();

                    String strResult = bxApp.getControllerNet().getContacts(cxt, url);

                    JSONObject jso = new JSONObject(strResult);
                    boolean status = jso.getBoolean("status");
                    if (status) {
                        JSONObject data = jso.getJSONObject("data");

                        // Either section may be absent; a missing key leaves its flag false. The
                        // load counts as a success if at least one save returns true. For example,
                        // a saved "teacher" with no "clazz" key gives true || false, so isSuccess
                        // is true.
                        boolean teacherResult = false;
                        if (data.has("teacher")) {
                            JSONObject teacher = data.getJSONObject("teacher");
                            teacherResult = dc.saveTeacherData(teacher);
                        }

                        boolean clazzResult = false;
                        if (data.has("clazz")) {
                            JSONArray clazz = data.getJSONArray("clazz");
                            clazzResult = dc.saveClassList(clazz);
                        }

                        if (teacherResult || clazzResult) {
                            isSuccess = true;
                        }
                        LogUtils.verbose("插入通讯录", "isSuccess=" + isSuccess);
                        if (isSuccess) {
                            //更新未读数
                            UnreadManager.getInstance().setUnreadCount(cxt, "UNREAD_FLAG_CONTACT", 0);
                            // showDepartments is posted to the UI thread because it rebuilds the
                            // tab's views. The unread reset runs first, on the calling thread.
                            context.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    context.showDepartments();
                                }
                            });
                        } else {
                            bxApp.showToast(R.string.update_fail);
                            context.notifyDataReady();
                        }
                    } else {
                        // notifyDataReady is called before the error dialog, so the tab stops
                        // waiting even if showing the dialog throws.
                        context.notifyDataReady();
                        ErrorMessageManager.handleErrorWithDialog(cxt, jso);
                    }
                } catch (Exception e) {
                    context.notifyDataReady();
                    LogUtils4Exception.logException(getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Runs the same request and the same teacher and class saves as loadTeacherContacts. A
     * successful save does not reset the unread count. Instead of showing departments, it reloads
     * the student tab from the database. Failure handling matches the teacher load.
     */
    public void loadStudentContacts(final BxApplication bxApp, final TabStudentContact context, final ContactDBController dc) {
        if (context != null) {
            Activity cxt = context.activity;
            if (cxt != null && !cxt.isFinishing()) {
                boolean isSuccess = false;
                try {
                    bxApp.showToast(R.string.tip_getting_data);

                    String url = bxApp.userInfo.getData().getBxc_user().getUrl_adapter();
                    String strResult = bxApp.getControllerNet().getContacts(cxt, url);

                    JSONObject jso = new JSONObject(strResult);
                    boolean status = jso.getBoolean("status");
                    if (status) {
                        JSONObject data = jso.getJSONObject("data");

                        boolean teacherResult = false;
                        if (data.has("teacher")) {
                            JSONObject teacher = data.getJSONObject("teacher");
                            teacherResult = dc.saveTeacherData(teacher);
                        }

                        boolean clazzResult = false;
                        if (data.has("clazz")) {
                            JSONArray clazz = data.getJSONArray("clazz");
                            clazzResult = dc.saveClassList(clazz);
                        }

                        // At least one of the two saves must succeed. If both sections are missing
                        // or both saves return false, the update_fail toast is shown.
                        if (teacherResult || clazzResult) {
                            isSuccess = true;
                        }
                        LogUtils.verbose("插入通讯录", "isSuccess=" + isSuccess);
                        if (isSuccess) {
                            context.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cached class list is cleared before loadContacts, so
                                    // the reload reads the newly saved rows rather than the old
                                    // list.
                                    context.classes = null;
                                    context.loadContacts();
                                }
                            });
                        } else {
                            bxApp.showToast(R.string.update_fail);
                            context.notifyDataReady();
                        }
                    } else {
                        context.notifyDataReady();
                        ErrorMessageManager.handleErrorWithDialog(cxt, jso);
                    }
                } catch (Exception e) {
                    context.notifyDataReady();
                    LogUtils4Exception.logException(getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Fetches a single class by orgId and saves the whole "data" object with saveClassData. On
     * success it shows that class's students. orgId is passed to the request and to showStudents
     * without any check. Here the activity check sits inside the try, and the catch calls
     * notifyDataReady the same way the full loads do.
     */
    public void loadOneClassContacts(final BxApplication bxApp, final TabStudentContact context, final String orgId, final ContactDBController dc) {
        if (context != null) {
            try {
                Activity cxt = context.activity;
                if (cxt != null && !cxt.isFinishing()) {
                    bxApp.showToast(R.string.tip_getting_data);
                    String url = bxApp.userInfo.getData().getBxc_user().getUrl_adapter();

                    String strResult = bxApp.getControllerNet().getClassContacts(cxt, orgId, url);

                    JSONObject jso = new JSONObject(strResult);
                    boolean status = jso.getBoolean("status");
                    if (status) {
                        //更新数据.
                        boolean isSuccess = dc.saveClassData(jso.getJSONObject("data"));

                        LogUtils.verbose(ContactController.class.getSimpleName(), "getOneClassContactData isSuccess=" + isSuccess);
                        // A false save shows update_fail and stops the tab waiting. The student
                        // list is not redrawn, so the tab keeps its previous rows.
                        if (isSuccess) {
                            context.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    context.showStudents(orgId);
                                }
                            });
                        } else {
                            bxApp.showToast(R.string.update_fail);
                            context.notifyDataReady();
                        }
                    } else {
                        context.notifyDataReady();
                        ErrorMessageManager.handleErrorWithDialog(cxt, jso);
                    }
                }
            } catch (Exception e) {
                context.notifyDataReady();
                LogUtils4Exception.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * Turns the current contact selection into scUserIds, looks those users up on the server, then
     * sends one XMPP subscription request for each returned user. If the selection is empty, or no
     * ids can be derived from it, a toast is shown, the dialog is cancelled and the activity is
     * finished before any network call.
     */
    public void sendFriendRequests(final Activity cxt, final BXProgressDialog dialog) {
        final BxApplication bxApp = BxApplication.getInstance();
        List<BaseContact> recvs = new LinkedList<BaseContact>();

        //自动补全接收列表
        recvs.addAll(ContactChooseHelper.getInstance().collectRecvs());
        // The selection is cleared right after it is copied, before any check. Even an early
        // return or a failed request leaves nothing selected, so a retry needs a new choice.
        ContactChooseHelper.getInstance().clearAllOrgs();

        if (recvs.isEmpty()) {
            bxApp.showToast(R.string.pleaseChooseContact);
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    cxt.finish();
                }
            });
            return;
        }
        // A non-empty selection can still yield no ids, and this is reported with its own message,
        // separate from an empty selection.
        Set<String> scUserIds = BaseUserController.collectScUserIds(recvs);
        if (scUserIds.isEmpty()) {
            bxApp.showToast(R.string.choosedContactsInvalid);
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    cxt.finish();
                }
            });
            return;
        }

        // The lookup is called before the try, so an exception it throws is not caught by the
        // handler below.
        String result = bxApp.getControllerNet().getUsersByScUserIds(bxApp.getBaseContext(), scUserIds);
        try {
            JSONObject obj = new JSONObject(result);
            final boolean status = obj.getBoolean("status");
            // The progress dialog is closed once the reply is parsed. The activity is finished
            // unless the reply reports an error, so the error dialog is shown on a live screen.
            // Other results are reported only through toasts.
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    if (status) {
                        cxt.finish();
                    }
                }
            });

            if (status) {
                JSONObject jobj;
                JSONArray array = obj.getJSONArray("data");
                int len = array.length();

                //实例化Friend发送
                if (len > 0) {
                    // The flag starts true and is ANDed with every request result. The
                    // non-short-circuit &= still sends the rest after a failure. For example, with
                    // three users where the second fails, true & true & false & true is false, so
                    // the failure toast appears even though two requests went out.
                    boolean sendRequestResult = true;
                    XmppBuddies mXmppBuddies = XmppBuddies.getInstance(cxt);
                    for (int i = 0; i < len; i++) {
                        jobj = array.getJSONObject(i);
                        StringBuilder jid = new StringBuilder();
                        // The JID is the server's "userId" joined to the configured XMPP domain
                        // with "@".
                        jid.append(jobj.getString("userId")).append("@" + Constants.IM.xmppDomain);

                        sendRequestResult &= mXmppBuddies.requestSubscription(jid.toString());
                    }
                    if (sendRequestResult) {
                        bxApp.showToast(R.string.hasSentAddFriendRequest);
                    } else {
                        bxApp.showToast(R.string.sendAddFriendRequestFail);
                    }
                } else {
                    // A true status with an empty "data" array sends nothing, and the activity has
                    // already been told to finish by the runnable posted above.
                    bxApp.showToast(R.string.noUserId);
                }
            } else {
                ErrorMessageManager.handleErrorWithDialog(cxt, obj);
            }
        } catch (Throwable e) {//其它一切异常归到后台
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    cxt.finish();
                }
            });
            LogUtils4Exception.logException(getClass().getName(), e);
            bxApp.showToast(R.string.getDataErr);
        }
    }

    /**
     * 打开与该用户的聊天窗口，若原来非好友，则作为临时好友
     */
    public void openChatWithUser(final String scUserId, final Activity cxt, final BXProgressDialog dialog) {
        // An empty or null id only cancels the dialog; unlike sendFriendRequests, the activity
        // stays open. The lookup and parsing run on the task executor, so the method returns at
        // once.
        final BxApplication bxApp = BxApplication.getInstance();
    	if (TextUtils.isEmpty(scUserId)) {
            bxApp.showToast(R.string.choosedContactsInvalid);
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            return;
        }

        bxApp.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
            	// Only one id is sent, but every row in the reply's "data" array is handled.
            	// Several rows turn into a choice dialog below.
            	Set<String> scUserIds = new HashSet<>();
                scUserIds.add(scUserId);

                String result = bxApp.getControllerNet().getUsersByScUserIds(bxApp.getBaseContext(), scUserIds);
                try {
                    JSONObject obj = new JSONObject(result);
                    boolean status = obj.getBoolean("status");
                	if (status) {
                        JSONArray array = obj.getJSONArray("data");
                        int len = array.length();
                        if (len > 0) {
                        	IMFriendTable mFriendTable = bxApp.getSingletonManager().friendTable;
                        	
                        	//实例化目标FriendBean
                            final IMFriendBean[] tmpFriends = new IMFriendBean[len];
                            final String[] names = new String[len];
                            
                            JSONObject jobj;
                            for (int i = 0; i < len; i++) {
                            	jobj = array.getJSONObject(i);
                            	
                            	// Each row is parsed into a BaseUser and cached in the base user
                            	// table. If parsing gives null, the bean is fetched from
                            	// BxIMManager by the row's "userId" instead.
                            	BaseUser bu = (BaseUser) JsonTools.jsonToObj(jobj.toString(), BaseUser.class);
                            	if (null != bu) {
                            		BaseUserTable mBaseUserTable = bxApp.getSingletonManager().baseUserTable;
                                    mBaseUserTable.insertUser(bu);
                                    
                            		final IMFriendBean tmpF = new IMFriendBean(bu);
                            		if (null != tmpF) {
                            			// Users already in the friend table are marked FRIEND and
                            			// saved again with addFriend. Any other user is marked TMP
                            			// and is not written to the friend table, so the chat
                            			// treats them as a temporary contact.
                            			if (mFriendTable.isFriend(tmpF.getUserId())) {
                            				tmpF.setType(IMFriendBean.Type.FRIEND);
                            				mFriendTable.addFriend(tmpF);
	                            		} else {
	                            			tmpF.setType(IMFriendBean.Type.TMP);
	                            		}
                            			tmpFriends[i] = tmpF;
                            			names[i] = tmpF.getName();
                            		} 
                            	} else {//好友不存在时，获取临时好友信息
                            		final BxIMManager mBxIMManager = BxIMManager.getInstance();
                            		IMFriendBean tmpF = mBxIMManager.getFriendBean(jobj.getString("userId"));
                            		if (null != tmpF) {
                            			if (mFriendTable.isFriend(tmpF.getUserId())) {
                            				tmpF.setType(IMFriendBean.Type.FRIEND);
	                            			mFriendTable.addFriend(tmpF);
	                            		} else {
	                            			tmpF.setType(IMFriendBean.Type.TMP);
	                            		}
                            			tmpFriends[i] = tmpF;
                            			names[i] = tmpF.getName();
                                	}
                	            }
                            }
                            
                            // The progress dialog is closed before the chooser or chat opens, so
                            // it never sits above them.
                            cxt.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                            
                            // With several users, a single-choice list of names is shown with the
                            // first item checked. Confirming opens a chat for the checked row.
                            // With one row, the chat opens at once with tmpFriends[0], started
                            // from the executor thread.
                            if (len > 1) {
                            	cxt.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
	                            		AlertDialog.Builder builder;
	                            		builder = new AlertDialog.Builder(cxt);
	                            		builder.setTitle(R.string.manyPhonesPleaseChoose)
	                            		.setSingleChoiceItems(names, 0, null);
	                            		
	                            		builder.setNegativeButton(R.string.cancel, null)
	                            	       .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
	            	                	           @Override
	            	                	           public void onClick(DialogInterface dialog, int whichBtn) {
	            	                	        	   dialog.cancel();
	            	                	        	   // Because item 0 starts checked, a position is
	            	                	        	   // always selected. That position indexes tmpFriends,
	            	                	        	   // and a null entry opens no chat.
	            	                	        	   final int which = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
	                                                   bxApp.runOnTaskExecutor(new Runnable() {
	                                                       @Override
	                                                       public void run() {
	                                                           if (null != tmpFriends[which]){
	                                                               Intent intent = new Intent(cxt, ChatActivity.class);
	                                                               intent.putExtra("friend", tmpFriends[which]);
	                                                               cxt.startActivity(intent);
	                                                           } 
	                                                       }
	                                                   });
	            	                	           }
	            	                	       });
	                            		builder.create().show();
                                    }
                            	});
                            } else {
                            	Intent intent = new Intent(cxt, ChatActivity.class);
                            	intent.putExtra("friend", tmpFriends[0]);
                            	cxt.startActivity(intent);
                            }
                        } else {
                        	cxt.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                            // A true status with no rows closes the dialog and shows noUserId. The
                            // activity stays open so the user can pick again.
                            bxApp.showToast(R.string.noUserId);
                        }
                    } else {
                    	cxt.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                        // The progress dialog is cancelled first, so the error dialog from
                        // ErrorMessageManager is not shown behind it.
                        ErrorMessageManager.handleErrorWithDialog(cxt, obj);
                    }
                } catch (Throwable e) {//其它一切异常归到后台
                	cxt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });
                    LogUtils4Exception.logException(getClass().getName(), e);
                    bxApp.showToast(R.string.getDataErr);
                }
            }
        });
    }
}
