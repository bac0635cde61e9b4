/*
 * Wraps the coupon service calls: each static method builds a JSON parameter object, posts it
 * through NetClient.post with the caller's couponKey and the action name, and turns the reply into
 * a result value. A reply counts only when it is non-null with HTTP status 200; its head.respCode
 * then picks the result code, and only a success code leads to decrypting body.context. The three
 * list calls and getFavoriteCoupon share parseCouponList to fill a CouponListResult. Exceptions
 * are logged and end as code 2 rather than being thrown to the caller, and in most methods a null
 * or non-200 reply also gives 2.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.utils.dao.CuisineDatabase;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.net.NetClient;
import com.dramenex.lib.net.NetResponse;
import com.dramenex.lib.util.JsonUtil;

import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every method is static and creates its own parameter and result objects per
 * call, so calls do not affect each other.
 */
public class CouponApi {


    /**
     * Returns 1 for respCode "0000", 2 for "0001" and 3 for any other head code. A null reply, a
     * status other than 200 or an exception also gives 2, so 2 alone cannot tell a "0001" reply
     * from a failed call.
     */
    public static int favoriteCoupon(String couponKey, String memberId, String couponId, String actionType) {
        int result = 0;
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("memberId", memberId);
            parameter.put("couponId", couponId);
            parameter.put("actionType", actionType);
            NetResponse response = NetClient.post(couponKey, "favoriteCoupon", "favoriteCoupon", parameter);
            if (response != null && response.getStatusCode() == 200) {
                String rsp = response.getBody();
                JSONObject json = new JSONObject(rsp);
                // The body is not decrypted here; only head.respCode decides the return value.
                switch (json.getJSONObject("head").getString("respCode")) {
                    case "0000":
                        return 1;
                    case "0001":
                        return 2;
                    default:
                        return 3;
                }
            } else {
                result = 2;
            }
        } catch (Exception e) {
            result = 2;
            LoggerProvider.getInstance().getLogger(CuisineDatabase.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Posts the network id and member id; the reply is read by parseCouponList. A missing or
     * non-200 reply, or any exception, gives status 2.
     */
    public static CouponListResult getCouponListByNetworkId(String couponKey, String memberId, String networkId) {
        JSONObject parameter = new JSONObject();
        CouponListResult result = new CouponListResult();
        try {
            parameter.put("networkId", networkId);
            parameter.put("memberId", memberId);
            NetResponse response = NetClient.post(couponKey, "getCouponListByNetworkId", "getCouponListByNetworkId", parameter);
            if (response != null && response.getStatusCode() == 200) {
                parseCouponList(result, response.getBody());
            } else {
                result.setStatus(2);
            }
        } catch (Exception e) {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(CouponApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Paged request: pageIndex and pageSize are sent as decimal strings, so 1 and 20 go out as "1"
     * and "20".
     */
    public static CouponListResult getHotCouponList(String couponKey, String memberId, String couponType, int pageIndex, int pageSize) {
        JSONObject parameter = new JSONObject();
        CouponListResult result = new CouponListResult();
        try {
            parameter.put("pageIndex", "" + pageIndex);
            parameter.put("pageSize", "" + pageSize);
            parameter.put("memberId", memberId);
            parameter.put("couponType", couponType);

            NetResponse response = NetClient.post(couponKey, "getHotCouponList", "getHotCouponList", parameter);
            if (response != null && response.getStatusCode() == 200) {
                parseCouponList(result, response.getBody());
            } else {
                result.setStatus(2);
            }
        } catch (Exception e) {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(CouponApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }


    /**
     * Shared parser for every list endpoint here. Status is 1 only for head.respCode "0000", after
     * which body.context is decrypted and pageQTY, sysDate and couponList are read. couponList is
     * required: if it is absent, getJSONArray throws JSONException and the calling method turns
     * that into status 2, though pageQty and sysDate may already be set by then.
     */
    private static void parseCouponList(CouponListResult result, String jsonRsp) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject jsonObject = new JSONObject(jsonRsp);
        if (jsonObject.getJSONObject("head").getString("respCode").equals("0000")) {
            result.setStatus(1);
        } else {
            result.setStatus(2);
        }
        if (result.getStatus() == 1) {
            jsonObject = jsonObject.getJSONObject("body");
            jsonObject = NetClient.decrypt(jsonObject.getString("context"));
            result.setPageQty(JsonUtil.getInt(jsonObject, "pageQTY"));
            result.setSysDate(JsonUtil.getDate(jsonObject, "sysDate"));
            // The list is built in full before it is stored, so a bad item throws before
            // setCoupons runs and coupons stays unset.
            List<Coupon> coupons = new ArrayList<Coupon>();
            JSONArray items = jsonObject.getJSONArray("couponList");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                coupons.add(new Coupon(item));
            }
            result.setCoupons(coupons);
        }
    }

    /**
     * Unpaged: only the member id and coupon type are sent, and the reply goes through the same
     * parseCouponList path.
     */
    public static CouponListResult getFavoriteCoupon(String couponKey, String memberId, String couponType) {
        JSONObject parameter = new JSONObject();
        CouponListResult result = new CouponListResult();
        try {
            parameter.put("memberId", memberId);
            parameter.put("couponType", couponType);
            NetResponse response = NetClient.post(couponKey, "getFavoriteCoupon", "getFavoriteCoupon", parameter);
            if ((response != null) && (response.getStatusCode() == 200)) {
                String rsp = response.getBody();
                parseCouponList(result, rsp);
            } else {
                result.setStatus(2);
            }
        } catch (Exception e) {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(CouponApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Sends pageIndex, the page size, the coupon type and the member id, with the numbers as
     * strings. The result follows the parseCouponList rules for status, page count and coupons.
     */
    public static CouponListResult getCouponListByType(String couponKey, String memberId, String couponType, int pageIndex, int pageSize) {
        JSONObject parameter = new JSONObject();
        CouponListResult result = new CouponListResult();
        try {
            parameter.put("pageIndex", "" + pageIndex);
            parameter.put("PageSize", "" + pageSize);
            parameter.put("couponType", couponType);
            parameter.put("memberId", memberId);
            NetResponse response = NetClient.post(couponKey, "getCouponListByType", "getCouponListByType", parameter);
            if (response != null && response.getStatusCode() == 200) {
                String rsp = response.getBody();
                parseCouponList(result, rsp);
            } else {
                result.setStatus(2);
            }
        } catch (Exception e) {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(CouponApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Gets the purchase detail of a coupon for a member.
     *
     * @return result code: 0000->1, 0008->3, 0009->4, 0005->5, 0013->6, otherwise 2
     */
    public static NearbyNetwork getPurchaseDetailOfCoupon(String couponKey, String memberId, String couponId) {
        // Fills a NearbyNetwork: the mapped head code goes into its id field, and the decrypted
        // fields are read only when that code is 1.
        JSONObject parameter = new JSONObject();
        NearbyNetwork result = new NearbyNetwork();
        try {
            parameter.put("memberId", memberId);
            parameter.put("couponId", couponId);
            NetResponse response = NetClient.post(couponKey, "getPurchaseDetailOfCoupon", "getPurchaseDetailOfCoupon", parameter);
            if (response != null && response.getStatusCode() == 200) {
                String rsp = response.getBody();
                JSONObject json = new JSONObject(rsp);
                switch (json.getJSONObject("head").getString("respCode")) {
                    case "0000":
                        result.setId(1);
                        break;
                    case "0008":
                        result.setId(3);
                        break;
                    case "0009":
                        result.setId(4);
                        break;
                    case "0005":
                        result.setId(5);
                        break;
                    case "0013":
                        result.setId(6);
                        break;
                    default:
                        result.setId(2);
                        break;
                }

                // On success the decrypted fields go into NearbyNetwork's own fields: networkName
                // URL-decoded as UTF-8 as the name, purchaseLimit as latitude, epBalance divided
                // by 100 as longitude (1250 becomes 12.5), and tableNo as address. An exception
                // here, such as a bad encoding, turns the id to 2 in the catch below, but fields
                // set before it stay.
                if (result.getId() == 1) {
                    JSONObject jsonObject = json.getJSONObject("body");
                    jsonObject = NetClient.decrypt(jsonObject.getString("context"));

                    result.setName(URLDecoder.decode(JsonUtil.getString(jsonObject, "networkName"), "UTF-8"));
                    result.setLatitude(JsonUtil.getDoubleOrZero(jsonObject, "purchaseLimit"));
                    result.setLongitude(JsonUtil.getDoubleOrZero(jsonObject, "epBalance") / 100.0);
                    result.setAddress(JsonUtil.getString(jsonObject, "tableNo"));

                }
            } else {
                result.setId(2);
            }
        } catch (Exception e) {
            result.setId(2);
            LoggerProvider.getInstance().getLogger(CouponApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Buys qty of a coupon. The head code goes into BuyResult's code and, on success, the account
     * balance goes into its amount.
     */
    public static BuyResult purchaseCoupon(String couponKey, String memberId, String couponId, int qty, int denomination) {
        JSONObject parameter = new JSONObject();
        BuyResult result = new BuyResult();

        try {
            parameter.put("memberId", memberId);
            parameter.put("couponId", couponId);

            // A qty of zero or less is sent as an empty string instead of a number.
            if (qty > 0) {
                parameter.put("purchaseQTY", "" + qty);
            } else {
                parameter.put("purchaseQTY", "");
            }

            // denomination is multiplied by 100 in int arithmetic before it is sent, so 5 goes out
            // as "500"; zero or less is sent as an empty string.
            if (denomination > 0) {
                parameter.put("amount", "" + denomination * 100);
            } else {
                parameter.put("amount", "");
            }

            NetResponse response = NetClient.post(couponKey, "purchaseCoupon", "purchaseCoupon", parameter);
            if (response != null && response.getStatusCode() == 200) {
                String rsp = response.getBody();

                JSONObject json = new JSONObject(rsp);
                // Two codes are out of sequence: "0014" maps to 8 and "0013" to 9, while "0015"
                // and "0016" keep their own numbers and any other head code is 2. "0013" gives 9
                // here but 6 in getPurchaseDetailOfCoupon.
                switch (json.getJSONObject("head").getString("respCode")) {
                    case "0000":
                        result.setCode(1);
                        break;
                    case "0008":
                        result.setCode(3);
                        break;
                    case "0009":
                        result.setCode(4);
                        break;
                    case "0010":
                        result.setCode(5);
                        break;
                    case "0011":
                        result.setCode(6);
                        break;
                    case "0012":
                        result.setCode(7);
                        break;
                    case "0014":
                        result.setCode(8);
                        break;
                    case "0013":
                        result.setCode(9);
                        break;
                    case "0015":
                        result.setCode(15);
                        break;
                    case "0016":
                        result.setCode(16);
                        break;
                    default:
                        result.setCode(2);
                        break;
                }

                // Only code 1 reads the body. The decrypted acctBalance is stored in amount as
                // read, with no division, unlike epBalance in getPurchaseDetailOfCoupon.
                if (result.getCode() == 1) {
                    JSONObject jsonObject = json.getJSONObject("body");
                    jsonObject = NetClient.decrypt(jsonObject.getString("context"));
                    result.setAmount(JsonUtil.getDouble(jsonObject, "acctBalance"));
                }
            } else {
                result.setCode(2);
            }
        } catch (Exception e) {
            result.setCode(2);
            LoggerProvider.getInstance().getLogger(CouponApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }


    /**
     * Argument order differs from the other methods here: coupon id, store id, then couponKey
     * last. All three are Strings, so swapped arguments still compile.
     */
    public static PaymentResult getUsageTerms(String couponId, String storeId, String couponKey) {
        JSONObject parameter = new JSONObject();
        PaymentResult result = new PaymentResult();
        try {
            parameter.put("couponId", couponId);
            parameter.put("storeId", storeId);
            NetResponse response = NetClient.post(couponKey, "getUsageTerms", "getUsageTerms", parameter);
            if (response != null && response.getStatusCode() == 200) {
                String rsp = response.getBody();
                JSONObject json = new JSONObject(rsp);
                // Status is 1 only for "0000". The usage terms text is then URL-decoded from the
                // decrypted body into the message field.
                if (json.getJSONObject("head").getString("respCode").equals("0000")) {
                    result.setStatus(1);
                } else {
                    result.setStatus(2);
                }
                if (result.getStatus() == 1) {
                    // Failures while decrypting or reading the body are logged here. The code
                    // becomes 2 with no text set.
                    try {
                        JSONObject jsonObject = json.getJSONObject("body");
                        jsonObject = NetClient.decrypt(jsonObject.getString("context"));

                        result.setMessage(URLDecoder.decode(JsonUtil.getString(jsonObject, "usageTerms"), "UTF-8"));

                    } catch (Exception e) {
                        result.setStatus(2);
                        LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

}
