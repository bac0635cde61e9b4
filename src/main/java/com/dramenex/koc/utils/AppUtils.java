/*
 * Static helpers shared across screens. They turn coupon rates, prices and code ids into display
 * text through string resources and lookups, size and load list images, send purchase analytics
 * events, open the login screen and show the keyboard. Area, cuisine and price-range lists are
 * read from their database helpers on first request and kept in static fields for the rest of the
 * process. The device id and the location manager are cached the same way. The merge, find and set
 * helpers match coupons and restaurants by id and change the given lists and items in place.
 */
package com.dramenex.koc.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.dramenex.koc.R;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.FavoriteCoupon;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.utils.dao.AreaDatabase;
import com.dramenex.koc.utils.dao.CuisineDatabase;
import com.dramenex.koc.utils.dao.PriceRangeDao;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 提供全局Util的方法<br>
 * <br>与context相关的功能，也有Date与String的相互转换等<br>
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getName();
    /**
     * Stays null until getDeviceId succeeds, so a failed attempt is tried again on the next call.
     */
    private static String cachedDeviceId = null;
    /**
     * 缓存区域数据以提高效能
     */
    private static List<Area> cachedBrands = null;
    /**
     * 缓存选项数据以提高效能
     */
    private static List<PriceRange> cachedOptions = null;
    /**
     * 缓存菜系数据以提高效能
     */
    private static List<Cuisine> cachedCodes = null;
    public static boolean enabled = false;
    /**
     * Filled by the first getLocationManager call, from whatever context that call passed.
     */
    private static LocationManager locationManager;

    /**
     * 整数相除后向上取整
     *
     * @param a
     * @param b
     * @return 向上取整的商
     */
    public static int ceilDiv(int a, int b) {
        // Adds one to the truncated quotient when there is a remainder: ceilDiv(10, 3) gives 3 + 1
        // = 4, and ceilDiv(9, 3) gives 3. A b of zero throws ArithmeticException from the
        // remainder.
        return (a % b == 0) ? (a / b) : (a / b) + 1;
    }


    public static Quota buildImageSize(Context context, int imageWidth, int imageHeight) {
        Quota quota = new Quota();
        // A zero in either size falls back to a 75 by 32 dp shape, which is what setupImageView
        // asks for by passing 0, 0.
        if (imageWidth == 0 || imageHeight == 0) {
            imageWidth = DisplayUtils.dpToPx(context, 75.0F);
            imageHeight = DisplayUtils.dpToPx(context, 32.0F);
        }
        /**
         * 取得當前螢幕寬度
         */
        int screenWidth = DisplayUtils.getScreenWidth(context);

        quota.setUsed(screenWidth);
        // Keeps the image's aspect ratio across the full screen width: used holds the width and
        // total holds the height. With a 1080 px screen and defaults of 225 by 96 px (density 3),
        // total is 1080 * 96 / 225 = 460 after integer division.
        quota.setTotal(quota.getUsed() * imageHeight / imageWidth);

        return quota;
    }

    public static String formatQuantity(Integer quantity) {
        if (quantity == null) {
            // A null quantity is rejected instead of formatted. Otherwise grouping turns 1234567
            // into "1,234,567", using the default locale's symbols.
            throw new IllegalArgumentException("參數不能為空！");
        }
        DecimalFormat format = new DecimalFormat("#,##0");
        return format.format(quantity);
    }

    public static String formatDiscountTitle(Context context, double pvDiscountRate) {
        StringBuilder builder = new StringBuilder();
        int discountRate = (int) Math.round(pvDiscountRate * 100);
        // The rate becomes a two-digit figure, so 0.85 becomes 85. When that figure ends in zero
        // only the tens digit is kept: 0.8 gives 80 and then 8, while 0.85 stays 85.
        if (discountRate % 10 > 0) {
            builder.append(discountRate);
        } else {
            builder.append(discountRate / 10);
        }
        builder.append(context.getString(R.string.discount_unit));
        builder.append(" ");
        builder.append(context.getString(R.string.limit_coupon_name));
        return builder.toString();
    }

    public static String formatDiscountTitle(Context context, double pvDiscountRate, String pvDiscountDesc) {
        StringBuilder builder = new StringBuilder();
        int discountRate = (int) Math.round(pvDiscountRate * 100);
        if (discountRate % 10 > 0) {
            builder.append(discountRate);
        } else {
            builder.append(discountRate / 10);
        }
        builder.append(context.getString(R.string.discount_unit));
        builder.append(" ");
        builder.append(context.getString(R.string.limit_coupon_name));
        return builder.toString();
    }

    public static String formatCouponLabel(Context context,
                                           double price, String discount,
                                           double discountRate, String limitType) {
        StringBuilder builder = new StringBuilder();
        // Both "2" and "3" lead with the price as money text plus the cost unit, and differ only
        // in the trailing resource. "1" uses the same rate rule as formatDiscountTitle. Any other
        // value, null included, leaves the builder empty, so "" is returned.
        if ("2".equals(limitType)) {
            builder.append(FormatUtils.formatMoney(price));
            builder.append(context.getString(R.string.cost_unit));
            builder.append(" ");
            builder.append(context.getString(R.string.member_card));
        } else if ("3".equals(limitType)) {
            builder.append(FormatUtils.formatMoney(price));
            builder.append(context.getString(R.string.cost_unit));
            builder.append(" ");
            builder.append(context.getString(R.string.recharge_coupons));
        } else if ("1".equals(limitType)) {
            int realDiscountRate = (int) Math.round(discountRate * 100);
            if (realDiscountRate % 10 > 0) {
                builder.append(realDiscountRate);
            } else {
                builder.append(realDiscountRate / 10);
            }
            builder.append(context.getString(R.string.discount_unit));
            builder.append(" ");
            builder.append(context.getString(R.string.limit_coupon_name));
        }
        return builder.length() < 1 ? "" : builder.toString();
    }

    public static String joinCategoryNames(Context context, List<String> categoryList, int maxCategoryNameLength) {
        String separator = context.getString(R.string.fragment_restaurant_separator_comma);
        if (categoryList == null || categoryList.size() < 1) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        int index = 0;
        for (String key : categoryList) {
            // Each key is resolved against the cached cuisine list. Ids with no match give "" and
            // are skipped without counting toward the limit.
            String name = getCodeName(getCouponCodeList(context), key);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            builder.append(name).append(separator);
            // -1 means no limit. Otherwise the loop stops right after the maxCategoryNameLength-th
            // name is appended, so keys a, b, c with a limit of 2 give the names for a and b only.
            if (maxCategoryNameLength != -1) {
                if (index >= (maxCategoryNameLength - 1)) {
                    break;
                }
            }
            index++;
        }

        if (builder.length() <= 0) {
            return "";
        }

        // Drops the last character, the tail of the separator appended after the final name.
        builder.replace(builder.length() - 1, builder.length(), "");
        return builder.toString();
    }

    /**
     * 从已有资料中，取得品牌名称
     *
     * @param brands
     * @param brandValue
     * @return brandName
     */
    public static String getBrandName(List<Area> brands, String brandValue) {
        // The first area whose id matches wins; with no match the result is "".
        String brandName = "";
        for (Area brand : brands) {
            if (brand.getAreaId().equals(brandValue)) {
                brandName = brand.getAreaName();
                break;
            }
        }
        return brandName;
    }

    /**
     * 时间格式转换
     *
     * @param strDate yyyy-MM-dd HH:mm:ss
     * @return Calendar
     */
    public static Calendar parseDateTime(String strDate) {
        // Empty or null input returns null. If parsing fails, the exception is only printed and
        // the Calendar created here is still returned, holding the current time.
        Calendar date = null;
        if (!TextUtils.isEmpty(strDate)) {
            date = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                date.setTime(format.parse(strDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static List<Area> getBrandList(Context context) {
        // Loaded once from AreaDatabase with an empty search term. Later calls return the same
        // list object whatever context they pass, and nothing in this class reloads it.
        if (cachedBrands == null) {
            cachedBrands = new AreaDatabase(context).searchAreas("");
        }
        return cachedBrands;
    }

    /**
     * 設置圖片大小以及設置預設圖片
     *
     * @param context
     * @param imgItemImage
     * @param strImage
     */
    public static void setupImageView(Context context, NewDrameNexImageView imgItemImage,
                                      String shopName, String strImage, String shopStatus,
                                      View.OnClickListener listener, BitmapCache bitmapCache) {
        // Sizing with 0, 0 selects buildImageSize's default shape, so every image spans the screen
        // width at the same height. The placeholder is set and shown before loadImage is called.
        Quota quota = AppUtils.buildImageSize(context, 0, 0);
        imgItemImage.setImageSize(quota.getUsed(), quota.getTotal());
        imgItemImage.setDefaultImage(R.drawable.cantload_restaurant);
        imgItemImage.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        imgItemImage.showDefaultImage();
        imgItemImage.loadImage(shopName, strImage, shopStatus, listener, bitmapCache);
    }

    public static void sendBuyCouponEvent(Context context, String strValue, int iLable) {
        String ga_category = context.getString(R.string.ga_category_buy_limit_coupon);
        String ga_action = strValue;
        String ga_lable = null;

        // Label codes 1, 2 and 3 pick the success, buy-now and cancel labels. Any other code is
        // logged, and the event is still sent, with a null label. The event value is always 1.
        switch (iLable) {
            case 2:
                ga_lable = context.getString(R.string.ga_label_buy_now);
                break;

            case 3:
                ga_lable = context.getString(R.string.ga_label_buy_cancel);
                break;

            case 1:
                ga_lable = context.getString(R.string.ga_label_buy_success);
                break;

            default:
                Log.e(TAG, "GASendEventBuyCoupon() Error: label=" + iLable);
                break;
        }
        AnalyticsHelper.sendEvent(ga_category, ga_action, ga_lable, 1L);
    }

    public static void applySlideAnimation(FragmentTransaction ft) {
        // The arguments are the enter, exit, pop-enter and pop-exit animations.
        // FragmentTransaction applies them only to operations added after this call, so it must
        // come before add or replace.
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
    }

    /**
     * 显示键盘
     */
    public static void showKeyboard(EditText editText) {
        // The view is made focusable and given focus first, because showSoftInput acts on the
        // focused view. Flag 0 requests no special show mode.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    public static boolean checkLoginStatus(Context context) {
        // Reads only the in-memory user from UserSession. It therefore reports logged out until
        // saveUserInfo or loadUserInfo has filled that user, even when preferences hold a saved
        // one.
        int loginState = UserSession.getLoginStatus();
        boolean result = true;
        if (loginState == 0) {
            result = false;
            // 未登录时跳转到登录界面
            Intent intent = new Intent(context, LoginActivity.class);
            // When logged out, this opens the login screen with mModeOnSuccess set to 2 and
            // returns false, so the caller can stop its own action.
            intent.putExtra("mModeOnSuccess", 2);
            context.startActivity(intent);
        }
        return result;
    }

    private static List<Cuisine> getCouponCodeList(Context context) {
        // The cuisine list is cached the same way as getBrandList, and joinCategoryNames looks up
        // every key in it.
        if (cachedCodes == null) {
            cachedCodes = new CuisineDatabase(context).searchCuisines("");
        }
        return cachedCodes;
    }

    /**
     * 從已有的資料中提取出需要的name值
     *
     * @param list
     * @param value
     * @return String
     */
    private static String getCodeName(List<Cuisine> list, String value) {
        // Returns the first matching cuisine's name, or "" when no id matches.
        String name = "";

        for (Cuisine item : list) {
            if (item.getCuisineId().equals(value)) {
                name = item.getCuisineName();
                break;
            }
        }

        return name;
    }

    public static void setSelectedItem(List<Coupon> checkableArrayList,
                                       String key, boolean state) {
        // A null list or an unknown key leaves everything unchanged. Otherwise only the first
        // coupon with that id gets its favorite flag set.
        if (checkableArrayList != null) {
            Coupon item = findSelectableItem(checkableArrayList, key);
            if (item != null) {
                item.setFavorite(state);
            }
        }
    }

    public static void setCheckedItem(List<Restaurant> checkableArrayList,
                                      String key, boolean state) {
        // Same rule as setSelectedItem, but for restaurants matched by network id.
        if (checkableArrayList != null) {
            Restaurant item = findCheckableItem(checkableArrayList, key);
            if (item != null) {
                item.setFavorite(state);
            }
        }
    }

    public static void mergeCheckableItems(List<Restaurant> src,
                                           List<Restaurant> dst) {
        // Appends each src restaurant whose network id is not yet in dst, changing dst in place
        // and leaving src as it is. Because dst grows during the loop, a repeated id in src is
        // also skipped: ids r1, r1 merged into an empty dst add one item.
        for (Restaurant item : src) {
            Restaurant it = findCheckableItem(dst, item.getNetworkId());
            if (it == null) {
                dst.add(item);
            }
        }
    }

    /**
     * Linear search that returns the first restaurant with that network id, or null.
     */
    public static Restaurant findCheckableItem(List<Restaurant> list, String key) {
        for (Restaurant item : list) {
            if (item.getNetworkId().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static String getOptionValue(List<PriceRange> options, String key) {
        // Returns the price-range name for the id, or "" when none matches.
        String value = "";
        for (PriceRange item : options) {
            if (item.getPriceRangeId().equals(key)) {
                value = item.getPriceRangeName();
                break;
            }
        }
        return value;
    }

    public static void mergeSelectableItems(List<Coupon> src, List<Coupon> dst) {
        for (Coupon item : src) {
            // Same merge rule as mergeCheckableItems, keyed by coupon id.
            Coupon it = findSelectableItem(dst, item.getCouponId());
            if (it == null) {
                dst.add(item);
            }
        }
    }

    public static List<PriceRange> getDiscountList(Context context) {
        // Price ranges are cached on the first call, loaded through PriceRangeDao with an empty
        // id.
        if (cachedOptions == null) {
            cachedOptions = new PriceRangeDao(context).findByPriceRangeId("");
        }
        return cachedOptions;
    }

    public static Coupon findSelectableItem(List<Coupon> list, String key) {
        // Linear search that returns the first coupon with that id, or null.
        for (Coupon item : list) {
            if (item.getCouponId().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static String getDeviceId(Context context) {
        if (cachedDeviceId == null) {
            try {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                final String tmDevice, tmSerial, androidId;
                // String concatenation turns a null from any of the three sources into the text
                // "null", so a missing value still hashes. The UUID takes the Android id hash as
                // its high bits. Its low bits combine the telephony device id hash, shifted 32
                // bits, with the SIM serial hash.
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
                androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                UUID deviceUuid = new UUID(androidId.hashCode(),
                        ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                cachedDeviceId = deviceUuid.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedDeviceId;
    }

    public static FavoriteCoupon findShopItem(List<FavoriteCoupon> list, String key) {
        // Returns the first favorite coupon with that coupon id, or null.
        for (FavoriteCoupon item : list) {
            if (item.getCouponId().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static LocationManager getLocationManager(Context context) {
        // The service is fetched once and kept for the process; contexts passed to later calls are
        // not used.
        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }
}
