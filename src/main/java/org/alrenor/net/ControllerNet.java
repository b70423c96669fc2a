/*
 * Builds form parameters for the school app's backend services and sends each request through the
 * HttpTools singleton, returning the raw response string to the caller. The methods cover login
 * and account upkeep, notices, questions and answers, homework, circles and their courses, message
 * boards, mail, microsites and file uploads. Methods without a Context argument take the base or
 * application context from BxApplication. The mail, password and several other methods also read
 * the logged-in user's adapter base URL from BxApplication.userInfo, so they need a completed
 * login first. Only the notice and avatar upload helpers parse the response themselves.
 */
package org.alrenor.net;

import org.alrenor.Constants;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.alrenor.BxApplication;
import org.alrenor.database.BxPreferences;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state: every method builds its own local parameter list and hands it to
 * HttpTools, so calls through the shared instance share no data inside this class.
 */
public class ControllerNet {

    /**
     * Sole instance, created lazily by getInstance and null until the first call.
     */
    private static ControllerNet instance = null;
    /**
     * Log tag passed to LogUtils4Exception and LogUtils when upload parsing or message-board
     * content building fails; it is package-private and not final.
     */
    static String TAG = "ControllerNet";

    /**
     * Private so the only way to get an object is getInstance.
     */
    private ControllerNet() {
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build an object; every
     * later call still takes the lock but returns the same instance.
     */
    public static synchronized ControllerNet getInstance() {
        if (instance == null) {
            instance = new ControllerNet();
        }
        return instance;
    }

    /**
     * 登录
     *
     * @return
     */
    public String login(Context context, String uName, String uPsw, boolean isAgain) {
        // The same uName value is sent under a different key depending on isAgain: true sends it
        // as "userId" (a repeat login with a known id), false sends it as "phoneNo". The password
        // goes out exactly as passed in, with no encoding here.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (isAgain) {
            params.add(new BasicNameValuePair("userId", uName));
        } else {
            params.add(new BasicNameValuePair("phoneNo", uName));
        }
        params.add(new BasicNameValuePair("scUserPwd", uPsw));
        // The version, OS, model and device-id fields are filled from Utils at call time, and
        // scanLogin sends the same five device fields, so the two login paths describe the device
        // identically.
        params.add(new BasicNameValuePair("clientVersion", Utils.getAppVersion()));
        params.add(new BasicNameValuePair("osVersion", Utils.getAndroidVersion()));
        params.add(new BasicNameValuePair("devicesName", Utils.getDeviceModel()));
        params.add(new BasicNameValuePair("clientOs", "1"));
        params.add(new BasicNameValuePair("devicesId", Utils.getMacAddress()));
        // Both trailing true flags are HttpTools options whose meaning lives there; createUser
        // passes the same pair, and the raw response string is returned without inspection.
        return HttpTools.getInstance().postWithOptions(context, "http://user.schoolapp.example:18080/ibc-user/anonymous/user/login", params, true, true);
    }

    /**
     * 将app切换到后台
     *
     * @param context
     */
    public String notifyBackApp(Context context) {
        // Sends only the device id, so the server can match this request to the device that logged
        // in with the same Utils.getMacAddress value.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("devicesId", Utils.getMacAddress()));
        return HttpTools.getInstance().post(context, "http://user.schoolapp.example:18080/ibc-user/mobile/user/backApp", params);
    }

    /**
     * 注销功能
     *
     * @param context
     */
    public String logout(Context context) {
        // Sends both the device model and the device id, the same two values login sent, so the
        // server can tell which device session is ending.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("devicesName", Utils.getDeviceModel()));
        params.add(new BasicNameValuePair("devicesId", Utils.getMacAddress()));
        return HttpTools.getInstance().post(context, "http://user.schoolapp.example:18080/ibc-user/mobile/user/logout", params);
    }

    /**
     * 快速注册功能(已经在前一步获取验证码)
     */
    public String createUser(Context context, String phoneNo, String name, String vldCod, String trueName) {
        // phoneNo, name and vldCode are always added even when null or empty, while trueName is
        // dropped when TextUtils.isEmpty reports it null or empty.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phoneNo", phoneNo));
        params.add(new BasicNameValuePair("name", name));

        if (!TextUtils.isEmpty(trueName))
            params.add(new BasicNameValuePair("trueName", trueName));

        // The argument vldCod is sent under the key "vldCode".
        params.add(new BasicNameValuePair("vldCode", vldCod));
        return HttpTools.getInstance().postWithOptions(context, "http://user.schoolapp.example:18080/ibc-user/anonymous/user/createUser", params, true, true);
    }

    /***
     * 验证学号
     *
     * @param cxt       上下文
     * @param schoolId  学校id
     * @param accNo     学号
     * @param scUserPwd 学校密码
     * @param phoneNo   手机号
     */
    public String validateSchoolAccount(Context cxt, String schoolId, String accNo, String scUserPwd, String phoneNo) {
        // The student number accNo goes out under the key "userName", and the school password
        // under "scUserPwd", the same key login uses for its password.
        List<NameValuePair> pps = new ArrayList<NameValuePair>();
        pps.add(new BasicNameValuePair("devicesId", Utils.getMacAddress()));
        pps.add(new BasicNameValuePair("schoolId", schoolId));
        pps.add(new BasicNameValuePair("userName", accNo));
        pps.add(new BasicNameValuePair("scUserPwd", scUserPwd));
        pps.add(new BasicNameValuePair("phoneNo", phoneNo));

        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/anonymous/user/vldSclAccNo", pps);
    }

    /**
     * 获取组织结构树
     *
     * @param cxt
     * @return
     */
    public String getOrgTree(Context cxt) {
        // A plain GET with no parameters, passing null where other calls pass a list.
        return HttpTools.getInstance().sendGet(cxt, "http://user.schoolapp.example:18080/ibc-user/anonymous/user/getOrgTree", null);
    }

    /**
     * 获取联系人列表
     *
     * @param cxt
     * @return
     */
    public String getContacts(Context cxt, String url) {
        // The base URL comes from the caller and the path starts with a slash, so the base is
        // expected without a trailing slash.
        return HttpTools.getInstance().sendGet(cxt, url + "/mobile/api/contacts/user", null);
    }

    /**
     * 通过orgId获取该机构下的所有联系人
     *
     * @param cxt
     * @param orgId
     * @param url
     * @return
     */
    public String getClassContacts(Context cxt, String orgId, String url) {
        // orgId is concatenated straight into the path with no encoding, so it must be a single
        // path-safe segment.
        return HttpTools.getInstance().sendGet(cxt, url + "/mobile/api/contacts/clazz/" + orgId, null);
    }

    /**
     * 将文件上传到文件服务器
     *
     * @param cxt
     * @param filePath
     * @param module   模块名称
     * @return 图片的url
     */
    public String uploadToFileServer(Context cxt, String filePath, String module) {
        // The target address is read from global preferences under "fileServerAddr" on every call,
        // so it must have been stored before any upload; the module value tags the upload, as
        // "notice" and "avatar" from the two helpers below.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("module", module));
        String fileServerAddr = BxPreferences.getGlobalString(cxt, "fileServerAddr");
        return HttpTools.getInstance().uploadFile(cxt, filePath, fileServerAddr, params);
    }

    /**
     * 上传文件附件
     *
     * @param cxt
     * @param filePath
     * @return 图片的url
     */
    public String uploadNoticeAttachment(Context cxt, String filePath) {
        // Uploads through uploadToFileServer and reduces the JSON reply to one URL string; every
        // failure path yields an empty string, so callers test for "" rather than null.
        String uploadToFileServerResult = uploadToFileServer(cxt, filePath, "notice");
        String result;
        try {
            JSONObject jobj = new JSONObject(uploadToFileServerResult);
            // status is compared as a string, case-insensitively, so "true" and "TRUE" both pass;
            // a missing status key makes getString throw, and the catch below turns that into "".
            if ("true".equalsIgnoreCase(jobj.getString("status"))) {
                // Only the first element of the data array is used; an empty array throws on
                // getJSONObject(0) and ends in "".
                JSONObject obj = jobj.getJSONArray("data").getJSONObject(0);
                if (!obj.isNull("url"))
                    result = obj.getString("url");
                else
                    result = "";
            } else {
                // A reply with any status other than true is handed whole to ErrorMessageManager,
                // and the method still returns "".
                ErrorMessageManager.handleError(jobj);
                result = "";
            }
        } catch (Throwable tr) {
            LogUtils4Exception.logException(TAG, tr);
            result = "";
        }
        return result;
    }

