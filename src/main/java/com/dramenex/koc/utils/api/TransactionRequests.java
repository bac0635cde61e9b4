/*
 * Sends transaction calls through NetClient.post and reports each outcome as a small integer
 * stored in a field of StoreLocation, QueryTransactionResult or PageInfo. Each method reads
 * head.respCode from a non-null 200 response and maps it to a code, and only for the success code
 * does it decrypt body.context to copy detail fields. A null or non-200 response sets no code, and
 * the catch only logs. The caller therefore sees the new object's starting values plus whatever
 * was set before a failure.
 */
package com.dramenex.koc.utils.api;

import java.net.URLDecoder;

import org.json.JSONObject;

import com.dramenex.lib.net.NetClient;
import com.dramenex.lib.net.NetResponse;
import com.dramenex.lib.log.LoggerProvider;

public class TransactionRequests {
	
	/**
	 * 统一支付
	 * @param tranNo 交易编号
	 * @param memberId 会员号
	 * @param password 用户密码
	 * @return 返回结果
	 */
	public static StoreLocation tranPay(String tranNo,String memberId,String password,String url) {
		StoreLocation result = new StoreLocation();
		try {
			JSONObject json = new JSONObject();
			json.put("tranNo",tranNo);
			json.put("memberId",memberId);
			json.put("password",password);

			NetResponse resp = NetClient.post(url, 
					"tranPay", "tranPay", json);

			if(resp != null && resp.getStatusCode() == 200) {
				JSONObject JSONresp = new JSONObject(resp.getBody());
				JSONObject jsHead = (JSONObject) JSONresp.getJSONObject("head");
				String code = jsHead.getString("respCode");
                switch (code) {
                    case "0000":
                        JSONObject jsBody = JSONresp.getJSONObject("body");
                        JSONObject context = NetClient.decrypt(jsBody.getString("context"));
                        String status = context.getString("status");
                        // For respCode 0000 the status string picks the id: "0" gives 1, "1" gives
                        // 2, "2" gives 5, and "3" or "5" give 6. Any other status leaves the id
                        // unset.
                        switch(status){
                            case "0":
                                result.setId(1);
                                break;
                            case "1":
                                result.setId(2);
                                break;
                            case "2":
                                result.setId(5);
                                break;
                            case "3":
                                result.setId(6);
                                break;
                            case "5":
                                result.setId(6);
                                break;
                        }
                        break;
                    // For the other respCodes, 0001 and 0010 both give 4, 0008 gives 7, 0009 gives
                    // 3 and anything else gives 2.
                    case "0001":
                        result.setId(4);
                        break;
                    case "0008":
                        result.setId(7);
                        break;
                    case "0009":
                        result.setId(3);
                        break;
                    case "0010":
                        result.setId(4);
                        break;
                    default:
                        result.setId(2);
                        break;
                }

				// Details are read only for ids 1 and 6, which decrypts the context a second time.
				// For example, status "3" gives id 6, and then the numeric status and the amounts
				// are copied.
				if(result.getId() == 1 || result.getId() == 6) {
					JSONObject jsBody = JSONresp.getJSONObject("body");
					JSONObject context = NetClient.decrypt(jsBody.getString("context"));
					result.setStatus(context.getInt("status"));
					// cashAmount goes into latitude, tranAmount into longitude and networkName
					// into address. The wallet values are copied into radius and distance only
					// when present.
					result.setLatitude(context.getDouble("cashAmount"));
					result.setLongitude(context.getDouble("tranAmount"));
					result.setAddress(context.getString("networkName"));
					if(context.has("walletT0Value")){
						result.setRadius(context.getDouble("walletT0Value"));
					}
					if(context.has("walletT1Value")){
						result.setDistance(context.getDouble("walletT1Value"));
					}
				}
			}
			
		}catch (Exception e) {
			 LoggerProvider.getInstance().getLogger(MemberApi.class)
			 .error("Post Error >>>" + e.toString());
		}
		return result;
	}
	 
