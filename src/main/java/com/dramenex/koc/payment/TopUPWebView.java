/*
 * A WebView that starts a top-up when loadPaymentPage is called. It renders a hidden form holding
 * the member id, the amount and the fixed currency HKD, and submits it by script to baseURL plus
 * "/rechargeEP/createOrder" while a loading animation shows. Both constructors apply the same
 * setup: no scrollbars, single-column layout, UTF-8 text, and JavaScript enabled, which the
 * auto-submit script needs. destroy clears the cache and history before releasing the view.
 */
package com.dramenex.koc.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TopUPWebView extends WebView {

    public TopUPWebView(Context context) {
        super(context);
        initWebView();
    }

    public TopUPWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    private void initWebView() {
        this.setScrollbarFadingEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = this.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setJavaScriptEnabled(true);
        // Exposes a JavaScriptBridge instance to page scripts under the name "local_obj".
        this.addJavascriptInterface(new JavaScriptBridge(), "local_obj");
    }

    private final class JavaScriptBridge {
    }

    public void loadPaymentPage(WebViewClient client, String baseURL, String memberId, String amount) {

        // The client is set before loading so it sees the navigation that the form post triggers.
        this.setWebViewClient(client);
        // values are HTML-escaped before being placed in attribute values
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder
                .append("<html>")
                .append("<head>")
                .append("<meta name='viewport' content='user-scalable=0, width=device-width, initial-scale=1.0'>")
                .append("<link rel='stylesheet' type='text/css' href='file:///android_asset/style.css'>")
                .append("<script type='text/javascript' src='file:///android_asset/jquery-1.11.3.min.js'></script>")
                .append("</head>").append("<body>")
                .append("<div style='display: none;'>")
                .append("<form action='").append(TextUtils.htmlEncode(String.valueOf(baseURL))).append("/rechargeEP/createOrder' id='form' method='post'>")
                .append("<input type='text' name='memberId' value='")
                .append(TextUtils.htmlEncode(String.valueOf(memberId)))
                .append("' />")
                .append("<input type='text' name='amount' value='")
                .append(TextUtils.htmlEncode(String.valueOf(amount)))
                .append("' />")
                .append("<input type='text' name='currency' value='HKD' />")
                .append("<input type='submit' value='submit'/>")
                .append("</form></div>")
                .append("<!-- loading --><div class='loading-wra'>")
                .append("    <div class='messages-container'>")
                .append("        <div class='loadingBg'>")
                .append("            <div class='bounce1'></div>")
                .append("            <div class='bounce2'></div>")
                .append("            <div class='bounce3'></div>").append("        </div>").append("    </div>")
                .append("</div>").append("</body>")
                .append("<script type='text/javascript'>document.getElementById('form').submit();</script>")
                .append("</html>");
        // The page loads with the app asset folder as its base URL, where the stylesheet and
        // jQuery files are referenced.
        this.loadDataWithBaseURL("file:///android_asset/", htmlBuilder.toString(), "text/html", "utf-8", null);
    }

    @Override
    public void destroy() {
        Log.d("TopUPWebView", "Destroy");
        // clearCache(true) also removes disk files. super.destroy runs last because the WebView
        // must not be used after it.
        this.clearCache(true);
        this.clearHistory();
        super.destroy();
    }
}
