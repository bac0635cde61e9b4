/*
 * Holds a merchant's store id, name, description and album list. A Merchant is built either from a
 * server JSONObject or rebuilt from an Android Parcel through CREATOR. The JSON path URL-decodes
 * the name and description and makes one Album per albumList entry. writeToParcel and the Parcel
 * constructor must keep the same field order (storeId, storeName, desc, albums), because a Parcel
 * is read back by position. Both constructors catch Exception, so a failure leaves the later
 * fields unset instead of throwing.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

public class Merchant implements Parcelable {
	
	private final Logger					logger			= LoggerProvider.getInstance().getLogger(Merchant.class);
	
	private String							storeId;
	private String							storeName;			// 店名称
	private String							desc;
	private ArrayList<Album>		        albums;
	
	private Merchant(Parcel in) {
        try
        {
        
            logger.info("Start clsMerchant Constructor by Parcel");
            
            storeId = in.readString();
            storeName = in.readString();
            desc = in.readString();
            
            // The list is created first because readTypedList fills the list it is given instead
            // of returning a new one.
            this.albums = new ArrayList<Album>();
            in.readTypedList(this.albums, Album.CREATOR);
            
            logger.info("Finish clsMerchant Constructor by Parcel:" + this.toString());
            
        }
        catch (Exception e)
        {
        	logger.error("Function clsMerchant(Cursor cursor) Error:" + e.toString());
        }
	}
	
	public Merchant(JSONObject _jobj) {
		try {
            logger.info("Start clsMerchant Constructor");
            
            this.storeId = JsonUtil.getString(_jobj, "storeId");
			// URLDecoder turns %XX sequences and '+' into characters, so "a%20b+c" is stored as "a
			// b c".
			this.storeName = URLDecoder.decode(JsonUtil.getString(_jobj, "storeName"), "UTF-8");
			this.desc = URLDecoder.decode(JsonUtil.getString(_jobj, "desc"), "UTF-8");
			
            // A missing albumList still yields an empty list. If an earlier line threw, albums
            // stays null.
            if ( _jobj.has("albumList") ) {
                this.albums = new ArrayList<Album>();
                JSONArray tempJsonArray = _jobj.getJSONArray("albumList");
                for (int i = 0; i < tempJsonArray.length(); i++)
                {
                	JSONObject tempJsonObject = tempJsonArray.getJSONObject(i);
                	this.albums.add( new Album(tempJsonObject) );
                }
            } else {
            	this.albums = new ArrayList<Album>();
            }
            logger.info("Finish clsMerchant Constructor:" + this.toString());
		} catch (Exception e) {
			e.printStackTrace();
        }
		
	}
	
	public static final Creator<Merchant>	CREATOR	= new Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }
        
        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(storeId);
		dest.writeString(storeName);
		dest.writeString(desc);
		// Written last to match the read order in the Parcel constructor. Each Album is written
		// through its own writeToParcel.
		dest.writeTypedList(albums);
	}
	
	public String getDesc() {
		return desc;
	}
	
	public ArrayList<Album> getAlbums() {
		// Returns the live list, not a copy, so changes made by the caller alter this Merchant.
		return this.albums;
	}

}
