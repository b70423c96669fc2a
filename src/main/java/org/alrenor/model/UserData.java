/*
 * Tree node with public fields that are written directly rather than through setters. equals and
 * hashCode use param alone, so two nodes match when their params are equal, even if their label or
 * check state differs. The parcel code carries all five fields in a fixed order.
 */
package org.alrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One node of the school's participant rules (participant/.../rule-id/...): an organization
 * (getOrganizationsByUserCategoryRule) or a user (getUsersByOrganizationIdRule). param is its id,
 * label its name, parentId the id of the organization above it (empty or "null" at the top),
 * fullLabel the name with its organization path. isChecked marks a user picked on the screen. Two
 * entries with the same param are the same node.
 */
public class UserData implements Parcelable {

	public String param;

	public String label;

	/**
	 * At the top this may be empty or the text "null", so test for both and not only for a null
	 * reference.
	 */
	public String parentId;

	public String fullLabel;

	public boolean isChecked;

	public UserData() {
	}

	private UserData(Parcel in) {
		param = in.readString();
		label = in.readString();
		parentId = in.readString();
		fullLabel = in.readString();
		// Any non-zero int reads as checked; writeToParcel writes 1 or 0.
		isChecked = in.readInt() != 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserData)) {
			return false;
		}
		UserData other = (UserData) o;
		return param == null ? other.param == null : param.equals(other.param);
	}

	@Override
	public int hashCode() {
		return param == null ? 0 : param.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(param);
		dest.writeString(label);
		dest.writeString(parentId);
		dest.writeString(fullLabel);
		dest.writeInt(isChecked ? 1 : 0);
	}

	public static final Creator<UserData> CREATOR = new Creator<UserData>() {
		@Override
		public UserData createFromParcel(Parcel in) {
			return new UserData(in);
		}

		@Override
		public UserData[] newArray(int size) {
			return new UserData[size];
		}
	};
}
