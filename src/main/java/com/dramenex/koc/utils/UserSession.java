/*
 * Keeps the logged-in user in a static field and mirrors it in the "UserInfo" shared preferences
 * file, so a saved user survives a restart. saveUserInfo writes both copies, loadUserInfo rebuilds
 * the in-memory copy from preferences only when it is empty, and clearUserInfo blanks both.
 * getToken and getUserId load on demand, but getLoginStatus reads memory only. Remembered phone,
 * country code and password sit in separate keys that clearUserInfo leaves untouched.
 */
package com.dramenex.koc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dramenex.koc.model.UserInfo;

/**
 * 储存登录相关資料<br>
 */
public class UserSession {

    /**
     * Null means no user is in memory. saveUserInfo and loadUserInfo set it, and clearUserInfo
     * clears it.
     */
    private static UserInfo currentUser;
    /**
     * Cached result of getUserId; empty or null means it must be worked out again.
     */
    private static String cachedUserId = "";

    public static int getLoginStatus() {
        // Returns 0 when nothing is loaded, else the stored status; it never reads preferences
        // itself.
        if (currentUser == null) {
            return 0;
        } else {
            return currentUser.getStatus();
        }
    }

    /**
     * 清除使用者资料
     *
     * @param context
     */
    public static void clearUserInfo(Context context) {
        // Mode 0 is private mode. Keys are overwritten with "" and 0 instead of being removed, so
        // loadUserInfo then finds an empty UserID and loads nothing. The isRememberPwd and
        // Remember* keys keep their values.
        SharedPreferences userInfo = context.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("UserID", "");
        editor.putString("CountryCode", "");
        editor.putString("Phonenumber", "");
        editor.putString("DeviceID", "");
        editor.putString("DisplayName", "");
        editor.putString("NotificationID", "");
        editor.putString("CardPrfixCode", "");
        editor.putInt("Status", 0);
        editor.putString("Token", "");
        editor.putString("Password", "");
        editor.apply();
        currentUser = null;
        // getUserId handles this null through TextUtils.isEmpty and works the id out again.
        cachedUserId = null;
    }

    /**
     * 储存使用者资咨
     *
     * @param context
     * @param userInfo       实体User对象
     * @param isRememberPwd  是否记下密码
     */
    public static void saveUserInfo(Context context, UserInfo userInfo, boolean isRememberPwd) {
        // A null user changes nothing, neither memory nor preferences.
        if (userInfo != null) {
            String userId = userInfo.getUserId();
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", 0);
            // Memory is updated at once, while apply writes the file in the background.
            currentUser = userInfo;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UserID", userId);
            editor.putString("CountryCode", userInfo.getCountryCode());
            editor.putString("Phonenumber", userInfo.getPhoneNumber());
            editor.putString("DeviceID", userInfo.getDeviceId());
            editor.putString("DisplayName", userInfo.getDisplayName());
            editor.putString("NotificationID", userInfo.getNotificationId());
            editor.putString("CardPrfixCode", userInfo.getCardPrefixCode());
            editor.putInt("Status", userInfo.getStatus());
            editor.putString("Token", userInfo.getToken());
            // The session password is kept only when remembering; otherwise an empty string
            // replaces it.
            editor.putString("Password", isRememberPwd ? userInfo.getPassword() : "");
            editor.putBoolean("isRememberPwd", isRememberPwd);

            /* 判断是否记住密码后选择记录资料 */
            if (isRememberPwd) {
                editor.putString("RememberPhonenumber", userInfo.getPhoneNumber());
                editor.putString("RememberPassword", userInfo.getPassword());
                editor.putString("RememberCountryCode", userInfo.getCountryCode());
            } else {
                editor.putString("RememberPhonenumber", "");
                editor.putString("RememberPassword", "");
                editor.putString("RememberCountryCode", "");
            }
            editor.apply();
        }
    }

    /**
     * 读取使用者的资咨
     */
    public static UserInfo loadUserInfo(Context context) {
        if (currentUser == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", 0);
            String userId = sharedPreferences.getString("UserID", "");
            // An empty stored UserID, as after clearUserInfo, leaves currentUser null.
            // isRememberPwd and the Remember* keys are not read here.
            if (!TextUtils.isEmpty(userId)) {
                currentUser = new UserInfo();
                currentUser.setUserId(userId);
                currentUser.setCountryCode(sharedPreferences.getString("CountryCode", ""));
                currentUser.setPhoneNumber(sharedPreferences.getString("Phonenumber", ""));
                currentUser.setDeviceId(sharedPreferences.getString("DeviceID", ""));
                currentUser.setDisplayName(sharedPreferences.getString("DisplayName", ""));
                currentUser.setNotificationId(sharedPreferences.getString("NotificationID", ""));
                currentUser.setCardPrefixCode(sharedPreferences.getString("CardPrfixCode", ""));
                currentUser.setStatus(sharedPreferences.getInt("Status", 0));
                currentUser.setToken(sharedPreferences.getString("Token", ""));
                currentUser.setPassword(sharedPreferences.getString("Password", ""));
            }
        }
        return currentUser;
    }

    /**
     * 读取这台手机上一次用登入的国码
     */
    public static String getRememberCountryCode(Context context) {
        return context.getSharedPreferences("UserInfo", 0)
                .getString("RememberCountryCode", "");
    }

    /**
     * 读取这台手机上一次用登入的电话号码
     */
    public static String getRememberPhoneNumber(Context context) {
        return context.getSharedPreferences("UserInfo", 0)
                .getString("RememberPhonenumber", "");
    }

    /**
     * 读取这台手机上一次用登入的密码
     */
    public static String getRememberPassword(Context context) {
        return context.getSharedPreferences("UserInfo", 0)
                .getString("RememberPassword", "");
    }

    /**
     * 该手机是否勾选remember password被记下密码
     */
    public static boolean isRememberPasswordEnabled(Context context) {
        return context.getSharedPreferences("UserInfo", 0)
                .getBoolean("isRememberPwd", false);
    }

    public static String getUserId(Context context) {
        /* 缓存的UserID为空时重新获取，Token存在才可以获取，否则为空 */
        if (TextUtils.isEmpty(cachedUserId)) {
            cachedUserId = "";
            if (currentUser == null) {
                currentUser = loadUserInfo(context);
            }
            // The id is cached only when a non-empty token exists. Once cached, it is returned
            // without checking the token again until clearUserInfo resets the cache.
            if (currentUser != null) {
                String token = getToken(context);
                if (!TextUtils.isEmpty(token)) {
                    cachedUserId = currentUser.getUserId();
                }
            }
        }
        return cachedUserId;
    }

    public static String getToken(Context context) {
        // Loads from preferences when memory is empty; returns null when no saved user exists.
        if (currentUser == null) {
            currentUser = loadUserInfo(context);
        }
        if (currentUser != null) {
            return currentUser.getToken();
        }
        return null;
    }
}
