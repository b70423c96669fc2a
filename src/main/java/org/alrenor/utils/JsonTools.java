/*
 * Converts between JSON text and Java objects with one shared Gson instance. objToJson, listToJson
 * and setToJson serialize; jsonToObj decodes into a class the caller supplies. Each jsonToX method
 * decodes one fixed model type, mostly a List or Set whose element type is captured with a
 * TypeToken. The collection decoders catch any Exception, log it through LogUtils and return null,
 * while jsonToBaseError and jsonToSmsConfig catch only JsonSyntaxException.
 */
package org.alrenor.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import org.alrenor.model.AreaBean;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseError;
import org.alrenor.model.BaseUser;
import org.alrenor.model.JoinQzRequest;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzCourseBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzMucBean;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.model.QzNoticeReply;
import org.alrenor.model.SmsConfig;
import org.alrenor.model.SmsItem;
import org.alrenor.model.SysMsgBean;
import org.alrenor.model.server.Modules;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.school.homework.model.EvaluationIdModel;
import org.alrenor.ui.school.homework.model.HomeworkDetailStudentForTeaModel;
import org.alrenor.ui.school.homework.model.HomeworkDiscussListModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.model.HomeworkSubmitListModel;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.ui.school.mail.model.MailBoxModel;
import org.alrenor.ui.school.microsite.model.MicrositeModel;

/* *
 * 使用google gson解析json字符串工具类
 * */
public class JsonTools {

	private static final String tag = "JsonTools";

	/**
	 * Gson instances are thread-safe, so this single instance is shared by every method here.
	 */
	private static Gson gson = new Gson();

	/* *
	 * 对象转成json字符串
	 * @param obj
	 * @return
	 */
	public static String objToJson(Object obj) {
		// Gson uses the runtime class of obj, so a subclass's fields are included; a null obj
		// gives the text "null".
		return gson.toJson(obj);
	}
	
	/* *
	 * json字符串转成对象
	 * @param string
	 * @param cl
	 * @return
	 */
	public static Object jsonToObj(String string, Class<?> cl) {
		// Returns Object, so callers cast to cl themselves; nothing is caught, so malformed text
		// throws JsonSyntaxException to the caller, while null or empty text gives null.
		return gson.fromJson(string, cl);
	}
	
