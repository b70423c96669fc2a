/*
 * Keeps a single in-memory cache of chat-room and friend beans keyed by id. On a cache miss it
 * fills them from the database tables, with short retries and fallbacks. For private rooms it
 * refreshes the display name and notification setting from the circle data held by QzManager. Both
 * caches are emptied when the application reports that it is closing or low on memory.
 * getCurrentUserId reads the signed-in user from the application's user info.
 */
package org.alrenor.ui.im;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.controller.BaseUserManager;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.database.BxPreferences;
import org.alrenor.database.IMFriendTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.model.BaseUser;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppMuc;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 保存聊天室Bean和好友Bean
 */
public class BxIMManager implements OnCloseListener, OnLowMemoryListener {

    /**
     * Returns false when the room has no owner id. If the current user id is null, equals also
     * returns false.
     */
    public boolean isOwner(IMMUCBean muc) {
        if (TextUtils.isEmpty(muc.getOwnerId())) return false;
        String myUserId = getCurrentUserId();
        return muc.getOwnerId().equals(myUserId);
    }


    private static BxIMManager instance;

    /**
     * Registers this manager for the application's close and low-memory callbacks. Field
     * initializers run before this body, so friendCache ends up as this plain HashMap rather than
     * the ConcurrentHashMap from its declaration.
     */
    private BxIMManager() {
        BxApplication application = BxApplication.getInstance();
        application.addListener(this);
        friendCache = new HashMap<String, IMFriendBean>();
    }

    /**
     * Lazily created once; the synchronized method keeps two threads from building separate
     * instances.
     */
    public static synchronized BxIMManager getInstance() {
        if (instance == null)
            instance = new BxIMManager();
        return instance;
    }


    /**
     * Returns null, after logging, when any link in the user-info chain is missing or throws.
     */
    public String getCurrentUserId() {
        String userId = null;
        try {
            userId = BxApplication.getInstance().userInfo
                    .getData().getBxc_user().getUserId_valid();
        } catch (Throwable throwable) {
            LogUtils4Exception.logException(getClass().getName(), throwable);
        }

        return userId;
    }

    @Override
    public void onClose() {
        roomCache.clear();
        friendCache.clear();
        // Asks for a collection now that the cached beans are unreachable; the VM may ignore this.
        System.gc();
    }


    private Map<String, IMMUCBean> roomCache = new ConcurrentHashMap<String, IMMUCBean>();
    private Map<String, IMFriendBean> friendCache = new ConcurrentHashMap<String, IMFriendBean>();


    /**
     * Has three paths. Empty jid returns null. A cached room is returned, but first a private room
     * gets its notification flag and name refreshed from its circle; the flag key is "qz_msg_hint"
     * plus the circle id, defaulting to true. An uncached room is read from the table.
     */
    public IMMUCBean getMucBean(String roomJid) {
        if (TextUtils.isEmpty(roomJid)) {
            return null;
        } else if (roomCache.containsKey(roomJid)) {
            IMMUCBean roomBean = roomCache.get(roomJid);
            if (!roomBean.isPublicRoom()) {
                QzMucBean qzMucBean = QzManager.getInstance().getMucById(roomJid);
                if (qzMucBean != null) {
                    QZBean qz = QzManager.getInstance().getQzById(qzMucBean.getCircleId());
                    if (qz != null) {
                        final String circleId = qz.getCircleId();
                        // The flag is read on every lookup, so a changed circle setting shows up
                        // without re-caching.
                        boolean qzSetting = BxPreferences.getGlobalBoolean(BxApplication.getInstance().getApplicationContext(), "qz_msg_hint" + circleId, true);
                        roomBean.setMsgNotifiy(qzSetting);

                        roomBean.setName(qz, qzMucBean);
                    }
                }
            }
            return roomBean;
        } else {
            BxApplication application = BxApplication.getInstance();
            IMMucRoomTable mIMMucRoomTable = application.getSingletonManager().mucRoomTable;

            IMMUCBean room = mIMMucRoomTable.getRoom(roomJid);
            int tryTimes = 0;
            // Because of the tryTimes < 1 bound, the table is read at most twice, 10 ms apart.
            while (room == null && tryTimes < 1) {
                try {
                    Thread.sleep(10);
                } catch (Exception e1) {
                }
                tryTimes++;
                room = mIMMucRoomTable.getRoom(roomJid);
            }

            if (room != null) {
                if (!room.isPublicRoom()) {
                    QzMucBean qzMucBean = QzManager.getInstance().getMucById(roomJid);

                    if (qzMucBean != null) {
                        QZBean qz = QzManager.getInstance().getQzById(qzMucBean.getCircleId());
                        room.setName(qz, qzMucBean);

                    }
                }
                // Only rooms found in the table are cached.
                cacheRoom(room);
            } else {
                // Placeholder with only the jid and a name from the room-info table; it is not
                // cached, so the next call queries again.
                room = new IMMUCBean(roomJid);
                room.setName(BxApplication.getInstance().getSingletonManager().mucRoomInfoTable.getRoomName(roomJid));
            }

            return room;
        }
    }