    /**
     * 上传头像
     *
     * @param cxt
     * @param filePath
     * @return 图片的url
     */
    public String uploadAvatar(Context cxt, String filePath) {
        // Two requests in sequence: the file goes to the file server with module "avatar", then
        // the returned URL is posted to the user service as avatarUrl; the URL is returned only
        // when both report status true.
        String string = "";
        String uploadToFileServerResult = uploadToFileServer(cxt, filePath, "avatar");
        try {
            JSONObject jobj = new JSONObject(uploadToFileServerResult);
            if ("true".equalsIgnoreCase(jobj.getString("status"))) {
                JSONObject obj = jobj.getJSONArray("data").getJSONObject(0);
                // A null url in the first element skips the second request entirely and returns
                // "".
                if (!obj.isNull("url")) {
                    string = obj.getString("url");
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("avatarUrl", string));
                    // The second request depends on the URL from the first, so the order cannot be
                    // swapped; its raw reply is parsed the same way as the upload reply.
                    String ibxResult = HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/uploadAvatr", params);
                    JSONObject ibxObj = new JSONObject(ibxResult);
                    // If the user service rejects the URL the result is reset to "", even though
                    // the file itself was already stored on the file server.
                    if (!"true".equalsIgnoreCase(ibxObj.getString("status"))) {
                        ErrorMessageManager.handleError(ibxObj);
                        string = "";
                    }
                } else {
                    string = "";
                }
            } else {
                ErrorMessageManager.handleError(jobj);
                string = "";
            }
        } catch (Throwable tr) {
            // Unlike uploadNoticeAttachment, failures here are written through LogUtils.debug as a
            // stack trace string rather than LogUtils4Exception.
            LogUtils.debug(TAG, Log.getStackTraceString(tr));
            string = "";
        }
        return string;
    }

    /**
     * 上传IM文件
     *
     * @param cxt
     * @param filePath
     * @param listener 进度监听器
     * @return 图片的url
     * @throws Exception
     */
    public String uploadImFile(Context cxt, String filePath, BXMultiPartEntity.ProgressListener listener) throws Exception {
        // Uses the same "fileServerAddr" preference as uploadToFileServer but with module "im" and
        // a progress listener; nothing is caught or parsed here, so the raw reply is returned and
        // anything uploadFileWithProgress throws reaches the caller.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("module", "im"));
        String fileServerAddr = BxPreferences.getGlobalString(cxt, "fileServerAddr");
        return HttpTools.getInstance().uploadFileWithProgress(cxt, filePath, fileServerAddr, params, listener);
    }

    /**
     * buildNo is sent as its decimal string, so 57 becomes "57"; the reply is returned unparsed
     * for the caller to compare versions.
     */
    public String getLatestVersion(Context context, String clientOs, int buildNo) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clientOs", clientOs));
        params.add(new BasicNameValuePair("buildNo", String.valueOf(buildNo)));
        return HttpTools.getInstance().post(context, "http://support.schoolapp.example:18082/ibc-support/anonymous/support/getLatestVersion", params);
    }

    /**
     * appId is always "0"; userId and suggest are added as given, including null.
     */
    public String submitSuggestion(Context context, String suggest, String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("suggest", suggest));
        params.add(new BasicNameValuePair("appId", "0"));
        return HttpTools.getInstance().post(context, "http://support.schoolapp.example:18082/ibc-support/anonymous/support/suggest", params);
    }

    /**
     * 获取学校老师列表
     *
     * @param context
     * @param url     地址
     * @return
     */
    public String getSenderList(Context context, String url) {
        // GET with no parameters against the per-institution base URL the caller passes in.
        return HttpTools.getInstance().sendGet(context, url + "/mobile/api/ztc/parent/senderlist", null);
    }

    /**
     * 提问
     * url: /mobile/api/ztc/parent/postztc
     *
     * @param context
     * @param url
     * @param publisher
     * @param title
     * @param replyerAccNo
     * @param content
     * @param sendToFlag
     * @param sendTolabel
     * @return
     */
    public String postZtc(Context context, String url, String publisher, String title, String replyerAccNo, String content, boolean sendToFlag, String sendTolabel) {

        // Creates a question; the boolean sendToFlag is turned into text by string concatenation,
        // giving "true" or "false".
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("publisher", publisher));// 发布人
        params.add(new BasicNameValuePair("subject", title));// 主题
        params.add(new BasicNameValuePair("question", content));// 问题
        params.add(new BasicNameValuePair("sendToSn", replyerAccNo));// 学号
        // Concatenation with "" never yields null, so this key always carries a value even when
        // other fields are null.
        params.add(new BasicNameValuePair("sendToFlag", sendToFlag + ""));// 公开或者私密
        params.add(new BasicNameValuePair("sendTolabel", sendTolabel));// 内容标签

        return HttpTools.getInstance().post(context, url + "/mobile/api/ztc/parent/postztc", params);
    }

    /**
     * 修改问题
     * <p/>
     * url:/mobile/api/ztc/parent/alterztc
     *
     * @param context
     * @param url
     * @param askerAccNo
     * @param title
     * @param content
     * @param recordId
     * @param replyerAccNo
     * @param sendToFlag
     * @param sendTolabel
     * @return
     */
    public String alterZtc(Context context, String url, String askerAccNo, String title, String content, String recordId,
                           String replyerAccNo, boolean sendToFlag, String sendTolabel) {

        // Uses the same keys as postZtc plus "id", so the server can tell which record to
        // overwrite; askerAccNo is sent as "publisher".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("publisher", askerAccNo)); // 发布人

        params.add(new BasicNameValuePair("subject", title));// 主题
        params.add(new BasicNameValuePair("question", content));// 问题

        params.add(new BasicNameValuePair("id", recordId)); // 记录id
        params.add(new BasicNameValuePair("sendToSn", replyerAccNo));// 学号
        params.add(new BasicNameValuePair("sendToFlag", sendToFlag + ""));// 公开或者私密
        params.add(new BasicNameValuePair("sendTolabel", sendTolabel));// 内容标签

        return HttpTools.getInstance().post(context, url + "/mobile/api/ztc/parent/alterztc", params);
    }

    /**
     * 删除问题
     * url:/mobile/api/ztc/parent/deleteztc
     *
     * @param cxt
     * @param url
     * @param recordId
     * @param publisher
     * @return
     */
    public String deleteZtc(Context cxt, String url, String recordId, String publisher) {
        // Sends publisher alongside the record id, the same publisher key postZtc and alterZtc
        // send.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("publisher", publisher)); // 发布人

        params.add(new BasicNameValuePair("id", recordId)); // 记录id

        return HttpTools.getInstance().post(cxt, url + "/mobile/api/ztc/parent/deleteztc", params);
    }

    /**
     * 回答
     * url: /mobile/api/ztc/teacher/replyztc
     *
     * @param cxt          上下文
     * @param url          根据不同的机构id获取不同的地址
     * @param recordId     记录id
     * @param replyContent 回复内容
     * @param replier      回复人
     * @return
     */
    public String replyZtc(Context cxt, String url, String recordId, String replyContent, String replier) {
        // publicFlag is always sent as the fixed text "false", whatever the caller wants.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("replier", replier)); // 回复人
        params.add(new BasicNameValuePair("id", recordId)); // 记录id
        params.add(new BasicNameValuePair("answer", replyContent));// 答案
        params.add(new BasicNameValuePair("publicFlag", "false"));// 是否公开

        return HttpTools.getInstance().post(cxt, url + "/mobile/api/ztc/teacher/replyztc", params);
    }

    /**
     * 家长查询ztc信息，并且分页查询
     * url:/mobile/api/ztc/parent/details/?pageNum=1
     *
     * @param cxt     上下文
     * @param url     根据不同的机构id获取不同的地址
     * @param pageNum
     * @return
     */
    public String getParentZtcDetails(Context cxt, String url, int pageNum) {

        // The int page number is formatted straight into the query string, so 3 gives
        // "?pageNum=3"; String.format is used directly here because formatUrl accepts only a
        // String.
        return HttpTools.getInstance().sendGet(cxt, url + String.format("/mobile/api/ztc/parent/details/?pageNum=%1$s", pageNum), null);
    }

    /**
     * 老师查询ztc信息，并且分页查询
     * url:/mobile/api/ztc/teacher/detail/all?pageNum=1
     *
     * @param cxt     上下文
     * @param url     根据不同的机构id获取不同的地址
     * @param pageNum
     * @return
     */
    public String getTeacherZtcDetails(Context cxt, String url, int pageNum) {
        // The page number is converted to a String first so it fits formatUrl's String argument; 2
        // gives "all?pageNum=2".
        return HttpTools.getInstance().sendGet(cxt, url + formatUrl("/mobile/api/ztc/teacher/detail/all?pageNum=%1$s", String.valueOf
                        (pageNum)), null);
    }

    /**
     * Same paging scheme as getTeacherZtcDetails, but against the public question list.
     */
    public String getPublicZtcs(Context cxt, String url, int pageNum) {
        return HttpTools.getInstance().sendGet(cxt, url + formatUrl("/mobile/api/ztc/publicztcs?pageNum=%1$s", String.valueOf
                (pageNum)), null);
    }

    /**
     * 获取信息
     * url:/mobile/api/cs/user/csview?userId=id
     *
     * @param cxt
     * @param url
     * @param userId
     * @return
     */
    public String getCsView(Context cxt, String url, String userId) {
        // The context is cast to Activity, so passing a non-Activity Context throws
        // ClassCastException before any request; userId travels in the parameter list that sendGet
        // receives.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId)); // 用户id
        return HttpTools.getInstance().sendGet(((Activity) cxt), url + "/mobile/api/cs/user/csview", params);
    }

    /**
     * 标记已读
     * url:/mobile/api/notice/read
     *
     * @param cxt
     * @param url
     * @param noticeSn
     * @return
     */
    public String markNoticeRead(Context cxt, String url, String noticeSn) {
        // The notice serial is sent under the key "id", not "noticeSn".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair sn = new BasicNameValuePair("id", noticeSn);
        params.add((sn));
        return HttpTools.getInstance().post(cxt, url + "/mobile/api/notice/read", params);
    }

    /**
     * 刷新通知
     * url:/mobile/api/notice/fresh
     *
     * @param cxt
     * @param url
     * @return
     */
    public String refreshNotices(Context cxt, String url) {
        // Also casts the context to Activity, so it has the same precondition as getCsView.
        return HttpTools.getInstance().sendGet(((Activity) cxt), url + "/mobile/api/notice/fresh", null);
    }

    /**
     * 获取历史通知
     * url:/mobile/api/notice/history?lastId=123
     *
     * @param cxt
     * @param url
     * @param oldestId
     * @return
     */
    public String getNoticeHistory(Context cxt, String url, String oldestId) {
        // oldestId fills the lastId query value; a null oldestId is formatted by String.format as
        // the text "null" rather than being left out.
        return HttpTools.getInstance().sendGet(cxt, url + formatUrl("/mobile/api/notice/history?lastId=%1$s", oldestId), null);
    }

    /**
     * 获取家校通最新通知
     *
     * @param cxt
     * @param circleId 圈子ID
     * @return
     */
    public String getLatestClassNotices(Context cxt, String circleId) {
        // Only the circleId is sent, and by POST, unlike the GET-based notice calls above that use
        // a caller-supplied base URL.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair sn = new BasicNameValuePair("circleId", circleId);
        params.add(sn);

        return HttpTools.getInstance().post(cxt, "http://notice.schoolapp.example:18081/ibc-classnotice/mobile/classnotice/latestNotices", params);
    }

    /**
     * 获取家校通历史通知
     *
     * @param cxt
     * @param noticeId
     * @param circleId
     * @return
     */
    public String getPreviousClassNotices(Context cxt, String noticeId, String circleId) {
        // Pairs a noticeId with the circleId; both are always added, null included.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("noticeId", noticeId));
        params.add(new BasicNameValuePair("circleId", circleId));

        return HttpTools.getInstance().post(cxt, "http://notice.schoolapp.example:18081/ibc-classnotice/mobile/classnotice/previousNotices", params);
    }

    /**
     * 删除家校通历史通知
     *
     * @param cxt
     * @param noticeId
     */
    public String deleteClassNotice(Context cxt, String noticeId) {
        // Deletion goes out as a GET with the noticeId in the parameter list, not as a POST.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair n = new BasicNameValuePair("noticeId", noticeId);
        params.add(n);

        return HttpTools.getInstance().sendGet(cxt, "http://notice.schoolapp.example:18081/ibc-classnotice/mobile/classnotice/deleteNotice", params);
    }

    /**
     * 发布系统信息
     *
     * @param cxt
     * @param url
     * @param receiverAccNo
     * @param senderAccNo
     * @param content
     * @return
     */
    public String releaseSystemInfo(Activity cxt, String url, String receiverAccNo, String senderAccNo, String content) {
        // Takes an Activity rather than a Context by signature, so it can only be called where an
        // Activity is at hand; the argument names end in AccNo but the keys are receiverId and
        // senderId.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("receiverId", receiverAccNo)); // 接收人
        params.add(new BasicNameValuePair("senderId", senderAccNo)); // 发送人
        params.add(new BasicNameValuePair("content", content));// 内容
        return HttpTools.getInstance().post(cxt, url + "/mobile/api/systeminfo/release", params);
    }

    /**
     * @param cxt
     * @param circleId
     * @param homeworkId
     * @param startTime
     * @param endTime
     * @param courseId
     * @param isMustState // 是否必交作业
     * @return startTime(yyyy-MM-dd HH:mm:ss)
     */
    public String getReleasedHomework(Context cxt, String circleId, String homeworkId, String startTime, String endTime, String
            courseId, boolean isMustState) {
        // circleId and isMustState are always sent, isMustState as "true" or "false"; each other
        // filter is added only when non-empty, so a call with just a homeworkId yields three
        // parameters.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("isMustState", String.valueOf(isMustState)));
        if (!TextUtils.isEmpty(homeworkId))
            params.add(new BasicNameValuePair("homeworkId", homeworkId));
        if (!TextUtils.isEmpty(startTime))
            params.add(new BasicNameValuePair("startTime", startTime));
        if (!TextUtils.isEmpty(endTime))
            params.add(new BasicNameValuePair("endTime", endTime));
        if (!TextUtils.isEmpty(courseId))
            params.add(new BasicNameValuePair("courseId", courseId));

        return HttpTools.getInstance().post(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getReleaseHomeWork", params);
    }

    /**
     * @param cxt
     * @param circleId
     * @param homeworkId    作业id fromnet
     * @param startTime
     * @param endTime
     * @param courseId      课程id
     * @param homeworkState 作业状态 slelect:已完成 notFinished:未完成 expired:已过期
     * @return
     */
    public String getReleasedHomeworkToStudent(Context cxt, String circleId, String userId, String homeworkId, String startTime,
                                               String endTime, String courseId, String homeworkState) {
        // circleId and userId are always sent; the other filters are left out when null or empty,
        // so passing no homeworkState asks for no state filter at all.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("userId", userId));
        if (!TextUtils.isEmpty(homeworkId))
            params.add(new BasicNameValuePair("homeworkId", homeworkId));
        if (!TextUtils.isEmpty(startTime))
            params.add(new BasicNameValuePair("startTime", startTime));
        if (!TextUtils.isEmpty(endTime))
            params.add(new BasicNameValuePair("endTime", endTime));
        if (!TextUtils.isEmpty(courseId))
            params.add(new BasicNameValuePair("courseId", courseId));
        if (!TextUtils.isEmpty(homeworkState)) {
            params.add(new BasicNameValuePair("homeworkState", homeworkState));
        }

        return HttpTools.getInstance().post(cxt,
                "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getReleaseHomeWorkToStudent", params);
    }

    /**
     * 获取评分列表
     *
     * @param cxt
     * @return
     */
    public String getEvaluationList(Context cxt) {
        // GET with no parameters; the evaluation entries it returns supply the evaluationId values
        // that releaseHomework and setCorrect send.
        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getEvaluationList",
                        null);
    }

    /**
     * 老师发布作业
     *
     * @param circleId        班级ID
     * @param courseId        课程ID
     * @param content         作业内容
     * @param attachment      公开附件 json  []
     * @param costTime        预计花费时间
     * @param lastestFinish   最后完成时间 yyyy-MM-dd HH:mm:ss
     * @param answerContent   答案内容
     * @param answerAttachment 答案附件 json []
     * @param answerShowTime  答案显示时间 yyyy-MM-dd HH:mm:ss
     */
    public String releaseHomework(Context cxt, String circleId, String courseId, String content, String attachment, String costTime, String lastestFinish, String evaluationId,
                                  String answerContent, String answerAttachment, String answerShowTime) {
        // circleId, courseId and content are always sent; attachment and the three answer fields
        // are optional and left out when empty.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("circleId", circleId));// 圈子id
        params.add(new BasicNameValuePair("courseId", courseId));// 课程id
        params.add(new BasicNameValuePair("content", content));// 作业内容

        if (!TextUtils.isEmpty(attachment))
            params.add(new BasicNameValuePair("attachment", attachment));// 附件

        // costTime, lastestFinish and evaluationId are always added, even when null or empty,
        // unlike the optional fields around them.
        params.add(new BasicNameValuePair("costTime", costTime));// 花费时间
        params.add(new BasicNameValuePair("lastestFinish", lastestFinish));// 最后完成时间
        params.add(new BasicNameValuePair("evaluationId", evaluationId));// 评分

        if (!TextUtils.isEmpty(answerContent))
            params.add(new BasicNameValuePair("answerContent", answerContent));// 答案内容

        if (!TextUtils.isEmpty(answerAttachment))
            params.add(new BasicNameValuePair("answerAttachment", answerAttachment));// 答案附件

        if (!TextUtils.isEmpty(answerShowTime))
            params.add(new BasicNameValuePair("answerShowTime", answerShowTime));// 答案显示时间

        return HttpTools.getInstance().post(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/release", params);
    }

    /**
     * 老师删除自己发布的作业
     *
     * @param cxt
     * @param homeworkId
     * @return
     */
    public String deleteReleasedHomework(Context cxt, String homeworkId) {
        // Deletion is sent as a GET carrying homeworkId.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("homeworkId", homeworkId));
        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/deleteReleaseHomework", params);
    }

    /**
     * 根据作业id到公共服务器获取作业答案
     *
     * @param cxt
     * @param homeworkId
     * @return
     */
    public String getAnswer(Context cxt, String homeworkId) {
        // GET carrying only the homework id.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id

        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getAnswer",
                params);
    }

    /**
     * 老师单独评价正确率,公开的作业
     *
     * @param cxt
     * @param doneHomeworkId 完成作业id
     * @param content        评语
     * @param attachment     附件 json格式串比如: [AAA,BBB]
     * @param evaluationId   评分id
     * @param evalationValue 评分数值
     * @param isBackDonework 退回重做: true退回
     * @return
     */
    public String setCorrect(Context cxt, String doneHomeworkId, String content, String attachment, String evaluationId, String evalationValue, String isBackDonework,
                             String isPublic) {
        // Every field is added unconditionally, so empty strings reach the server as empty values;
        // the argument evalationValue goes out under the key "evaluationValue".
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("doneHomeworkId", doneHomeworkId));
        params.add(new BasicNameValuePair("content", content));
        params.add(new BasicNameValuePair("attachment", attachment));
        params.add(new BasicNameValuePair("evaluationId", evaluationId));
        params.add(new BasicNameValuePair("evaluationValue", evalationValue));
        // isBackDonework and isPublic are passed through as strings, so callers must supply "true"
        // or "false" text themselves.
        params.add(new BasicNameValuePair("isBackDonework", isBackDonework));
        params.add(new BasicNameValuePair("isPublic", isPublic));

        return HttpTools.getInstance().post(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/setCorrect", params);
    }

    /**
     * 老师单独评价,非公开的作业
     *
     * @param cxt
     * @param homeworkId        作业id
     * @param assessmentContent 评语
     * @param attachment        附件 json格式串比如: [AAA,BBB]
     * @param isPutTalk         是否发布到成长圈 true表示发布
     * @return
     */
    public String writeComprehensiveAssessment(Context cxt, String homeworkId, String assessmentContent, String attachment, String isPutTalk) {
        // All four fields are always sent; isPutTalk is a caller-supplied string rather than a
        // boolean.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("homeworkId", homeworkId)); // 作业id
        params.add(new BasicNameValuePair("assessmentContent", assessmentContent));// 评语
        params.add(new BasicNameValuePair("attachment", attachment));// 附件 json格式串比如: [AAA,BBB]
        params.add(new BasicNameValuePair("isPutTalk", isPutTalk));

        return HttpTools.getInstance().post(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/writeComprehensiveSetAssessment", params);
    }

    /**
     * 学生提交自己完成的作业
     *
     * @param cxt
     * @param homeworkId    作业id fromnet
     * @param content       作业内容
     * @param attachment    附件见作业
     * @param submitterId   提交人ID
     * @param submitterName 提交人真实姓名
     * @return
     */
    public String commitDoneHomework(Context cxt, String homeworkId, String content, String attachment, String submitterId, String submitterName) {
        // All five fields are always sent, and attachment is forwarded unchanged, so it must
        // already be the JSON array text the server expects.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id
        params.add(new BasicNameValuePair("content", content));// 作业内容
        params.add(new BasicNameValuePair("attachment", attachment));// 附件 json [AAA,BBB]
        params.add(new BasicNameValuePair("submitterId", submitterId));
        params.add(new BasicNameValuePair("submitterName", submitterName));

        return HttpTools.getInstance().post(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/commitDoneHomework", params);
    }

    /**
     * 获取评语和批改
     *
     * @param cxt
     * @param homeworkId 作业id fromnet
     * @param userId     成员IB号码
     * @return
     */
    public String getReplyAndCorrect(Context cxt, String homeworkId, String userId) {
        // The userId argument goes out under the key "receiverId".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id
        params.add(new BasicNameValuePair("receiverId", userId));// 成员IB号码

        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getReplyAndCorrect", params);
    }

    /**
     * 获取已完成作业/未完成作业的名字列表
     *
     * @param cxt
     * @param homeworkId 作业id fromnet
     * @param circleId   圈子id
     * @param state      finished:已完成列表 unfinished:未完成列表
     * @return
     */
    public String getFinishedList(Context cxt, String homeworkId, String circleId, String state) {
        // state is forwarded unchanged and selects which of the two name lists is returned.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id
        params.add(new BasicNameValuePair("circleId", circleId));// 圈子id
        params.add(new BasicNameValuePair("state", state));// finished:已完成列表 unfinished:未完成列表

        return HttpTools.getInstance().post(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/finishedList", params);
    }

    /**
     * 获取公共批改
     *
     * @param cxt
     * @param homeworkId 作业id fromnet
     * @return
     */
    public String getPublicAndAssessment(Context cxt, String homeworkId) {
        // GET carrying only the homework id.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id

        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getPublicAndAssessment",
                        params);
    }

    /**
     * 获取综合批阅
     *
     * @param cxt
     * @param homeworkId
     * @return
     */
    public String getComprehensiveAssessment(Context cxt, String homeworkId) {
        // GET carrying only the homework id; same parameter shape as deleteAssessment below.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id

        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/getComprehensiveSetAssessment", params);
    }

    /**
     * 删除综合批阅
     *
     * @param cxt
     * @param homeworkId
     * @return
     */
    public String deleteAssessment(Context cxt, String homeworkId) {
        // Deletion is a GET with the same single parameter as getComprehensiveAssessment.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("homeworkId", homeworkId));// 作业id

        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/deleteAssessment", params);
    }

    /**
     * 老师删除单独评价
     *
     * @param cxt
     * @param homeworkId
     * @return
     */
    public String deleteCorrect(Context cxt, String homeworkId) {
        // The homeworkId argument is sent under the key "doneHomeworkId", so callers must pass the
        // id of a submitted homework, the same kind setCorrect uses.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("doneHomeworkId", homeworkId));// 作业id

        return HttpTools.getInstance().sendGet(cxt, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/deleteCorrect", params);
    }

    /**
     * 通过个人的学号从服务器获取用户信息
     *
     * @param cxt
     * @param scUserIds
     * @return
     */
    public String getUsersByScUserIds(Context cxt, Set<String> scUserIds) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        StringBuilder str;

        // The school suffix is read once per call from global preferences and prefixed with "@".
        String schoolId = "@" + BxPreferences.getGlobalString(cxt, "schoolId");
        // Each id gets the suffix, so id "2015001" with a stored schoolId of "7" is sent as
        // "2015001@7"; one repeated "scUserId" field is added per set element, in the set's
        // iteration order, and an empty set still sends a request with no such fields.
        for (String id : scUserIds) {
            str = new StringBuilder(id);
            str.append(schoolId);
            params.add(new BasicNameValuePair("scUserId", str.toString()));
        }

        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/getUserByScUserIdList1", params);
    }


    /**
     * 通过学号列表从服务器获取用户信息
     *
     * @param cxt
     * @param scUserIds
     * @return
     */
    public String getUsersByScUserIdList(Context cxt, Set<String> scUserIds) {
        // Builds exactly the same repeated "scUserId" fields as getUsersByScUserIds, only the
        // endpoint differs.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        StringBuilder str;
        String schoolId = "@" + BxPreferences.getGlobalString(cxt, "schoolId");
        for (String id : scUserIds) {
            str = new StringBuilder(id);
            str.append(schoolId);
            params.add(new BasicNameValuePair("scUserId", str.toString()));
        }

        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/getUserByScUserIdList", params);
    }

    /**
     * 通过手机号码获取用户基本信息
     *
     * @param cxt
     * @param phone
     * @return
     */
    public String getUsersByPhone(Activity cxt, String phone) {
        // Requires an Activity by signature; the phone number is sent as "phoneNo".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phoneNo", phone)); // 手机号码
        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/getUsersByPhone", params);
    }

    /**
     * 根据IBID或LIST批量获取状态信息
     *
     * @param cxt
     * @param bareJids
     * @return
     */
    public String getUsersByUserIds(Context cxt, List<String> bareJids) {
        // Each entry becomes its own "userId" field, unchanged; unlike getUserByJid, no domain
        // part is removed here.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String jid : bareJids) {
            params.add(new BasicNameValuePair("userId", jid));
        }
        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/getUserByUserIdList", params);
    }

    /**
     * 根据IBID获取用户信息
     *
     * @param cxt
     * @param jid
     * @return
     */
    public String getUserByJid(Context cxt, String jid) {
        String result;

        // A null or empty jid returns null without any network call, so callers must handle null
        // as well as an error response.
        if (TextUtils.isEmpty(jid))
            result = null;
        else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String s = jid;
            // Only a jid containing "@" plus the configured XMPP domain is trimmed, using Smack's
            // StringUtils.parseName to keep the part before "@"; for example "u123@" plus that
            // domain plus "/res" becomes "u123", while other values pass through untouched.
            if (jid.contains("@" + Constants.IM.xmppDomain))
                s = StringUtils.parseName(jid);

            params.add(new BasicNameValuePair("userId", s));
            result = HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/getUserByUserIdList", params);
        }
        return result;
    }

    /**
     * markAllNoticesRead
     * url:/mobile/api/notice/read/all
     * 标记所有通知都已读
     *
     * @param cxt
     * @param url
     * @return
     */
    public String markAllNoticesRead(Context cxt, String url) {
        // Posts with a null parameter list, leaving HttpTools to send a request with no form
        // fields.
        return HttpTools.getInstance().post(cxt, url + "/mobile/api/notice/read/all", null);
    }

    /**
     * 查询相同的OS的在线情况，用于决定是否提示多个终端
     *
     * @param cxt
     * @return
     */
    public String queryConflict(Context cxt) {
        // Sends only the device id, so the server can compare this device against other online
        // sessions.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair devicesId = new BasicNameValuePair("devicesId", Utils.getMacAddress());
        params.add((devicesId));
        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/queryConflict", params);
    }

    /**
     * 更新注册手机时的验证
     *
     * @param phoneNo
     * @param usercode
     * @return
     */
    public String modifyRegisterPhoneValidate(String phoneNo, String usercode, String pwd) {
        // Takes no Context and uses the application's base context, so it can run from code
        // without an Activity; phone, user name and school password are all sent as given.
        Context cxt = BxApplication.getInstance().getBaseContext();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phoneNo", phoneNo));// 手机号
        params.add(new BasicNameValuePair("userName", usercode));// 用户名
        params.add(new BasicNameValuePair("scUserPwd", pwd));// 密码
        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/modifyRegisterPhone_validate", params);
    }

    /**
     * 更新注册手机
     *
     * @param authToken
     * @param vldCode
     * @return
     */
    public String modifyRegisterPhone(String authToken, String vldCode) {
        // Sends the authToken and vldCode pair; the context again comes from the application.
        Context cxt = BxApplication.getInstance().getBaseContext();
        List<NameValuePair> pps = new ArrayList<NameValuePair>();
        pps.add(new BasicNameValuePair("authToken", authToken));
        pps.add(new BasicNameValuePair("vldCode", vldCode));
        return HttpTools.getInstance().post(cxt, "http://user.schoolapp.example:18080/ibc-user/mobile/user/modifyRegisterPhone", pps);
    }

    /**
     * * 拿留言板最后一条留言
     *
     * @param cxt
     * @param referenceId
     * @return
     */
    public String getBoardLastTalk(Context cxt, String referenceId) {
        // referenceId is formatted into the path, so "88" gives "/mobile/talk/board/88/lasttalk"
        // after the talk service base.
        return HttpTools.getInstance().sendGet(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/lasttalk", referenceId), null);
    }

    /**
     * * 获取留言列表
     *
     * @param cxt
     * @param referenceId
     * @param timeStamp
     * @return
     */
    public String getBoardTalks(Context cxt, String referenceId, String timeStamp) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // flag is always "true", produced by String.valueOf(true); timeStamp is sent as given.
        params.add(new BasicNameValuePair("timeStamp", timeStamp));
        params.add(new BasicNameValuePair("flag", String.valueOf(true)));
        return HttpTools.getInstance().sendGet(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/talks", referenceId), params);
    }

    /**
     * * 发布留言
     *
     * @param cxt
     * @param referenceId 留言板ID
     * @param boardName   留言板名称，一般就是圈子名称
     * @param text        留言内容
     * @param photos      照片列表
     * @param video       视频
     * @return
     */
    public String postTalk(Context cxt, String referenceId, String boardName, String text, String[] photos, String video) {
        // The message body is not a plain string but the JSON text built by buildTalkContent, sent
        // as a single "content" field next to boardName.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("boardName", boardName));
        params.add(new BasicNameValuePair("content", buildTalkContent(text, photos, video)));
        return HttpTools.getInstance().post(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/postTalk", referenceId), params);
    }

    /**
     * 构建留言信息
     *
     * @param text
     * @param photos
     * @param video
     * @return
     */
    private String buildTalkContent(String text, String[] photos, String video) {
        // Builds a JSON object with a "photos" array, "video" and "text", and returns its text
        // even when building failed partway.
        JSONObject body = new JSONObject();
        JSONArray jsa = new JSONArray();
        try {
            // photos must not be null: a null array throws on photos.length before any key is set,
            // the catch logs it, and the method returns "{}".
            for (int i = 0; i < photos.length; i++) {
                jsa.put(photos[i]);
            }
            body.put("photos", jsa);
            // org.json's put removes the key when the value is null, so a null video or text
            // leaves that key out instead of storing null.
            body.put("video", video);
            body.put("text", text);
        } catch (Exception e) {
            LogUtils4Exception.logException(TAG, e);
        }
        return body.toString();
    }

    /**
     * * 删除留言
     *
     * @param cxt
     * @param referenceId 留言板ID
     * @param id          被删除留言ID
     * @return
     */
    public String deleteTalk(Context cxt, String referenceId, String id) {
        // The board id goes in the path and the message id in the "id" field, the same split used
        // by support, cancelSupport and reply.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        return HttpTools.getInstance().post(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/deleteTalk", referenceId), params);
    }

    /**
     * * 支持留言
     *
     * @param cxt
     * @param referenceId 留言板ID
     * @param id          被支持留言ID
     * @return
     */
    public String supportTalk(Context cxt, String referenceId, String id) {
        // Same request shape as deleteTalk; only the final path segment differs.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        return HttpTools.getInstance().post(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/support", referenceId), params);
    }

    /**
     * * 取消支持留言
     *
     * @param cxt
     * @param referenceId 留言板ID
     * @param id          被支持留言ID
     * @return
     */
    public String cancelSupport(Context cxt, String referenceId, String id) {
        // Mirrors supportTalk, so the same referenceId and id pair undoes a support.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        return HttpTools.getInstance().post(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/cancelSupport", referenceId), params);
    }

    /**
     * * 回复留言
     *
     * @param cxt
     * @param referenceId
     * @param id
     * @param content
     * @return
     */
    public String replyTalk(Context cxt, String referenceId, String id, String content) {
        // content here is plain text, not the JSON built by buildTalkContent for new posts.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("content", content));
        return HttpTools.getInstance().post(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/reply", referenceId), params);
    }

    /**
     * * 删除回复
     *
     * @param cxt
     * @param referenceId   留言板ID
     * @param id            留言ID
     * @param postTimeStamp 回复时间
     * @return
     */
    public String deleteTalkReply(Context cxt, String referenceId, String id, String postTimeStamp) {
        // postTimeStamp is sent next to the message id to pick which reply under that message is
        // removed.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("postTimeStamp", postTimeStamp));
        return HttpTools.getInstance().post(cxt, "http://talk.schoolapp.example:18082/talk" + formatUrl("/mobile/talk/board/%1$s/deleteReply", referenceId), params);
    }

    /**
     * * 格式化URL
     *
     * @param url
     * @param args
     * @return
     */
    private String formatUrl(String url, String args) {
        // Fills one argument into a template, so every template passed here uses %1$s; a null
        // argument becomes the text "null", and a template with no placeholder simply ignores the
        // argument.
        return String.format(url, args);
    }

    /**
     * 创建圈子
     *
     * @param name
     * @param iconUrl
     * @param userIds
     * @param descriptoin
     * @param studyLevel
     * @return
     */
    public String createCircle(String name, String iconUrl, Set<String> userIds, String descriptoin, int studyLevel) {
        // Takes no Context and uses the application's base context; member ids are filtered
        // against the current user before sending.
        BxApplication bxApp = BxApplication.getInstance();
        Context cxt = bxApp.getBaseContext();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Ids for which isCurrentUserId is true are skipped, so the creator never appears in the
        // member list; a set holding only the current user sends no "userIds" fields.
        for (String id : userIds) {
            if (!bxApp.isCurrentUserId(id)) {
                params.add(new BasicNameValuePair("userIds", id));
            }
        }
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("iconUrl", iconUrl));
        // The argument descriptoin is sent under the key "description".
        params.add(new BasicNameValuePair("description", descriptoin));
        // studyLevel is sent as its decimal string, so 3 becomes "3".
        params.add(new BasicNameValuePair("studyLevel", String.valueOf(studyLevel)));

        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/createCircle", params);
    }

    /**
     * 获取圈子列表
     *
     * @param myUserId
     * @return
     */
    public String getCircleList(String myUserId) {
        // GET with the caller's own user id as the only parameter.
        Context cxt = BxApplication.getInstance().getBaseContext();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", myUserId));
        return HttpTools.getInstance().sendGet(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/getCircleList", params);
    }

    /**
     * 获取圈子成员列表
     *
     * @param cxt
     * @param circleId
     * @return
     */
    public String getCircleUsers(Context cxt, String circleId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        // GET with only the circleId.
        return HttpTools.getInstance().sendGet(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/getCircleUserList", params);
    }

    /**
     * 添加圈子成员
     *
     * @param userIds
     * @return
     */
    public String addCircleMembers(Context cxt, String circleId, Set<String> userIds) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        BxApplication bxApp = BxApplication.getInstance();

        // As in createCircle, the current user's id is left out; every other id becomes its own
        // repeated "userIds" field after circleId.
        for (String userId : userIds) {
            if (!bxApp.isCurrentUserId(userId)) {
                params.add(new BasicNameValuePair("userIds", userId));
            }
        }
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/addMember", params);
    }

    /**
     * 删除圈子成员
     *
     * @param circleId
     * @param userIds
     * @return
     */
    public String removeCircleMembers(Context cxt, String circleId, Set<String> userIds) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair sn = new BasicNameValuePair("circleId", circleId);
        params.add((sn));

        // Unlike addCircleMembers, no current-user filtering happens here, so every id in the set
        // is sent.
        for (String userId : userIds) {
            params.add(new BasicNameValuePair("userIds", userId));
        }

        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/removeMember", params);
    }

    /**
     * 修改圈子成员职责
     *
     * @param cxt
     * @param circleId
     * @param userId
     * @param duty
     * @return
     */
    public String modifyCircleUserDuty(Context cxt, String circleId, String userId, String duty) {
        // circleId, userId and duty are all sent as given.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("duty", duty));

        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/modifyCircleUserDuty", params);
    }

    /**
     * 通过关键字查找圈子
     *
     * @param cxt
     * @param name
     * @return
     */
    public String queryCircleByName(Context cxt, String name) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The keyword is sent as "name" in a POST, not as a query string.
        params.add(new BasicNameValuePair("name", name));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/queryCircleByName", params);
    }

    /**
     * 请求加入圈子
     *
     * @param cxt
     * @param circleId
     * @param content
     * @return
     */
    public String requestJoinCircle(Context cxt, String circleId, String content) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // content carries the applicant's message and is sent with the circleId.
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("content", content));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/joinCircleRequest", params);
    }

    /**
     * 查询加入圈子的请求
     *
     * @param cxt
     * @param circleId
     * @param requestState
     * @param requestId
     * @return
     */
    public String queryJoinRequests(Context cxt, String circleId, String requestState, String requestId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // All three filters are always added, including null or empty values, unlike the optional
        // filters in the homework queries.
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("requestState", requestState));
        params.add(new BasicNameValuePair("requestId", requestId));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/queryJoinRequests", params);
    }

    /**
     * 确定是否添加圈子成员
     *
     * @param cxt
     * @param requestState
     * @param requestId
     * @return
     */
    public String processJoinRequest(Context cxt, String requestState, String requestId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the chosen requestState for one requestId, the same key pair queryJoinRequests
        // filters on.
        params.add(new BasicNameValuePair("requestState", requestState));
        params.add(new BasicNameValuePair("requestId", requestId));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/processRequest", params);
    }

    /**
     * 管理员设置圈子成员权限
     *
     * @param cxt
     * @param circleId
     * @param privilegeStrs
     * @return
     */
    public String modifyCircleUserPrivilege(Context cxt, String circleId, List<String> privilegeStrs) {
        // Each entry becomes a repeated "userPrivilege" field after circleId; the text format of
        // each entry is whatever the caller built.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        for (String userPrivilege : privilegeStrs) {
            params.add(new BasicNameValuePair("userPrivilege", userPrivilege));
        }
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/modifyCircleUserPrivilege", params);
    }

    /**
     * 解散圈子
     *
     * @param cxt
     * @param circleId
     * @param reason
     * @return
     */
    public String disbandCircle(Context cxt, String circleId, String reason) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("reason", "确认销毁"));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/disbandCircle", params);
    }

    /**
     * 家校通-教学中心获取通知信息
     *
     * @param cxt
     * @param noticeId
     * @param circleId
     * @return
     */
    public String getNoticeInfo(Context cxt, String noticeId, String circleId) {
        // GET with circleId and noticeId.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("noticeId", noticeId));
        return HttpTools.getInstance().sendGet(cxt, "http://notice.schoolapp.example:18081/ibc-classnotice/mobile/classnotice/getNoticeInfo", params);
    }

    /**
     * 修改圈子信息
     *
     * @param cxt
     * @param description 描述
     * @param circleId    圈子id
     * @param iconUrl     图标的url
     * @param name        名字
     * @return
     */
    public String modifyCircleInfo(Context cxt, String description, String circleId, String iconUrl, String name) {
        // circleId is always sent; description, iconUrl and name are each added only when
        // non-empty, so only changed fields are sent and a call with all three empty sends
        // circleId alone.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));

        if (!TextUtils.isEmpty(description)) {
            params.add(new BasicNameValuePair("description", description));
        }

        if (!TextUtils.isEmpty(iconUrl)) {
            params.add(new BasicNameValuePair("iconUrl", iconUrl));
        }

        if (!TextUtils.isEmpty(name)) {
            params.add(new BasicNameValuePair("name", name));
        }

        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/modifyCircleInfo", params);
    }

    /**
     * 通过班级id获取该班级下面的课程列表
     *
     * @param cxt
     * @param circleId
     * @return
     */
    public String getCircleCourses(Context cxt, String circleId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        // GET with only the circleId.
        return HttpTools.getInstance().sendGet(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circlecourse/getCourse", params);
    }

    /**
     * 添加圈子里面的课程
     *
     * @param cxt
     * @param circleId
     * @param courseName
     * @param description
     * @return
     */
    public String addHomeworkCourse(Context cxt, String circleId, String courseName, String description) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        params.add(new BasicNameValuePair("courseName", courseName));
        // The description argument is sent under the key "shortName".
        params.add(new BasicNameValuePair("shortName", description));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circlecourse/addHomeworkCourse", params);
    }

    /**
     * 删除圈子里面的某些课程
     *
     * @param cxt
     * @param circleId
     * @param courseIds
     * @return
     */
    public String removeCourses(Context cxt, String circleId, Set<String> courseIds) {
        // A GET with one repeated "courseId" field per set element after circleId; an empty set
        // sends circleId alone.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        for (String courseId : courseIds) {
            params.add(new BasicNameValuePair("courseId", courseId));
        }
        return HttpTools.getInstance().sendGet(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circlecourse/removeCourse", params);
    }

    /**
     * 管理员禁用
     *
     * @param cxt
     * @param groupId
     * @param reason
     * @return
     */
    public String disableGroup(Context cxt, String groupId, String reason) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // groupId and reason are sent as given.
        params.add(new BasicNameValuePair("groupId", groupId));
        params.add(new BasicNameValuePair("reason", reason));
        return HttpTools.getInstance().post(cxt, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/disabledGroup", params);
    }

    /**
     * 登录的情况下修改密码功能
     *
     * @param oldPwd
     * @param newPwd
     * @return
     */
    public String updatePassword(String oldPwd, String newPwd) {
        // Needs a logged-in user: the adapter base URL and the encryption key both come from
        // BxApplication.userInfo, and any null link in that chain throws before a request is made.
        BxApplication bxApp = BxApplication.getInstance();
        String url = bxApp.userInfo.getData().getBxc_user().getUrl_adapter();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Both passwords are AES-encrypted with the user's stPrivatekey and hex-encoded, so they
        // travel as hex text; the same key is used for the old and new value.
        String s = HexUtils.toHexString(AESUtils.encrypt(oldPwd, bxApp.userInfo.getData().getStPrivatekey()));
        String s1 = HexUtils.toHexString(AESUtils.encrypt(newPwd, bxApp.userInfo.getData().getStPrivatekey()));
        params.add(new BasicNameValuePair("oldPwd", s));
        params.add(new BasicNameValuePair("newPwd", s1));
        return HttpTools.getInstance().post(bxApp.getBaseContext(), url + "/mobile/api/ui/updatePwd", params);
    }

    /**
     * 找回密码功能
     *
     * @param username
     * @param schoolId  学校id
     * @param phoneNo   手机号
     * @return
     */
    public String getScUserPassword(String username, String schoolId, String phoneNo) {
        // Works without a login, using the application's base context; the three fields go out as
        // query parameters of a GET.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("schoolId", schoolId));
        params.add(new BasicNameValuePair("phoneNo", phoneNo));
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/anonymous/user/getScUserPassword", params);
    }

    /**
     * 重置密码时，通过真实姓名确认用户身份
     *
     * @param name
     * @param schoolId
     * @param role
     * @return
     */
    public String getScUserByName(String name, String schoolId, String role) {
        // GET with name, schoolId and role, needing no logged-in user.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("schoolId", schoolId));
        params.add(new BasicNameValuePair("role", role));
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/anonymous/user/getScUserByName", params);
    }

    /**
     * 设置帐号封面
     *
     * @param coverUrl
     * @return
     */
    public String setCover(String coverUrl) {
        // Only the cover URL is sent; it is expected to point at an already uploaded image.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("coverUrl", coverUrl));
        return HttpTools.getInstance().post(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/mobile/user/setCover", params);
    }

    /**
     * 获取系统推送消息
     *
     * @return
     */
    public String getSystemMsg(String schoolId) {
        // GET with the schoolId argument as its only parameter.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("schoolId", schoolId));
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://support.schoolapp.example:18082/ibc-support/mobile/support/getSystemMsg", params);
    }

    /**
     * 设置退出圈子
     *
     * @return
     */
    public String quitCircle(String circleId) {
        // Uses the application's base context, so it needs no Activity.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        return HttpTools.getInstance().post(bxApp.getBaseContext(), "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/quitCircle", params);
    }


    /**
     * 修改个人信息
     *
     * @param trueName
     * @param name
     * @param avatarUrl
     * @return
     */
    public String modifyUserInfo(String trueName, String name, String avatarUrl) {
        // Each field is added only when non-empty, so a call with all three empty posts an empty
        // parameter list.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(avatarUrl))
            params.add(new BasicNameValuePair("avatarUrl", avatarUrl));
        if (!TextUtils.isEmpty(trueName))
            params.add(new BasicNameValuePair("trueName", trueName));
        if (!TextUtils.isEmpty(name))
            params.add(new BasicNameValuePair("name", name));
        return HttpTools.getInstance().post(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/mobile/user/modifyUserInfo", params);
    }

    /**
     * 上传错误日志
     *
     * @param url
     * @return
     */
    public String uploadErrorLog(String url) {
        // userId comes from the logged-in user's data, so this requires login; devicesId is added
        // only when Utils.getMacAddress returns a non-empty value.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("url", url));
        params.add(new BasicNameValuePair("userId", bxApp.userInfo.getData().getBxc_user().getUserId_valid()));
        String s = Utils.getMacAddress();
        if (!TextUtils.isEmpty(s))
            params.add(new BasicNameValuePair("devicesId", s));
        return HttpTools.getInstance().post(bxApp.getBaseContext(), "http://support.schoolapp.example:18082/ibc-support/anonymous/support/uploadErrlog", params);
    }

    /***
     * 获取下个圈子
     *
     * @param circleId
     * @return
     */
    public String getNextCircles(String circleId) {
        // GET with only the circleId.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("circleId", circleId));
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/getNextCircles", params);
    }

    /**
     * 获取图片验证码
     *
     * @return
     */
    public String generatePicVldCode() {
        // GET with no parameters; the reply supplies the image challenge whose key later travels
        // as picKey.
        BxApplication bxApp = BxApplication.getInstance();
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/anonymous/user/generatePicVldCode", null);
    }

    /**
     * 根据图片验证码获取短信验证码
     *
     * @param name
     * @param schoolId
     * @param phoneNo
     * @param picVldCode
     * @param picKey
     * @return
     */
    public String generateFindPwdSmsVldCode(String name, String schoolId, String phoneNo, String picVldCode, String picKey) {
        // picVldCode is the text read from the image and picKey links it to the challenge from
        // generatePicVldCode; all five fields are always sent.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("schoolId", schoolId));
        params.add(new BasicNameValuePair("phoneNo", phoneNo));
        params.add(new BasicNameValuePair("picVldCode", picVldCode));
        params.add(new BasicNameValuePair("picKey", picKey));
        return HttpTools.getInstance().post(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/anonymous/user/generateFindPwdSMSVldCode", params);
    }

    /**
     * 重新获取短信验证码
     *
     * @param picKey
     * @return
     */
    public String againGetFindPwdSmsVldCode(String picKey) {
        // Only picKey is sent, so the earlier challenge key must be kept by the caller for a
        // resend.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("picKey", picKey));
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/anonymous/user/againGetFindPwdSMSVldCode", params);
    }

    /**
     * 找回密码
     *
     * @param phoneNo
     * @param vldCode
     * @return
     */
    public String getUserPassword(String phoneNo, String vldCode) {
        // GET carrying phoneNo and vldCode.
        BxApplication bxApp = BxApplication.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phoneNo", phoneNo));
        params.add(new BasicNameValuePair("vldCode", vldCode));
        return HttpTools.getInstance().sendGet(bxApp.getBaseContext(), "http://user.schoolapp.example:18080/ibc-user/anonymous/user/getUserPassword", params);
    }

    /**
     * 获取邮箱列表
     *
     * @return
     */
    public String getMailBoxes() {
        // The adapter base URL is read from userInfo on every mail call rather than stored, so the
        // mail methods need a logged-in user each time.
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/mailBoxes", null);
    }

    /**
     * 获取邮件列表
     *
     * @param boxId
     */
    public String getLatestMails(String boxId) {
        // Only boxId is sent, so each call asks for the newest mails of that box.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("boxId", boxId));
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/latestMails", params);
    }

    /**
     * 获取历史邮件
     *
     * @param boxId
     * @param from
     * @return
     */
    public String getHistoricMails(String boxId, String from) {
        // from is sent as given next to boxId, telling the server where the older page starts.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("boxId", boxId));
        params.add(new BasicNameValuePair("from", from));
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/historicMails", params);
    }

    /**
     * 将邮件移动到回收站
     *
     * @param mailIds
     * @return
     */
    public String removeMails(String mailIds) {
        // mailIds is a single string, so several ids must already be joined in the format the
        // server expects.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mailIds", mailIds));
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/removeMails", params);
    }

    /**
     * 永久删除邮件
     *
     * @param mailIds
     * @return
     */
    public String deleteMails(String mailIds) {
        // Same single mailIds string as removeMails, but against the delete path.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mailIds", mailIds));
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/deleteMails", params);
    }

    /**
     * 修改邮件阅读状态
     *
     * @param mailIds
     * @param readed
     * @return
     */
    public String setReadedStatus(String mailIds, String readed) {
        // readed is passed through as a string, so the caller chooses its text form.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mailIds", mailIds));
        params.add(new BasicNameValuePair("readed", readed));
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/setReadedStatus", params);
    }

    /**
     * 上传附件
     *
     * @param cxt
     * @param filePath
     * @return
     */
    public String uploadMailAttachments(Context cxt, List<String> filePath) {
        // Unlike the other uploads, this sends a list of files to the adapter's attach endpoint,
        // not to the "fileServerAddr" preference, tagged with module "mail".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("module", "mail"));
        return HttpTools.getInstance().uploadFiles(cxt, filePath, BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/attach/upload", params);
    }

    /**
     * 发送邮件
     *
     * @param draftId
     * @param forwardId
     * @param toUserIds
     * @param title
     * @param content
     * @param attachs
     * @return
     */
    public String sendMail(String draftId, String forwardId, String toUserIds, String title, String content, String attachs) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // draftId and forwardId are optional and left out when empty; toUserIds, title and content
        // are always sent.
        if (!TextUtils.isEmpty(draftId))
            params.add(new BasicNameValuePair("draftId", draftId));
        if (!TextUtils.isEmpty(forwardId))
            params.add(new BasicNameValuePair("forwardId", forwardId));
        params.add(new BasicNameValuePair("toUserIds", toUserIds));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("content", content));
        // An empty or null attachs is replaced by the text "[]", so the server always receives an
        // attachs field holding a JSON array.
        if (!TextUtils.isEmpty(attachs))
            params.add(new BasicNameValuePair("attachs", attachs));
        else
            params.add(new BasicNameValuePair("attachs", "[]"));
        return HttpTools.getInstance().post(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/sendMail", params);
    }

    /**
     * 保存草稿
     *
     * @param draftId
     * @param forwardId
     * @param toUserIds
     * @param title
     * @param content
     * @param attachs
     * @return
     */
    public String saveDraft(String draftId, String forwardId, String toUserIds, String title, String content, String attachs) {
        // Same parameter rules as sendMail, including the "[]" default for attachs; only the
        // endpoint differs.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(draftId))
            params.add(new BasicNameValuePair("draftId", draftId));
        if (!TextUtils.isEmpty(forwardId))
            params.add(new BasicNameValuePair("forwardId", forwardId));
        params.add(new BasicNameValuePair("toUserIds", toUserIds));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("content", content));
        if (!TextUtils.isEmpty(attachs))
            params.add(new BasicNameValuePair("attachs", attachs));
        else
            params.add(new BasicNameValuePair("attachs", "[]"));
        return HttpTools.getInstance().post(BxApplication.getInstance().getBaseContext(),
                BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter() + "/mobile/api/mail/saveDraft", params);
    }

    /**
     * 获取圈子成员的在线状态
     *
     * @param circleId
     * @return
     */
    public String getOnlineState(String circleId) {
        // circleId is appended into the path with no encoding; this method alone uses the
        // application context rather than the base context.
        StringBuilder url = new StringBuilder();
        url.append("http://circle.schoolapp.example:18080/ibc-circle").append("/mobile/circle/").append(circleId).append("/user/onlineState");
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getApplicationContext(), url.toString(), null);
    }

    /**
     * 在微站列表中搜索
     *
     * @param keywords
     * @param page
     * @return
     */
    public String searchMicrosites(String keywords, String page) {
        // The keywords argument is sent under the key "title", with page as given.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page", page));
        params.add(new BasicNameValuePair("title", keywords));
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                "http://ms.schoolapp.example:18082/bxc-subscribe/mobile/microsite/list", params);
    }

    /**
     * 订阅微站
     *
     * @param siteId
     * @return
     */
    public String subscribeMicrosite(String siteId) {
        // Posts with a null parameter list; the site id sits only in the path, filled in by
        // formatUrl.
        return HttpTools.getInstance().post(BxApplication.getInstance().getBaseContext(),
                "http://ms.schoolapp.example:18082/bxc-subscribe/mobile" + formatUrl("/microsite/%1$s/subscribe", siteId), null);
    }

    /**
     * 取消订阅微站
     *
     * @param siteId
     * @return
     */
    public String unsubscribeMicrosite(String siteId) {
        // Same shape as subscribeMicrosite; only the last path segment differs.
        return HttpTools.getInstance().post(BxApplication.getInstance().getBaseContext(),
                "http://ms.schoolapp.example:18082/bxc-subscribe/mobile" + formatUrl("/microsite/%1$s/unsubscribe", siteId), null);

    }

    /**
     * 获取已订阅微站列表
     *
     * @return
     */
    public String getSubscribedMicrosites() {
        // GET with no parameters for the current user's subscriptions.
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                "http://ms.schoolapp.example:18082/bxc-subscribe/mobile/microsite/subscribed/list", null);
    }

    /**
     * 分享
     *
     * @param sharingAddress 分享地址
     * @param destination    目的地
     * @param description    描述
     * @return
     */
    public String shareContent(String sharingAddress, int destination, String description) {
        // sharingAddress is the full target URL, not a path, and destination is sent as its
        // decimal string.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("destination", String.valueOf(destination)));
        params.add(new BasicNameValuePair("description", description));
        return HttpTools.getInstance().post(BxApplication.getInstance().getBaseContext(), sharingAddress, params);
    }

    /**
     * 获取学校有权限的模块的列表
     *
     * @return
     */
    public String getSchoolModules() {
        // GET with no parameters.
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                "http://user.schoolapp.example:18080/ibc-user/mobile/user/school/modules", null);
    }

    /**
     * 扫描后根据传回来的参数登录
     *
     * @param scanParams
     * @param userId
     * @param state
     * @return
     */
    public String scanLogin(String scanParams, String userId, String state) {
        // userId and state are optional and left out when empty; the device fields match those
        // sent by login, including clientOs "1".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(userId))
            params.add(new BasicNameValuePair("userId", userId));
        if (!TextUtils.isEmpty(state))
            params.add(new BasicNameValuePair("state", state));
        params.add(new BasicNameValuePair("clientVersion", Utils.getAppVersion()));
        params.add(new BasicNameValuePair("osVersion", Utils.getAndroidVersion()));
        params.add(new BasicNameValuePair("devicesName", Utils.getDeviceModel()));
        params.add(new BasicNameValuePair("clientOs", "1"));
        params.add(new BasicNameValuePair("devicesId", Utils.getMacAddress()));
        // scanParams is appended to the path with no separator added, so it must begin with
        // whatever separator the endpoint expects.
        return HttpTools.getInstance().post(BxApplication.getInstance().getBaseContext(),
                "http://user.schoolapp.example:18080/ibc-user/anonymous/user/scan/login" + scanParams, params);
    }

    /**
     * QT登录
     *
     * @param url
     * @return
     */
    public String qtLogin(String url) {
        // The caller's base URL is followed by a fixed path; GET with no parameters.
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                url + "/bxn-core-uic/mobile/api/ui/userQTLogin", null);
    }

    /**
     * 获取company.json
     *
     * @param url
     * @return
     */
    public String getCompanyInfo(String url) {
        // Fetches the static company JSON file located under the caller's base URL.
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                url + "/company.json", null);
    }

    /**
     * 获取学校分享二维码列表(JSON数组: title, url)
     *
     * @param url
     * @return
     */
    public String getScanCodeList(String url) {
        // Fetches the static scanCode JSON file located under the caller's base URL, returning the
        // raw text for the caller to parse.
        return HttpTools.getInstance().sendGet(BxApplication.getInstance().getBaseContext(),
                url + "/scanCode.json", null);
    }
}
