/*
 * Builds a screen of buttons, each of which fires one call against the member, network, coupon,
 * wallet or base-info APIs and logs one field of the result under the tag TestActivity2. onCreate
 * inflates activity_test2, and bindButtons attaches one listener per button. Every listener
 * creates a fresh AsyncTask: its doInBackground makes the blocking call off the main thread, and
 * its onPostExecute logs on the main thread. Three static strings carry session values between
 * clicks: login fills accessToken, memberId and verifyToken, register fills memberId and
 * verifyToken, and the reset-password request refreshes verifyToken. Most other calls read these
 * values, so login or register has to complete first or those calls send empty strings.
 */
package com.dramenex.koc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dramenex.koc.model.EPTransaction;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.api.BaseInfoApi;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.CouponListResult;
import com.dramenex.koc.utils.api.CategoryListResult;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.api.DataResult;
import com.dramenex.koc.utils.api.MultiListResult;
import com.dramenex.koc.utils.api.NetworkItem;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.api.NetworkResult;
import com.dramenex.koc.utils.api.ActionResult;
import com.dramenex.koc.utils.api.BuyResult;
import com.dramenex.koc.utils.api.ItemListResult;
import com.dramenex.koc.utils.api.LoginResponse;
import com.dramenex.koc.utils.api.PagedListResult;
import com.dramenex.koc.utils.api.PagedNetworkListResult;
import com.dramenex.koc.utils.api.PaymentResult;
import com.dramenex.koc.utils.api.RegisterDetailResult;
import com.dramenex.koc.utils.api.ResultInfo;
import com.dramenex.koc.utils.api.SmsResponse;
import com.dramenex.koc.utils.api.StoreListResult;
import com.dramenex.koc.utils.api.NearbyNetwork;
import com.dramenex.koc.utils.api.WalletApi;

public class TestActivity2 extends Activity {

    /**
     * Token passed to most member, network, coupon and wallet calls. It is static, so it outlives
     * this activity instance and is shared with any later instance in the same process. It starts
     * empty, and that empty value is what calls send before a login completes.
     */
    private static String accessToken = "";
    /**
     * Set by login and by register. Read by nearly every request, including the SMS and password
     * flows that run before any token exists.
     */
    private static String memberId = "";
    /**
     * Holds the SMS id from login, register or the reset-password request, whichever finished
     * last. verifySmsCode, resetPassword, resendVerifyCode and verifyMobileNumberSms all send it
     * back alongside their other arguments.
     */
    private static String verifyToken = "";

    /**
     * Each click builds a new AsyncTask because one AsyncTask instance can be executed only once.
     * The lambda itself runs on the main thread and returns as soon as execute has queued the
     * task.
     */
    private final View.OnClickListener loginClickListener = v -> new AsyncTask<String, Void, LoginResponse>() {
        @Override
        protected LoginResponse doInBackground(String... params) {
            // Country code, phone number, password and the device id from AppUtils are passed
            // positionally. The country code here has no leading plus sign, unlike the one
            // register sends.
            return MemberApi.appLogin("86", "18600000000", "123456789", AppUtils.getDeviceId(TestActivity2.this), "");
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // getStatus is called on the response directly, so login must not return null here. The
            // same holds for every onPostExecute below that calls a getter on its result.
            Log.v("TestActivity2", loginResponse.getStatus() + "");
            // The three fields are written here, on the main thread, only after the network call
            // has returned. A request that is already running in the background keeps the values
            // it read before this callback ran.
            accessToken = loginResponse.getToken();
            memberId = loginResponse.getMemberId();
            // getSmsId feeds verifyToken, so a login also replaces any SMS id left by an earlier
            // register or reset request.
            verifyToken = loginResponse.getSmsId();

        }
    }.execute();