	/**
	 * Json字符串转成List<Modules>
	 * @param jsonStr
	 * @return
	 */
	public static List<Modules> jsonToModules(String jsonStr) {
		List<Modules> list = null;
		try {
			// The anonymous TypeToken subclass keeps List<Modules> available at runtime; with a
			// raw List.class, Gson would fill the list with generic maps instead of Modules
			// objects.
			Type listType = new TypeToken<List<Modules>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			// Failures are swallowed after logging, and null input also yields null, so a null
			// result does not tell the two apart.
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	
	/**
	 * Json字符串转成List<MicrositeModel>
	 * @param jsonStr
	 * @return
	 */
	public static List<MicrositeModel> jsonToMicrositeModel(String jsonStr) {
		List<MicrositeModel> list = null;
		try {
			// Same pattern as jsonToModules with MicrositeModel as the element type; a JSON object
			// where an array is expected throws, is logged and returns null.
			Type listType = new TypeToken<List<MicrositeModel>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	
	/**
	 * Json字符串转成List<InboxModel>
	 * @param jsonStr
	 * @return
	 */
	public static List<InboxModel> jsonToInboxModel(String jsonStr) {
		List<InboxModel> list = null;
		try {
			Type listType = new TypeToken<List<InboxModel>>(){}.getType();
			// Each element's keys must match InboxModel field names for Gson to fill them; unknown
			// keys are ignored.
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * Json字符串转成List<MailBoxModel>
	 * @param jsonStr
	 * @return
	 */
	public static List<MailBoxModel> jsonToMailBoxModel(String jsonStr) {
		List<MailBoxModel> list = null;
		try {
			// A JSON null literal for the whole string also returns null rather than an empty
			// list.
			Type listType = new TypeToken<List<MailBoxModel>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	public static List<SysMsgBean> jsonToJoinSysMsgBean(String jsonStr) {
		List<SysMsgBean> list = null;
		try {
			// Fields absent from an element keep their Java defaults after decoding.
			Type listType = new TypeToken<List<SysMsgBean>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	public static List<JoinQzRequest> jsonToJoinQzRequest(String str){
		List<JoinQzRequest> list = null;
		try {
			Type listType = new TypeToken<List<JoinQzRequest>>(){}.getType();
			// Behaves like the other list decoders and differs only in the TypeToken element type,
			// so a new model needs the same shape with its own TypeToken.
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		return list;
	}
	
	/**
	 * Json字符串转成List<EvaluationIdModel>
	 * @return
	 */
	public static List<EvaluationIdModel> jsonToEvaluationIdModel(String jsonStr) {
		List<EvaluationIdModel> list = null;
		try {
			Type listType = new TypeToken<List<EvaluationIdModel>>(){}.getType();
			// Elements that are JSON null stay as null entries in the returned list.
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * Json字符串转成QzCourse
	 * @return List<QzCourseBean>
	 */
	public static List<QzCourseBean> jsonToQzCourseBean(String jsonStr) {
		// Behaves identically to jsonToQzCourseList further down; both decode List<QzCourseBean>.
		List<QzCourseBean> list = null;
		try {
			Type listType = new TypeToken<List<QzCourseBean>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * Json字符串转成List<HomeworkDetailStudentForTeaModel>
	 * @return List<HomeworkDetailStudentForTeaModel>
	 */
	public static List<HomeworkDetailStudentForTeaModel> jsonToHomeworkDetailStudentForTeaModel(String jsonStr) {
		List<HomeworkDetailStudentForTeaModel> list = null;
		try {
			// A type mismatch, such as text where the model has a number, raises an exception that
			// is logged and turns the result into null.
			Type listType = new TypeToken<List<HomeworkDetailStudentForTeaModel>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}	
	
	/**
	 * Json字符串转成List<HomeworkSubmitListModel>
	 * @return List<HomeworkSubmitListModel>
	 */
	public static List<HomeworkSubmitListModel> jsonToHomeworkSubmitListModel(String jsonStr) {
		List<HomeworkSubmitListModel> list = null;
		try {
			Type listType = new TypeToken<List<HomeworkSubmitListModel>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}		
	
	public static List<HomeworkListModel> jsonToHomeworkListModel(String jsonStr) {
		List<HomeworkListModel> list = null;
		try {
			Type listType = new TypeToken<List<HomeworkListModel>>(){}.getType();
			list = gson.fromJson(jsonStr, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		return list;
	}
	
	public static List<HomeworkDiscussListModel> jsonToHomeworkDiscussListModel(String str){
		List<HomeworkDiscussListModel> list = null;
		try {
			Type listType = new TypeToken<List<HomeworkDiscussListModel>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		return list;
	}
	
	
	/**
	 * json字符串转联系人
	 * @param str
	 * @return
	 */
	public static List<BaseContact> jsonToContactsList(String str) {
		
		List<BaseContact> list = null;
		
		try {
			// An empty JSON array gives an empty list, not null.
			Type listType = new TypeToken<List<BaseContact>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * json字符串转成 List<IMFriendBean>
	 * @param str
	 * @return
	 */
	public static List<IMFriendBean> jsonToFriendsList(String str) {
		
		List<IMFriendBean> list = null;
		
		try {
			Type listType = new TypeToken<List<IMFriendBean>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}

	/**
	 * json字符串转成 Set<IMFriendBean>
	 * @param str
	 * @return
	 */
	public static Set<IMFriendBean> jsonToFriendsSet(String str) {
		Set<IMFriendBean> set = null;
		try {
			// Gson fills a LinkedHashSet, which keeps the array order; duplicates collapse only as
			// far as IMFriendBean's equals and hashCode allow.
			Type setType = new TypeToken<Set<IMFriendBean>>(){}.getType();
			set = gson.fromJson(str, setType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		return set;
	}	
	
	/**
	 * json字符串转成 List<QZBean>
	 * @param str
	 * @return
	 */
	public static List<QZBean> jsonToQZList(String str) {
		
		List<QZBean> list = null;
		
		try {
			Type listType = new TypeToken<List<QZBean>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * json字符串转成 List<QzNoticeBean>
	 * @param str
	 * @return
	 */
	public static List<QzNoticeBean> jsonToQzNoticeBeanList(String str) {
		
		List<QzNoticeBean> list = null;
		
		try {
			Type listType = new TypeToken<List<QzNoticeBean>>(){}.getType();
			// The TypeToken has to be an anonymous subclass written at each call site; a shared
			// generic helper taking T would lose the element type to erasure.
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}	
	

	/**
	 * json字符串转成 List<QzNoticeReply>
	 * @param str
	 * @return
	 */
	public static List<QzNoticeReply> jsonToQzNoticeReplyList(String str) {
		
		List<QzNoticeReply> list = null;
		
		try {
			Type listType = new TypeToken<List<QzNoticeReply>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * json字符串转成 List<QzMember>
	 * @return
	 */
	public static List<QzMember> jsonToQzMemberList(String str) {
		
		List<QzMember> list = null;
		
		try {
			Type listType = new TypeToken<List<QzMember>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * json字符串转成 List<BaseUser>
	 * @return
	 */
	public static List<BaseUser> jsonToBaseUserList(String str) {
		
		List<BaseUser> list = null;
		
		try {
			// Gson sets fields directly by reflection, so setters in BaseUser are not called.
			Type listType = new TypeToken<List<BaseUser>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * json字符串转成 List<QzCourseBean>
	 * @param str
	 * @return
	 */
	public static List<QzCourseBean> jsonToQzCourseList(String str) {
		
		List<QzCourseBean> list = null;
		
		try {
			Type listType = new TypeToken<List<QzCourseBean>>(){}.getType();
			// Same element type as jsonToQzCourseBean, so both return equal lists for the same
			// input.
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	
	/**
	 * json字符串转成 List<QzMucBean>
	 * @param str
	 * @return
	 */
	public static List<QzMucBean> jsonToQzMucList(String str) {
		
		List<QzMucBean> list = null;
		
		try {
			Type listType = new TypeToken<List<QzMucBean>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	



	/**
	 * json字符串 转成 List<AreaBean>
	 * @param str
	 * @return
	 */
	public static List<AreaBean> jsonToAreaBeanList(String str) {
		
		List<AreaBean> list = null;
		
		try {
			Type listType = new TypeToken<List<AreaBean>>(){}.getType();
			// Nested objects inside each AreaBean are decoded recursively from the declared field
			// types.
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	
	
	/**
	 * json字符串 转成 List<SmsItem>
	 * @param str
	 * @return
	 */
	public static List<SmsItem> jsonToSmsItemList(String str) {
		
		List<SmsItem> list = null;
		
		try {
			Type listType = new TypeToken<List<SmsItem>>(){}.getType();
			list = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return list;
	}
	
	/**
	 * 指定Json字符串转BaseError对象
	 * @param str
	 * @return
	 */
	public static BaseError jsonToBaseError(String str) {
		BaseError data = null;
		try {
			// Only JsonSyntaxException is caught here, and it goes to printStackTrace rather than
			// LogUtils; other runtime exceptions reach the caller.
			data = gson.fromJson(str, BaseError.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return data;
	}	
	
	public static SmsConfig jsonToSmsConfig(String str){
		SmsConfig data = null;
		try {
			// Same contract as jsonToBaseError: one JSON object maps to one SmsConfig, and a
			// syntax error gives null.
			data = gson.fromJson(str, SmsConfig.class);
		}catch(JsonSyntaxException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	
	public static Set<String> jsonToStringSet(String str) {
		Set<String> set = null;
		try {
			Type listType = new TypeToken<Set<String>>(){}.getType();
			// Repeated strings in the array collapse to one entry because the result is a Set.
			set = gson.fromJson(str, listType);
		} catch (Exception e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		}
		
		return set;
	}

	/**
	 * List to json
	 * @param list
	 * @return
	 */
	public static String listToJson(List list) {
		// With a raw List, Gson serializes each element by its runtime class; a null list gives
		// the text "null".
		return gson.toJson(list);
	}
	
	/**
	 * Set to json
	 * @param set
	 * @return
	 */
	public static String setToJson(Set set) {
		// Works like listToJson; element order in the text follows the Set's iteration order.
		return gson.toJson(set);
	}
		
}
