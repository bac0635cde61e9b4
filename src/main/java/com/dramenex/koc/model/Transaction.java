/*
 * Mutable transaction holder, filled through setters after the no-argument constructor and passed
 * between components as a Parcel via CREATOR. writeToParcel and the Parcel constructor use the
 * same fixed order: id, name, code, amount, date millis, type, fee, balance. The two must stay in
 * step when fields change. Only id, name, amount, date, balance and fee have getters; code and
 * type can be set and parceled but not read back through this class.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.slf4j.Logger;

import com.dramenex.lib.log.LoggerProvider;

public class Transaction implements Parcelable {

	private final Logger	logger			= LoggerProvider.getInstance().getLogger(Transaction.class);

	private String			id;
	private String			name;
	private String			code;
	private double			amount;
	private Date			date;
	private int				type;
	private double			fee;
	private double 			balance;

	/**
	 * Leaves every field at its default, null for strings and date and zero for numbers, until the
	 * setters run.
	 */
	public Transaction() {

	}

	private Transaction(Parcel in) {
		try {
			logger.info("Start ClsTransaction Constructor by Parcel");

			id = in.readString();
			name = in.readString();
			code = in.readString();
			amount = in.readDouble();
			// There is no zero check here, so after a successful read getDate never returns null.
			date = new Date(in.readLong());
			type = in.readInt();
			fee = in.readDouble();
			balance = in.readDouble();

			logger.info("Finish ClsTransaction Constructor by Parcel:" + this.toString());

		} catch (Exception e) {
			logger.error("Function ClsTransaction(Parcel in) Error:" + e.toString());
		}
	}

	public String getId() {
		return id;
	}

	public static final Creator<Transaction>	CREATOR	= new Creator<Transaction>() {
										@Override
										public Transaction createFromParcel(Parcel in) {
											return new Transaction(in);
										}

										@Override
										public Transaction[] newArray(int size) {
											return new Transaction[size];
										}
									};

	@Override
	public int describeContents() {
		return 0;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getAmount() {
		return amount;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public Date getDate() {
		return date;
	}

	public double getBalance() {
		return balance;
	}

	public double getFee() {
		return fee;
	}

	/**
	 * A date that was never set is written as 0, so it unparcels as an epoch Date.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(id);
			dest.writeString(this.name);
			dest.writeString(this.code);
			dest.writeDouble(this.amount);
			dest.writeLong(this.date != null ? this.date.getTime() : 0);
			dest.writeInt(type);
			dest.writeDouble(fee);
			dest.writeDouble(this.balance);
		} catch (Exception e) {
			// Exceptions are logged and not rethrown to the caller.
			logger.error("Function writeToParcel() Error:" + e.toString());
		}
	}
}
