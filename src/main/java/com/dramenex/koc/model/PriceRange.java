/*
 * Represents one price range: id, name, update time, sequence number and delete flag. It can be
 * loaded from a Cursor row, from a server JSONObject, from explicit values, or from a Parcel via
 * CREATOR. The synced and uploaded flags are set only through setters and are not parceled, so a
 * copy rebuilt from a Parcel has both reset to false. Every constructor catches Exception and logs
 * it, so a bad row or bad JSON leaves the object partly filled rather than failing.
 */
package com.dramenex.koc.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

public class PriceRange implements Parcelable {

	private final Logger				logger		= LoggerProvider.getInstance().getLogger(PriceRange.class);

	private String						priceRangeId;
	private String						priceRangeName;
	private Date						updateDateTime;
	private int							seq;
	
	private boolean						deleted;

	/**
	 * Boxed and defaulting to false. setSynced may store null, which getSynced then returns as is.
	 */
	private Boolean						synced		= false;

	private Boolean						uploaded	= false;

	public PriceRange(Cursor cursor) {
		try {
			logger.info("Start ClsPriceRange Constructor by Cursor");

			// getColumnIndex returns -1 for an absent column. Of these four, only UpdateDateTime
			// is checked against -1 below.
			int tempPriceRangeIDColumn = cursor.getColumnIndex("PriceRangeID");
			int tempPriceRangeNameColumn = cursor.getColumnIndex("PriceRangeName");
			int tempUpdateDateTimeColumn = cursor.getColumnIndex("UpdateDateTime");
			int tempSEQColumn = cursor.getColumnIndex("SEQ");

			this.priceRangeId = cursor.getString(tempPriceRangeIDColumn);
			this.priceRangeName = cursor.getString(tempPriceRangeNameColumn);
			// The Cursor path reads no delete flag, so deleted keeps its default false here.
			this.seq = cursor.getInt(tempSEQColumn);
			if (tempUpdateDateTimeColumn != -1) {
				// The column holds epoch milliseconds, so 86400000 becomes one day after the
				// epoch. An absent column leaves updateDateTime null.
				long updateDateTimeMillis = cursor.getLong(tempUpdateDateTimeColumn);
				this.updateDateTime = new Date(updateDateTimeMillis);
			}

			logger.info("Finish ClsPriceRange Constructor by Cursor:" + this.toString());

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Function ClsPriceRange(Cursor cursor) Error:" + e.toString());
		}
	}

	public PriceRange(String priceRangeID, String priceRangeName, Date updateDateTime, boolean isDelete, int seq) {
		try {
			logger.info("Start ClsPriceRange Constructor");

			this.priceRangeId = priceRangeID;
			this.priceRangeName = priceRangeName;
			this.updateDateTime = updateDateTime;
			this.deleted = isDelete;
			this.seq = seq;

			logger.info("Finish ClsPriceRange Constructor:" + this.toString());
		} catch (Exception e) {
			logger.error("Function ClsPriceRange(String priceRangeID, String priceRangeName, Date updateDateTime, boolean isDelete) Error:" + e.toString());
		}
	}

	public PriceRange(JSONObject _jobj) {

		try {
			logger.info("Start ClsPriceRange Constructor by JSONObject");

			// The JSON keys differ from the Cursor column names: priceId, priceName,
			// lastUpdateTime and deleteFlag are used, and only SEQ is shared.
			this.priceRangeId = JsonUtil.urlDecode(JsonUtil.getString(_jobj, "priceId"));
			this.priceRangeName = JsonUtil.urlDecode(JsonUtil.getString(_jobj, "priceName"));
			this.updateDateTime = JsonUtil.getDate(_jobj, "lastUpdateTime");
			this.deleted = JsonUtil.getBoolean(_jobj, "deleteFlag");
			this.seq = JsonUtil.getInt(_jobj, "SEQ");

			logger.info("Finish Construct ClsPriceRange by JSONObject:" + this.toString());

		} catch (Exception e) {
			logger.error("Function ClsPriceRange(JSONObject _jobj) Error:" + e.toString());
		}
	}

	private PriceRange(Parcel in) {
		try {
			logger.info("Start ClsPriceRange Constructor by Parcel");

			priceRangeId = in.readString();
			priceRangeName = in.readString();
			long updateDateTimeMillis = in.readLong();
			// 0 is the marker writeToParcel uses for a null date, so it maps back to null. A real
			// date at exactly the epoch would also come back as null.
			if (updateDateTimeMillis == 0)
				this.updateDateTime = null;
			else
				this.updateDateTime = new Date(updateDateTimeMillis);
			// The flag travels as an int, 1 for true and 0 for false, to match writeToParcel.
			this.deleted = in.readInt() != 0;
			this.seq = in.readInt();

			logger.info("Finish ClsPriceRange Constructor by Parcel:" + this.toString());

		} catch (Exception e) {
			logger.error("Function ClsPriceRange(Parcel in) Error:" + e.toString());
		}
	}

	public static final Creator<PriceRange> CREATOR	= new Creator<PriceRange>() {
															@Override
															public PriceRange createFromParcel(Parcel in) {
																return new PriceRange(in);
															}

															@Override
															public PriceRange[] newArray(int size) {
																return new PriceRange[size];
															}
														};

	public String getPriceRangeId() {
		return priceRangeId;
	}

	public void setSynced(Boolean synced) {
		this.synced = synced;
	}

	public String getPriceRangeName() {
		return priceRangeName;
	}

	public void setUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}

	public Date getUpdateDateTime() {
		return updateDateTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getSeq() {
		return this.seq;
	}

	/**
	 * Returns the same value as isDeleted, autoboxed.
	 */
	public Boolean getDeleted() {
		return deleted;
	}
	
	public Boolean getSynced() {
		return synced;
	}

	public Boolean getUploaded() {
		return uploaded;
	}

	@Override
	public String toString() {
		return "ClsPriceRange [PriceRangeID=" + priceRangeId + ", PriceRangeName=" + priceRangeName + ", UpdateDateTime=" + updateDateTime + ", IsDelete=" + deleted
				+ ", mSEQ=" + seq + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(priceRangeId);
			dest.writeString(priceRangeName);
			// Field order here must match the Parcel constructor exactly: id, name, date millis,
			// delete flag, seq. synced and uploaded are not written.
			dest.writeLong(updateDateTime != null ? updateDateTime.getTime() : 0);
			dest.writeInt(this.deleted ? 1 : 0);
			dest.writeInt(seq);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
