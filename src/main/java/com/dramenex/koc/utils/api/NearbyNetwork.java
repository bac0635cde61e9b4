/*
 * Holds an id, name, coordinates and address that Android can pass between components as a
 * Parcelable. writeToParcel writes the fields, and CREATOR rebuilds an object through the private
 * Parcel constructor, which reads them back. The read order must match the write order exactly.
 */
package com.dramenex.koc.utils.api;

import android.os.Parcel;
import android.os.Parcelable;

public class NearbyNetwork implements Parcelable {
	private int id;
	private String name;
	private double latitude;
	private double longitude;
	private String address;

	public static final Parcelable.Creator<NearbyNetwork> CREATOR = new Parcelable.Creator<NearbyNetwork>() {
		@Override
		public NearbyNetwork createFromParcel(Parcel source) {
			return new NearbyNetwork(source);
		}

		@Override
		public NearbyNetwork[] newArray(int size) {
			return new NearbyNetwork[size];
		}
	};

	public NearbyNetwork() {

	}

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.address);
	}

	/**
	 * Reads id, name, latitude, longitude and address in the same order writeToParcel wrote them;
	 * reordering either side would shift every later field.
	 */
	private NearbyNetwork(Parcel source) {
		this.id = source.readInt();
		this.name = source.readString();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.address = source.readString();
	}

	public int getId() {
		return id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
