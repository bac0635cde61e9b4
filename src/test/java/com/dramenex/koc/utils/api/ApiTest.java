package com.dramenex.koc.utils.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dramenex.koc.utils.PinBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The API classes through NetClient to the stand-in server, and the respCodes the screens tell apart. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String MEMBER = "10000001", NETWORK = "54955BC61BFD41D976783924A09608D0",
            CARD_COUPON = "0DDAAE46DB03DB5F64C556E524F645FB";
    private StubServer.Hooks server;
    private String token;

    @Before
    public void setUp() {
        server = StubServer.state();
        server.reset();
        LoginResponse login = MemberApi.appLogin("86", "18600000000", "123456789", "device", "");
        assertEquals(1, login.getStatus());
        assertEquals(MEMBER, login.getMemberId());
        token = login.getToken();
    }

    @Test
    public void eachApiClassGetsItsAnswer() {
        assertEquals("Tai Man", MemberApi.getMemberInfo(MEMBER, token).getData().getDisplayName());
        assertFalse(CouponApi.getCouponListByType(token, MEMBER, "1", 0, 10).getCoupons().isEmpty());
        NetworkItem balance = WalletApi.getEpBalance(token, MEMBER);
        assertEquals(1, balance.getId());
        assertEquals(470.0, balance.getDistance(), 0.001);
        assertEquals(NETWORK, NetworkRequests.getNetworkDetail(token, MEMBER, NETWORK).getNetwork().getNetworkId());
        String tranNo = server.createMerchantOrder(NETWORK, 5000);
        QueryTransactionResult order = TransactionRequests.getTranInfo(tranNo, MEMBER, token);
        assertEquals(1, order.getResultCode());
        assertEquals(tranNo, order.getTransactionId());
        assertEquals(NETWORK, order.getCode());
        assertEquals(5000, order.getAmount());
        assertEquals(0, order.getType());
        MultiListResult base = BaseInfoApi.fetchBaseInfo("");
        assertEquals(1, base.getCode());
        assertFalse(base.getSecondList().isEmpty());
    }

    @Test
    public void notActivatedAndWrongSmsCode() {
        LoginResponse login = MemberApi.appLogin("852", "61234567", "123456789", "device", "");
        assertEquals(5, login.getStatus());
        assertEquals(3, MemberApi.verifySmsCode(login.getMemberId(), "000000", login.getSmsId()).getCode());
        ResultInfo verified = MemberApi.verifySmsCode(login.getMemberId(), server.lastSmsCode(login.getMemberId()), login.getSmsId());
        assertEquals(1, verified.getCode());
        assertEquals(server.token(login.getMemberId()), verified.getMessage());
    }

    @Test
    public void insufficientBalanceAndWrongPaymentPassword() throws Exception {
        // five cards of 170 EP each against a balance of 470 EP
        assertEquals(5, CouponApi.purchaseCoupon(token, MEMBER, CARD_COUPON, 5, 0).getCode());
        String tranNo = server.createMerchantOrder(NETWORK, 5000);
        assertEquals(3, TransactionRequests.tranPay(tranNo, MEMBER, PinBlock.pinBlock("000000", "8618600000000"), token).getId());
        assertEquals(1, TransactionRequests.tranPay(tranNo, MEMBER, PinBlock.pinBlock("334455", "8618600000000"), token).getId());
        assertEquals(1, server.merchantOrder(tranNo).getInt("status"));
    }
}
