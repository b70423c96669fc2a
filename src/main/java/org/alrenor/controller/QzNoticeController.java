/*
 * Loads, caches and deletes class notices for a circle by calling the network controller and
 * parsing JSON replies that carry a boolean status. Methods make blocking calls on the caller's
 * thread and post dialog and reply-list updates to the UI thread. addNotices, clearNotices and
 * stopRefreshing are called directly. The latest page replaces the notices stored for the circle,
 * while older pages are only shown. Reply statistics are written to a file keyed by noticeId,
 * which loadCachedReplyStatistics reads back. A false status from the server is passed to
 * ErrorMessageManager.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.database.ClsNoticeDBController;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.qz.QZNoticeActivity;
import org.alrenor.ui.qz.QzNoticeReplyStatistics;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class QzNoticeController {
	
	String logTag = "QzNoticeController";
	
	
	public QzNoticeController(){
		
	}
	
	public void loadNoticeList(final QZNoticeActivity cxt, final BxApplication bxApp, final BXProgressDialog dialog,
								final String circleId, final ClsNoticeDBController dc) {
		 // The dialog is shown before the blocking request and cancelled as soon as it returns,
		 // before the reply is parsed.
		 cxt.runOnUiThread(new Runnable() {
   		  @Override
   		  public void run() {
   			  dialog.show();
   		  }
   	  });
		try {
			String result = bxApp.getControllerNet().getLatestClassNotices(cxt, circleId);
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if(status){
				// Stored notices for the circle are deleted as soon as status is true, before the
				// data is parsed. If parsing yields null, the store stays empty and clearNotices is
				// called.
				dc.deleteByBlockSn(circleId);
				if(obj.has("data")){
					// A non-null list, even an empty one, is sorted by QzNoticeBean's natural
					// order, saved, and passed to addNotices with true; only null goes to
					// clearNotices.
					List<QzNoticeBean> data = parseNoticeList(obj.getString("data"));
					if(data!=null){
						Collections.sort(data);
						dc.saveNotices(data);
						cxt.addNotices(data, true);
					} else {
						cxt.clearNotices();
					}
				} else {
					// A reply without data leaves the circle's stored notices deleted and only
					// stops refreshing.
					cxt.stopRefreshing();
				}
			}else{
				cxt.stopRefreshing();
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
			
		}catch (Exception e) {
			// Any failure, including a reply that is not JSON or lacks status, dismisses the
			// dialog and stops refreshing; stored notices are already gone if the failure came
			// after deleteByBlockSn.
			cxt.runOnUiThread(new Runnable() {
	       		  @Override
	       		  public void run() {
	       			  dialog.cancel();
	       		  }
	       	  });
			cxt.stopRefreshing();
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * Fetches the page older than noticeId. These notices are not saved to the database. A null or
	 * empty list only ends loading through stopRefreshing.
	 */
	public void loadOlderNotices(final QZNoticeActivity cxt, final BxApplication bxApp, final BXProgressDialog dialog,
								 final String noticeId, final String circleId) {
		 cxt.runOnUiThread(new Runnable() {
      		  @Override
      		  public void run() {
      			  dialog.show();
      		  }
      	  });
		try {
			String result = bxApp.getControllerNet().getPreviousClassNotices(cxt, noticeId, circleId);
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");
			if(status){
				if(obj.has("data")){
					List<QzNoticeBean> data = parseNoticeList(obj.getString("data"));
					// Unlike the latest page, an empty list here ends loading instead of reaching
					// addNotices, and addNotices receives false rather than true.
					if(data!=null && data.size()>0){
						Collections.sort(data);
						cxt.addNotices(data, false);
					} else {
						cxt.stopRefreshing();
					}
				} else {
					cxt.stopRefreshing();
				}
			}else{
				cxt.stopRefreshing();
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
			
		}catch (Exception e) {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			cxt.stopRefreshing();
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
	}
	

	/**
	 * Blocking fetch of the reply and read lists for noticeId; on success the whole reply is
	 * written to a file named by noticeId before the four lists are pushed to the screen.
	 */
	public void loadReplyStatistics(final BxApplication bxApp, final QzNoticeReplyStatistics cxt, final String noticeId, final String circleId){
		try {
			String result = bxApp.getControllerNet().getNoticeInfo(cxt, noticeId, circleId);
			final JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean("status");

			if(status){
				// The saved JSON is what loadCachedReplyStatistics reads back, so it keeps the
				// same status and data shape.
				FileUtils.writeStringToFile(cxt, noticeId, obj.toString());
				cxt.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Lists are parsed and applied one at a time on the UI thread, so an
							// error on a later key leaves the earlier lists already updated.
							JSONObject jobj = obj.getJSONObject("data");
							cxt.updateReplyList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("replyList")));
							cxt.updateUnReplyList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("unReplyList")));
							cxt.updateReadList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("readList")));
							cxt.updateUnReadList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("unReadList")));
						} catch (Exception e) {
							LogUtils4Exception.logException(this.getClass().getName(), e);
						}
					}
				});
			}else{
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}

		} catch(Exception e){
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Reads the reply saved by loadReplyStatistics and fills the screen through the refresh
	 * methods rather than the update ones. An empty result or a stored false status does nothing,
	 * and read or parse errors are only logged.
	 */
	public void loadCachedReplyStatistics(final BxApplication bxApp, final QzNoticeReplyStatistics cxt, final String noticeId, final String circleId){
		try {
			String result = FileUtils.readFileAsString(cxt, noticeId);
			if(!TextUtils.isEmpty(result)){
				LogUtils.verbose("本地 缓存 获取通知回复统计列表", result);
				final JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean("status");
				if(status){
					cxt.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jobj = obj.getJSONObject("data");
								cxt.refreshReplyList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("replyList")));
								cxt.refreshUnReplyList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("unReplyList")));
								cxt.refreshReadList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("readList")));
								cxt.refreshUnReadList(JsonTools.jsonToQzNoticeReplyList(jobj.getString("unReadList")));
							} catch (Exception e) {
								LogUtils4Exception.logException(this.getClass().getName(), e);
							}
						}
					});
				}
			}

		} catch(Exception e){
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * 解析通知列表Json
	 */
	public List<QzNoticeBean> parseNoticeList(String jsonStr) {
		// loadNoticeList treats a null result as no notices and clears the screen.
		return JsonTools.jsonToQzNoticeBeanList(jsonStr);
	}

	/**
	 * 删除通知
	 */
	public boolean deleteNotice(final BxApplication bxApp, final Activity cxt,final String noticeId, final ClsNoticeDBController dc, final BXProgressDialog dialog) {
		// Stays false when the request throws, so callers see false for both a server refusal and
		// an exception.
		boolean status = false;
		try {
			String result = bxApp.getControllerNet().deleteClassNotice(cxt, noticeId);
			final JSONObject obj = new JSONObject(result);
			status = obj.getBoolean("status");
			if(status){
				// The local row is removed only after the server confirms the deletion.
				dc.deleteByNoticeId(noticeId);
			}else{
				ErrorMessageManager.handleErrorWithDialog(cxt, obj);
			}
			// The dialog is dismissed on both the success path and the error-status path.
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
		}catch (Exception e) {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
		return status;
	}
}
