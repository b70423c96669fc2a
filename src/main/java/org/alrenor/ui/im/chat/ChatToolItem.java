/*
 * Immutable pair of a chat tool's display name and icon drawable, shown by ChatToolAdapter.
 */
package org.alrenor.ui.im.chat;

import android.graphics.drawable.Drawable;

public class ChatToolItem {
	public ChatToolItem(String name, Drawable drawable) {
		this.name = name;
		this.icon = drawable;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return icon;
	}

	private String name;
	private Drawable icon;
}
