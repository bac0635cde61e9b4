/*
 * Static calls for listing Restaurant entries, marking favorites, fetching one restaurant's detail
 * and fetching records tied to a coupon. Each public method builds a JSONObject request, sends it
 * with NetClient.post and, for a non-null HTTP 200 response, reads head.respCode. When respCode is
 * 0000, it passes body.context through NetClient.decrypt and maps the JSON that comes back into
 * model objects. The outcome is reported as an int status: 1 for respCode 0000, 3 for some
 * specific cases, and 2 for other codes, for a null or non-200 response and for any exception,
 * which is also logged. The private parse helpers throw their failures back to the caller.
 */
package com.dramenex.koc.utils.api;

import android.util.Log;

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

import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Merchant;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.utils.dao.CuisineDatabase;
import com.dramenex.lib.net.NetClient;
import com.dramenex.lib.net.NetResponse;
import com.dramenex.lib.log.LoggerProvider;

public class NetworkRequests {
	/**
	 * Returns a CategoryListResult whose status, total and items all come from
	 * parseNetworkListResponse.
	 */
	public static CategoryListResult getNearbyNetworks(String ip, String memberId, double latitude,
													   double longitude, int distance, int pageIndex, int pageSize) {
		JSONObject json = new JSONObject();
		CategoryListResult object = new CategoryListResult();
		try {
			json.put("memberId", memberId);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("distance", distance);
			// Page index and size are put as strings, so 2 becomes "2", while latitude, longitude
			// and distance keep their numeric types.
			json.put("pageIndex",""+pageIndex);
			json.put("PageSize", ""+pageSize);

			NetResponse resp = NetClient.post(ip, "getNearbyNetworks",
					"getNearbyNetworks", json);
			
			// Only a non-null response with HTTP 200 is parsed; anything else becomes status 2 and
			// the body is never read.
			if (resp != null && resp.getStatusCode() == 200) {
				parseNetworkListResponse(object, resp.getBody());
			} else {
				object.setStatus(2);
			}

		} catch (Exception e) {
			// The parser may already have set status 1 before a JSON or decryption step threw, so
			// this catch resets the result to 2.
			object.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return object;
	}

	/**
	 * Same flow as getNearbyNetworks, but it sends only the member and paging fields and passes
	 * different operation names to NetClient.post.
	 */
	public static CategoryListResult getRecommendedNetworks(String ip, String memberId, int pageIndex, int pageSize) {
		JSONObject json = new JSONObject();
		CategoryListResult object = new CategoryListResult();

		try {
			json.put("memberId", memberId);
			json.put("pageIndex",""+pageIndex);
			json.put("PageSize", ""+pageSize);

			NetResponse resp = NetClient.post(ip, "getBestNetworkList",
					"getRecommonedNetworkList", json);
			if (resp != null && resp.getStatusCode() == 200) {
				parseNetworkListResponse(object, resp.getBody());
			} else {
				object.setStatus(2);
			}

		} catch (Exception e) {
			object.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return object;
	}

	/**
	 * Each filter string is put as given. Putting a null value removes the key in org.json, so a
	 * null filter is left out of the request entirely.
	 */
	public static CategoryListResult getNetworkList(String ip, String memberId, String networkName, String cuisineId,
													String areaId, String levelId, String priceId, int pageIndex, int pageSize,
													String isFull) {
		JSONObject json = new JSONObject();
		CategoryListResult object = new CategoryListResult();

		try {
			json.put("memberId", memberId);
			json.put("name", networkName);
			json.put("cuisineId", cuisineId);
			json.put("areaId", areaId);
			json.put("levelId", levelId);
			json.put("priceId", priceId);
			json.put("pageIndex",""+pageIndex);
			json.put("PageSize", ""+pageSize);
			json.put("isFull", isFull);
			NetResponse resp = NetClient.post(ip,
					"getNetworkList", "getNetworkList", json);
			if (resp != null && resp.getStatusCode() == 200) {
				parseNetworkListResponse(object, resp.getBody());
			} else {
				object.setStatus(2);
			}

		} catch (Exception e) {
			object.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return object;
	}

	/**
	 * 标记或取消收藏
	 */
	public static ActionResult favoriteNetwork(String ip, String memberId, String networkId, String actionType) {
		// Status is 1 only for respCode 0000, and favoriteCount then comes from favoriteQTY in the
		// decrypted context. If that read throws, the catch sets the status back to 2.
		ActionResult result = new ActionResult();
		JSONObject json = new JSONObject();

		try {
			json.put("memberId", memberId);
			json.put("networkId", networkId);
			json.put("actionType", actionType);

			NetResponse resp = NetClient.post(ip, "favoriteNetwork",
					"favoriteNetwork", json);

			if (resp != null && resp.getStatusCode() == 200) {
				JSONObject JSONresp = new JSONObject(resp.getBody());
				JSONObject jsHead = (JSONObject) JSONresp.getJSONObject("head");
				String code = jsHead.getString("respCode");
				if (code.equals("0000")) {
					result.setStatus(1);

					JSONObject jsBody = (JSONObject) JSONresp.getJSONObject("body");
					JSONObject context = NetClient.decrypt(jsBody.getString("context"));
					result.setFavoriteCount(context.getInt("favoriteQTY"));
				} else {
					result.setStatus(2);
				}
			} else {
				result.setStatus(2);
			}

		} catch (Exception e) {
			result.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return result;
	}

	/**
	 * The card id is sent under the memberId key. respCode 0000 gives status 1, 0013 gives 3 and
	 * any other code gives 2. Only status 1 decodes the body into a Restaurant, so on 3 the
	 * network stays unset.
	 */
	public static NetworkResult getNetworkDetail(String ip, String cardId, String networkId) {
		JSONObject json = new JSONObject();
		NetworkResult result = new NetworkResult();

		try {
			json.put("memberId", cardId);
			json.put("networkId", networkId);

			NetResponse resp = NetClient.post(ip, "getNetworkDetail",
					"getNetworkInfo", json);

			if (resp != null && resp.getStatusCode() == 200) {
				JSONObject JSONresp = new JSONObject(resp.getBody());
				JSONObject jsHead = (JSONObject) JSONresp.getJSONObject("head");
				String code = jsHead.getString("respCode");
				switch (code) {
					case "0000":
						result.setStatus(1);
						break;
					case "0013":
						result.setStatus(3);
						break;
					default:
						result.setStatus(2);
						break;
				}

				if (result.getStatus() == 1) {
					JSONObject jsBody = (JSONObject) JSONresp.getJSONObject("body");

					JSONObject context = NetClient.decrypt(jsBody.getString("context"));
					Restaurant network = new Restaurant(context);
					result.setNetwork(network);
				}
			} else {
				result.setStatus(2);
			}
		} catch (Exception e) {
			result.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}

		return result;
	}

	/**
	 * Shared by the four list calls. respCode 0000 sets status 1. A body without a context key
	 * then becomes status 3; otherwise total comes from pageQTY and items from the networkList
	 * entries. For example, pageQTY 4 with two entries gives total 4 and two Restaurant objects.
	 */
	private static void parseNetworkListResponse(CategoryListResult obj, String resp) throws InvalidKeyException,
						NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
						NoSuchPaddingException, JSONException {
		JSONObject JSONresp = new JSONObject(resp);
		JSONObject jsHead = (JSONObject) JSONresp.getJSONObject("head");
		String code = jsHead.getString("respCode");

		if (code.equals("0000")) {
			obj.setStatus(1);
		} else {
			obj.setStatus(2);
		}

		if (obj.getStatus() == 1) {
			JSONObject jsBody = (JSONObject) JSONresp.getJSONObject("body");
			if (jsBody.has("context")) {
				String context = jsBody.getString("context");
				JSONObject resp_context = NetClient.decrypt(context);

				// pageQTY is copied as is, regardless of how many entries networkList holds.
				obj.setTotal(resp_context.getInt("pageQTY"));

				List<Restaurant> storeList = new ArrayList<Restaurant>();
				JSONArray jsonArray = resp_context
						.getJSONArray("networkList");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					Restaurant store = new Restaurant(json);
					storeList.add(store);
				}
				// Items are set only after every entry has been built, so an entry that fails to
				// parse leaves items unset.
				obj.setItems(storeList);

			} else {
				obj.setStatus(3);
			}
		}
	}

	// 根据团购id取获取对应商家
	private static void parseCouponNetworkResponse(NetworkDetailResult obj, String resp)
			throws InvalidKeyException,NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException {
		// Used by getNetworkListByCouponId, with the same respCode mapping as getNetworkDetail. On
		// status 1 the decrypted context must hold both a selfNetwork object and a couponInfo
		// object, or getJSONObject throws.
		JSONObject JSONresp = new JSONObject(resp);
		JSONObject jsHead = (JSONObject) JSONresp.getJSONObject("head");
		String code = jsHead.getString("respCode");

		switch (code) {
			case "0000":
				obj.setStatus(1);
				break;
			case "0013":
				obj.setStatus(3);
				break;
			default:
				obj.setStatus(2);
				break;
		}

		if (obj.getStatus() == 1) {
			JSONObject jsBody = (JSONObject) JSONresp.getJSONObject("body");

			String context = jsBody.getString("context");
			JSONObject resp_context = NetClient.decrypt(context);

			JSONObject networkinfo = resp_context
					.getJSONObject("selfNetwork");
			Restaurant network = new Restaurant(networkinfo);
			obj.setNetwork(network);

			// The network is already stored at this point, so a missing couponInfo leaves the
			// network set while the caller reports status 2.
			JSONObject couponinfo = resp_context
					.getJSONObject("couponInfo");
			Coupon coupon = new Coupon(couponinfo);
			obj.setCoupon(coupon);
		}
	}

	// 根据团购id取获取对应所有商家
	private static void parseStoreAndNetworkResponse(
			StoreAndNetworkResult resp, String respStr)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException {
        // Used by getStoreAndNetworkListByCouponId, with the same respCode mapping. On status 1,
        // storeInfo becomes the Merchant and each otherNetworkList entry becomes a Restaurant; an
        // empty array gives an empty, non-null list.
        JSONObject JSONresp = new JSONObject(respStr);
		JSONObject jsHead = (JSONObject) JSONresp
				.getJSONObject("head");
		String code = jsHead.getString("respCode");

        switch (code) {
            case "0000":
                resp.setStatus(1);
                break;
            case "0013":
                resp.setStatus(3);
                break;
            default:
                resp.setStatus(2);
                break;
        }

		if (resp.getStatus() == 1) {
			JSONObject jsBody = (JSONObject) JSONresp
					.getJSONObject("body");
			String context = jsBody.getString("context");
			JSONObject resp_context = NetClient.decrypt(context);

			JSONObject storeinfo = resp_context
					.getJSONObject("storeInfo");
			Merchant store = new Merchant(storeinfo);
			resp.setStore(store);

			List<Restaurant> networkList = new ArrayList<Restaurant>();
			JSONArray jsonArray = resp_context
					.getJSONArray("otherNetworkList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Restaurant network = new Restaurant(json);
				networkList.add(network);
			}
			resp.setNetworks(networkList);
		}
    
    }

	/**
	 * Same request fields and parsing as getRecommendedNetworks under other operation names; the
	 * Log.d lines only trace the connection, using an empty tag.
	 */
	public static CategoryListResult getFavoriteNetworkList(String ip, String memberId, int pageIndex, int pageSize) {
		JSONObject json = new JSONObject();
		CategoryListResult result = new CategoryListResult();

		try {
			json.put("memberId", memberId);
			json.put("pageIndex",""+pageIndex);
			json.put("PageSize", ""+pageSize);

			Log.d("","connetion to http");
			NetResponse resp = NetClient.post(ip,
					"getFavoriteNetworkList",
					"getCollectNetworkList", json);

			if (resp != null && resp.getStatusCode() == 200) {
				Log.d("", "connetion success");
				parseNetworkListResponse(result, resp.getBody());
			} else {
				result.setStatus(2);
			}

		} catch (Exception e) {
			result.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return result;
	}

	/**
	 * Returns one Restaurant and its Coupon for couponId via parseCouponNetworkResponse; a failed
	 * request or any exception gives status 2.
	 */
	public static NetworkDetailResult getNetworkListByCouponId(String ip, String couponId, String memberId) {
		JSONObject json = new JSONObject();
		NetworkDetailResult result = new NetworkDetailResult();

		try {
			json.put("couponId", couponId);
			json.put("memberId", memberId);

			Log.d("", "connetion to http");
			NetResponse resp = NetClient.post(ip,
					"getNetworkListByCouponId",
					"getNetworkListByCouponId", json);

			if (resp != null && resp.getStatusCode() == 200) {
				Log.d("", "connetion success");
				parseCouponNetworkResponse(result, resp.getBody());
			} else {
				result.setStatus(2);
			}
		} catch (Exception e) {
			result.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return result;
	}

	/**
	 * Returns the Merchant and the Restaurant list for couponId via parseStoreAndNetworkResponse;
	 * a failed request or any exception gives status 2.
	 */
	public static StoreAndNetworkResult getStoreAndNetworkListByCouponId(String ip, String couponId, String memberId) {
		JSONObject json = new JSONObject();
		StoreAndNetworkResult result = new StoreAndNetworkResult();

		try {
			json.put("couponId", couponId);
			json.put("memberId", memberId);

			NetResponse resp = NetClient.post(ip,
					"getStoreAndNetworkListByCouponId",
					"getStoreAndNetworkListByCouponId", json);

			if (resp != null && resp.getStatusCode() == 200) {
				parseStoreAndNetworkResponse(result, resp.getBody());
			} else {
				result.setStatus(2);
			}

		} catch (Exception e) {
			result.setStatus(2);
			LoggerProvider.getInstance().getLogger(CuisineDatabase.class)
					.error("Post Error >>>" + e.toString());
		}
		return result;
	}
    
}
