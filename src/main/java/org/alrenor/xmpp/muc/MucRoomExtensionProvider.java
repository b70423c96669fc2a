/*
 * Parses a rooms element of pushed room data into a list of room beans, one per room child. It
 * reuses known beans from BxIMManager and adds owner, public flag and members to each. When the
 * rooms element closes, it copies the list and, on a background task, gives it to XmppMuc and
 * rejoins the rooms. It returns null, so all results are side effects.
 */
package org.alrenor.xmpp.muc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppMuc;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 广播接收到的群信息
 */
public class MucRoomExtensionProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		List<IMMUCBean> tmpRooms = null;
		IMMUCBean room = null;
		Set<String> mucMembers = null;
		try {
			int eventType = parser.getEventType();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("rooms".equals(parser.getName())) {
						// The rooms start tag creates the list. Room entries are added to it as
						// each room element closes.
						tmpRooms = new CopyOnWriteArrayList<IMMUCBean>();
					} else if ("room".equals(parser.getName())) {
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
									if (!o.startsWith("admin")) {
										// Only owners not starting with admin are kept, and the
										// last one wins. For example, admin@h,carol@h gives carol.
										room.setOwnerId(StringUtils.parseName(o));
									}
								}
							} else {
								room.setOwnerId(StringUtils.parseName(owners));
							}

						}
						String isPublic = parser.getAttributeValue("",
								"publicRoom");
						room.setPublicRoom("1".equals(isPublic));
						// Members start from the set the bean already holds, so members in this
						// push are added to the known ones rather than replacing them.
						mucMembers = room.getMemberJids();
						if(mucMembers == null){
							mucMembers = new HashSet<String>();
						}
					} else if ("member".equals(parser.getName())) {
						final String id = StringUtils.parseName(parser
								.nextText());
						mucMembers.add(id);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("room".equals(parser.getName())) {
						if (room != null) {
							QzMucBean mucBean = QzManager.getInstance().getMucById(
									room.getId());
							// A room tied to a circle is made private and named from the circle
							// data. This overrides the publicRoom attribute read at the start tag.
							if(mucBean!=null){
								QZBean qZBean = QzManager.getInstance().getQzById(
										mucBean.getCircleId());
								room.setPublicRoom(false);
								room.setName(qZBean, mucBean);
							}
							room.setMemberJids(mucMembers);
							tmpRooms.add(room);
							LogUtils.debug("返回群：", room.toString());
						}
					} else if ("rooms".equals(parser.getName())) {
						if (tmpRooms != null) {
							// A plain copy of the collected rooms is taken before handing them to
							// the background task.
							final List<IMMUCBean> rooms = new ArrayList<IMMUCBean>(
									tmpRooms);
							BxApplication.getInstance().runOnBackground(
									new Runnable() {
										@Override
										public void run() {
											final XmppMuc mXmppMuc = XmppMuc
													.getInstance();
											// setRooms runs before rejoinRooms, so the rejoin
											// works on the room list just received.
											mXmppMuc.setRooms(rooms);
											mXmppMuc.rejoinRooms();
										}
									});
						}
						// Parsing ends only at the rooms end tag. Any error exits through the
						// catch, and then nothing is handed off.
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e1) {
			LogUtils4Exception.logException(getClass().getName(), e1);
		}

		return null;
	}

}
