/*
 * Stores a freshly fetched member list on the current circle and picks the signed-in user's own
 * entry out of it.
 */
package org.alrenor.ui.qz;

import java.util.List;

import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.support.BaseActivity;

/**
 * Home screen of a circle of the older circle generation. QzController.loadMembersToHome hands it
 * the members fetched from the circle server.
 */
public class QZHome extends BaseActivity {

	/**
	 * Keeps the members on the current circle and makes the signed-in user's entry the current
	 * member, whose duty and privilege the circle screens check.
	 */
	public void applyMembers(List<QzMember> members) {
		QzManager qzManager = QzManager.getInstance();
		QZBean qz = qzManager.getCurrentQz();
		if (qz != null) {
			qz.setMembers(members);
			// The circle is cached again so that the stored copy carries the new members.
			qzManager.cacheQz(qz);
		}
		// Only the first match becomes the current member; if none matches, the current member is
		// left unchanged.
		for (QzMember member : members) {
			if (mApp.isCurrentUserId(member.getUserId())) {
				qzManager.setCurrentMember(member);
				break;
			}
		}
	}
}
