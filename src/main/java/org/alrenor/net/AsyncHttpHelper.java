/*
 * Maps app actions onto HTTP calls against backend services: each static method builds one URL,
 * prepares a BxAsyncHttpClient and issues a single get or post, passing the caller's RequestParams
 * and AsyncHttpResponseHandler straight to the client, so any result reaches the caller only
 * through that handler. Every URL starts from a base read at call time from BxApplication's user
 * info: url_adapter for the three SMS calls and the space host for all others. A change to that
 * user info therefore shows up on the next call. The calls up to getNoticeRecords, plus
 * addSessionHeadersAndGetMySpaceList through its forward, reuse one static client prepared with
 * addHeaders, while the rest create a fresh client prepared with addSessionHeaders.
 */
package org.alrenor.net;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.alrenor.BxApplication;
import org.alrenor.Constants;

/**
 * All members are static, so nothing here needs an instance, and the only state kept between calls
 * is the shared client field below.
 */
public class AsyncHttpHelper {

    /**
     * One client instance is shared by the SMS, my-spaces and notice methods down to
     * getNoticeRecords, so whatever it holds after one call is still there for the next. Every one
     * of those methods calls addHeaders on it just before sending. The
     * methods from uploadFile on build their own client per call instead, so moving a method from
     * one style to the other changes which client state its request goes out with.
     */
    private static BxAsyncHttpClient client = new BxAsyncHttpClient();

