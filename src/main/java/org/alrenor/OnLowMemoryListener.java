/*
 * Listener type that BxApplication.onLowMemory calls after clearing the image memory cache.
 */
package org.alrenor;

//内存不足监听器接口
public interface OnLowMemoryListener extends BaseManagerInterface{
	public void onLowMemory();
}
