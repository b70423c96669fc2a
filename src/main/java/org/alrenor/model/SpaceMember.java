/*
 * Adds Parcelable support and a checked flag to ClassUser. writeToParcel and the private parcel
 * constructor must write and read the same five values in the same order, or members arrive with
 * their fields mixed up.
 */
package org.alrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a class space (classes/{id}/users), or one picked to become a member. It is a
 * ClassUser that can travel between the member screens in an intent, with the checked state of
 * its row when members are picked for removal.
 */
public class SpaceMember extends ClassUser implements Parcelable {

	private boolean checked;

	/**
	 * Public no-arg constructor for building members directly, since the parcel constructor is
	 * private.
	 */
	public SpaceMember() {
	}

	private SpaceMember(Parcel in) {
		setUserId(in.readString());
		setRoleInClazz(in.readString());
		setFullName(in.readString());
		setAvatar(in.readString());
		// Any non-zero int reads as checked; writeToParcel writes 1 or 0.
		checked = in.readInt() != 0;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getUserId());
		dest.writeString(getRoleInClazz());
		dest.writeString(getFullName());
		dest.writeString(getAvatar());
		dest.writeInt(checked ? 1 : 0);
	}

	/**
	 * Required by Parcelable: Android looks up this static field to rebuild members from a parcel.
	 */
	public static final Creator<SpaceMember> CREATOR = new Creator<SpaceMember>() {
		@Override
		public SpaceMember createFromParcel(Parcel in) {
			return new SpaceMember(in);
		}

		@Override
		public SpaceMember[] newArray(int size) {
			return new SpaceMember[size];
		}
	};
}
