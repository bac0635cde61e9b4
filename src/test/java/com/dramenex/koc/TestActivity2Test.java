package com.dramenex.koc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TestActivity2Test {
    private TestActivity2 activity;

    /** Clicks a button and returns the code TestActivity2 logs for it (Log.v, tag "TestActivity2"). */
    private String click(int id) {
        int before = logs().size();
        activity.findViewById(id).performClick();
        return Await.until(() -> logs().size() > before ? logs().get(before).msg : null);
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("TestActivity2");
    }

    // J45: login with the seeded member, the calls that follow it, then a wrong password
    @Test
    public void j45_loginAndFollowingCallsLogCode1() {
        Await.freshServer();
        activity = Robolectric.buildActivity(TestActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity2.class)).setup().get();
        assertEquals("1", click(R.id.btnLogin));
        int[] following = {R.id.btnRequestMemberInfo, R.id.btnUpdateMemberInfo, R.id.btnSearchRestaurant,
                R.id.btnGetBestRestaurantList, R.id.btnGetFavoriteNetworkList, R.id.btnGetNetworkDetail,
                R.id.btnFavoriteNetwork, R.id.btnRequestGetUsageTerms, R.id.btnGetHotCouponList,
                R.id.btnGetCouponListByType, R.id.btnGetCouponListByNetworkId, R.id.btnGetFavoriteCoupon,
                R.id.btnGetPurchaseDetailOfCoupon, R.id.btnPurchaseCoupon, R.id.btnFavoriteCoupon,
                R.id.btnGetEpBalance, R.id.btnGetOffPeakPassList, R.id.btnGetT1CouponByMemberId,
                R.id.btnGetTPTransactionInfo, R.id.btnGetEpTransactionInfo, R.id.btnRequestResetPwd,
                R.id.btnRequestVerityCode, R.id.btnReSendVerifyCode, R.id.btnBindMemberCard, R.id.btnGetBaseInformation,
                R.id.btuChangePsw};
        for (int id : following) {
            assertEquals(activity.getResources().getResourceEntryName(id), "1", click(id));
        }
        // its fixed code with no SMS id of the login's: refused, 2
        assertEquals("2", click(R.id.btnSmsVerityCodeWithMobileNo));
        // btuChangePsw gave the member a new password, so the login's password is now wrong: 3
        assertEquals("3", click(R.id.btnLogin));
    }
}
