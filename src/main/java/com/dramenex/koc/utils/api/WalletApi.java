/*
 * Wraps five wallet endpoints of a remote service. Each public method puts memberId, plus any
 * paging or day-limit values, into a JSON object, posts it with NetClient under the endpoint's
 * name, and turns the reply into a result object. A reply counts as a success only when the HTTP
 * status is 200 and head.respCode is "0000". On success, body.context is decrypted with
 * NetClient.decrypt and its fields or list entries are mapped into model objects. Outcomes are
 * coded 1 for success and 2 for failure, and each public method catches anything thrown, logs it
 * and reports 2.
 */
package com.dramenex.koc.utils.api;

import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.model.MemberCard;
import com.dramenex.koc.model.OffPeakPass;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.lib.net.NetClient;
import com.dramenex.lib.net.NetResponse;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.JsonUtil;

/**
 * Has no fields; every method is static and builds its own request object and result, so calls
 * share no state.
 */
public class WalletApi {


    /**
     * Returns a NetworkItem whose id is 1 or 2. The balance reply is carried in fields of other
     * names: balance in distance, displayName in name, t0CouponAmount in favoriteCount and
     * t1CardAmount in level.
     */
    public static NetworkItem getEpBalance(String token, String memberId)
    {
        JSONObject jsonObj = new JSONObject();
        NetworkItem item = new NetworkItem();

        try {
            jsonObj.put("memberId", memberId);

            NetResponse response = NetClient.post(token, "getEpBalance", "getEpBalance", jsonObj);

            // A null response or any non-200 status fails at once without the body being read.
            if(response == null || response.getStatusCode() != 200)
                item.setId(2);
            else
            {
                JSONObject resultJsonObj = new JSONObject(response.getBody());
                // getJSONObject and getString throw JSONException when head or respCode is absent;
                // the catch below turns that into id 2.
                String respCode = resultJsonObj.getJSONObject("head").getString("respCode");
                // 1 = success, 2 = failure
                if(respCode.equals("0000")){
                    item.setId(1);
                }
                else
                {item.setId(2);}

                // The body context is decrypted only after a success code, so a failure reply
                // never reaches decrypt.
                if(item.getId() == 1) {
                    String context = resultJsonObj.getJSONObject("body").getString("context");

                    JSONObject contextJsonObj = NetClient.decrypt(context);

                    // The raw balance is divided by 100, so a value of 12345 becomes 123.45.
                    item.setDistance(JsonUtil.getDoubleOrZero(contextJsonObj,"balance") / 100.0);
                    // The display name is URL-decoded as UTF-8, so "A%20B" becomes "A B" and a "+"
                    // also becomes a space.
                    item.setName(URLDecoder.decode(JsonUtil.getString(contextJsonObj, "displayName"), "UTF-8"));
                    item.setFavoriteCount(JsonUtil.getInt(contextJsonObj, "t0CouponAmount"));
                    item.setLevel(JsonUtil.getInt(contextJsonObj, "t1CardAmount"));
                }
            }

        }
        catch (Exception ex)
        {
            // This also runs when decrypt or field reading fails after id was set to 1, so the
            // caller sees 2, though any fields already filled stay on the item.
            item.setId(2);
            LoggerProvider.getInstance().getLogger(WalletApi.class).error("Post Error >>>" + ex.toString());
        }

        return item;
    }


    /**
     * Fetches one page of EP transactions; the status is 1 or 2 and, on success, the page count
     * and items come from the decrypted context.
     */
    public static PagedNetworkListResult<EPTransaction> getEpTransactionInfo(String token, String memberId, int pageIndex, int pageSize)
    {
        JSONObject jsonObj = new JSONObject();
        PagedNetworkListResult<EPTransaction> result = new PagedNetworkListResult<>();

        try {
            jsonObj.put("memberId", memberId);
            // Page index and size are sent as JSON strings, so a pageIndex of 3 is posted as "3".
            jsonObj.put("pageIndex", "" + pageIndex);
            jsonObj.put("PageSize", "" + pageSize);

            NetResponse response = NetClient.post(token, "getEpTransactionInfo", "getEpTransactionInfo", jsonObj);

            if(response == null || response.getStatusCode() != 200)
                result.setStatus(2);
            else
            {
                // The parser throws on decrypt or JSON errors; those reach the catch below and set
                // status 2.
                parseEpTransactions(result, response.getBody());
            }

        }
        catch (Exception ex)
        {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(WalletApi.class).error("Post Error >>>" + ex.toString());
        }

        return result;
    }

