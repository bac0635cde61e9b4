/*
 * Holds a member profile built from a JSON object, optionally edited through setters, and passed
 * between Android components as a Parcel. The JSON constructor URL-decodes userName and
 * displayName as UTF-8 and never sets password, so password only has a value when a parcel
 * supplies one. Parcel reading and writing share one fixed field order, with the birthday sent as
 * epoch milliseconds and 0 standing for none. toString masks password and card number as ****
 * whenever they are set, so logged profiles never show them.
 */
package com.dramenex.koc.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;

public class Member implements Parcelable {
    private final Logger logger = LoggerProvider.getInstance().getLogger(Member.class);
    private String memberId;
    private String userName;
    private String displayName;
    private String mobileNumber;
    private String mobileCode;
    private String gender;
    private Date birthday;
    private String email;
    private String headUrl;
    private String password;
    private String cardNumber;

    /**
     * Eleven values are read in the same order writeToParcel writes them; the birthday long sits
     * between gender and email.
     */
    private Member(Parcel in)
    {
        try {
            logger.info("Start ClsMember Constructor by Parcel");
            memberId = in.readString();
            userName = in.readString();
            displayName = in.readString();
            mobileNumber = in.readString();
            mobileCode = in.readString();
            gender = in.readString();
            long time = in.readLong();
            // Zero means no birthday was written, so the field is left null.
            if (time != 0) {
                birthday = new Date(time);
            } else {
                birthday = null;
            }
            email = in.readString();
            headUrl = in.readString();
            password = in.readString();
            cardNumber = in.readString();
            logger.info("Finish ClsMember Constructor by Parcel:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsMember(Parcel in) Error:" + e.toString());
        }
    }

    /**
     * Because userName is decoded right after memberId, a failure in that decoding skips every
     * later field, which then stays null.
     */
    public Member(JSONObject _jobj)
    {
        try {
            logger.info("Start ClsMember Constructor by JSONObject");
            memberId = JsonUtil.getString(_jobj, "memberId");
            userName = URLDecoder.decode(JsonUtil.getString(_jobj, "userName"), "UTF-8");
            displayName = URLDecoder.decode(JsonUtil.getString(_jobj, "displayName"), "UTF-8");
            email = JsonUtil.getString(_jobj, "email");
            mobileNumber = JsonUtil.getString(_jobj, "mobileNumber");
            mobileCode = JsonUtil.getString(_jobj, "mobileCode");
            gender = JsonUtil.getString(_jobj, "gender");
            birthday = JsonUtil.getDate(_jobj, "birthday");
            email = JsonUtil.getString(_jobj, "email");
            headUrl = JsonUtil.getString(_jobj, "headUrl");
            // The JSON key cardNum fills cardNumber.
            cardNumber = JsonUtil.getString(_jobj, "cardNum");

            logger.info("Finish Construct ClsMember by JSONObject:" + toString());
        } catch (Exception e) {
            logger.error("Function ClsMember(JSONObject _jobj) Error:" + e.toString());
        }
    }

    public String getMemberId()
    {
        return memberId;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public String getMobileNumber()
    {
        return mobileNumber;
    }

    /**
     * A null or empty string clears the birthday; any other value goes through
     * DateUtils2.parseDate and its result is stored as returned.
     */
    public void setBirthday(String birthday)
    {
        if (!TextUtils.isEmpty(birthday)) {
            this.birthday = DateUtils2.parseDate(birthday);
        } else {
            this.birthday = null;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getMobileCode()
    {
        return mobileCode;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getGender()
    {
        return gender;
    }

    public void setHeadUrl(String headUrl)
    {
        this.headUrl = headUrl;
    }

    public Date getBirthday()
    {
        return birthday;
    }

    public String getEmail()
    {
        return email;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try {
            dest.writeString(memberId);
            dest.writeString(userName);
            dest.writeString(displayName);
            dest.writeString(mobileNumber);
            dest.writeString(mobileCode);
            dest.writeString(gender);
            // A null birthday is written as 0, which the Parcel constructor turns back into null.
            dest.writeLong(birthday != null ? birthday.getTime() : 0);
            dest.writeString(email);
            dest.writeString(headUrl);
            // Password is written even when null, keeping the field positions aligned with the
            // reader.
            dest.writeString(password);
            dest.writeString(cardNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }
        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public String toString()
    {
        // The birthday is shown through DateUtils2.formatDate, and password and card number print
        // as **** when set or null when not.
        return "ClsMember [mLogger=" + logger + ", mMemberID=" + memberId + ", mUserName="
                + userName + ", mDisplayName=" + displayName + ", mMobileNo=" + mobileNumber
                + ", mCountryCode=" + mobileCode + ", mGender=" + gender + ", mBirthday="
                + DateUtils2.formatDate(birthday) + ", mEmail=" + email + ", mPhoto=" + headUrl + ", mPassword="
                + (password != null ? "****" : null) + ", mCardNum=" + (cardNumber != null ? "****" : null) + "]";
    }

}