    /**
     * The base and configUrl are concatenated with nothing between them, so any path separator
     * must already end url_adapter or start configUrl. A null anywhere in the user info chain
     * throws NullPointerException here, before any request is sent.
     */
    public static void fetchSmsRequests(AsyncHttpResponseHandler responseHandle) {
        // The configured path is joined to url_adapter as the other SMS calls do, and no params
        // are passed.
        client.addHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getUrl_adapter() + Constants.SMS_REQUES.configUrl, null, responseHandle);
    }

    /**
     * Builds the query for one page of SMS history, where month is optional and pageNum is always
     * sent.
     */
    public static void fetchSmsPage(AsyncHttpResponseHandler responseHandle,
            String month, int pageNum) {
        // A new RequestParams per call, so values from one page request never carry into the next
        // even though the client itself is shared.
        RequestParams params = new RequestParams();
        // TextUtils.isEmpty is true for both null and an empty string, so either leaves month out
        // of the query rather than sending it blank; for example month null with pageNum 3 sends
        // only pageNum=3.
        if (!TextUtils.isEmpty(month)) {
            params.put("month", month);
        }
        // pageNum goes out as its decimal text with no range check, so 0 or -1 reach the server as
        // "0" or "-1".
        params.put("pageNum", String.valueOf(pageNum));
        client.addHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getUrl_adapter()
                + Constants.SMS_REQUES.historyUrl, params, responseHandle);
    }

    /**
     * Sends as a post, so with loopj the params travel as a form body rather than in the URL.
     * userIds is a single string passed through as given, so joining several ids is left to the
     * caller.
     */
    public static void sendSms(AsyncHttpResponseHandler responseHandle,
            String userIds, String content) {
        RequestParams params = new RequestParams();
        params.put("userIds", userIds);
        params.put("content", content);
        client.addHeaders();
        // Uses sendUrl from the same SMS_REQUES constants as the two fetch calls, under the same
        // url_adapter base with no separator added.
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getUrl_adapter()
                + Constants.SMS_REQUES.sendUrl, params, responseHandle);

    }

    /**
     * Takes no class id, so the URL is fixed apart from the space host, and the caller's params
     * are the only thing that varies between calls. addSessionHeadersAndGetMySpaceList forwards
     * here unchanged.
     */
    public static void getMySpaces(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        // Uses the shared client with addHeaders. The feedback methods on the same
        // bxc-space-notice service further down build a new client with addSessionHeaders
        // instead.
        client.addHeaders();
        // The host is joined directly to "bxc-space-class", so a host value H gives H +
        // "bxc-space-class/mobile/api/space/v1/classes/myspaces", and H must supply its own
        // trailing slash.
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/myspaces",
                params, responseHandle);
    }

    /**
     * Lists notices for one class. clazzId becomes a path segment by plain concatenation, so a
     * null id puts the literal text "null" into the path rather than throwing.
     */
    public static void getNotices(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        client.addHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notices", params, responseHandle);
    }

    /**
     * Targets the same collection URL as getNotices but as a post, with the caller's params as the
     * body.
     */
    public static void postNotices(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        client.addHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notices", params, responseHandle);
    }

    /**
     * Adds the notice id after the class id: clazzId "7" and noticesId "42" give a path ending in
     * /v1/7/notices/42.
     */
    public static void getNotice(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String noticesId) {
        client.addHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notices/"
                + noticesId, params, responseHandle);
    }

    /**
     * Posts params to the single-notice URL that getNotice reads, built the same way from clazzId
     * and noticesId.
     */
    public static void postNotice(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String noticesId) {
        client.addHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notices/"
                + noticesId, params, responseHandle);
    }

    /**
     * Posts to exactly the same URL as postNotice, with the same shared client and addHeaders
     * step. Any difference between the two lies only in the params the caller passes.
     */
    public static void postNoticeDetail(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String noticesId) {
        client.addHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notices/"
                + noticesId, params, responseHandle);
    }

    /**
     * Reads replies for a whole class. No notice id is in the path, so any narrowing to one notice
     * has to come through params.
     */
    public static void getNoticeReplies(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        client.addHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notice-replies", params, responseHandle);
    }

    /**
     * Posts to the class-wide reply collection, the URL getNoticeReplies reads; postNoticeReply
     * appends an id to this same path.
     */
    public static void postNoticeReplies(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        client.addHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notice-replies", params, responseHandle);
    }

    /**
     * The last argument is named noticeId but fills the segment after /notice-replies/, so the
     * path is /v1/{clazzId}/notice-replies/{noticeId}.
     */
    public static void postNoticeReply(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String noticeId) {
        client.addHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notice-replies/"
                + noticeId, params, responseHandle);
    }

    /**
     * Reads notice-records for a class through the shared client; its URL differs from the other
     * notice reads only in the final segment.
     */
    public static void getNoticeRecords(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        client.addHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/notice-records", params, responseHandle);
    }

    /**
     * Posts to the file service, which sits under the same space host as the class and notice
     * calls. Nothing here adds file content, so whatever is uploaded has to be placed in params by
     * the caller.
     */
    public static void uploadFile(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        // This local client shadows the static field, so each upload gets a fresh instance set up
        // by addSessionHeaders rather than addHeaders. Nothing set on it outlives this call,
        // and nothing set on the shared client reaches this request. Every method below follows
        // the same pattern.
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        // No class id or other caller value appears in the upload path, so the URL is the same for
        // every upload.
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-file/mobile/api/fileUpload",
                params, responseHandle);
    }

    /**
     * Starts the timeline calls, whose paths all follow
     * bxc-space-timeline/mobile/api/space/v1/{clazzId}/ with one resource name after it.
     */
    public static void getFeeds(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/feeds", params, responseHandle);
    }

    /**
     * Posts to /newsfeeds for the class; getNewsfeed reads one item from the same collection by
     * appending its id.
     */
    public static void postNewsfeeds(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/newsfeeds", params, responseHandle);
    }

    /**
     * Posts to /feed-comments for the class; postFeedCommentList sends to this identical URL with
     * the same method.
     */
    public static void postFeedComments(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/feed-comments", params, responseHandle);
    }

    /**
     * Same URL, method and fresh-client setup as postFeedComments, so the two can only differ
     * through the params each caller builds.
     */
    public static void postFeedCommentList(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/feed-comments", params, responseHandle);
    }

    /**
     * feedId is appended after /newsfeeds/ without escaping, so an id containing a slash adds
     * further path segments and a null id becomes "null".
     */
    public static void getNewsfeed(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String feedId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/newsfeeds/" + feedId, params, responseHandle);
    }

    /**
     * Posts to the class-wide /feed-praises URL. No feed id is in the path, so any feed id goes
     * only through params.
     */
    public static void postFeedPraises(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/feed-praises", params, responseHandle);
    }

    /**
     * Posts to /feeds/{feedId}, a different collection name from the /newsfeeds path used by
     * getNewsfeed and postNewsfeeds.
     */
    public static void postFeed(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String feedId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/feeds/"
                + feedId, params, responseHandle);
    }

    /**
     * The path keeps a slash after feed-tops, so clazzId "7" gives a URL ending in
     * /v1/7/feed-tops/ with an empty last segment.
     */
    public static void postFeedTops(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-timeline/mobile/api/space/v1/"
                + clazzId
                + "/feed-tops/", params, responseHandle);
    }

    /**
     * Begins the course calls, whose paths all sit under
     * bxc-space-course/mobile/api/space/v1/{clazzId}/.
     */
    public static void getCourses(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/courses", params, responseHandle);
    }

    /**
     * Reads one course by appending courseId after /courses/, so clazzId "7" and courseId "3" give
     * /v1/7/courses/3.
     */
    public static void getCourse(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String courseId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/courses/"
                + courseId, params, responseHandle);
    }

    /**
     * Reads one lesson at /course-lessons/{lessonId}. getCourseLessons reads the same collection
     * without the id, and postCourseLessonStatus adds /status after it.
     */
    public static void getCourseLesson(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String lessonId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-lessons/"
                + lessonId, params, responseHandle);
    }

    /**
     * Posts to /lesson-performance/{lessonId}, a separate resource from /course-lessons even
     * though both take the same lessonId argument.
     */
    public static void postLessonPerformance(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String lessonId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/lesson-performance/"
                + lessonId, params, responseHandle);
    }

    /**
     * Reads /course-opened-lessons for the class. No lesson id is in the path, so any paging or
     * filtering can only come through params.
     */
    public static void getOpenedLessons(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-opened-lessons", params, responseHandle);
    }

    /**
     * Collection form of the lesson path that getCourseLesson reads with an id.
     */
    public static void getCourseLessons(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-lessons", params, responseHandle);
    }

    /**
     * Reads /course-faq-answers, the same URL that postFaqAnswers and postFaqAnswerList post to.
     */
    public static void getFaqAnswers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-faq-answers", params, responseHandle);
    }

    /**
     * Reads /course-faq-questions; postFaqQuestions and postFaqQuestionList post to this same URL.
     */
    public static void getFaqQuestions(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-faq-questions", params, responseHandle);
    }

    /**
     * Posts to the question collection read by getFaqQuestions.
     */
    public static void postFaqQuestions(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-faq-questions", params, responseHandle);
    }

    /**
     * Identical URL and method to postFaqQuestions, so choosing one over the other changes nothing
     * on the wire beyond the params the caller fills.
     */
    public static void postFaqQuestionList(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-faq-questions", params, responseHandle);
    }

    /**
     * Posts to the answer collection read by getFaqAnswers.
     */
    public static void postFaqAnswers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-faq-answers", params, responseHandle);
    }

    /**
     * Sends exactly what postFaqAnswers would send for the same params: same URL, same method,
     * same fresh-client setup.
     */
    public static void postFaqAnswerList(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-course/mobile/api/space/v1/"
                + clazzId
                + "/course-faq-answers", params, responseHandle);
    }

    /**
     * First of the homework calls, whose paths all sit under
     * bxc-space-homework/mobile/api/space/v1/{clazzId}/.
     */
    public static void getHomeworks(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homeworks", params, responseHandle);
    }

    /**
     * Reads subjects from the homework service; getClassSubjects reads subjects from the class
     * service at a different path.
     */
    public static void getHomeworkSubjects(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-subjects", params, responseHandle);
    }

    /**
     * Reads /homework-standards for the class, with the caller's params as the only filter.
     */
    public static void getHomeworkStandards(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-standards", params, responseHandle);
    }

    /**
     * Collection form of /homework-userworks. getUserwork, getUserworkDetail and
     * getUserworkEvaluate each add an id, and the last two add a further segment.
     */
    public static void getHomeworkUserworks(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-userworks", params, responseHandle);
    }

    /**
     * Posts to the homework collection that getHomeworks reads.
     */
    public static void postHomeworks(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homeworks", params, responseHandle);
    }

    /**
     * Reads /homework-remarks; no method here posts to this path.
     */
    public static void getHomeworkRemarks(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-remarks", params, responseHandle);
    }

    /**
     * Reads one homework at /homeworks/{homeworkId}; postHomework posts to the same URL.
     */
    public static void getHomework(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homeworks/" + homeworkId, params, responseHandle);
    }

    /**
     * Reads /homework-offline-evaluates/{homeworkId}, the URL that postOfflineEvaluate posts to.
     */
    public static void getOfflineEvaluate(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-offline-evaluates/" + homeworkId, params, responseHandle);
    }

    /**
     * Same URL as getOfflineEvaluate, sent as a post for the same clazzId and homeworkId pair.
     */
    public static void postOfflineEvaluate(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-offline-evaluates/" + homeworkId, params, responseHandle);
    }

    /**
     * The parameter is named homeworkId but lands in the userwork segment. The path is
     * /homework-userworks/{homeworkId}/detail, the same shape getUserworkEvaluate builds with
     * userWorkId.
     */
    public static void getUserworkDetail(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-userworks/" + homeworkId + "/detail", params, responseHandle);
    }

    /**
     * Posts to /homework-summarys/{homeworkId}, a path that no read method here targets.
     */
    public static void postHomeworkSummary(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-summarys/" + homeworkId, params, responseHandle);
    }

    /**
     * Posts to /homework-userwork-evaluates/{homeworkId}, a different path from the
     * /homework-userworks/{id}/evaluate URL that getUserworkEvaluate reads.
     */
    public static void postUserworkEvaluate(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-userwork-evaluates/" + homeworkId, params, responseHandle);
    }

    /**
     * This method adds nothing of its own and only forwards to getMySpaces. Whatever session setup
     * happens comes from the addHeaders call inside getMySpaces.
     */
    public static void addSessionHeadersAndGetMySpaceList(
            AsyncHttpResponseHandler responseHandle, RequestParams params) {
        // Because the call goes through getMySpaces, this request uses the shared static client,
        // unlike the methods around it that each build their own.
        AsyncHttpHelper.getMySpaces(responseHandle, params);
    }

    /**
     * Posts to /homework-replications with no homework id in the path, so any source id travels
     * only in params.
     */
    public static void postHomeworkReplications(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-replications", params, responseHandle);
    }

    /**
     * Posts to one homework's URL, the same one getHomework reads.
     */
    public static void postHomework(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homeworks/" + homeworkId, params, responseHandle);
    }

    /**
     * Adds /evaluate after the userwork id, so clazzId "7" and userWorkId "9" give
     * /v1/7/homework-userworks/9/evaluate.
     */
    public static void getUserworkEvaluate(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String userWorkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-userworks/" + userWorkId + "/evaluate", params, responseHandle);
    }

    /**
     * Reads the /homework-excellents collection; getHomeworkExcellent reads one item from it by
     * id.
     */
    public static void getHomeworkExcellents(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId
                + "/homework-excellents", params, responseHandle);
    }

    /**
     * Reads one userwork at /homework-userworks/{userWorkId} with no trailing segment;
     * postUserwork posts to the same URL.
     */
    public static void getUserwork(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String userWorkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-userworks/" + userWorkId, params, responseHandle);
    }

    /**
     * Post counterpart of getUserwork at the identical URL.
     */
    public static void postUserwork(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String userWorkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-userworks/" + userWorkId, params, responseHandle);
    }

    /**
     * Reads one excellent entry by homeworkExcellentId; postHomeworkExcellent posts to the same
     * URL.
     */
    public static void getHomeworkExcellent(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkExcellentId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellents/" + homeworkExcellentId, params, responseHandle);
    }

    /**
     * Reads /homework-excellent-comments/{homeworkExcellentId}, so the id here is the excellent
     * entry's. postHomeworkExcellentComment puts a commentId into that same segment.
     */
    public static void getHomeworkExcellentComment(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkExcellentId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellent-comments/" + homeworkExcellentId, params, responseHandle);
    }

    /**
     * The path keeps a slash after homework-excellent-comments, so clazzId "7" gives a URL ending
     * in /v1/7/homework-excellent-comments/ with an empty last segment.
     */
    public static void postHomeworkExcellentComments(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellent-comments/", params, responseHandle);
    }

    /**
     * Posts to the single excellent-entry URL that getHomeworkExcellent reads.
     */
    public static void postHomeworkExcellent(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkExcellentId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellents/" + homeworkExcellentId, params, responseHandle);
    }

    /**
     * Posts to /homework-excellent-comments/{commentId}, the same segment that
     * getHomeworkExcellentComment fills with an excellent entry id.
     */
    public static void postHomeworkExcellentComment(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String commentId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellent-comments/" + commentId, params, responseHandle);
    }

    /**
     * Posts to the class-wide praise URL with no entry id in the path, so the praised entry can
     * only be named in params.
     */
    public static void postHomeworkExcellentPraises(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellent-praises", params, responseHandle);
    }

    /**
     * Posts to the /homework-excellents collection read by getHomeworkExcellents.
     */
    public static void postHomeworkExcellents(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellents", params, responseHandle);
    }

    /**
     * Class service paths put clazzId after /classes/, unlike the notice, timeline, course and
     * homework paths, where it follows /v1/ directly.
     */
    public static void getClassSubjects(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/subjects", params, responseHandle);
    }

    /**
     * Reads /classes/{clazzId}/users; getClassMembers builds the identical URL with the same
     * method and setup.
     */
    public static void getClassUsers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/users", params, responseHandle);
    }

    /**
     * Reads /homework-excellent-users/{homeworkId} for one homework.
     */
    public static void getHomeworkExcellentUsers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String homeworkId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-homework/mobile/api/space/v1/"
                + clazzId + "/homework-excellent-users/" + homeworkId, params, responseHandle);
    }

    /**
     * Reads the /feedbacks collection for a class; getFeedback adds an id after it, and
     * postFeedbacks posts to it.
     */
    public static void getFeedbacks(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        // Like every method from uploadFile down, the feedback calls on the notice service build a
        // new client with addSessionHeaders. The notice calls near the top use the shared client
        // instead.
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/" + clazzId + "/feedbacks",
                params, responseHandle);
    }

    /**
     * The id parameter fills the segment after /feedbacks/, so clazzId "7" and id "5" give
     * /v1/7/feedbacks/5. postFeedback posts to the same URL.
     */
    public static void getFeedback(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String id) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId + "/feedbacks/" + id, params, responseHandle);
    }

    /**
     * Post counterpart of getFeedback at the same /feedbacks/{id} URL.
     */
    public static void postFeedback(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId, String id) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/feedbacks/" + id, params, responseHandle);
    }

    /**
     * Posts to the class's feedback collection with no id, the URL getFeedbacks reads.
     */
    public static void postFeedbacks(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/feedbacks", params, responseHandle);
    }

    /**
     * Reads /feedback-records on the notice service, beside the /notice-records path that
     * getNoticeRecords reads through the shared client.
     */
    public static void getFeedbackRecords(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-notice/mobile/api/space/v1/"
                + clazzId
                + "/feedback-records", params, responseHandle);
    }

    /**
     * Reads /classes/{clazzId}/profile; postClassProfile posts to this URL.
     */
    public static void getClassProfile(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/profile", params, responseHandle);
    }

    /**
     * The four dictionary reads take no class id. Their paths end in /dicts/ plus a fixed name, so
     * only the host and params vary between calls.
     */
    public static void getClassCategories(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/dicts/class-category",
                params, responseHandle);
    }

    /**
     * Dictionary read for class-period, built like getClassCategories.
     */
    public static void getClassPeriods(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/dicts/class-period",
                params, responseHandle);
    }

    /**
     * Dictionary read for class-stage, built like getClassCategories.
     */
    public static void getClassStages(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/dicts/class-stage",
                params, responseHandle);
    }

    /**
     * The segment class-visibleRange goes out with its mixed case unchanged, since the path is a
     * literal string.
     */
    public static void getClassVisibleRanges(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/dicts/class-visibleRange",
                params, responseHandle);
    }

    /**
     * Posts to the /classes collection itself with no class id, so the URL is the same for every
     * call.
     */
    public static void postClasses(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes",
                params, responseHandle);
    }

    /**
     * Post counterpart of getClassProfile at /classes/{clazzId}/profile.
     */
    public static void postClassProfile(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/profile",
                params, responseHandle);
    }

    /**
     * Same URL, method and client setup as getClassUsers, so the two calls send the same request.
     */
    public static void getClassMembers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/users",
                params, responseHandle);
    }

    /**
     * The only method here whose path is built from schoolCode and two more caller values instead
     * of a class id: /participant/{schoolCode}/rule-id/{ruleID}/param/{param}. Each value is
     * inserted without escaping, so a slash inside one adds segments and a null becomes "null".
     */
    public static void getParticipantRule(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String schoolCode, String ruleID, String param) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/participant/"
                + schoolCode
                + "/rule-id/"
                + ruleID
                + "/param/"
                + param,
                params, responseHandle);
    }

    /**
     * Posts to /classes/{clazzId}/users; postClassMembers posts to this identical URL.
     */
    public static void postClassUsers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/users",
                params, responseHandle);
    }

    /**
     * Posts to the subject path that getClassSubjects reads; postClassSubjectList sends to the
     * same URL.
     */
    public static void postClassSubjects(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/subjects",
                params, responseHandle);
    }

    /**
     * Identical URL, method and setup to postClassSubjects.
     */
    public static void postClassSubjectList(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/subjects",
                params, responseHandle);
    }

    /**
     * Posts to the bare /classes/{clazzId} URL with no resource name after the id.
     */
    public static void postClass(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId,
                params, responseHandle);
    }

    /**
     * Fixed path with no class id. The literal allow-join-spaces sits where other class methods
     * put clazzId.
     */
    public static void getAllowJoinSpaces(AsyncHttpResponseHandler responseHandle,
            RequestParams params) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/allow-join-spaces",
                params, responseHandle);
    }

    /**
     * Same post as postClassUsers, to /classes/{clazzId}/users.
     */
    public static void postClassMembers(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/users",
                params, responseHandle);
    }

    /**
     * Posts to /classes/{clazzId}/applicant. postClassApplicantReview posts to this same URL, and
     * getClassApplicant reads it.
     */
    public static void postClassApplicant(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/applicant",
                params, responseHandle);
    }

    /**
     * Reads the applicant path that the two applicant post methods send to.
     */
    public static void getClassApplicant(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/applicant",
                params, responseHandle);
    }

    /**
     * Identical request shape to postClassApplicant, so anything that sets the two apart travels
     * in params.
     */
    public static void postClassApplicantReview(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/applicant",
                params, responseHandle);
    }

    /**
     * Posts to /classes/{clazzId}/cover. Nothing here adds cover data, so it must come in the
     * caller's params.
     */
    public static void postClassCover(AsyncHttpResponseHandler responseHandle,
            RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                .getBxcSpaceHost()
                + "bxc-space-class/mobile/api/space/v1/classes/"
                + clazzId
                + "/cover",
                params, responseHandle);
    }

    /**
     * Posts to /classes/{clazzId}/join with no user id in the path.
     */
    public static void postClassJoin(AsyncHttpResponseHandler responseHandle,
                                      RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-class/mobile/api/space/v1/classes/"
                        + clazzId
                        + "/join",
                params, responseHandle);
    }

    /**
     * Posts to /classes/{clazzId}/status; any status value comes only from params.
     */
    public static void postClassStatus(AsyncHttpResponseHandler responseHandle,
                                       RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-class/mobile/api/space/v1/classes/"
                        + clazzId
                        + "/status",
                params, responseHandle);
    }

    /**
     * Adds a /push segment under the class users path, so it targets /classes/{clazzId}/users/push
     * rather than the users collection.
     */
    public static void postClassUsersPush(AsyncHttpResponseHandler responseHandle,
                                         RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-class/mobile/api/space/v1/classes/"
                        + clazzId
                        + "/users/push",
                params, responseHandle);
    }

    /**
     * Reads /feedback-replies on the notice service; the post counterpart below adds a trailing
     * slash to this path.
     */
    public static void getFeedbackReplies(AsyncHttpResponseHandler responseHandle,
                                         RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.get(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-notice/mobile/api/space/v1/"
                        + clazzId
                        + "/feedback-replies",
                params, responseHandle);
    }

    /**
     * The path ends /feedback-replies/ with a trailing slash, so it is one character longer than
     * the URL getFeedbackReplies reads.
     */
    public static void postFeedbackReplies(AsyncHttpResponseHandler responseHandle,
                                          RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-notice/mobile/api/space/v1/"
                        + clazzId
                        + "/feedback-replies/",
                params, responseHandle);
    }

    /**
     * The three tipoff methods each go to a different service: timeline here, course for
     * postFaqTipoffs and homework for postHomeworkExcellentTipoffs.
     */
    public static void postFeedTipoffs(AsyncHttpResponseHandler responseHandle,
                                       RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-timeline/mobile/api/space/v1/"
                        + clazzId
                        + "/feed-tipoffs",
                params, responseHandle);
    }

    /**
     * Posts to /course-faq-tipoffs on the course service, with no question or answer id in the
     * path.
     */
    public static void postFaqTipoffs(AsyncHttpResponseHandler responseHandle,
                                      RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-course/mobile/api/space/v1/"
                        + clazzId
                        + "/course-faq-tipoffs",
                params, responseHandle);
    }

    /**
     * Posts to /homework-excellent-tipoffs on the homework service, with no entry id in the path.
     */
    public static void postHomeworkExcellentTipoffs(AsyncHttpResponseHandler responseHandle,
                                                    RequestParams params, String clazzId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-homework/mobile/api/space/v1/"
                        + clazzId
                        + "/homework-excellent-tipoffs",
                params, responseHandle);
    }

    /**
     * Builds /course-lessons/{lessonId}/status, so clazzId "7" and lessonId "12" give
     * /v1/7/course-lessons/12/status, one segment deeper than the URL getCourseLesson reads.
     */
    public static void postCourseLessonStatus(AsyncHttpResponseHandler responseHandle,
                                              RequestParams params, String clazzId,String lessonId) {
        BxAsyncHttpClient client = new BxAsyncHttpClient();
        client.addSessionHeaders();
        client.post(BxApplication.getInstance().userInfo.getData().getBxc_user()
                        .getBxcSpaceHost()
                        + "bxc-space-course/mobile/api/space/v1/"
                        + clazzId
                        + "/course-lessons/"
                        + lessonId
                        + "/status",
                params, responseHandle);
    }
}
