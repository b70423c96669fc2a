/*
 * Process-wide holder for the circle the user has open and the user's member record in it, plus
 * two maps caching circles by circle id and group chats by group id. getQzById and getMucById look
 * in the map first. On a miss they read the matching local table through the application's
 * singleton manager and cache any non-null result. Every role check derives from currentMember and
 * returns false while none is set. The constructor registers the instance with BxApplication, so
 * close and low-memory events empty both caches.
 */
package org.alrenor.ui.qz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.database.QzListTable;
import org.alrenor.database.QzMucsRelationTable;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzMucBean;

public class QzManager implements OnCloseListener, OnLowMemoryListener {

	/**
	 * Created on the first getInstance call; BxApplication must already exist because the
	 * constructor registers with it.
	 */
	private static QzManager instance;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a bean with a null circle id, or a lookup
	 * with a null id, throws NullPointerException.
	 */
	private Map<String, QZBean> qzCache;
	private Map<String, QzMucBean> mucCache;
	/**
	 * Null until setCurrentQz is called; screens such as QzCourseManage read it when they open.
	 */
	private QZBean currentQz;
	private QzMember currentMember;
	
	/**
	 * Only stored and returned here.
	 */
	private boolean reGetQz;
    private boolean reGetQzFromLocale;
	
	private QzManager(){
		BxApplication.getInstance().addListener(this);
		qzCache = new ConcurrentHashMap<String, QZBean>();
		mucCache = new ConcurrentHashMap<String, QzMucBean>();
	}
	public static QzManager getInstance(){
		if(instance == null){
			instance = new QzManager();
		}
		return instance;
	}
	
	public void clearCache(){
		if(qzCache!=null){
			qzCache.clear();
		}
		if(mucCache!=null){
			mucCache.clear();
		}
	}
	
	public void cacheQz(QZBean bean){
		qzCache.put(bean.getCircleId(), bean);
	}
	
	public void removeQz(QZBean bean){
		qzCache.remove(bean.getCircleId());
	}
	
	public void cacheMuc(QzMucBean bean){
		mucCache.put(bean.getGroupId(), bean);
	}

	public void removeMuc(String groupId){
		mucCache.remove(groupId);
	}
	
	public QZBean getQzById(String circleId){
		QZBean bean = null;
		// A null table result is not cached, so the next call for that id queries the table again.
		if(qzCache.containsKey(circleId)){
			bean = qzCache.get(circleId);
		}else{
			QzListTable mQzListTable = BxApplication.getInstance().getSingletonManager().qzListTable;
			bean = mQzListTable.getByCircleId(circleId);
			if(bean != null){
				cacheQz(bean);
			}
		}
		return bean;
	}
	
	public QzMucBean getMucById(String groupId){
		QzMucBean bean = null;
		if(mucCache.containsKey(groupId)){
			bean = mucCache.get(groupId);
		}else{
			QzMucsRelationTable mQzMucsRelationTable = BxApplication.getInstance().getSingletonManager().qzMucsRelationTable;
			bean = mQzMucsRelationTable.getGroup(groupId);
			if(bean != null){
				cacheMuc(bean);
			}
		}
		return bean;
	}
	
	@Override
	public void onClose() {
		clearCache();
	}
	
	public QZBean getCurrentQz() {
		return currentQz;
	}
	
	public void setCurrentQz(QZBean curQz) {
		currentQz = curQz;
	}
	
	public void setCurrentMember(QzMember curMyQzMember){
		currentMember = curMyQzMember;
	}
	
	public boolean isSuperUser(){
		// With no member set, this and the other role checks all return false.
		return currentMember != null?currentMember.isSuperUser():false;
	}
	
	private boolean isAdmin(){
		return currentMember != null?currentMember.isAdmin():false;
	}
	
	public boolean isOwner(){
		return currentMember != null?currentMember.isOwner():false;
	}
	
	public boolean isOwnerOnly(){
		return isOwner();
	}
	
	/**
	 * isOwnerOrAdmin, isManager and isEditor give the same result, and none of them counts a super
	 * user.
	 */
	public boolean isOwnerOrAdmin(){
		return isOwner() || isAdmin();
	}
	
	public boolean isManager(){
		return isOwner() || isAdmin();
	}
	
	public boolean isEditor(){
		return isOwner() || isAdmin();
	}
	
	public boolean isReGetQz() {
        return reGetQz;
    }

    public void setReGetQz(boolean reGetQz) {
        this.reGetQz = reGetQz;
    }
	
	public boolean isReGetQzFromLocale() {
        return reGetQzFromLocale;
    }

    public void setReGetQzFromLocale(boolean reGetQzFromLocale) {
        this.reGetQzFromLocale = reGetQzFromLocale;
    }
	
	
	@Override
	public void onLowMemory() {
		// Empties the same caches as clearCache, keeps currentQz and currentMember, then requests
		// a garbage collection.
		if(qzCache!=null){
			qzCache.clear();
		}
		if(mucCache!=null){
			mucCache.clear();
		}
		
		System.gc();
	}

}
