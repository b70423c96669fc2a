/*
 * Loads the public phone book into the database for a Contact4Parent2 screen and sends XMPP friend
 * requests to the contacts chosen in ContactChooseHelper. Both methods make a network call and
 * branch on the reply's boolean "status". Progress bar changes and screen closing are posted with
 * runOnUiThread. sendFriendRequests follows the same steps as ContactController's version, but it
 * closes the screen after every parsed reply and reports a server error without a dialog.
 */
package org.alrenor.ui.school.contact;

import org.alrenor.Constants;
import android.app.Activity;
import android.widget.ProgressBar;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.BaseUserController;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.ContactDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppBuddies;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactController2 {

    /**
     * 获取公共电话本并写入数据库
     */
    public void loadPublicPhoneContacts(final BxApplication bxApp, final Contact4Parent2 cxt, final ProgressBar bar, final ContactDBController dc, boolean isManual) {
        // Returns silently when the screen is null or finishing. The progress bar is shown before
        // the request, and isManual only decides whether a rejected reply shows an error dialog.
        // Any exception shows getDataErr, stops loading and is logged.
        if (cxt != null && !cxt.isFinishing()) {
            try {
                cxt.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setVisibility(ProgressBar.VISIBLE);
                    }
                });
                //更新公共数据
                bxApp.showToast(R.string.tip_getting_data);

                String url = bxApp.userInfo.getData().getBxc_user().getUrl_adapter();

                String strResult = bxApp.getControllerNet().getContacts(cxt, url);

                JSONObject jso = new JSONObject(strResult);
                boolean status = jso.getBoolean("status");
                if (status) {
                    JSONObject data = jso.getJSONObject("data");

                    // The whole "data" object goes to savePublicData in one call, rather than
                    // being split into teacher and class saves, and its boolean alone decides
                    // success.
                    boolean isSuccess = dc.savePublicData(data);

                    LogUtils.verbose("公共电话插入数据库:", "isSuccess=" + isSuccess);
                    if (isSuccess) {
                        UnreadManager.getInstance().setUnreadCount(cxt, "UNREAD_FLAG_CONTACT", 0);
                        // On success the host's showDepartments() is called. Only the failure paths call
                        // stopLoading here.
                        cxt.showDepartments();
                    } else {
                        bxApp.showToast(R.string.update_fail);
                        cxt.stopLoading();
                    }
                } else {
                    cxt.stopLoading();
                    // An error dialog is shown only for a manual refresh. An automatic load that
                    // the server rejects just stops loading.
                    if (isManual) {
                    	ErrorMessageManager.handleErrorWithDialog(cxt, jso);
                    }
                }
            } catch (Exception e) {
                bxApp.showToast(R.string.getDataErr);
                cxt.stopLoading();
                LogUtils4Exception.logException(getClass().getName(), e);
            }
        }
    }
    
    /**
     * Like ContactController.sendFriendRequests, the selection is read and cleared first, and an
     * empty selection or empty id set closes the screen before any network call. The same AND over
     * request results applies: one failed subscription out of several gives the failure toast.
     */
    public void sendFriendRequests(final Activity cxt, final BXProgressDialog dialog, final ContactDBController dc) {
        final BxApplication bxApp = BxApplication.getInstance();
        List<BaseContact> recvs = new LinkedList<BaseContact>();

        //自动补全接收列表
        recvs.addAll(ContactChooseHelper.getInstance().collectRecvs());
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

        // As in ContactController, the lookup runs before the try, so an exception from it escapes
        // this method.
        String result = bxApp.getControllerNet().getUsersByScUserIds(bxApp.getBaseContext(), scUserIds);
        try {
            JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                JSONObject jobj;
                JSONArray array = obj.getJSONArray("data");
                int len = array.length();
                
                //实例化Friend发送
                if (len > 0) {
                	boolean sendRequestResult = true;
                	XmppBuddies mXmppBuddies = XmppBuddies.getInstance(cxt);
                	for (int i=0; i<len; i++){
                		jobj = array.getJSONObject(i);
                		StringBuilder sb = new StringBuilder(jobj.getString("userId"));
                		sb.append("@" + Constants.IM.xmppDomain);
                		
                		sendRequestResult &= mXmppBuddies.requestSubscription(sb.toString());
                	}
                	if (sendRequestResult) {
                		bxApp.showToast(R.string.hasSentAddFriendRequest);
                	} else {
                		bxApp.showToast(R.string.sendAddFriendRequestFail);
                	}
                } else {
                	bxApp.showToast(R.string.noUserId);
                }
            } else {
            	// A false status is passed to handleError without a dialog, because the screen is
            	// finished right after.
            	ErrorMessageManager.handleError(obj);
            }
            
            // After any reply that parses, including a false status or an empty "data", the dialog
            // is cancelled and the activity finished. This is posted after the toasts, so they can
            // still appear once the screen closes.
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    cxt.finish();
                }
            });
        } catch (Exception e) {
            bxApp.showToast(R.string.getDataErr);
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    cxt.finish();
                }
            });
            LogUtils4Exception.logException(getClass().getName(), e);
        }
    }
}
