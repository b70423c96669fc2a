package org.alrenor.controller;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.database.NoticeDBController;
import org.alrenor.model.NoticeBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.school.notice.SchoolNotice;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeController {
	public boolean confirmNotice(BxApplication bxApp, Activity cxt, String noticeSn, String accNo) {
		boolean status = false;
		try {
			String result = bxApp.getControllerNet().markNoticeRead(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), noticeSn);
			JSONObject obj = new JSONObject(result);
			status = obj.getBoolean("status");
			if (!status) {
				ErrorMessageManager.handleErrorWithFlag(cxt, obj, false);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
		return status;
	}

	public boolean loadNotices(final Dialog dialog, final BxApplication bxApp, final SchoolNotice cxt, String accNo, NoticeDBController dc) {
		boolean flg = false;
		cxt.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		try {
			String result = bxApp.getControllerNet().refreshNotices(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter());
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});

			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if (status) {
				dc.deleteAll();
				flg = true;
				List<NoticeBean> tmp = parseNotices(obj.getJSONArray("data"));
				if(tmp.size() > 0){
					int unReadCnt = dc.insertNotices(tmp);
					if (unReadCnt > 0) {
						UnreadManager.getInstance().setUnreadCount(cxt, "UNREAD_FLAG_SCHOOL_NOTICE", unReadCnt);
					}
					cxt.appendNotices(tmp, true);
				}else{
					cxt.stopRefreshing();
				}
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}

		} catch (Exception e) {
			cxt.stopRefreshing();
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
		return flg;
	}

	private List<NoticeBean> parseNotices(JSONArray array) {
		List<NoticeBean> tmp = new ArrayList<NoticeBean>();
		int len = array.length();
		for (int i = 0; i < len; i++) {
			try {
				JSONObject jobj = array.getJSONObject(i);
				NoticeBean bean = new NoticeBean();
				bean.sn = jobj.getString("id");
				bean.title = jobj.getString("title");
				bean.releaseDate = jobj.getLong("releaseDate");
				bean.releaseUnitName = jobj.getString("releaseUnitName");
				bean.releasePeopleName = jobj.getString("releasePeopleName");
				bean.importance = jobj.getString("importance");
				bean.content = jobj.getString("content");
				bean.viewFlag = jobj.getBoolean("viewFlag");
				bean.accessoriesList = jobj.getJSONArray("accessories").toString();
				tmp.add(bean);
			} catch (Exception e) {
				LogUtils4Exception.logException(this.getClass().getName(), e);
			}
		}
		return tmp;
	}

	public boolean loadMoreNotices(final BXProgressDialog dialog, final BxApplication bxApp, final SchoolNotice cxt, String accNo, String oldestId) {
		boolean flg = false;
		cxt.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		try {
			String result = bxApp.getControllerNet().getNoticeHistory(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), oldestId);
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});

			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if (status) {
				flg = true;
				List<NoticeBean> tmp = parseNotices(obj.getJSONArray("data"));
				if(tmp.size() > 0){
					int plusCnt = 0;
					for(NoticeBean bean : tmp){
						if(!bean.viewFlag){plusCnt ++;}
					}
					if(plusCnt > 0){
						UnreadManager.getInstance().addUnread("UNREAD_FLAG_SCHOOL_NOTICE", plusCnt);
					}
					cxt.appendNotices(tmp, false);
				}else{
					cxt.stopRefreshing();
				}
			} else {
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}

		} catch (Exception e) {
			cxt.stopRefreshing();
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
		return flg;
	}
}