    public void leaveRoom(String jid) {
        // A leave is sent only for rooms in the cache, but the cache entry is removed in every
        // case.
        if (roomCache.containsKey(jid)) {
            XmppMuc mXmppMuc = XmppMuc.getInstance();
            MultiUserChat muc = mXmppMuc.getOrJoinMuc(jid);
            if (muc != null && muc.isJoined()) {
                muc.leave();
            }
        }
        roomCache.remove(jid);
    }

    public void cacheRoom(IMMUCBean room) {
        roomCache.put(room.getId(), room);
    }

    /**
     * Lookup order is cache, friend table, IMFriendInfoTransfer, then BaseUserManager. Only a
     * non-null result is cached, so a miss is looked up again next time.
     */
    public IMFriendBean getFriendBean(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        } else if (friendCache.containsKey(userId)) {
            return friendCache.get(userId);
        } else {

            BxApplication application = BxApplication.getInstance();
            IMFriendTable mIMFriendTable = application.getSingletonManager().friendTable;
            IMFriendBean friend = mIMFriendTable.getFriend(userId);

            if (friend == null) {
                int tryTimes = 0;
                // Runs loadFriendBean at most twice. On the first pass the null result leads to a
                // sleep, tryTimes 0 fails the >= 1 check and becomes 1. The second null result
                // sleeps again and breaks.
                while ((friend = IMFriendInfoTransfer.getInstance().loadFriendBean(userId)) == null) {
                    try {
                        Thread.sleep(10);
                    } catch (Throwable throwable) {
                    }
                    if (tryTimes++ >= 1) {
                        break;
                    }
                }
                if (friend != null) {
                    // A friend found only through the transfer is marked TMP rather than as a
                    // stored friend.
                    friend.setType(IMFriendBean.Type.TMP);
                }
            }
            if (friend == null) {
                BaseUser baseUser = BaseUserManager.getInstance().getUser(userId);
                if (baseUser != null) {
                    // Last fallback: builds a friend bean from the base user record.
                    friend = new IMFriendBean();
                    friend.copyFromBaseUser(baseUser);
                }
            }
            if (friend != null) {
                friendCache.put(userId, friend);
            }

            return friend;
        }

    }


    /**
     * Cache keys are user ids (see getFriendBean and cacheFriend), so the argument must be the
     * user id for an entry to be removed.
     */
    public void removeFriendFromCache(String jid) {
        friendCache.remove(jid);
    }

    /**
     * Keyed by getUserId and replaces any earlier bean for that id.
     */
    public void cacheFriend(IMFriendBean friend) {
        friendCache.put(friend.getUserId(), friend);
    }

    @Override
    public void onLowMemory() {
        // Dropping both caches frees memory; beans are reloaded from the tables on the next
        // lookup.
        onClose();
    }
}
