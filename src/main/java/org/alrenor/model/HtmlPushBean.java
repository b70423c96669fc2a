/*
 * Serializable push mark that the constructor builds in one step. Only status changes later,
 * through setStatus, so a module can be marked as read.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * A "new content" mark for one school module, pushed as $STATICMODULE$ and kept in
 * HtmlPushTable. A status of 1 means the module has content the user has not opened yet.
 */
public class HtmlPushBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 模块类型 (moudleId of the school module)
	 */
	private int moduleType;

	/**
	 * 推送内容
	 */
	private String content;

	/**
	 * 状态, 1 未读
	 */
	private long status;

	public HtmlPushBean(int moduleType, String content, Long status) {
		this.moduleType = moduleType;
		this.content = content;
		// A null status becomes 0, meaning not unread; a Long of 1 stays 1 and marks the module as
		// unread.
		this.status = status == null ? 0 : status;
	}

	public int getModuleType() {
		return moduleType;
	}

	public String getContent() {
		return content;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}
}
