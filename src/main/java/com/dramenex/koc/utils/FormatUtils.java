/*
 * Turns numbers, codes and user input into display text or true/false checks. It covers money and
 * counts with thousands grouping, discount rates as percent-off text, status and sex codes to and
 * from string resources, and 24-hour times in 12-hour form. Each method builds its own formatter
 * or pattern per call and keeps no state, so the methods can be called in any order. AppUtils uses
 * formatMoney for coupon labels.
 */
package com.dramenex.koc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dramenex.koc.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字格式化工具性质的类
 */
public class FormatUtils {

    public static String formatMoney(double value) {
        // Always two decimals with grouping, rounding half up: 1234.567 gives "1,234.57". The
        // symbols follow the default locale.
        DecimalFormat format = new DecimalFormat("#,##0.00");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static String formatDecimal(double value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static String formatInt(int value) {
        // Adds ".00" to a whole number with grouping: 1234 gives "1,234.00".
        DecimalFormat format = new DecimalFormat("#,##0.00");
        return format.format((double) value);
    }

    private static String formatIntegerPart(double value) {
        // Rounds to a whole number in DecimalFormat's default half-even mode, so 12.5 gives "12"
        // and 13.5 gives "14".
        DecimalFormat format = new DecimalFormat("0");
        return format.format(value);
    }

    public static String getLimitTypeLabel(Context context, String type) {
        String limitTypeText = null;
        // Any code other than T0 or T1 returns null.
        if ("T0".equals(type)) {
            limitTypeText = context.getString(R.string.limit_coupons);
        } else if ("T1".equals(type)) {
            limitTypeText = context.getString(R.string.member_card);
        }
        return limitTypeText;
    }

    public static String getOffPeakPassStatus(Context context, String type) {
        String eWalletState = null;
        // Codes 1, 2 and 3 map to the effective, used and expired texts; anything else gives null.
        if ("1".equals(type)) {
            eWalletState = context.getString(R.string.fragment_ewallet_off_peak_pass_effective);
        } else if ("2".equals(type)) {
            eWalletState = context.getString(R.string.fragment_ewallet_off_peak_pass_used);
        } else if ("3".equals(type)) {
            eWalletState = context.getString(R.string.fragment_ewallet_off_peak_pass_expire);
        }
        return eWalletState;
    }

    public static String getCode(String sex, Context context) {
        String code = null;
        // Matches the shown text against the male and female resources. Empty text or any other
        // value, the secrecy text included, gives null.
        if (!TextUtils.isEmpty(sex)) {
            if (sex.equals(context.getString(R.string.register_sex_male))) {
                code = "M";
            } else if (sex.equals(context.getString(R.string.register_sex_womale))) {
                code = "F";
            }
        }
        return code;
    }

    public static String getSex(String code, Context context) {
        String sex = null;
        // An empty code maps to the secrecy text, so getSex(getCode(secrecy text)) gives the
        // secrecy text back. An unknown non-empty code gives null.
        if (TextUtils.isEmpty(code)) {
            sex = context.getString(R.string.register_sex_secrecy);
        } else if (code.equals("M")) {
            sex = context.getString(R.string.register_sex_male);
        } else if (code.equals("F")) {
            sex = context.getString(R.string.register_sex_womale);
        }
        return sex;
    }

    public static boolean validateEmail(String email) {
        // Must match the whole string: one or more allowed local characters, then @, a domain, a
        // dot and 2 to 4 letters.
        String pattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(email);
        return m.matches();
    }

    public static boolean validatePassword(String password) {
        // Allows only 8 to 16 ASCII letters or digits, and the lookaheads require at least one
        // upper case letter, one lower case letter and one digit. "Abcdefg1" passes and "abcdefg1"
        // fails.
        String pattern = "(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])[a-zA-Z0-9]{8,16}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(password);
        return m.matches();
    }

    public static String formatDiscountOff(double pvDiscountRate) {
        // A rate of 0, or of 1 and above, gives no text. A rate of 0.85 gives (1 - 0.85) * 100,
        // about 15, so the result is "15%off !".
        if (pvDiscountRate == 0 || pvDiscountRate >= 1) {
            return "";
        } else {
            double off = (1 - pvDiscountRate) * 100;
            return formatIntegerPart(off) + "%off !";
        }
    }

    public static String formatThousands(int value) {
        DecimalFormat format = new DecimalFormat("#,##0");
        return format.format(value);
    }

    public static boolean isNumeric(String str) {
        // The * also matches the empty string, so "" counts as numeric.
        String pattern = "^[0-9]*$";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(str);
        return m.matches();
    }

    /**
     * 切割出电话中的区码
     * <p>例: +86(0000000000)</p>
     *
     * @param phone  例: +86(0000000000)
     * @return 86
     */
    public static String getPhoneCode(String phone) {
        // Takes the text between the first '+' and the first '('. With no '+' it starts at index
        // 0, and with no '(' substring throws StringIndexOutOfBoundsException.
        return phone.substring(phone.indexOf("+") + 1, phone.indexOf("("));
    }

    public static String formatBadgeCount(int count) {
        // Single digits get a leading zero ("05"), 10 to 99 are shown as they are, and 100 or more
        // becomes "99+".
        if (count < 10) {
            return "0" + count;
        } else if (count >= 10 && count < 100) {
            return "" + count;
        } else {
            return "99+";
        }
    }

    /**
     * 12 小时制
     *
     * @param strTime
     * @return String
     * @throws ParseException
     */
    public static String formatTime(String strTime) throws ParseException {
        // Empty or null input is returned unchanged; otherwise "13:05" becomes "01:05 PM".
        // Locale.US fixes the AM/PM text, and input not in HH:mm form throws ParseException.
        if (!TextUtils.isEmpty(strTime)) {
            SimpleDateFormat sdf_hhmm = new SimpleDateFormat("HH:mm", Locale.US);
            SimpleDateFormat sdf_hhmma = new SimpleDateFormat("hh:mm aa", Locale.US);
            strTime = sdf_hhmma.format(sdf_hhmm.parse(strTime));
        }
        return strTime;
    }

}