    /**
     * Fetches off-peak passes; limitDays is sent as a JSON number, not a string like the paging
     * values.
     */
    public static StoreListResult getOffPeakPassList(String token, String memberId, int limitDays)
    {
        JSONObject jsonObj = new JSONObject();
        StoreListResult result = new StoreListResult();

        try {
            jsonObj.put("memberId", memberId);
            jsonObj.put("limitDays", limitDays);

            NetResponse response = NetClient.post(token, "getOffPeakPassList", "getOffPeakPassList", jsonObj);

            if(response == null || response.getStatusCode() != 200)
                result.setStatus(2);
            else
            {
                parseOffPeakPasses(result, response.getBody());
            }

        }
        catch (Exception ex)
        {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(WalletApi.class).error("Post Error >>>" + ex.toString());
        }

        return result;
    }

    /**
     * Sets status from respCode, then on success reads pageQTY into the page count and builds one
     * EPTransaction per entry of transactionList, keeping array order. An empty array gives an
     * empty list, while a missing transactionList throws JSONException to the caller.
     */
    private static void parseEpTransactions(PagedNetworkListResult<EPTransaction> result, String responseBody)throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException

    {
        JSONObject resultJsonObj = new JSONObject(responseBody);
        String respCode = resultJsonObj.getJSONObject("head").getString("respCode");
        if(respCode.equals("0000")){
            result.setStatus(1);
        }
        else {result.setStatus(2);}

        if(result.getStatus() == 1) {
            String context = resultJsonObj.getJSONObject("body").getString("context");

            JSONObject contextJsonObj = NetClient.decrypt(context);

            result.setPageCount(JsonUtil.getInt(contextJsonObj, "pageQTY"));

            List<EPTransaction> nwts = new ArrayList<>();

            JSONArray jaraySt = contextJsonObj.getJSONArray("transactionList");
            for (int ii = 0; ii < jaraySt.length(); ii++) {
                JSONObject itemStore = jaraySt.getJSONObject(ii);

                nwts.add(new EPTransaction(itemStore));
            }

            result.setItems(nwts);
        }
    }

    /**
     * Sets status from respCode and on success builds one OffPeakPass per entry of T0List, each
     * given the server's sysDate from the same decrypted context.
     */
    private static void parseOffPeakPasses(StoreListResult result, String responseBody)throws InvalidKeyException,
                                                                                              NoSuchAlgorithmException,
                                                                                              NoSuchProviderException,
                                                                                              BadPaddingException,
                                                                                              IllegalBlockSizeException,
                                                                                              NoSuchPaddingException,
                                                                                              JSONException

    {
        JSONObject resultJsonObj = new JSONObject(responseBody);


        String respCode = resultJsonObj.getJSONObject("head").getString("respCode");
        if(respCode.equals("0000")){
            result.setStatus(1);
        }
        else {result.setStatus(2);}

        if(result.getStatus() == 1) {
            String context = resultJsonObj.getJSONObject("body").getString("context");

            JSONObject contextJsonObj = NetClient.decrypt(context);

            // getLong throws when sysDate is absent; status is already 1 here, but the caller's
            // catch resets it to 2. A value of 0 or less instead returns with status still 1.
            long sysDateMS = contextJsonObj.getLong("sysDate");
            Date sysDate = null;

            // Without a valid server date the list is left unset
            if(sysDateMS > 0)
                sysDate = new Date(sysDateMS);
            else
                return;

            List<OffPeakPass> stores = new ArrayList<>();

            // Reaching this point requires a positive sysDate; a missing T0List throws and ends as
            // status 2 in the caller.
            JSONArray jaraySt = contextJsonObj.getJSONArray("T0List");
            for (int i = 0; i < jaraySt.length(); i++) {
                JSONObject itemCoupon = jaraySt.getJSONObject(i);

                OffPeakPass store = new OffPeakPass(itemCoupon, sysDate);

                stores.add(store);
            }

            result.setStores(stores);
        }
    }

    /**
     * Sets status from respCode and on success maps every T1List entry to a MemberCard. Unlike the
     * paged parsers, it reads no page count.
     */
    private static void parseT1Coupons(ItemListResult result, String responseBody)throws InvalidKeyException,
                                                                                              NoSuchAlgorithmException,
                                                                                              NoSuchProviderException,
                                                                                              BadPaddingException,
                                                                                              IllegalBlockSizeException,
                                                                                              NoSuchPaddingException,
                                                                                              JSONException

