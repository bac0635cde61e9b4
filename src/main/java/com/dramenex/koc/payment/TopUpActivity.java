/*
 * Hosts a TopUPWebView that loads a payment page for the member and amount passed in by the
 * starting Intent, and shows a blocking progress dialog while pages load. onCreate runs findViews,
 * then getDataFromLastActivity, then initView, then initListener. That order matters because
 * initView needs both webView and the two extras. The WebViewClient and dismissProgressDialog
 * share the progressDialog field, which holds at most one dialog at a time. Both the on-screen
 * back image and the hardware back key end the activity with result code 5555.
 */
package com.dramenex.koc.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.util.ToastUtil;

public class TopUpActivity extends BaseActivity {
    
    private TopUPWebView webView;
    private ProgressDialog progressDialog;
    private ImageView backButton;
    private String memberId;
    private String amount;
    
    /**
     * onPageStarted can fire more than once for one load, so the null check lets only the first
     * call create a dialog until a finish or an error clears the field.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
                // Made non-cancelable so the dialog only goes away through dismissProgressDialog.
                progressDialog.setCancelable(false);
            }
        }
        
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
        }
        
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request,
                final WebResourceError error) {
            // This overload is called for failed subresources as well as the main page, so any
            // failed request shows the no-network toast and closes the dialog.
            super.onReceivedError(view, request, error);
            ToastUtil.showToast(context, getString(R.string.no_network));
            dismissProgressDialog();
        }
    };
    
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Uses the same result code as the hardware back path in onKeyDown.
            setResult(5555);
            finish();
        }
    };
    
    @Override
    protected void initView() {
        // memberId and amount are passed through unchanged, so they are null if the Intent lacked
        // those extras.
        webView.loadPaymentPage(webViewClient, "http://app1.payserver.example:18282", memberId, amount);
    }
    
    @Override
    protected void getDataFromLastActivity() {
        final Intent intent = getIntent();
        // With no Intent, both fields keep their default null.
        if (intent != null) {
            memberId = intent.getStringExtra("MemberID");
            amount = intent.getStringExtra("Amount");
        }
    }
    
    @Override
    protected void findViews() {
        webView = (TopUPWebView) findViewById(R.id.WebViewPayment);
        backButton = (ImageView) findViewById(R.id.ImgTopUpBack);
    }
    
    @Override
    protected void initListener() {
        backButton.setOnClickListener(backClickListener);
    }
    
    /**
     * Clearing the field lets the next onPageStarted create a fresh dialog, and makes a second
     * call do nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        findViews();
        getDataFromLastActivity();
        initView();
        initListener();
    }
    
    @Override
    public void onDestroy() {
        // Dismisses before super.onDestroy so the dialog window does not outlive the activity it
        // is attached to.
        dismissProgressDialog();
        super.onDestroy();
        
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(5555);
            finish();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
