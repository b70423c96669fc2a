/*
 * Listener type whose onClose BxApplication.exitApp calls before clearing its list.
 */
package org.alrenor;

//退出后数据处理接口
public interface OnCloseListener extends BaseManagerInterface{
	public void onClose();
}
