/*
 * Checks a wallet top-up up to the point where the payment page is submitted. The amount dialog
 * starts `TopUpActivity`, whose WebView gets a self-posting HTML form. Because that form does not
 * post itself under Robolectric, the test parses the form's action and fields with regular
 * expressions and sends them through `post`. It then checks that the server holds an unpaid order,
 * that the balance is unchanged, and that Back returns the reload code.
 */
package com.dramenex.koc.payment;

import static com.dramenex.koc.Await.MEMBER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.Await;
import com.dramenex.koc.ewallet.fragment.PayAmountDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Top-up through the payment page (J30). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopUpActivityTest {

    /** A form POST, as the payment page's WebView sends it; returns the HTTP status. */
    public static int post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream ends the request body before the status is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code is what sends the request; only the status is returned, and no
        // body is read.
        return c.getResponseCode();
    }

    @Test
    public void j30TopUpOpensThePaymentPageAndTheOrderStaysUnpaid() throws Exception {
        StubServer.Hooks server = Await.signIn();
        MainActivity main = Await.openTab(R.id.mRleWallet);
        main.findViewById(R.id.imgAdd_fragmentWallet).performClick();
        // Lets the dialog fragment attach before it is looked up.
        Await.idle();
        // The amount dialog is a child fragment of the main fragment, found by its LOG_TAG.
        View amountDialog = ((PayAmountDialogFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainfragment)
                .getChildFragmentManager().findFragmentByTag(PayAmountDialogFragment.LOG_TAG)).getView();
        ((EditText) amountDialog.findViewById(R.id.edtDlgEWalletPaypalAmount)).setText("50");
        amountDialog.findViewById(R.id.btnDlgEWalletPaypalSubimt).performClick();
        TopUpActivity topUp = Await.started(main, TopUpActivity.class);

        // The WebView's page: a form that posts itself. Under Robolectric the test sends it.
        String page = shadowOf((TopUPWebView) topUp.findViewById(R.id.WebViewPayment)).getLastLoadDataWithBaseURL().data;
        // find() has to run before group(1) can return the action URL.
        Matcher action = Pattern.compile("<form action='([^']*)'").matcher(page);
        action.find();
        assertEquals("http://app1.payserver.example:18282/rechargeEP/createOrder", action.group(1));
        StringBuilder form = new StringBuilder();
        // Each match is one field; values are URL-encoded and joined with "&", e.g.
        // "memberId=…&amount=50.0&currency=HKD".
        Matcher field = Pattern.compile("name='(\\w+)' value='([^']*)'").matcher(page);
        while (field.find()) {
            form.append(form.length() > 0 ? "&" : "").append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), "UTF-8"));
        }
        assertEquals("memberId=" + MEMBER + "&amount=50.0&currency=HKD", form.toString());
        assertEquals(200, post(action.group(1), form.toString()));
        JSONObject order = server.topUpOrder(server.lastTopUpOrder(MEMBER));
        assertEquals("UNPAID", order.getString("status"));
        // The 50 entered becomes 5000 cents on the order.
        assertEquals(5000, order.getLong("amount"));

        // The order is still unpaid, so the balance stays at 47000.
        assertEquals(47000, server.balance(MEMBER));
        // back asks the wallet to reload the balance
        topUp.findViewById(R.id.ImgTopUpBack).performClick();
        // Result code 5555 is what tells the wallet to reload the balance.
        assertEquals(5555, shadowOf(topUp).getResultCode());
    }
}
