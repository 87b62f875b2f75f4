/*
 * Immutable store category made of a server id, a name and an icon URL. It travels between Android
 * components as a Parcel and is also Serializable. Equality and hashing use the name only, so two
 * categories with different server ids but the same name are equal.
 */
package com.rallavan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class StoreCategory implements Serializable, Parcelable {
	private static final long serialVersionUID = -7063433494828749364L;

	private final long serverId;
	private final String name;
	private final String iconURL;

	public long getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public String getIconURL() {
		return iconURL;
	}

	public StoreCategory(final long serverId, final String name, final String iconURL) {
		this.serverId = serverId;
		this.name = name;
		this.iconURL = iconURL;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.serverId);
		dest.writeString(this.name);
		dest.writeString(this.iconURL);
	}

	/**
	 * The constructor arguments are evaluated left to right, so the reads happen in the order
	 * writeToParcel wrote them: serverId, then name, then iconURL.
	 */
	public static final Parcelable.Creator<StoreCategory> CREATOR = new Parcelable.Creator<StoreCategory>() {
		public StoreCategory createFromParcel(Parcel parcel) {
			return new StoreCategory(parcel.readLong(), parcel.readString(),
					parcel.readString());
		}

		public StoreCategory[] newArray(int size) {
			return new StoreCategory[size];
		}
	};

	/**
	 * Uses only the name, matching equals; a null name hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreCategory other = (StoreCategory) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return name;
	}
}
