/*
 * Declares six callbacks for events an implementer handles; some carry an id, a notice object, or
 * message or status text.
 */
package org.alrenor.notification;

import org.alrenor.model.QzNoticeBean;

public abstract interface QzPushListener {

	abstract void onQzRemoved(String poid);

	abstract void onNoticeDetail(String poid, QzNoticeBean notice);

	abstract void onSchoolModulesChanged();

	abstract void onJoinRequest(String msg);

	abstract void onHomework(String status);

	void onQzAdded();
}
