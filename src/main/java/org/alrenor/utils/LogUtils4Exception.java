/*
 * Names a throwable log file under Constants.logDir; logException has an empty body and writes
 * nothing.
 */
package org.alrenor.utils;

import org.alrenor.Constants;

public class LogUtils4Exception {
	
	private static boolean enabled = false;
    
    /**
     * Throwable日志路径
     */
    public static final String throwableLogPath = Constants.logDir + "throwable.txt";
    
    public static void logException(String tag, Throwable e) {
    }
    
}
