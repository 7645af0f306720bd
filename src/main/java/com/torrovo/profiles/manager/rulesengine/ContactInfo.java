package com.torrovo.profiles.manager.rulesengine;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact's name and phone numbers. The numbers are joined with ',' when stored.
 */
public final class ContactInfo implements Parcelable {

	private String name;
	private final List numbers = new ArrayList();

	public ContactInfo() {
	}

	public ContactInfo(String name, String joinedNumbers) {
		this.name = name;
		if (!TextUtils.isEmpty(joinedNumbers)) {
			for (String n : joinedNumbers.split(",")) addNumbers(n);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addNumbers(String number) {
		numbers.add(number);
	}

	public List getNumberList() {
		return numbers;
	}

	public String joinNumbers() {
		return TextUtils.join(",", numbers);
	}

	public boolean hasNumbers() {
		return !numbers.isEmpty();
	}

	public String getPrimaryNumber() {
		return numbers.isEmpty() ? null : (String) numbers.get(0);
	}

	@Override
	public String toString() {
		return numbers.isEmpty() ? name : name + " (" + joinNumbers() + ")";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(joinNumbers());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new ContactInfo(in.readString(), in.readString());
		}

		public Object[] newArray(int size) {
			return new ContactInfo[size];
		}
	};
}
