/*
 * Parses the reply to a single-room request and stores the room, with its owner, public flag and
 * member list, in the room table. It reuses the bean BxIMManager already holds for that jid, or
 * creates one. It always returns null, so its result is this database update.
 */
package org.alrenor.xmpp.muc;

import java.util.HashSet;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 获取指定群的详细信息
 */
public class GetSingleRoomIQProvider implements IQProvider {
	private String logTag = "单个群信息";

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		IMMUCBean room = null;
		Set<String> mucMembers = null;
		try {
			IMMucRoomTable mIMMucRoomTable = BxApplication.getInstance()
					.getSingletonManager().mucRoomTable;
			int eventType = parser.getEventType();
			// The starting depth lets the loop stop once the parser climbs back out of the element
			// it began in.
			int depth = parser.getDepth();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("room".equals(parser.getName())) {
						String jid = StringUtils.parseName(parser
								.getAttributeValue("", "jid"));
						room = BxIMManager.getInstance().getMucBean(jid);
						if (room == null) {
							room = new IMMUCBean();
							room.setId(jid);
						}
						String owners = parser
								.getAttributeValue("", "owners");
						if (owners != null) {
							if (owners.contains(",")) {
								String[] arrOwners = owners.split(",");
								for (String o : arrOwners) {
									// With several comma-separated owners, each one not starting
									// with admin overwrites the owner, so the last one wins. For
									// example, admin@h,alice@h,bob@h gives owner bob.
									if (!o.startsWith("admin")) {
										room.setOwnerId(StringUtils.parseName(o));
									}
								}
							} else {
								room.setOwnerId(StringUtils.parseName(owners));
							}

						}
						String isPublic = parser.getAttributeValue("",
								"publicRoom");
						// Only the exact value 1 makes the room public. A missing attribute or any
						// other value makes it private.
						room.setPublicRoom("1".equals(isPublic));
						// A fresh set is made for each room, so the stored members replace any
						// earlier list and are not merged with it.
						mucMembers = new HashSet<String>();
					} else if ("member".equals(parser.getName())) {
						String memberId = StringUtils.parseName(parser
								.nextText());
						mucMembers.add(memberId);
					}
				} else if (eventType == XmlPullParser.END_TAG
						&& "room".equals(parser.getName())) {
					if (room != null) {
						QzMucBean mucBean = QzManager.getInstance().getMucById(
								room.getId());
						if(mucBean!=null){
							QZBean qZBean = QzManager.getInstance().getQzById(
									mucBean.getCircleId());
							// A room linked to a circle is forced private whatever publicRoom
							// said, and its name comes from the circle and its muc record.
							room.setPublicRoom(false);
							room.setName(qZBean, mucBean);
						}
						room.setMemberJids(mucMembers);
						// The room is written to the table before the loop breaks on the end of
						// the room element.
						mIMMucRoomTable.updateRoomInfo(room, true);
						LogUtils.verbose(logTag, room.toString());
					}
					break;
				} else if (eventType == XmlPullParser.END_DOCUMENT
						|| (eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)) {
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(logTag, e);
		}
		return null;
	}
}
