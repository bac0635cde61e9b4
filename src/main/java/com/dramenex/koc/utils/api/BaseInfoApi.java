/*
 * Fetches the base reference data (areas, cuisines and price ranges) from the getBaseInformation
 * service and turns it into a MultiListResult. fetchBaseInfo sends the last update time and, on an
 * HTTP 200 reply, hands the body to parseBaseInfo. parseBaseInfo checks the head code, decrypts
 * the body and builds each list it finds. Any failure, from a missing reply to a parse or decrypt
 * exception, ends as code 2, and success is code 1.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.net.NetClient;
import com.dramenex.lib.net.NetResponse;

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
 * Helper class for getting basic information: areas, cuisines and price ranges.
 */
public class BaseInfoApi {


    /**
     * Never throws. A null reply, a status other than 200, or any exception thrown while posting
     * or parsing sets code 2 and returns the result as far as it was filled.
     */
    public static MultiListResult fetchBaseInfo(String lastUpdateDateTime) {
        JSONObject parameter = new JSONObject();
        MultiListResult result = new MultiListResult();
        try {
            parameter.put("lastUpdateDateTime", lastUpdateDateTime);
            NetResponse response = NetClient.post("", "getBaseInformation", "getBaseInformation", parameter);
            if (response != null && response.getStatusCode() == 200) {
                parseBaseInfo(result, response.getBody());
            } else {
                result.setCode(2);
            }
        } catch (Exception e) {
            result.setCode(2);
            LoggerProvider.getInstance().getLogger(BaseInfoApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * The reply must hold head.respCode, and only "0000" gives code 1 and leads on to the body;
     * any other code stops at 2 with no lists set. A missing head or field throws JSONException to
     * the caller.
     */
    private static void parseBaseInfo(MultiListResult result, String jsonRsp) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject jsonObject = new JSONObject(jsonRsp);
        if (jsonObject.getJSONObject("head").getString("respCode").equals("0000")) {
            result.setCode(1);
        } else {
            result.setCode(2);
        }
        if (result.getCode() == 1) {
            jsonObject = jsonObject.getJSONObject("body");
            // The plain JSON lives in body.context and has to be decrypted by NetClient before any
            // list can be read.
            jsonObject = NetClient.decrypt(jsonObject.getString("context"));
            // Each list is optional: a key the reply lacks leaves that slot of the result
            // untouched. Areas go to the first slot, cuisines to the second and price ranges to
            // the third.
            if (jsonObject.has("areaList")) {
                List<Area> areas = new ArrayList<>();
                JSONArray items = jsonObject.getJSONArray("areaList");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    areas.add(new Area(item));
                    result.setFirstList(areas);
                }
            }

            if (jsonObject.has("priceList")) {
                List<PriceRange> priceRanges = new ArrayList<>();
                JSONArray items = jsonObject.getJSONArray("priceList");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    priceRanges.add(new PriceRange(item));
                }
                result.setThirdList(priceRanges);
            }

            if (jsonObject.has("cuisineList")) {
                List<Cuisine> cuisines = new ArrayList<>();

                JSONArray items = jsonObject.getJSONArray("cuisineList");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    cuisines.add(new Cuisine(item));
                }
                result.setSecondList(cuisines);
            }
        }
    }
}
