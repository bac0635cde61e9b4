/*
 * Wraps the member-account server calls used by the app. Each static method builds a JSON request,
 * sends it, reads "head.respCode" from a 200 response and maps that code to a small integer status
 * or result object. Where a success carries data, the "body.context" string is passed through
 * NetClient.decrypt and fields are copied out of the returned JSON. Most methods post through
 * NetClient.post, some with an access token. The profile picture upload instead wraps a
 * NetClient.buildPackage payload in a multipart request. No method keeps state, and every method
 * catches Exception, logs it and returns a status instead of throwing.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.koc.model.Member;
import com.dramenex.lib.net.NetClient;
import com.dramenex.lib.net.NetResponse;
import com.dramenex.lib.crypto.Md5Util;
import com.dramenex.lib.log.LoggerProvider;
import org.json.JSONObject;

public class MemberApi {
    public MemberApi() {
    }

    /**
     * Returns 1 on respCode "0000" and 3 on "0008". Every other outcome returns 2: another code, a
     * null or non-200 response, or any exception while building, sending or parsing. Both
     * passwords go through Md5Util.md5Upper here, so callers pass them as typed.
     */
    public static int changePassword(String memberId, String oldPassword, String newPassword, String accessToken) {
        JSONObject json = new JSONObject();

        int result;
        try {
            json.put("memberId", memberId);
            json.put("oldPassword", Md5Util.md5Upper(oldPassword));
            json.put("newPassword", Md5Util.md5Upper(newPassword));
            NetResponse response = NetClient.post(accessToken, "changePwd", "updatePwd", json);
            if (response != null && response.getStatusCode() == 200) {
                // A body that is not JSON, or lacks "head" or "respCode", throws JSONException;
                // the catch below turns it into 2.
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result = 1;
                        break;
                    case "0008":
                        result = 3;
                        break;
                    default:
                        result = 2;
                }
            } else {
                result = 2;
            }

            return result;
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());

            result = 2;

            return result;
        }
    }

    /**
     * Unlike changePassword, the result starts at 0 and stays 0 on a null or non-200 response or
     * an exception. So 0 signals that no usable reply arrived, 2 means the server answered with a
     * code other than "0000", and 1 means "0000".
     */
    public static int modifyMemberInfo(String memberId, String userName, String displayName, String gender, String birthday, String email, String photo, String accessToken) {
        JSONObject json = new JSONObject();
        int result = 0;

        try {
            json.put("memberId", memberId);
            json.put("userName", userName);
            json.put("displayName", displayName);
            json.put("gender", gender);
            json.put("birthday", birthday);
            json.put("email", email);
            json.put("photo", photo);
            // Concatenating with "" turns a null token into the text "null" rather than passing
            // null on.
            NetResponse response = NetClient.post("" + accessToken, "modifyMemberInfo", "updateMemberInfo", json);
            if (response != null) {
                if (response.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    JSONObject head = jsonObject.getJSONObject("head");
                    String status = head.getString("respCode");
                    result = status.equals("0000") ? 1 : 2;
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * Sends no access token. On "0000" it decodes body.context and returns its "token" as the
     * message with code 1; "0001" gives 3, any other code gives 2. A null or non-200 response
     * leaves the ResultInfo exactly as constructed.
     */
    public static ResultInfo verifySmsCode(String memberId, String verificationCode, String smsId) {
        JSONObject json = new JSONObject();
        ResultInfo result = new ResultInfo();

        try {
            json.put("memberId", memberId);
            json.put("verificationCode", verificationCode);
            json.put("smsId", smsId);
            NetResponse response = NetClient.post("smsVerification", "verifySMSCode", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        // If body, context or token is missing, or decrypt throws, the catch
                        // overwrites the code with 2, so code 1 only survives together with a
                        // token.
                        JSONObject body = jsonObject.getJSONObject("body");
                        JSONObject context = NetClient.decrypt(body.getString("context"));
                        result.setCode(1);
                        result.setMessage(context.getString("token"));
                        break;
                    case "0001":
                        result.setCode(3);
                        break;
                    default:
                        result.setCode(2);
                }
            }
        } catch (Exception e) {
            // Code 2 here also replaces a 1 that was set just before a failing token read.
            result.setCode(2);
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * Yields status 1 with a Member built from the decrypted body.context, or status 2. A null or
     * non-200 response leaves the DataResult as constructed, with no data.
     */
    public static DataResult getMemberInfo(String memberId, String token) {
        JSONObject json = new JSONObject();
        DataResult result = new DataResult();

        try {
            json.put("memberId", memberId);
            NetResponse response = NetClient.post(token, "getMemberInfo", "getMemberInfo", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                if (status.equals("0000")) {
                    result.setStatus(1);
                } else {
                    result.setStatus(2);
                }

                if (result.getStatus() == 1) {
                    // The inner try lets a decode failure or a Member constructor failure
                    // downgrade the status to 2 with data left unset, instead of escaping to the
                    // outer catch.
                    try {
                        JSONObject body = jsonObject.getJSONObject("body");
                        JSONObject context = NetClient.decrypt(body.getString("context"));
                        Member member = new Member(context);
                        result.setData(member);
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

    /**
     * The respCode maps as follows: "0000" gives 1, "0009" gives 6, "0010" gives 3, "0011" gives
     * 4, "0012" gives 5, and anything else gives 2. mobileType is always sent as 2 and the
     * password goes through Md5Util.md5Upper.
     */
    public static LoginResponse appLogin(String mobileCode, String mobileNumber, String password, String deviceId, String notificationId) {
        JSONObject json = new JSONObject();
        LoginResponse loginResponse = new LoginResponse();

        try {
            json.put("mobileNumber", mobileNumber);
            json.put("password", Md5Util.md5Upper(password));
            json.put("mobileType", 2);
            json.put("mobileCode", mobileCode);
            json.put("deviceId", deviceId);
            json.put("notificationId", notificationId);
            NetResponse response = NetClient.post("login", "appLogin", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        loginResponse.setStatus(1);
                        break;
                    case "0009":
                        loginResponse.setStatus(6);
                        break;
                    case "0010":
                        loginResponse.setStatus(3);
                        break;
                    case "0011":
                        loginResponse.setStatus(4);
                        break;
                    case "0012":
                        loginResponse.setStatus(5);
                        break;
                    default:
                        loginResponse.setStatus(2);
                }

                // Only statuses 1 and 5 read body.context. If a field read fails, the catch sets
                // status 2, but fields already copied stay on the object. For example, a token set
                // before a missing "memberId" remains.
                if (loginResponse.getStatus() == 1) {
                    //成功
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    loginResponse.setToken(context.getString("token"));
                    loginResponse.setMemberId(context.getString("memberId"));
                    loginResponse.setCardPrefixCode(context.getString("cardPrefixCode"));

                } else if (loginResponse.getStatus() == 5) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    loginResponse.setMemberId(context.getString("memberId"));
                    loginResponse.setSmsId(context.getString("smsId"));
                    loginResponse.setCardPrefixCode(context.getString("cardPrefixCode"));
                }
            } else {
                // A null or non-200 response is reported as the generic failure 2, the same as an
                // unmapped respCode.
                loginResponse.setStatus(2);
            }
        }
        catch (Exception e) {
            loginResponse.setStatus(2);
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }
        return loginResponse;
    }

    /**
     * Only the login password is hashed with Md5Util.md5Upper; payPassword is sent as passed in.
     * Four distinct server codes collapse into status 3, so callers cannot tell them apart.
     */
    public static RegisterDetailResult registerMember(String userName, String displayName, String gender, String birthday, String email, String mobileCode, String mobileNumber, String password, String payPassword, String deviceId, String notificationId) {
        JSONObject json = new JSONObject();
        RegisterDetailResult registerResult = new RegisterDetailResult();

        try {
            json.put("userName", userName);
            json.put("displayName", displayName);
            json.put("mobileNumber", mobileNumber);
            json.put("mobileCode", mobileCode);
            json.put("gender", gender);
            json.put("birthday", birthday);
            json.put("email", email);
            json.put("password", Md5Util.md5Upper(password));
            json.put("payPassword", payPassword);
            json.put("mobileType", 2);
            json.put("deviceId", deviceId);
            json.put("notificationId", notificationId);
            NetResponse response = NetClient.post("register", "appUserRegister", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        registerResult.setStatus(1);
                        break;
                    case "0007":
                    case "0012":
                    case "0013":
                    case "0014":
                        registerResult.setStatus(3);
                        break;
                    default:
                        registerResult.setStatus(2);
                }

                // On success, memberId, smsId and cardPrefixCode are taken from the decrypted
                // context. A missing field drops the whole result to status 2 through the catch.
                if (registerResult.getStatus() == 1) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    registerResult.setMemberId(context.getString("memberId"));
                    registerResult.setSmsId(context.getString("smsId"));
                    registerResult.setCardPrefixCode(context.getString("cardPrefixCode"));
                }
            } else {
                registerResult.setStatus(2);
            }
        }
        catch (Exception e) {
            registerResult.setStatus(2);
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }
        return registerResult;
    }

    /**
     * Authenticated with accessToken. newPassword is sent as passed in. The result is 1 for
     * "0000", 3 for "0001" and 2 for other codes. It stays 0 when no 200 response arrives or an
     * exception occurs.
     */
    public static int resetPayPassword(String verificationCode, String newPassword, String memberId, String smsId, String accessToken) {
        JSONObject json = new JSONObject();
        int result = 0;

        try {
            json.put("verificationCode", verificationCode);
            json.put("memberId", memberId);
            json.put("newPassword", newPassword);
            json.put("smsId", smsId);
            NetResponse response = NetClient.post(accessToken, "resetPayPwd", "resetPayPwd", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result = 1;
                        break;
                    case "0001":
                        result = 3;
                        break;
                    default:
                        result = 2;
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * Same verification idea as verifySmsCode, but keyed by the mobile code and number instead of
     * memberId, and without a distinct code-3 case. A null or non-200 response or an exception
     * leaves the ResultInfo as constructed.
     */
    public static ResultInfo verifyMobileNumberSms(String mobileCode, String mobileNumber, String verificationCode, String smsId) {
        JSONObject json = new JSONObject();
        ResultInfo result = new ResultInfo();

        try {
            json.put("mobileCode", mobileCode);
            json.put("mobileNumber", mobileNumber);
            json.put("verificationCode", verificationCode);
            json.put("smsId", smsId);
            NetResponse response = NetClient.post("smsVerificationMobileNumber", "smsVerificationMobileNumber", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                if (head.getString("respCode").equals("0000")) {
                    result.setCode(1);
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    result.setMessage(context.getString("token"));
                } else {
                    result.setCode(2);
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * Sent without a token. "0000" gives status 1 and fills memberId and smsId from the decrypted
     * context; "0008" gives 3; other codes give 2. Transport failures and exceptions only log, so
     * the SmsResponse keeps its constructed status.
     */
    public static SmsResponse requestResetPassword(String mobileNumber, String mobileCode) {
        JSONObject json = new JSONObject();
        SmsResponse result = new SmsResponse();

        try {
            json.put("mobileNumber", mobileNumber);
            json.put("mobileCode", mobileCode);
            NetResponse response = NetClient.post("requestResetPwd", "requestResetPwd", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result.setStatus(1);
                        break;
                    case "0008":
                        result.setStatus(3);
                        break;
                    default:
                        result.setStatus(2);
                }

                if (result.getStatus() == 1) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    result.setMemberId(context.getString("memberId"));
                    result.setSmsId(context.getString("smsId"));
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * Mirrors requestResetPassword with the same code mapping and the same returned fields. The
     * differences are that this call carries accessToken and uses the pay-password action.
     */
    public static SmsResponse requestResetPayPassword(String mobileNumber, String mobileCode, String accessToken) {
        JSONObject json = new JSONObject();
        SmsResponse result = new SmsResponse();

        try {
            json.put("mobileNumber", mobileNumber);
            json.put("mobileCode", mobileCode);
            NetResponse response = NetClient.post(accessToken, "requestResetPayPwd", "requestResetPayPwd", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result.setStatus(1);
                        break;
                    case "0008":
                        result.setStatus(3);
                        break;
                    default:
                        result.setStatus(2);
                }

                if (result.getStatus() == 1) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    result.setMemberId(context.getString("memberId"));
                    result.setSmsId(context.getString("smsId"));
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * The result is 1 for "0000" and 2 for any other code. It stays 0 when there is no 200
     * response or an exception is caught.
     */
    public static int resendVerifyCode(String memberId, String smsId) {
        JSONObject json = new JSONObject();
        int result = 0;

        try {
            json.put("memberId", memberId);
            json.put("smsId", smsId);
            NetResponse response = NetClient.post("reSendVerifyCode", "resendVerifyCode", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                result = status.equals("0000") ? 1 : 2;
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * newPassword goes through Md5Util.md5Upper, like the other login-password calls. "0001" maps
     * to 3, as in verifySmsCode and resetPayPassword. Like resetPayPassword, this returns 0 when
     * no usable reply arrives.
     */
    public static int resetPassword(String verificationCode, String memberId, String newPassword, String smsId) {
        JSONObject json = new JSONObject();
        int result = 0;

        try {
            json.put("verificationCode", verificationCode);
            json.put("memberId", memberId);
            json.put("newPassword", Md5Util.md5Upper(newPassword));
            json.put("smsId", smsId);
            NetResponse response = NetClient.post("resetPwd", "resetPwd", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result = 1;
                        break;
                    case "0001":
                        result = 3;
                        break;
                    default:
                        result = 2;
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Sends the image together with a packaged JSON request via MultipartUploader. The codes map
     * as "0000" to 1 (with "headurl" decoded into the message), "0008" to 3, "0009" to 4, "0010"
     * to 5, and anything else to 2. A null or non-200 response or an exception leaves the
     * ErrorInfo as constructed.
     */
    public static ErrorInfo uploadProfilePicture(String memberId, String imageUri, String accessToken) {
        ErrorInfo result = new ErrorInfo();

        try {
            JSONObject json = new JSONObject();
            json.put("memberId", memberId);

            JSONObject jsonPackage = NetClient.buildPackage(accessToken, "uploadProfilePicture", json);
            // MultipartUploader opens imageUri with FileInputStream, so it must be a local file
            // path. If that fails, the uploader returns null, which skips the parsing below.
            NetResponse netResponse = MultipartUploader.postMultipart(imageUri, jsonPackage.toString(), "http://app1.upload-host.example:18282/uploadProfilePicture");
            if (netResponse != null && netResponse.getStatusCode() == 200) {
                JSONObject step2Json = new JSONObject(netResponse.getBody());
                JSONObject head = step2Json.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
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
                    default:
                        result.setCode(2);
                }

                if (result.getCode() == 1) {
                    //请求成功
                    JSONObject body = step2Json.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    result.setMessage(context.getString("headurl"));
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }
        return result;
    }

    /**
     * Both passwords are sent exactly as passed in. "0000" gives 1, "0008" gives 3, and every
     * other code or failure gives 2, so 0 is never returned.
     */
    public static int modifyPaymentPassword(String memberId, String oldPassword, String newPassword, String token) {
        JSONObject json = new JSONObject();

        int result;
        try {
            json.put("memberId", memberId);
            json.put("oldPassword", oldPassword);
            json.put("newPassword", newPassword);
            NetResponse response = NetClient.post(token, "modifyPaymentPwd", "modifyPaymentPwd", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result = 1;
                        break;
                    case "0008":
                        result = 3;
                        break;
                    default:
                        result = 2;
                }
            } else {
                result = 2;
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());

            result = 2;
        }
        return result;
    }

    /**
     * Sends the current version with osType fixed at 2. "0000" gives 1, "0008" gives 3, "0009"
     * gives 4, and anything else gives 2.
     */
    public static ApiStatus checkAppVersion(String version, String token) {
        ApiStatus result = new ApiStatus();

        try {
            JSONObject json = new JSONObject();
            json.put("osType", 2);
            json.put("curVer", version);
            NetResponse response = NetClient.post(token, "appVersionCheck", "appVersionCheck", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result.setCode(1);
                        break;
                    case "0008":
                        result.setCode(3);
                        break;
                    case "0009":
                        result.setCode(4);
                        break;
                    default:
                        result.setCode(2);
                }

                // Only codes 3 and 4 carry a payload, the "downloadURL" put into the message. Code
                // 1 leaves the message unset.
                if (result.getCode() == 3 || result.getCode() == 4) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    JSONObject context = NetClient.decrypt(body.getString("context"));
                    result.setMessage(context.getString("downloadURL"));
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    public static int checkRegisterSms(String mmeberId) {
        JSONObject json = new JSONObject();
        // Starting at 2 means every failure path returns 2 with no further assignment; only "0000"
        // raises it to 1.
        int result = 2;

        try {
            json.put("memberId", mmeberId);
            NetResponse response = NetClient.post("sendSmsResult", "checkRegisterSMSResult", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                if (status.equals("0000")) {
                    result = 1;
                }
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());
        }

        return result;
    }

    /**
     * "0008" and "0009" both map to 3 and "0010" maps to 4. Every other code, a null or non-200
     * response, or an exception gives 2.
     */
    public static int bindMemberCard(String memberId, String cardNumber, String cardPwd, String token) {
        JSONObject json = new JSONObject();
        int result;

        try {
            json.put("memberId", memberId);
            json.put("cardNumber", cardNumber);
            json.put("cardPwd", cardPwd);
            NetResponse response = NetClient.post(token, "bindMemberCard", "bindMemberCard", json);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject head = jsonObject.getJSONObject("head");
                String status = head.getString("respCode");
                switch (status) {
                    case "0000":
                        result = 1;
                        break;
                    case "0008":
                    case "0009":
                        result = 3;
                        break;
                    case "0010":
                        result = 4;
                        break;
                    default:
                        result = 2;
                }
            } else {
                result = 2;
            }
        } catch (Exception e) {
            LoggerProvider.getInstance().getLogger(MemberApi.class).error("Post Error >>>" + e.toString());

            result = 2;
        }

        return result;
    }

}
