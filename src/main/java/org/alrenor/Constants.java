/*
 * Holds app-wide constants: storage folders, retry and messaging settings, server API paths, and
 * string codes for homework types and states. The folder paths are built once, when the class
 * first loads, from the external storage root plus a BoXiao folder. Each one ends with a slash, so
 * a file name can be appended directly.
 */
package org.alrenor;

import android.os.Environment;

public class Constants {	
	public static final String baseDir = Environment.getExternalStorageDirectory() + "/BoXiao/";   //android的外部存储区
	/**
	 * For example, if the external root is /storage/emulated/0, baseDir is
	 * /storage/emulated/0/BoXiao/ and logDir is /storage/emulated/0/BoXiao/log/.
	 */
	public static final String logDir = baseDir + "log/";
	public static final String cameraDir = baseDir + "camera/";
	public static final String downloadDir = baseDir + "download/";
	/**
	 * BxApplication uses this folder for the ImageLoader disk cache.
	 */
	public static final String fileRecvDir = baseDir + "fileRecv/";
	public static final String compressDir = baseDir + "compress/";
	public static final String qzNoticeDir = baseDir + "qzNotice/";
	public static final String audioRecordDir = baseDir + "audioRecord/";
	
	//图标文件存放路径
	public static final String iconFile = downloadDir + "icon.bat";
	
	/**
	 * These fields are static but not final, so code can change them at run time.
	 */
	public static class CONFIGURATION {
		public static int retryCount = 3;
		public static int retryDelayMillis = 1000;
	}
	
	public static class IM {
		/** XMPP domain of every user JID; group rooms live on the conference service below it. */
		public static final String xmppDomain = "im.example";
		/**
		 * Built from xmppDomain, giving "conference.im.example".
		 */
		public static final String mucDomain = "conference." + xmppDomain;
		public static int maxMessageCount = 200;
		public static int heartbeatSeconds = 15;
		public static int batchSize = 10;
	}
	
	public static class QZ {
		public static boolean hidden = false;
		public static boolean visible = true;
		public static String emptyText = "-";
	}
	public static class COURSE {
		/**
		 * Fifteen integer literals kept in a fixed order.
		 */
		public static int[] iconIds = {
			2130837816,
			2130837823,
			2130837824,
			2130837825,
			2130837826,
			2130837827,
			2130837828,
			2130837829,
			2130837830,
			2130837817,
			2130837818,
			2130837819,
			2130837820,
			2130837821,
			2130837822
		};
	}

	public static final class SMS_REQUES {
		/**
		 * Paths only, each starting with a slash and with no scheme or host.
		 */
		public static String configUrl = "/bxn-office/mobile/api/sms/getConfig";//获取短信首页配置项
		public static String sendUrl = "/bxn-office/mobile/api/sms/send";//发送短信
		public static String historyLengthUrl = "/bxn-office/mobile/api/sms/getHistoryLength";//获取历史记录条数
		public static String historyUrl = "/bxn-office/mobile/api/sms/getHistory";//获取历史记录

	}
	
	public static final class HomeworkType {
		public static String typeZero = "0";
		public static String typeOne = "1";
	}

	public static final class HomeworkStatusType {
		/**
		 * Status codes are stored as strings from "0" to "2", so they compare with equals rather
		 * than ==.
		 */
		public static String pending = "0";
		public static String submitted = "1";
		public static String reviewed = "2";
	}

	public static final class HomeworkReadStatusType {
		public static String read = "read";//已阅读
		public static String unread = "unread";//未阅读
	}
}
