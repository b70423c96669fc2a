/*
 * Describes one unread-badge entry: whether to show it, its text, its UnreadType and an Intent to
 * launch. The constructor sets all four and then logs them at verbose level.
 */
package org.alrenor.model;

import android.content.Intent;

import org.alrenor.utils.LogUtils;

public class UnreadFlag {
	public enum UnreadType {
		SCHOOL_NOTICE, CLASS_NOTICE, CONTACT, COURSE, SYSMSG, ACCSTAUTS, SOFTVER, UNKONWN, BXSMS,HOMEWORK,QZ
	}

	private boolean isShow;
	private String msg;
	private UnreadType type;
	private Intent intent;

	/**
	 * Log tag, kept as an instance field, so each object carries its own copy.
	 */
	String tag = "UnreadFlag";

	/**
	 * @param isShow
	 * @param msg
	 * @param type
	 * @param intent
	 */
	public UnreadFlag(boolean isShow, String msg, UnreadType type, Intent intent) {
		super();
		setShow(isShow);
		setType(type);
		setMsg(msg);
		setIntent(intent);
		LogUtils.verbose(tag, "isShow=" + this.isShow + " msg=" + getMsg() + " type=" + getType());
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public UnreadType getType() {
		return type;
	}

	/**
	 * The type, message and intent setters are private, so only the show flag can change after
	 * construction.
	 */
	private void setType(UnreadType type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	private void setMsg(String msg) {
		this.msg = msg;
	}

	public Intent getIntent() {
		return intent;
	}

	private void setIntent(Intent intent) {
		this.intent = intent;
	}

}
