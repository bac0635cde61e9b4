/*
 * Carries one transaction parsed from a JSON object and moved between Android components as a
 * Parcel. The JSON constructor scales credit and debit down, while the Parcel constructor and
 * writeToParcel copy the already scaled values in one fixed order, so a round trip does not divide
 * a second time. A missing transaction date travels as 0 and comes back as null. Both constructors
 * and writeToParcel catch their exceptions, logging or printing them, so bad input yields a partly
 * filled object instead of an error.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Parcelable transaction record holding credit and debit with their cents, balance as a whole int
 * and an optional date.
 */
public class EPTransaction implements Parcelable {
    private final Logger logger = LoggerProvider.getInstance().getLogger(EPTransaction.class);
    private String transactionId;
    private String transactionType;
    private double credit;
    private double debit;
    private int balance;
    private Date transactionDate;

    /**
     * Field order must mirror writeToParcel exactly: two strings, two doubles, an int, then the
     * date as a long.
     */
    private EPTransaction(Parcel in)
    {
        try {
            logger.info("Start ClsEPTransaction Constructor by Parcel");
            transactionId = in.readString();
            transactionType = in.readString();
            credit = in.readDouble();
            debit = in.readDouble();
            balance = in.readInt();
            long time = in.readLong();
            // A zero long stands for no date; a real date at exactly epoch zero therefore also
            // comes back as null.
            if (time == 0) {
                transactionDate = null;
            } else {
                transactionDate = new Date(time);
            }
            logger.info("Finish ClsEPTransaction Constructor by Parcel:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsEPTransaction(Parcel in) Error:" + e.toString());
        }
    }

    public EPTransaction(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsEPTransaction Constructor by JSONObject");
            // If any read below throws, the fields after it keep their defaults: null for text and
            // date, 0 for the numbers.
            transactionId = JsonUtil.getString(_jobj, "transactionId");
            transactionType = JsonUtil.getString(_jobj, "transactionType");
            // credit and debit arrive scaled by 100: 1250 becomes 12.5. balance is kept as received.
            credit = JsonUtil.getDoubleOrZero(_jobj, "credit")/100;
            debit = JsonUtil.getDoubleOrZero(_jobj, "debit")/100;
            balance = JsonUtil.getInt(_jobj, "balance");
            // Whatever JsonUtil.getDate returns is stored as is, and writeToParcel handles a null
            // result.
            transactionDate = JsonUtil.getDate(_jobj, "transactionDate");
            logger.info("Finish Construct ClsEPTransaction by JSONObject:"+toString());
        } catch (Exception e) {
            logger.error("Function ClsEPTransaction(JSONObject _jobj) Error:" + e.toString());
        }
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public String getTransactionType()
    {
        return transactionType;
    }

    public double getCredit()
    {
        return credit;
    }

    public double getDebit()
    {
        return debit;
    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    public Date getTransactionDate()
    {
        return transactionDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try {
            dest.writeString(transactionId);
            dest.writeString(transactionType);
            dest.writeDouble(credit);
            dest.writeDouble(debit);
            dest.writeInt(balance);
            // A null date is written as 0 so the reader can restore it as null.
            dest.writeLong(transactionDate != null ? transactionDate.getTime() : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<EPTransaction> CREATOR = new Creator<EPTransaction>() {
        @Override
        public EPTransaction createFromParcel(Parcel source) {
            return new EPTransaction(source);
        }
        @Override
        public EPTransaction[] newArray(int size) {
            return new EPTransaction[size];
        }
    };

    @Override
    public String toString()
    {
        // The logger's own string form is included in the output along with every field.
        return "ClsEPTransaction [mLogger=" + logger + ", mTransactionID=" + transactionId
                + ", mTransactionType=" + transactionType + ", mCredit=" + credit
                + ", mDebit=" + debit + ", mBalance=" + balance + ", mTransactionDate="
                + transactionDate + "]";
    }
}
