package org.alrenor.notification;

import org.alrenor.model.QzNoticeBean;

public abstract interface QzPushListener {

	abstract void onNotice(String poid);

	abstract void onNoticeDetail(String poid, QzNoticeBean notice);

	abstract void onRequestsRead();

	abstract void onError(String msg);

	abstract void onStatus(String status);

	/**
	 * This is abstract like the others despite lacking the modifier.
	 */
	void onConnected2();
}
