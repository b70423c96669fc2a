package org.alrenor.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.database.ClsNoticeDBController;
import org.alrenor.database.ContactDBController;
import org.alrenor.database.HtmlPushTable;
import org.alrenor.database.MicrositePushTable;
import org.alrenor.database.NoticeDBController;
import org.alrenor.database.SmsDBController;
import org.alrenor.database.SysMsgListTable;
import org.alrenor.model.HtmlPushBean;
import org.alrenor.model.PushHomeworkBean;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.model.SmsBean;
import org.alrenor.model.SysMsgBean;
import org.alrenor.model.UnreadFlag;
import org.alrenor.notification.CommonPushListener;
import org.alrenor.notification.QzPushListener;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.LoginConflict;
import org.alrenor.ui.account.ReCheckAccNo;
import org.alrenor.ui.common.DialogActivityUpdate;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.ui.school.contact.Contact4Parent2;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.course.Course;
import org.alrenor.ui.school.homework.HomeworkListStudent;
import org.alrenor.ui.school.homework.HomeworkListTeacher;
import org.alrenor.ui.school.microsite.Microsite;
import org.alrenor.ui.school.notice.SchoolNotice;
import org.alrenor.ui.settings.SysMsgList;
import org.alrenor.ui.sms.SmsListActivity;
import org.alrenor.ui.sms.SmsManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.PackageUtil;
import org.alrenor.xmpp.XmppMuc;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 增量信息处理控制器
 */
public class IncrementDataController {

	String tag = "IncrementDataController";
	
	UnreadManager unreadManager = null;
	private List<QzPushListener> qzListeners = new ArrayList<QzPushListener>();
	private List<CommonPushListener> commonListeners = new ArrayList<CommonPushListener>();

	/**
	 * 联系人头像缓存
	 */
	private Map<String, String> avatarCache = new HashMap<String, String>();
	
	
	private int role;
	private boolean isTeacher;
	private ContactDBController contactDb;
	private SmsDBController smsDb;
	
	public IncrementDataController(){
		BxApplication bxApp = BxApplication.getInstance();
		if(null != bxApp.userInfo) {
			role = bxApp.userInfo.getData().getBxc_user().getRole();
		}
		// 角色 2 为老师
		isTeacher = 2 == role;
		contactDb = new ContactDBController(bxApp.getBaseContext());
		smsDb = new SmsDBController(bxApp.getBaseContext());
	}
	
	public void addListener(Object listener) {
		if(listener instanceof QzPushListener && !qzListeners.contains(listener)) {
			qzListeners.add((QzPushListener) listener);
		}
		if(listener instanceof CommonPushListener && !commonListeners.contains(listener)) {
			commonListeners.add((CommonPushListener) listener);
		}
	}
	
	public void removeListener(Object listener) {
		if(listener instanceof QzPushListener) {
			qzListeners.remove(listener);
		}
		if(listener instanceof CommonPushListener) {
			commonListeners.remove(listener);
		}
	}
	
	
	/**
	 * 通知qz推送的班级通知
	 * 
	 * @param qzId
	 * @param notice
	 */
	public void notifyQzNoticeDetail(String qzId, QzNoticeBean notice) {
		for(QzPushListener listener : qzListeners) {
			listener.onNoticeDetail(qzId, notice);
		}
	}

	/**
	 * 通知圈子新增成员
	 */
	public void notifyQzAdded() {
		for(QzPushListener listener : qzListeners) {
			listener.onQzAdded();
		}
	}
	
	/**
	 * 通知圈子被移除或解散
	 */
	public void notifyQzRemoved(String qzId) {
		for(QzPushListener listener : qzListeners) {
			listener.onQzRemoved(qzId);
		}
	}
	
	/**
	 * 通知qz状态变化
	 */
	public void notifyQzHomework(String qzId) {
		for(QzPushListener listener : qzListeners) {
			listener.onHomework(qzId);
		}
	}
	
	public void notifyQzJoinRequest(String qzId) {
		for(QzPushListener listener : qzListeners) {
			listener.onJoinRequest(qzId);
		}
	}
	
