/*
 * Callback interface that delivers a group chat's name together with its ID.
 */
package org.alrenor.ui.im.listener;

public interface GetMucNameListener {
	public void onMucNameGot(String mucID,String  mucName);
}
