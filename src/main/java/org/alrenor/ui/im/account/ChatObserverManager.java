/*
 * Eager singleton that fans chat events out to two independent listener lists, one for message
 * observers and one for friend-status listeners. Each notify method calls every registered
 * listener synchronously on the caller's thread, in registration order. An exception thrown by one
 * listener stops delivery to the listeners after it.
 */
package org.alrenor.ui.im.account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMessage;

public class ChatObserverManager {

	private static ChatObserverManager instance = new ChatObserverManager();
	
	/**
	 * Copy-on-write lists let the notify loops iterate a snapshot, so a listener may register or
	 * unregister itself from inside a callback without a ConcurrentModificationException.
	 */
	private List<ChatObserverInterface> observers = new CopyOnWriteArrayList<ChatObserverInterface>();
	private List<FriendStatusChangeListener> friendListeners = new CopyOnWriteArrayList<FriendStatusChangeListener>();

	public static ChatObserverManager getInstance() {
		return instance;
	}
	
	private ChatObserverManager(){
	}
	
	/**
	 * Duplicates, judged by equals, are ignored so that an observer is not called twice for one
	 * event.
	 */
	public void addObserver(ChatObserverInterface observer){
		if(!observers.contains(observer)){
			observers.add(observer);
		}
	}
	
	public void removeObserver(ChatObserverInterface observer){
		if(observers.contains(observer)){
			observers.remove(observer);
		}
	}
	
	public void notifyMessageSent(IMMessage msg) {
		for (ChatObserverInterface observer : observers) {
			observer.onMessageSent(msg);
		}
	}

	public void notifyMessageReceived(IMMessage msg) {
		for (ChatObserverInterface observer : observers) {
			observer.onMessageReceived(msg);
		}
	}
	
	public void addFriendStatusListener(FriendStatusChangeListener listener){
		if(!friendListeners.contains(listener)){
			friendListeners.add(listener);
		}
	}
	
	public void removeFriendStatusListener(FriendStatusChangeListener listener){
		friendListeners.remove(listener);
	}
	
	public void notifyFriendStatusChanged(IMFriendBean friend) {
		for(FriendStatusChangeListener listener : friendListeners){
			listener.onFriendStatusChanged(friend);
		}

	}
	
	public void notifyFriendRemoved(String id){
		for(FriendStatusChangeListener listener : friendListeners){
			listener.onFriendRemoved(id);
		}
	}

}