    /**
     * Registration leaves accessToken untouched. After registering alone, the member is
     * identified, but token-based calls still send whatever token was stored before, which is
     * empty on a fresh process.
     */
    private final View.OnClickListener registerClickListener = v -> new AsyncTask<String, Void, RegisterDetailResult>() {

        @Override
        protected RegisterDetailResult doInBackground(String... params) {
            // Eleven positional arguments go in the order MemberApi.registerMember declares. They
            // include an email, the +86 prefix, the phone number, the password and the device id,
            // with blank strings in the slots this screen does not set.
            return MemberApi.registerMember("a", "b", "", "",
                    "a@mail.example", "+86", "18600000000",
                    "123456789", "", AppUtils.getDeviceId(TestActivity2.this), "");
        }

        @Override
        protected void onPostExecute(RegisterDetailResult registerDetailResult) {
            Log.v("TestActivity2", registerDetailResult.getStatus() + "");
            // Only memberId and the SMS id are taken from the response, and both overwrite the
            // values from any earlier login.
            memberId = registerDetailResult.getMemberId();
            verifyToken = registerDetailResult.getSmsId();
        }
    }.execute();

    /**
     * Sends the stored memberId only, so it depends on register or login having filled it first.
     * The Integer result is concatenated with an empty string, so a null result is logged as the
     * text null rather than throwing.
     */
    private final View.OnClickListener requestVerifyCodeClickListener = v -> new AsyncTask<String, Void, Integer>() {

        @Override
        protected Integer doInBackground(String... params) {
            return MemberApi.checkRegisterSms(memberId);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2", integer + "");
        }
    }.execute();

    private final View.OnClickListener smsVerificationClickListener = v -> new AsyncTask<String, Void, ResultInfo>(){
        @Override
        protected ResultInfo doInBackground(String... params) {
            // Submits the fixed code 112233 with memberId and the SMS id from the last register,
            // login or reset request. Nothing here checks which of those calls set verifyToken.
            return MemberApi.verifySmsCode(memberId , "112233" , verifyToken);
        }

        @Override
        protected void onPostExecute(ResultInfo resultInfo) {
            Log.v("TestActivity2" , resultInfo.getCode() + "");
        }
    }.execute();

