/*
 * Drives an order payment end to end against the stub server. `scanned` creates a merchant order
 * and feeds its number to the wallet as the scanner's result, which opens the payment screen.
 * `enterPaymentPassword` fills the password dialog. The tests then check the screen, the receipt,
 * the order's status on the server, the member's pass balance and TP history, and a cancellation.
 */
package com.dramenex.koc.payment;

import static com.dramenex.koc.Await.MEMBER;
import static com.dramenex.koc.Await.text;
import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.Await;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Paying a scanned order with the payment password, or cancelling it (J32). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PayInfoActivityTest {

    /** The payment screen of an order of Golden Harbour (Central), as the wallet opens it for the scanner's result. */
    static PayInfoActivity scanned(StubServer.Hooks server, long amountCents) {
        // The transaction number returned by the server is what the scanner hands back, so the
        // payment screen opens for exactly this order.
        String tranNo = server.createMerchantOrder("54955BC61BFD41D976783924A09608D0", amountCents);
        MainActivity main = Await.openTab(R.id.mRleWallet);
        main.findViewById(R.id.QRCode_img_pay).performClick();
        Intent scan = Await.next(main, NewQRCodeActivity.class);
        // Delivers the scanner's result as if it had finished with RESULT_OK, with the transaction
        // number under the "result" extra.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", tranNo));
        return Await.started(main, PayInfoActivity.class);
    }

    static void enterPaymentPassword(PayInfoActivity pay, String password) {
        pay.findViewById(R.id.pay_btn_payInfo).performClick();
        // The pay button opens this dialog, so it is taken as the most recent AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.PWD_edt_PWDdlg)).setText(password);
        dialog.findViewById(R.id.submit_btn_payPWD).performClick();
    }

    @Test
    public void j32PayTheOrderWithThePaymentPassword() throws Exception {
        StubServer.Hooks server = Await.signIn();
        PayInfoActivity pay = scanned(server, 12000);
        // Read from the screen and used later to look the order up on the server and match the
        // receipt.
        String tranNo = text(pay, R.id.payInfo_TV_OrderNo);
        assertEquals("Golden Harbour (Central)", text(pay, R.id.payInfo_TV_storeName));
        // The order is 12000 cents, shown as HKD 120.00.
        assertEquals("HKD 120.00", text(pay, R.id.payInfo_TV_Amount));
        // what the member holds at this restaurant: the off-peak pass (200) and the member card (150)
        assertEquals("200.00", text(pay, R.id.payInfo_TV_Off_Peak_Pass_Amount));
        assertEquals("150.00", text(pay, R.id.payInfo_TV_Member_Card_Amount));

        enterPaymentPassword(pay, "334455");
        // The screen must finish before the receipt it started is looked up.
        until(pay::isFinishing);
        PaySuccessActivity receipt = Await.started(pay, PaySuccessActivity.class);
        assertEquals(tranNo, text(receipt, R.id.payInfo_TV_OrderNo));
        assertEquals("120.00", text(receipt, R.id.payInfo_TV_Amount));
        // After payment the order's status is 1; the other test shows 0 while unpaid and 2 once
        // cancelled.
        assertEquals(1, server.merchantOrder(tranNo).getInt("status"));
        // paid from the off-peak pass, and in the TP history
        assertEquals(8000, server.member(MEMBER).optJSONArray("passes").getJSONObject(0).getLong("amount"));
        // The fourth TP entry is the one this payment adds.
        JSONObject payment = server.member(MEMBER).optJSONArray("tp").getJSONObject(3);
        assertEquals("PR_0200_22 12000", payment.getString("type") + " " + payment.getLong("debit"));
    }

    @Test
    public void j32WrongPasswordIsRefusedAndCancelCancelsTheOrder() throws Exception {
        StubServer.Hooks server = Await.signIn();
        PayInfoActivity pay = scanned(server, 8800);
        String tranNo = text(pay, R.id.payInfo_TV_OrderNo);
        enterPaymentPassword(pay, "111111");
        // Waits for the message to appear and returns its text.
        assertEquals("Wrong payment password", until(Await::message));
        assertFalse(pay.isFinishing());
        assertEquals(0, server.merchantOrder(tranNo).getInt("status"));

        // Closes the message first, so the cancel confirmation becomes the latest dialog.
        Await.closeMessage();
        pay.findViewById(R.id.cancel_btn_payInfo).performClick();
        // The negative button of the cancel confirmation is the one that cancels the order, as the
        // status 2 below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(pay::isFinishing);
        assertEquals(2, server.merchantOrder(tranNo).getInt("status"));
    }
}