    {
        JSONObject resultJsonObj = new JSONObject(responseBody);

        String respCode = resultJsonObj.getJSONObject("head").getString("respCode");
        if(respCode.equals("0000")){
            result.setStatus(1);
        }
        else {result.setStatus(2);}

        if(result.getStatus() == 1) {
            String context = resultJsonObj.getJSONObject("body").getString("context");
            JSONObject contextJsonObj = NetClient.decrypt(context);
            List<MemberCard> nwts = new ArrayList<>();

            // A missing T1List throws JSONException, which getT1CouponByMemberId catches as status
            // 2.
            JSONArray jaraySt = contextJsonObj.getJSONArray("T1List");

            for (int ii = 0; ii < jaraySt.length(); ii++) {
                JSONObject itemCard = jaraySt.getJSONObject(ii);

                nwts.add(new MemberCard(itemCard));
            }

            result.setItems(nwts);
        }
    }

    /**
     * Follows the same steps as parseEpTransactions but builds TPTransaction items into an untyped
     * PagedListResult, reading pageQTY for the page count.
     */
    private static void parseTpTransactions(PagedListResult result, String responseBody)throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException

    {
        JSONObject resultJsonObj = new JSONObject(responseBody);
        String respCode = resultJsonObj.getJSONObject("head").getString("respCode");
        if(respCode.equals("0000")){
            result.setStatus(1);
        }
        else {result.setStatus(2);}

        if(result.getStatus() == 1) {
            String context = resultJsonObj.getJSONObject("body").getString("context");

            JSONObject contextJsonObj = NetClient.decrypt(context);


            // The page count is set before the list is read, so if transactionList is missing or
            // malformed the count may already be stored while the caller marks the result 2.
            result.setPageCount(JsonUtil.getInt(contextJsonObj, "pageQTY"));

            List<TPTransaction> nwts = new ArrayList<>();

            JSONArray jaraySt = contextJsonObj.getJSONArray("transactionList");
            for (int ii = 0; ii < jaraySt.length(); ii++) {
                JSONObject itemStore = jaraySt.getJSONObject(ii);

                nwts.add(new TPTransaction(itemStore));
            }

            result.setItems(nwts);
        }
    }

    /**
     * Fetches the member's T1 coupons as MemberCard items; status 2 covers no response, non-200
     * HTTP, a non-"0000" code or any exception while parsing.
     */
    public static ItemListResult getT1CouponByMemberId(String token, String memberId)
    {
        JSONObject jsonObj = new JSONObject();
        ItemListResult result = new ItemListResult();

        try {
            jsonObj.put("memberId", memberId);

            // The endpoint name is passed as both the second and third arguments, as in every call
            // in this class.
            NetResponse response = NetClient.post(token, "getT1CouponByMemberId", "getT1CouponByMemberId", jsonObj);

            if(response == null || response.getStatusCode() != 200)
                result.setStatus(2);
            else
            {
                parseT1Coupons(result, response.getBody());
            }

        }
        catch (Exception ex)
        {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(WalletApi.class).error("Post Error >>>" + ex.toString());
        }

        return result;
    }



    /**
     * Fetches one page of TP transactions, sending page index and size as strings like the EP
     * variant; status and page data follow the same rules.
     */
    public static PagedListResult getTpTransactionInfo(String token, String memberId, int pageIndex, int pageSize)
    {
        JSONObject jsonObj = new JSONObject();
        PagedListResult result = new PagedListResult();

        try {
            jsonObj.put("memberId", memberId);
            jsonObj.put("pageIndex", "" + pageIndex);
            jsonObj.put("pageSize", "" + pageSize);

            NetResponse response = NetClient.post(token, "getTpTransactionInfo", "getTpTransactionInfo", jsonObj);

            if(response == null || response.getStatusCode() != 200)
                result.setStatus(2);
            else
            {
                // Parsing happens inside the try, so a decrypt or JSON failure still returns a
                // result object, with status 2, rather than throwing.
                parseTpTransactions(result, response.getBody());
            }

        }
        catch (Exception ex)
        {
            result.setStatus(2);
            LoggerProvider.getInstance().getLogger(WalletApi.class).error("Post Error >>>" + ex.toString());
        }

        return result;
    }
}
