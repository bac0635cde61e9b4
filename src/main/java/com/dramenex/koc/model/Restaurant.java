/*
 * Holds one restaurant's listing data: names, description, logo, area, price band, favourite
 * state, cuisines, albums, address, location, hours and contact. It is parsed from a server
 * JSONObject or rebuilt from a Parcel via CREATOR. Most text fields from the JSON are URL-decoded
 * as UTF-8, while networkId, areaId, networkLevel, logo, phone and the coordinates are stored as
 * received. writeToParcel and the Parcel constructor must list fields in the same order, since a
 * Parcel is read by position. logoWidth and logoHeight are not parceled, so they read back as 0.
 * Only the favourite count and flag can change after construction.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

public class Restaurant implements Parcelable {
	private final Logger					logger			= LoggerProvider.getInstance().getLogger(Restaurant.class);

	private String							networkId;
	private String							networkName;
	private String							desc;
	private String							logo;
	private String							networkLevel;
	private int								logoWidth;											// logo image width
	private int								logoHeight;											// logo image height
	private String							areaId;
	private String							areaName;
	private String							priceId;
	private String							priceDescribe;
	private int								favoriteQty;

	private boolean							favorite;

	private List<String>					cuisines;
	private ArrayList<Album>				albums;
	/**
	 * Never filled by the JSON constructor, so it stays null there. It gets a list only when
	 * rebuilt from a Parcel.
	 */
	private ArrayList<Album>				extraAlbums;

	private String							address;
	/**
	 * -1 when the JSON busyIndex is empty or null, otherwise the parsed integer.
	 */
	private int								busyIndex;
	private int 							distance;
	private String							latitude;
	private String							longitude;
	private String							signatureDishes;
	private String							specialty;
	private String							phone;
	private String							businessTimeStart;
	private String							businessTimeEnd;

	public String getNetworkId() {
		return networkId;
	}

	public String getNetworkName() {
		return networkName;
	}

	public String getDesc() {
		return desc;
	}

	public String getLogo() {
		return logo;
	}

	public String getAreaId() {
		return areaId;
	}


	public String getPriceId() {
		return priceId;
	}

	public String getPriceDescribe() {
		return priceDescribe;
	}



	private Restaurant() {
		logger.info("Default ClsRestaurant Constructor");
	}

	public Restaurant(JSONObject _jobj) {
		try {
			logger.info("Start ClsRestaurant Constructor");

			// Shared counter for both the cuisine loop and the album loop.
			int i;

			this.networkId = JsonUtil.getString(_jobj, "networkId");
			// If JsonUtil.getString gives null here, URLDecoder.decode throws
			// NullPointerException. The catch below absorbs it, so every later field stays at its
			// default.
			this.networkName = URLDecoder.decode(JsonUtil.getString(_jobj, "networkName"), "UTF-8");
			this.desc = URLDecoder.decode(JsonUtil.getString(_jobj, "desc"), "UTF-8");

			this.networkLevel = JsonUtil.getString(_jobj, "networkLevel");
			this.logo = JsonUtil.getString(_jobj, "logo");
			this.logoWidth = JsonUtil.getInt(_jobj, "logoWidth");
			this.logoHeight = JsonUtil.getInt(_jobj, "logoHeight");

			this.areaId = JsonUtil.getString(_jobj, "areaId");
			this.areaName = URLDecoder.decode(JsonUtil.getString(_jobj, "areaName"), "utf-8");
			this.priceId = URLDecoder.decode(JsonUtil.getString(_jobj, "priceId"), "utf-8");
			this.priceDescribe = URLDecoder.decode(JsonUtil.getString(_jobj, "priceDescribe"), "utf-8");
			this.favoriteQty = JsonUtil.getInt(_jobj, "favoriteQTY");
			this.favorite = JsonUtil.getBoolean(_jobj, "isFavorite");

			// Only each entry's cuisineId is kept, so [{"cuisineId":"c%201"}] yields the single
			// string "c 1". An entry without cuisineId makes getString throw JSONException, which
			// ends parsing at that point.
			if (_jobj.has("cuisineList")) {
				cuisines = new ArrayList<String>();
				JSONArray tempJsonArray = _jobj.getJSONArray("cuisineList");
				for (i = 0; i < tempJsonArray.length(); i++) {
					cuisines.add(URLDecoder.decode(tempJsonArray.getJSONObject(i).getString("cuisineId"), "utf-8"));
				}
			} else {
				this.cuisines = new ArrayList<String>();
			}

			if (_jobj.has("albumList")) {
				this.albums = new ArrayList<Album>();
				JSONArray tempJsonArray = _jobj.getJSONArray("albumList");
				for (i = 0; i < tempJsonArray.length(); i++) {
					JSONObject tempJsonObject = tempJsonArray.getJSONObject(i);
					this.albums.add(new Album(tempJsonObject));
				}

			} else {
				// An absent albumList still gives an empty, non-null list.
				this.albums = new ArrayList<Album>();
			}

			this.address = URLDecoder.decode(JsonUtil.getString(_jobj, "address"), "utf-8");
			String strBusyIndex = JsonUtil.getString(_jobj, "busyIndex");
			// "" or null gives -1 and "3" gives 3. A non-numeric value such as "high" throws
			// NumberFormatException, which is caught below, so distance and every field after it
			// stay unset.
			this.busyIndex = TextUtils.isEmpty(strBusyIndex) ? -1 : Integer.parseInt(strBusyIndex);
			this.distance = JsonUtil.getInt(_jobj, "distance");
			this.latitude = JsonUtil.getString(_jobj, "latitude");
			this.longitude = JsonUtil.getString(_jobj, "longitude");

			this.signatureDishes = URLDecoder.decode(JsonUtil.getString(_jobj, "signatureDishes"), "UTF-8");
			this.specialty = URLDecoder.decode(JsonUtil.getString(_jobj, "specialty"), "UTF-8");
			this.phone = JsonUtil.getString(_jobj, "phone");
			this.businessTimeStart = URLDecoder.decode(JsonUtil.getString(_jobj, "businessTimeS"), "utf-8");
			this.businessTimeEnd = URLDecoder.decode(JsonUtil.getString(_jobj, "businessTimeE"), "utf-8");

			logger.info("Finish ClsRestaurant Constructor:" + this.toString());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Function ClsRestaurant(JSONObject _jobj) Error:" + e.toString());
		}
	}

	private Restaurant(Parcel in) {
		try {
			logger.info("Start ClsRestaurant Constructor by Parcel");

			networkId = in.readString();
			networkName = in.readString();
			desc = in.readString();
			logo = in.readString();

			networkLevel = in.readString();
			areaId = in.readString();
			areaName = in.readString();
			priceId = in.readString();
			priceDescribe = in.readString();
			favoriteQty = in.readInt();
			favorite = in.readInt() != 0;
			// The lists are created first because readStringList and readTypedList fill the list
			// they are given.
			cuisines = new ArrayList<String>();
			in.readStringList(cuisines);
			albums = new ArrayList<Album>();
			in.readTypedList(albums, Album.CREATOR);
			extraAlbums = new ArrayList<Album>();
			// extraAlbums is read in this slot even though the JSON constructor never sets it, so
			// writeToParcel must always write an entry in the same position.
			in.readTypedList(extraAlbums, Album.CREATOR);
			address = in.readString();
			busyIndex = in.readInt();
			distance = in.readInt();
			latitude = in.readString();
			longitude = in.readString();
			signatureDishes = in.readString();
			specialty = in.readString();
			phone = in.readString();
			businessTimeStart = in.readString();
			businessTimeEnd = in.readString();

			logger.info("Finish ClsRestaurant Constructor by Parcel:" + this.toString());

		} catch (Exception e) {
			logger.error("Function ClsRestaurant(Cursor cursor) Error:" + e.toString());
		}

	}

	public static final Creator<Restaurant>	CREATOR	= new Creator<Restaurant>() {
														@Override
														public Restaurant createFromParcel(Parcel in) {
															return new Restaurant(in);
														}

														@Override
														public Restaurant[] newArray(int size) {
															return new Restaurant[size];
														}
													};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Not linked to setFavorite; callers must keep the count and the flag consistent themselves.
	 */
	public void setFavoriteQty(int favoriteQty) {
		this.favoriteQty = favoriteQty;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}


	/**
	 * Returns the live list. It is empty rather than null after a successful JSON parse or Parcel
	 * read.
	 */
	public List<String> getCuisines() {
		return this.cuisines;
	}

	public ArrayList<Album> getAlbums() {
		return this.albums;
	}

	public int getBusyIndex() {
		return this.busyIndex;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getSignatureDishes() {
		return this.signatureDishes;
	}

	public String getSpecialty() {
		return this.specialty;
	}
	
	public int getDistance () {
		return this.distance;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getBusinessTimeStart() {
		return this.businessTimeStart;
	}

	public String getBusinessTimeEnd() {
		return this.businessTimeEnd;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(networkId);
		dest.writeString(networkName);
		dest.writeString(desc);
		dest.writeString(logo);
		dest.writeString(networkLevel);
		dest.writeString(areaId);
		dest.writeString(areaName);
		dest.writeString(priceId);
		dest.writeString(priceDescribe);
		dest.writeInt(favoriteQty);
		dest.writeInt(favorite ? 1 : 0);
		dest.writeStringList(cuisines);
		// The three lists sit between favorite and address in both parcel methods. Reordering
		// either side shifts every later field.
		dest.writeTypedList(albums);
		dest.writeTypedList(extraAlbums);
		dest.writeString(address);
		dest.writeInt(busyIndex);
		dest.writeInt(distance);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(signatureDishes);
		dest.writeString(specialty);
		dest.writeString(phone);
		dest.writeString(businessTimeStart);
		dest.writeString(businessTimeEnd);
	}


}
