/*
 * Holds one transaction record: id, type, currency, credit, debit, balance, date, refund and
 * rounding amounts, and store and network names. It is parsed from a server JSONObject or rebuilt
 * from a Parcel via CREATOR. The JSON constructor divides credit, debit, refund and round amounts
 * by 100 but keeps balance as received, and it URL-decodes the two names. writeToParcel and the
 * Parcel constructor share one field order, with a null date carried as 0. No setters exist, so
 * values are fixed once constructed.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

public class TPTransaction  implements Parcelable {
	private final Logger	logger				= LoggerProvider.getInstance().getLogger(TPTransaction.class);

	private String			transactionId;
	private String			transactionType;
	private String			currency;
	private double			credit;
	private double			debit;
	private double 			balance;
	private Date			transactionDate;
	private double			refundAmount;
	private double			roundAmount;
	private String			storeName;
	private String			networkName;

	public String getTransactionId() {
		return transactionId;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getCurrency() {
		return currency;
	}

	public double getCredit() {
		return credit;
	}

	public TPTransaction(JSONObject _jobj) {
		try {
			logger.info("Start ClsTPTransaction Constructor by JSONObject");

			this.transactionId = JsonUtil.getString(_jobj, "transactionId");
			this.transactionType = JsonUtil.getString(_jobj, "transactionType");

			// Division by 100 on a double, so a JSON credit of 1250 becomes 12.5 and a credit of 5
			// becomes 0.05.
			this.credit = JsonUtil.getDoubleOrZero(_jobj, "credit") / 100;
			this.debit = JsonUtil.getDoubleOrZero(_jobj, "debit") / 100;

			this.currency = JsonUtil.getString(_jobj, "currency");
			// Balance is not divided by 100, so a JSON balance of 1250 stays 1250.
			this.balance = JsonUtil.getDoubleOrZero(_jobj, "balance");
			this.transactionDate = JsonUtil.getDate(_jobj, "transactionDate");
			this.refundAmount = JsonUtil.getDoubleOrZero(_jobj, "refundAmt") / 100;
			this.roundAmount = JsonUtil.getDoubleOrZero(_jobj, "roundAmt") / 100;
			// If decoding fails, the catch below logs it and networkName is left unset.
			this.storeName = URLDecoder.decode(JsonUtil.getString(_jobj, "storeName"), "UTF-8");
			this.networkName = URLDecoder.decode(JsonUtil.getString(_jobj, "networkName"), "UTF-8");

			logger.info("Finish Construct ClsTPTransaction by JSONObject:" + this.toString());

		} catch (Exception e) {
			logger.error("Function ClsTPTransaction(JSONObject _jobj) Error:" + e.toString());
		}
	}

	private TPTransaction(Parcel in) {
		try {
			logger.info("Start ClsTPTransaction Constructor by Parcel");

			transactionId = in.readString();
			transactionType = in.readString();
			currency = in.readString();

			credit = in.readDouble();
			debit = in.readDouble();
			balance = in.readDouble();

			long transactionDateMillis = in.readLong();
			// 0 stands for a null date, as writeToParcel writes it. A date exactly at the epoch
			// also comes back as null.
			if (transactionDateMillis == 0)
				this.transactionDate = null;
			else
				this.transactionDate = new Date(transactionDateMillis);

			refundAmount = in.readDouble();
			roundAmount = in.readDouble();
			storeName = in.readString();
			networkName = in.readString();

			logger.info("Finish ClsTPTransaction Constructor by Parcel:" + this.toString());

		} catch (Exception e) {
			logger.error("Function ClsTPTransaction(Parcel in) Error:" + e.toString());
		}
	}

	public static final Creator<TPTransaction>	CREATOR	= new Creator<TPTransaction>() {
											@Override
											public TPTransaction createFromParcel(Parcel in) {
												return new TPTransaction(in);
											}

											@Override
											public TPTransaction[] newArray(int size) {
												return new TPTransaction[size];
											}
										};

	@Override
	public int describeContents() {
		return 0;
	}

	public double getDebit() {
		return debit;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public double getRefundAmount() {
		return refundAmount;
	}
	
	public double getRoundAmount() {
		return this.roundAmount;
	}
	
	public String getStoreName() {
		return this.storeName;
	}
	
	public String getNetworkName() {
		return this.networkName;
	}

	@Override
	public String toString() {
		// Refund, round, store and network fields are left out of this text.
		return "ClsTPTransaction [mLogger=" + logger + ", mTransactionID=" + transactionId + ", mTransactionType=" + transactionType + ", mCurrency=" + currency + ", mCredit=" + credit + ", mDebit=" + debit + ", mBalance=" + balance + ", mTransactionDate="
				+ transactionDate + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(transactionId);
		dest.writeString(transactionType);
		dest.writeString(currency);

		dest.writeDouble(credit);
		dest.writeDouble(debit);
		dest.writeDouble(balance);

		// Order must mirror the Parcel constructor: three strings, three doubles, date millis, two
		// doubles, two strings.
		dest.writeLong(transactionDate != null ? transactionDate.getTime() : 0);
		dest.writeDouble(refundAmount);
		dest.writeDouble(roundAmount);
		dest.writeString(storeName);
		dest.writeString(networkName);
	}
}