    private final View.OnClickListener requestMemberInfoClickListener = v -> new AsyncTask<String , Void , DataResult>(){
        @Override
        protected DataResult doInBackground(String... params) {
            // Needs both memberId and accessToken, so only a prior login supplies a complete pair.
            // After register alone, the token is whatever was stored before.
            return MemberApi.getMemberInfo(memberId , accessToken);
        }

        @Override
        protected void onPostExecute(DataResult memberInfoResult) {
            Log.v("TestActivity2" , memberInfoResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener updateMemberInfoClickListener = v -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // Eight positional arguments, with memberId first and accessToken last, and a
            // replacement email among fixed and blank fields. Only the returned Integer is logged,
            // so none of the stored fields change.
            return MemberApi.modifyMemberInfo(memberId , "a" ,
                    "b" , "" ,
                    "" , "a2@mail.example",
                    "" , accessToken);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    private final View.OnClickListener changePswClickListener = v -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // The old password passed here is the same string login and register send. The new one
            // is a different fixed string.
            return MemberApi.changePassword(memberId , "123456789" , "Aa654321" , accessToken);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    private final View.OnClickListener searchRestaurantClickListener = view -> new AsyncTask<String , Void , CategoryListResult>(){
        @Override
        protected CategoryListResult doInBackground(String... params) {
            // Five blank strings, then 0 and 14 as the numeric pair, then a trailing blank string,
            // all after the token and memberId.
            return NetworkRequests.getNetworkList(accessToken , memberId , "" , "",
                    "" , "",
                    "" , 0, 14, "");
        }

        @Override
        protected void onPostExecute(CategoryListResult pagedNetworkListResult) {
            // CategoryListResult is also the result type of the two network list calls below, and
            // each of them logs just its status.
            Log.v("TestActivity2" , pagedNetworkListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener bestRestaurantListClickListener = view -> new AsyncTask<String , Void , CategoryListResult>(){
        @Override
        protected CategoryListResult doInBackground(String... params) {
            // Passes 0 for both numeric arguments, the same pair the favorite network list uses.
            return NetworkRequests.getRecommendedNetworks(accessToken , memberId , 0 , 0);
        }

        @Override
        protected void onPostExecute(CategoryListResult pagedNetworkListResult) {
            Log.v("TestActivity2" , pagedNetworkListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener favoriteNetworkListClickListener = view -> new AsyncTask<String , Void , CategoryListResult>(){
        @Override
        protected CategoryListResult doInBackground(String... params) {
            return NetworkRequests.getFavoriteNetworkList(accessToken , memberId , 0 , 0);
        }

        @Override
        protected void onPostExecute(CategoryListResult pagedNetworkListResult) {
            Log.v("TestActivity2" , pagedNetworkListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener networkDetailClickListener = view -> new AsyncTask<String , Void , NetworkResult>(){
        @Override
        protected NetworkResult doInBackground(String... params) {
            // This fixed hex id is shared with the favorite-network and coupon-by-network calls,
            // so all three act on the same network.
            return NetworkRequests.getNetworkDetail(accessToken , memberId , "54780FE6906D118DE5C6FFF6CC4B708F");
        }

        @Override
        protected void onPostExecute(NetworkResult networkResult) {
            Log.v("TestActivity2" , networkResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener favoriteNetworkClickListener = view -> new AsyncTask<String , Void , ActionResult>(){
        @Override
        protected ActionResult doInBackground(String... params) {
            // The last argument is the string 1, the same literal favoriteCoupon passes as its
            // final argument.
            return NetworkRequests.favoriteNetwork(accessToken , memberId , "54780FE6906D118DE5C6FFF6CC4B708F" , "1");
        }

        @Override
        protected void onPostExecute(ActionResult actionResult) {
            Log.v("TestActivity2" , actionResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener usageTermsClickListener = view -> new AsyncTask<String , Void , PaymentResult>(){
        @Override
        protected PaymentResult doInBackground(String... params) {
            // The first argument is a fixed id that is also used by the purchase-detail, purchase
            // and favorite-coupon calls. Here the token comes last and memberId is not sent.
            return CouponApi.getUsageTerms("0D4943BDE142D60264D8BE44A4C909EC" , "" , accessToken);
        }

        @Override
        protected void onPostExecute(PaymentResult usageTermsResult) {
            Log.v("TestActivity2" , usageTermsResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener hotCouponClickListener = view -> new AsyncTask<String , Void , CouponListResult>(){
        @Override
        protected CouponListResult doInBackground(String... params) {
            // Sends an empty string as the third argument and 0 and 10 as the numeric pair, the
            // same pair the type lookup below uses.
            return CouponApi.getHotCouponList(accessToken , memberId  , "" , 0 , 10);
        }

        @Override
        protected void onPostExecute(CouponListResult couponListResult) {
            Log.v("TestActivity2" , couponListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener couponByTypeClickListener = view -> new AsyncTask<String , Void , CouponListResult>(){
        @Override
        protected CouponListResult doInBackground(String... params) {
            // The type is given as the string 1, not as a number.
            return CouponApi.getCouponListByType(accessToken , memberId , "1" , 0 , 10);
        }

        @Override
        protected void onPostExecute(CouponListResult couponListResult) {
            Log.v("TestActivity2" , couponListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener couponByNetworkClickListener = view -> new AsyncTask<String , Void , CouponListResult>(){
        @Override
        protected CouponListResult doInBackground(String... params) {
            return CouponApi.getCouponListByNetworkId(accessToken , memberId ,  "54780FE6906D118DE5C6FFF6CC4B708F");
        }

        @Override
        protected void onPostExecute(CouponListResult couponListResult) {
            Log.v("TestActivity2" , couponListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener favoriteCouponListClickListener = view -> new AsyncTask<String , Void , CouponListResult>(){
        @Override
        protected CouponListResult doInBackground(String... params) {
            // Unlike the other coupon lists, this passes a single string 1 instead of a numeric
            // pair.
            return CouponApi.getFavoriteCoupon(accessToken , memberId , "1");
        }

        @Override
        protected void onPostExecute(CouponListResult couponListResult) {
            Log.v("TestActivity2" , couponListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener purchaseDetailClickListener = view -> new AsyncTask<String , Void , NearbyNetwork>(){
        @Override
        protected NearbyNetwork doInBackground(String... params) {
            // The declared result is NearbyNetwork, and only getId is read from it.
            return CouponApi.getPurchaseDetailOfCoupon(accessToken , memberId ,  "0D4943BDE142D60264D8BE44A4C909EC");
        }

        @Override
        protected void onPostExecute(NearbyNetwork buyResult) {
            Log.v("TestActivity2" , buyResult.getId() + "");
        }
    }.execute();

    private final View.OnClickListener purchaseCouponClickListener = view -> new AsyncTask<String , Void , BuyResult>(){
        @Override
        protected BuyResult doInBackground(String... params) {
            // Buys the fixed coupon with the integers 1 and 0. Each click submits another
            // purchase, because nothing here looks at an earlier result first.
            return CouponApi.purchaseCoupon(accessToken , memberId , "0D4943BDE142D60264D8BE44A4C909EC" , 1 , 0);
        }

        @Override
        protected void onPostExecute(BuyResult paymentResult) {
            Log.v("TestActivity2" , paymentResult.getCode() + "");
        }
    }.execute();

    private final View.OnClickListener favoriteCouponClickListener = view -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // Uses the same coupon id as the purchase calls and the same string 1 that
            // favoriteNetwork sends.
            return CouponApi.favoriteCoupon(accessToken , memberId , "0D4943BDE142D60264D8BE44A4C909EC" , "1");
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    /**
     * Result type is NetworkItem. Only getId is read from it here.
     */
    private final View.OnClickListener epBalanceClickListener = view -> new AsyncTask<String , Void , NetworkItem>(){
        @Override
        protected NetworkItem doInBackground(String... params) {
            // Needs both accessToken and memberId, so it uses the values from the last completed
            // login.
            return WalletApi.getEpBalance(accessToken , memberId);
        }

        @Override
        protected void onPostExecute(NetworkItem networkItem) {
            Log.v("TestActivity2" , networkItem.getId() + "");
        }
    }.execute();

    private final View.OnClickListener offPeakPassListClickListener = view -> new AsyncTask<String , Void , StoreListResult>(){
        @Override
        protected StoreListResult doInBackground(String... params) {
            // Passes the integer 3 as its only argument beyond the token and memberId.
            return WalletApi.getOffPeakPassList(accessToken , memberId , 3);
        }

        @Override
        protected void onPostExecute(StoreListResult storeListResult) {
            Log.v("TestActivity2" , storeListResult.getStatus() + "");
        }
    }.execute();


    private final View.OnClickListener t1CouponClickListener = view -> new AsyncTask<String , Void , ItemListResult>(){
        @Override
        protected ItemListResult doInBackground(String... params) {
            return WalletApi.getT1CouponByMemberId(accessToken , memberId);
        }

        @Override
        protected void onPostExecute(ItemListResult itemListResult) {
            Log.v("TestActivity2" , itemListResult.getStatus() + "");
        }
    }.execute();

    private final View.OnClickListener epTransactionInfoClickListener = view -> new AsyncTask<String , Void , PagedNetworkListResult<EPTransaction>>(){
        @Override
        protected PagedNetworkListResult<EPTransaction> doInBackground(String... params) {
            // The result is typed on EPTransaction, but the items are never read; only the status
            // is logged.
            return WalletApi.getEpTransactionInfo(accessToken , memberId , 0 , 10);
        }

        @Override
        protected void onPostExecute(PagedNetworkListResult<EPTransaction> pagedResult) {
            Log.v("TestActivity2" , pagedResult.getStatus()+ "");
        }
    }.execute();


    private final View.OnClickListener tpTransactionInfoClickListener = view -> new AsyncTask<String , Void , PagedListResult>(){
        @Override
        protected PagedListResult doInBackground(String... params) {
            // Uses 1 as the first numeric argument, where the EP transaction call uses 0. Both
            // pass 10 as the second argument.
            return WalletApi.getTpTransactionInfo(accessToken , memberId , 1 , 10);
        }

        @Override
        protected void onPostExecute(PagedListResult pagedResult) {
            Log.v("TestActivity2" , pagedResult.getStatus()+ "");
        }
    }.execute();

    private final View.OnClickListener baseInformationClickListener = view -> new AsyncTask<String , Void , MultiListResult>(){
        @Override
        protected MultiListResult doInBackground(String... params) {
            // Sends neither the token nor memberId, so, like requestResetPassword, it works before
            // any login.
            return BaseInfoApi.fetchBaseInfo("");
        }

        @Override
        protected void onPostExecute(MultiListResult result) {
            Log.v("TestActivity2" , result.getCode() + "");
        }
    }.execute();

    private final View.OnClickListener requestResetPwdClickListener = view -> new AsyncTask<String , Void , SmsResponse>(){
        @Override
        protected SmsResponse doInBackground(String... params) {
            return MemberApi.requestResetPassword("18600000000" , "86");
        }

        @Override
        protected void onPostExecute(SmsResponse result) {
            Log.v("TestActivity2" , result.getStatus() + "");
            // Replaces the SMS id from login or register, so the resetPassword and SMS verify
            // calls that follow send this one.
            verifyToken = result.getSmsId();
        }
    }.execute();

    private final View.OnClickListener resetPwdClickListener = view -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // Sends the fixed code 666666, memberId, the new password and the SMS id from
            // requestResetPwd. The reset request does not set memberId, so that value comes from
            // an earlier login or register.
            return MemberApi.resetPassword("666666" , memberId , "123456789" , verifyToken);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    private final View.OnClickListener resendVerifyCodeClickListener = view -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // Resends for the pair memberId and verifyToken, so it targets whichever flow last
            // stored the token.
            return MemberApi.resendVerifyCode(memberId ,  verifyToken);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    private final View.OnClickListener modifyPaymentPwdClickListener = view -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // The argument order is memberId, the string 334455, the string 123456789, then the
            // token.
            return MemberApi.modifyPaymentPassword(memberId , "334455" , "123456789" , accessToken);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    private final View.OnClickListener bindMemberCardClickListener = view -> new AsyncTask<String , Void , Integer>(){
        @Override
        protected Integer doInBackground(String... params) {
            // Two fixed digit strings go between memberId and accessToken.
            return MemberApi.bindMemberCard(memberId , "1000000000000000" , "000000" , accessToken);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.v("TestActivity2" , integer + "");
        }
    }.execute();

    private final View.OnClickListener smsVerifyClickListener = view -> new AsyncTask<String , Void , ResultInfo>(){
        @Override
        protected ResultInfo doInBackground(String... params) {
            // Identifies the member by country code and phone number rather than by memberId, but
            // still sends the stored verifyToken.
            return MemberApi.verifyMobileNumberSms("86" , "18600000000" , "112233" , verifyToken);
        }

        @Override
        protected void onPostExecute(ResultInfo result) {
            Log.v("TestActivity2" , result.getCode() + "");
        }
    }.execute();

    /**
     * Looks up each button in the activity_test2 layout and attaches its listener. It must run
     * after setContentView: before that, findViewById finds no views, and setOnClickListener on
     * the null result throws.
     */
    private void bindButtons() {
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(loginClickListener);

        Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(registerClickListener);

        Button btnRequestVerifyCode = findViewById(R.id.btnRequestVerityCode);
        btnRequestVerifyCode.setOnClickListener(requestVerifyCodeClickListener);

        Button btnSMSVerification = findViewById(R.id.btnSMSVerification);
        btnSMSVerification.setOnClickListener(smsVerificationClickListener);

        Button btnRequestMemberInfo = findViewById(R.id.btnRequestMemberInfo);
        btnRequestMemberInfo.setOnClickListener(requestMemberInfoClickListener);

        Button btnUpdateMemberInfo = findViewById(R.id.btnUpdateMemberInfo);
        btnUpdateMemberInfo.setOnClickListener(updateMemberInfoClickListener);

        Button btuChangePsw = findViewById(R.id.btuChangePsw);
        btuChangePsw.setOnClickListener(changePswClickListener);

        Button btnSearchRestaurant = findViewById(R.id.btnSearchRestaurant);
        btnSearchRestaurant.setOnClickListener(searchRestaurantClickListener);

        Button btnGetBestRestaurantList = findViewById(R.id.btnGetBestRestaurantList);
        btnGetBestRestaurantList.setOnClickListener(bestRestaurantListClickListener);

        Button btnGetFavoriteNetworkList = findViewById(R.id.btnGetFavoriteNetworkList);
        btnGetFavoriteNetworkList.setOnClickListener(favoriteNetworkListClickListener);

        Button btnGetNetworkDetail = findViewById(R.id.btnGetNetworkDetail);
        btnGetNetworkDetail.setOnClickListener(networkDetailClickListener);

        Button btnFavoriteNetwork = findViewById(R.id.btnFavoriteNetwork);
        btnFavoriteNetwork.setOnClickListener(favoriteNetworkClickListener);

        Button btnRequestGetUsageTerms = findViewById(R.id.btnRequestGetUsageTerms);
        btnRequestGetUsageTerms.setOnClickListener(usageTermsClickListener);

        Button btnGetHotCouponList = findViewById(R.id.btnGetHotCouponList);
        btnGetHotCouponList.setOnClickListener(hotCouponClickListener);

        Button btnGetCouponListByType = findViewById(R.id.btnGetCouponListByType);
        btnGetCouponListByType.setOnClickListener(couponByTypeClickListener);

        Button btnGetCouponListByNetworkId = findViewById(R.id.btnGetCouponListByNetworkId);
        btnGetCouponListByNetworkId.setOnClickListener(couponByNetworkClickListener);

        Button btnGetFavoriteCoupon = findViewById(R.id.btnGetFavoriteCoupon);
        btnGetFavoriteCoupon.setOnClickListener(favoriteCouponListClickListener);

        Button btnGetPurchaseDetailOfCoupon = findViewById(R.id.btnGetPurchaseDetailOfCoupon);
        btnGetPurchaseDetailOfCoupon.setOnClickListener(purchaseDetailClickListener);

        Button btnPurchaseCoupon = findViewById(R.id.btnPurchaseCoupon);
        btnPurchaseCoupon.setOnClickListener(purchaseCouponClickListener);

        Button btnFavoriteCoupon = findViewById(R.id.btnFavoriteCoupon);
        btnFavoriteCoupon.setOnClickListener(favoriteCouponClickListener);

        Button btnGetEpBalance = findViewById(R.id.btnGetEpBalance);
        btnGetEpBalance.setOnClickListener(epBalanceClickListener);

        Button btnGetOffPeakPassList = findViewById(R.id.btnGetOffPeakPassList);
        btnGetOffPeakPassList.setOnClickListener(offPeakPassListClickListener);

        Button btnGetT1CouponByMemberId = findViewById(R.id.btnGetT1CouponByMemberId);
        btnGetT1CouponByMemberId.setOnClickListener(t1CouponClickListener);

        // The two transaction buttons are bound in the reverse of their field order. The order
        // here has no effect, because each binding is independent.
        Button btnGetTPTransactionInfo = findViewById(R.id.btnGetTPTransactionInfo);
        btnGetTPTransactionInfo.setOnClickListener(tpTransactionInfoClickListener);

        Button btnGetEpTransactionInfo = findViewById(R.id.btnGetEpTransactionInfo);
        btnGetEpTransactionInfo.setOnClickListener(epTransactionInfoClickListener);

        Button btnGetBaseInformation = findViewById(R.id.btnGetBaseInformation);
        btnGetBaseInformation.setOnClickListener(baseInformationClickListener);

        Button btnRequestResetPwd = findViewById(R.id.btnRequestResetPwd);
        btnRequestResetPwd.setOnClickListener(requestResetPwdClickListener);

        Button btnResetPwd = findViewById(R.id.btnResetPwd);
        btnResetPwd.setOnClickListener(resetPwdClickListener);

        Button btnReSendVerifyCode = findViewById(R.id.btnReSendVerifyCode);
        btnReSendVerifyCode.setOnClickListener(resendVerifyCodeClickListener);

        Button btnModifyPaymentPWD = findViewById(R.id.btnModifyPaymentPWD);
        btnModifyPaymentPWD.setOnClickListener(modifyPaymentPwdClickListener);

        Button btnBindMemberCard = findViewById(R.id.btnBindMemberCard);
        btnBindMemberCard.setOnClickListener(bindMemberCardClickListener);

        Button btnSmsVerityCodeWithMobileNo = findViewById(R.id.btnSmsVerityCodeWithMobileNo);
        btnSmsVerityCodeWithMobileNo.setOnClickListener(smsVerifyClickListener);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before bindButtons, which looks the buttons up in this layout.
        setContentView(R.layout.activity_test2);
        bindButtons();
    }
}