	public void saveSysMsg(final SysMsgBean bean) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				SysMsgListTable sysMsgTable = BxApplication.getInstance().getSingletonManager().sysMsgListTable;
				sysMsgTable.saveMsg(bean);
			}
		});
		
		for(CommonPushListener listener : commonListeners) {
			listener.onSystemMessage();
		}
	}

	public void saveHtmlPush(final HtmlPushBean bean) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				HtmlPushTable htmlTable = BxApplication.getInstance().getSingletonManager().htmlPushTable;
				htmlTable.saveBean(bean);
			}
		});
		
		for(CommonPushListener listener : commonListeners) {
			listener.onHtmlPush();
		}
	}
	
	/**
	 * 保存microsite
	 * @param bean
	 */
	public void saveMicrosite(final org.json.JSONArray bean) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				MicrositePushTable micrositeTable = BxApplication.getInstance().getSingletonManager().micrositePushTable;
				micrositeTable.updateStatusByIds(bean);
				for(CommonPushListener listener : commonListeners) {
					listener.onMicrositeChanged();
				}
			}
		});
	}
	
	
	/**
	 * 通知联系人变化
	 */
	public void notifyContactsChanged() {
		for(CommonPushListener listener : commonListeners) {
			listener.onContactsChanged();
		}
	}
	
	/**
	 * 响应功能模块状态推送
	 * @param context
	 */
	public void onMobileSchoolModule(Context context){
		unreadManager.setUnreadCount(context, "MOBILESCHOOL_MODULE", 1);
		for(QzPushListener listener : qzListeners) {
			listener.onSchoolModulesChanged();
		}
	}
	
	
	/**
	 * 执行增量更新
	 */
	public List<UnreadFlag> executeDeltas(Context context, String msgBody) {
		LogUtils.info(tag, "excuteDeltas msgBody=" + msgBody);
		
		unreadManager = UnreadManager.getInstance();
		
		BxApplication app = BxApplication.getInstance();
		
		long count = 0;

		try {
			JSONObject jso = new JSONObject(msgBody);
			String type = jso.getString("type");

			if ("$NOTICES$".equals(type)) {
				org.json.JSONArray jsa = jso.getJSONArray("data");
				NoticeDBController noticeDbHelper = new NoticeDBController(context);
				count += noticeDbHelper.saveNoticesFromJson(jsa, unreadManager);
				
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				String msg = jso.has("title") ? jso.getString("title") : String.format(context.getResources().getString(R.string.info_school_notice), jsa.length());
				Intent intent = new Intent(context, SchoolNotice.class);
				UnreadFlag flag = new UnreadFlag(count > 0, msg, UnreadFlag.UnreadType.SCHOOL_NOTICE, intent);
            	list.add(flag);
				return list;
			} else if ("$COURSE$".equals(type)) {
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				unreadManager.setUnreadCount(context, "UNREAD_FLAG_COURSE", 1);
				String msg = jso.has("title") ? jso.getString("title") : context.getResources().getString(R.string.info_course_notice);
				Intent intent = new Intent(context, Course.class);
				UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.COURSE, intent);
            	list.add(flag);
				return list;
			} else if ("$HOMEWORK$".equals(type)) {
				PushHomeworkBean model = (PushHomeworkBean) JsonTools.jsonToObj(jso.getString("data"), PushHomeworkBean.class);
				String circleId = model.getCircleId();
				unreadManager.setCircleUnread(context, model.getCircleId(), 1 + "");
				/*更新圈子 界面 状态*/
				notifyQzHomework(model.getCircleId());
				
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();

				String msg = jso.has("title") ? jso.getString("title") : model.getMsg();
				int uRole = app.userInfo.getData().getBxc_user().getRole();
				LogUtils.debug(tag, "uRole==" + uRole);
				Intent intent;
				if(2 == uRole) {
					intent = new Intent(context,HomeworkListTeacher.class);
				}else
				{
					intent = new Intent(context,HomeworkListStudent.class);
				}
				
				intent.putExtra("circleId", circleId);
				UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.HOMEWORK, intent);
            	list.add(flag);
				return list;
			} else if ("$CLAZZNOTICES$".equals(type)) {
				LogUtils.debug(tag, "$CLAZZNOTICES$==");
				JSONObject jsa = jso.getJSONObject("data");
				String circleId = "";
				try {
					QzNoticeBean notice = (QzNoticeBean) JsonTools.jsonToObj(jsa.toString(), QzNoticeBean.class);
					circleId = notice.getCircleId();
					notifyQzNoticeDetail(circleId, notice);
				}catch (Throwable e) {
					LogUtils.debug(tag, Log.getStackTraceString(e));
				}
				ClsNoticeDBController clsDbHelper = new ClsNoticeDBController(context);
				clsDbHelper.saveNotice(jsa, unreadManager);
                String msg = jso.has("title") ? jso.getString("title") : context.getResources().getString(R.string.info_class_notice_new);

                List<UnreadFlag> list = new ArrayList<UnreadFlag>();
                Intent intent = new Intent(context, BoXiao.class);
                intent.putExtra("circleId", circleId);
                intent.putExtra("showPage", BoXiao.TAB_HOME);
                
                UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.CLASS_NOTICE, intent);
            	list.add(flag);

				return list;
			} else if ("$SYSMSG$".equals(type)) {
				String data = jso.getString("data");
				SysMsgBean bean = (SysMsgBean) JsonTools.jsonToObj(data, SysMsgBean.class);
				//保存消息到数据库
				saveSysMsg(bean);
                String msg = jso.has("title") ? jso.getString("title") : bean.getMsg();
                Intent i= new Intent(context, SysMsgList.class);
                i.putExtra("msg",msg);
                
                List<UnreadFlag> list = new ArrayList<UnreadFlag>();
                UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.SYSMSG, i);
            	list.add(flag);

				return list;
			} else if ("$ACCSTAUTS$".equals(type)) {
                JSONObject data = jso.getJSONObject("data");
                String accNo = data.getString("accNo");
                String msg = jso.has("title") ? jso.getString("title") : context.getString(R.string.acc_unnormal_msg);
                
                List<UnreadFlag> list = new ArrayList<UnreadFlag>();
                Intent intent = new Intent(context, ReCheckAccNo.class);
                intent.putExtra("accNo", accNo);
                
                UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.SYSMSG, intent);
            	list.add(flag);
				
				return list;
			} else if("$SOFTVER$".equals(type)) {
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				
				JSONObject data = jso.getJSONObject("data");
				int isMust = data.getInt("isMust");
				String msg = jso.has("title") ? jso.getString("title") : data.getString("showMsg");
				String downUrl = data.getString("downUrl");
                int serverVersionCode =0;
                if (!data.isNull("buildNo")){
                    serverVersionCode = data.getInt("buildNo");
                }
                
				if(serverVersionCode > PackageUtil.getVersionCode()) {
					Intent i = new Intent(context, DialogActivityUpdate.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("isMust", isMust);
					i.putExtra("msg", msg);
					i.putExtra("downUrl", downUrl);
					String ver = data.has("clientVersion") ? data.getString("clientVersion") : "";
					i.putExtra("ver", ver);
					if(1 == isMust) {
						context.startActivity(i);
					} else {
						UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.SOFTVER, i);
						list.add(flag);
					}
				}
				return list;
			} else if("$GROUPIM$".equals(type)) {
				Intent i= new Intent(context, SmsListActivity.class);
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				JSONObject data = jso.getJSONObject("data");
				SmsBean sms = new SmsBean();
				sms.content = data.getString("content");
				sms.name = data.getString("senderName");
                String sessionId = data.getString("senderQualityId");
                int index = sessionId.indexOf("@");
                if(-1 != index) {
                    sessionId = sessionId.substring(0, index);
                }
                sms.sessionId = sessionId;
                sms.msgId = data.getString("id");
                sms.sendDate = data.getLong("postDate");
                sms.sendByMe = false;
                sms.viewFlag = false;		// 表示未读
                sms.avatarUrl = getAvatarUrl(sms.sessionId);
                
                boolean isInCurSmsSession = sessionId.equals(SmsManager.getInstance().getSessionId());
                
                if(!isInCurSmsSession) {
                    unreadManager.addUnread("UNREAD_BXSMS", 1);
                    UnreadFlag flag = new UnreadFlag(true, context.getString(R.string.recvedSms), UnreadFlag.UnreadType.BXSMS, i);
                    list.add(flag);
                }
                
                getSmsDb().saveMessage(sms, isInCurSmsSession);
                SmsManager.getInstance().notifyHandlers(sessionId, sms);
                
                return list;
			} else if("$MODIFYPWD$".equals(type)) {
				showLoginConflict(context, jso.getString("data"));
			} else if("$STATICMODULE$".equals(type)) {
				HtmlPushBean bean = (HtmlPushBean) JsonTools.jsonToObj(jso.getString("data"), HtmlPushBean.class);
				bean.setStatus(1L);
				//保存本地
				saveHtmlPush(bean);
                
                //学生空间动态
                if(1005 == bean.getModuleType()) {
                	BxPreferences.putGlobalBoolean(context, "class_space_push_new", true);
                }
                
                String msg = jso.has("title") ? jso.getString("title") : bean.getContent();
                
				Intent i= new Intent(context, BoXiao.class);
				i.putExtra("showPage", BoXiao.TAB_HOME);
				i.putExtra("msg",msg);
                
                List<UnreadFlag> list = new ArrayList<UnreadFlag>();
                UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.SYSMSG, i);
            	list.add(flag);
				return list;
			} else if("$CIRCLE$".equals(type)) {
				boolean showInNotificationBar = true;
				
				JSONObject obj = jso.getJSONObject("data");
				String event = obj.getString("event");
				String circleId = obj.getString("circleId");
				if(event.equalsIgnoreCase("ADDUSER")) {
					// add user
					QzController.syncQzListFromServer();	// 刷新圈子
					notifyQzAdded();
				} else if(event.equalsIgnoreCase("REMOVEUSER")) {
					QzController.removeQzFromList(circleId); // 用户退出圈子
					notifyQzRemoved(circleId);
				} else if(event.equalsIgnoreCase("DISBANDCIRCLE")) {
					QzController.removeQzFromList(circleId);// 圈子解散
					notifyQzRemoved(circleId);
				} else if(event.equalsIgnoreCase("UPDATECIRCLEUSER")) {
					// 不在通知栏显示
					showInNotificationBar = false;
					
					XmppMuc muc = XmppMuc.getInstance();
					muc.refreshRooms();
					try {
						Thread.sleep(2 * 1000);
					} catch (Throwable throwable) {
					}
					QzManager.getInstance().setReGetQz(true);
					QZBean qz = QzManager.getInstance().getQzById(circleId);
					if (qz != null) {
						QzController.syncQzMembers(qz);
					}
					
				} else if(event.equalsIgnoreCase("REQUESTJOIN")) {
					unreadManager.setBbsUnread(context, circleId, "1");
					QzController.syncQzListFromServer();
					
					notifyQzJoinRequest(circleId);
				}
				
				if(showInNotificationBar) {
					List<UnreadFlag> list = new ArrayList<UnreadFlag>();
					Intent intent = new Intent(context, BoXiao.class);
					intent.putExtra("showPage", BoXiao.TAB_HOME);
					String msg = jso.has("title") ? jso.getString("title") : obj.getString("content");
					UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.QZ, intent);
	            	list.add(flag);
					return list;
				}
			} 
			else if ("$CONTACTS$".equals(type)) {
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				unreadManager.setUnreadCount(context, "UNREAD_FLAG_CONTACT", 1);
				String msg = jso.has("title") ? jso.getString("title") : context.getResources().getString(R.string.info_contact_notice);
				
				int role = BxApplication.getInstance().userInfo.getData().getBxc_user().getRole();
				
				Intent intent = new Intent();
				if(2 == role) {
					intent.setClass(context, Contact4Teacher.class);
				}else{
					intent.setClass(context, Contact4Parent2.class);
				}
				UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.COURSE, intent);
				
            	list.add(flag);
            	notifyContactsChanged();
				return list;
			}else if("$MIROCSITE$".equals(type)){
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				String msg = jso.has("title") ? jso.getString("title") : context.getResources().getString(R.string.info_contact_notice);
				org.json.JSONArray jsa = jso.getJSONArray("data");
				saveMicrosite(jsa);
				Intent intent = new Intent(context, Microsite.class);
				UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.SYSMSG, intent);
				
            	list.add(flag);
				return list;
			} else if("$MOBILESCHOOL_MODULE$".equals(type)){
				List<UnreadFlag> list = new ArrayList<UnreadFlag>();
				String msg = jso.has("title") ? jso.getString("title") : context.getResources().getString(R.string.info_contact_notice);
				
				UnreadFlag flag = new UnreadFlag(true, msg, UnreadFlag.UnreadType.COURSE, null);
				
            	list.add(flag);
            	onMobileSchoolModule(context);
			}

		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		return null;
	}
	
	private void showLoginConflict(Context cxt, String msg) {
		
		Intent intent = new Intent(cxt, LoginConflict.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("warn_info", msg);
		cxt.startActivity(intent);       // 跳转一个警告框界面
		
	}
	
	private SmsDBController getSmsDb() {
        return smsDb;
    }
	/**
     * 获取联系人的头像地址，缓存机制
     * @param scUserId 家长、老师的id
     * @return
     */
    private String getAvatarUrl(String scUserId) {
        String avatarUrl;
        if(avatarCache.containsKey(scUserId)) {
            avatarUrl = avatarCache.get(scUserId);
        } else {
            // 先取缓存，再取DB
            if(isTeacher) {
                avatarUrl = contactDb.getContactAvatarUrl(scUserId);
            } else {
                avatarUrl = contactDb.getPublicAvatarUrl(scUserId);
            }
            if(!TextUtils.isEmpty(avatarUrl)) {
                // 缓存
                avatarCache.put(scUserId, avatarUrl);
            } else {
                //缺少该联系人信息
                avatarUrl = null;
            }
        }
        return avatarUrl;
    }
}