	/**
	 * 获取交易信息
	 * @param tranNo 交易单号
	 * @param memberId 会员号
	 * @return 返回交易信息
	 */
	public static QueryTransactionResult getTranInfo(String tranNo,String memberId,String url){
		// resultCode is 1 for respCode 0000, 3 for 0008, 4 for 0009 and 2 otherwise, and detail
		// fields are filled only for 1.
		QueryTransactionResult result = new QueryTransactionResult();
        try{
        	JSONObject json = new JSONObject();
			json.put("tranNo",tranNo);
			json.put("memberId",memberId);
			
			NetResponse resp = NetClient.post(url,
					"getTranInfo", "getTranInfo", json);
			if(resp != null && resp.getStatusCode() == 200){
				JSONObject JSONresp = new JSONObject(resp.getBody());
				JSONObject jsHead = JSONresp.getJSONObject("head");
				String code = jsHead.getString("respCode");
                switch (code) {
                    case "0000":
                        result.setResultCode(1);
                        break;
                    case "0008":
                        result.setResultCode(3);
                        break;
                    case "0009":
                        result.setResultCode(4);
                        break;
                    default:
                        result.setResultCode(2);
                        break;
                }
				
				if(result.getResultCode() == 1){
					JSONObject jsBody = JSONresp.getJSONObject("body");
		            JSONObject context = NetClient.decrypt(jsBody.getString("context"));
		            result.setTransactionId(context.getString("tranNo"));
		            // networkName is URL-decoded as UTF-8, so "%20" becomes a space. A malformed
		            // escape throws, is only logged, and leaves the later fields unset.
		            result.setName(URLDecoder.decode(context.getString("networkName"),"UTF-8"));
		            result.setCode(context.getString("networkId"));
		            result.setAmount(context.getInt("tranAmt"));
		            result.setDate(context.getLong("createTime"));
		            result.setType(context.getInt("status"));
					if(context.has("walletT0Value")){
						result.setFee(context.getInt("walletT0Value"));
					}
					if(context.has("walletT1Value")){
						result.setBalance(context.getInt("walletT1Value"));
					}
				}
			}
		} catch (Exception e) {
			 LoggerProvider.getInstance().getLogger(TransactionRequests.class)
			 .error("Post Error >>>" + e.toString());
		}
        return result;
	}
	
	/**
	 * 取消交易
	 * @param tranNo 交易号
	 * @param memberId 会员卡号
	 * @return 结果
	 */
	public static PageInfo tranCancel(String tranNo,String memberId,String url){
		// The outcome code is kept in pageIndex: 1 for 0000, 3 for 0008, 4 for 0009 and 2
		// otherwise. Only on 1 is the server status read into pageSize.
		PageInfo object = new PageInfo();
		try {
			JSONObject json = new JSONObject();
			json.put("tranNo",tranNo);
			json.put("memberId",memberId);
			
			NetResponse resp = NetClient.post(url,
					"tranCancel", "tranCancel", json);
			if(resp != null && resp.getStatusCode() == 200){
				JSONObject JSONresp = new JSONObject(resp.getBody());
				JSONObject jsHead = (JSONObject) JSONresp.getJSONObject("head");
				String code = jsHead.getString("respCode");
                switch (code) {
                    case "0000":
                        object.setPageIndex(1);
                        break;
                    case "0008":
                        object.setPageIndex(3);
                        break;
                    case "0009":
                        object.setPageIndex(4);
                        break;
                    default:
                        object.setPageIndex(2);
                        break;
                }
				
				if(object.getPageIndex() == 1){
					JSONObject jsBody = JSONresp.getJSONObject("body");
		            JSONObject context = NetClient.decrypt(jsBody.getString("context"));
		            object.setPageSize(context.getInt("status"));
				}
			}
		} catch (Exception e) {
			 // Because this catch only logs, a failure after pageIndex became 1 still returns 1,
			 // with pageSize unset.
			 LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
		}
		return object;
	}

}
