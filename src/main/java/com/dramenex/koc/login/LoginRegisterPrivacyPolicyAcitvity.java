/*
 * Shows the privacy policy page in a WebView under a title bar with a back icon that finishes the
 * activity. onCreate creates the logger and sets the layout, then init runs attachContext,
 * findViews, initView and initListener in that order. initView installs a WebViewClient and loads
 * the page; a loading indicator is shown when loading starts and dismissed in onPageFinished.
 */
package com.dramenex.koc.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class LoginRegisterPrivacyPolicyAcitvity extends BaseActivity {
    private Logger logger;
    private WebView webView;
    private TextView titleText;
    private ImageView backIcon;

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click back btn");
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("OnClickListener mBackOnClickListener() Error:" + e.toString());
            }
        }
    };

    /**
     * Does nothing when the WebView is missing. Otherwise it starts the load, shows the loading
     * indicator, and then calls reload.
     */
    private void loadPage(String url) {
        if (webView != null) {
            webView.loadUrl(url);
            LoadingUtils.show(context, R.string.setting_title_get_member_info);
            webView.reload();
        }
    }

    private void init() {
        attachContext();
        findViews();
        initView();
        initListener();
    }

    @Override
    protected void findViews() {
        super.findViews();
        backIcon = findViewById(R.id.imgBack_titleDefault);
        titleText = findViewById(R.id.tvTitle_titleDefault);
        webView = findViewById(R.id.webViewFgSettingAbout);
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("set widget");
        backIcon.setVisibility(View.VISIBLE);
        titleText.setText(R.string.privacy_policy);
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {

                // Non-http(s) links are handed to other apps
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = false;
                    // Links that are not http or https are handed to another app through
                    // ACTION_VIEW and return true, so the WebView does not try to load them. If no
                    // app can open the link, it is only logged, and true is still returned. http
                    // and https links return false, so the WebView loads them itself.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            logger.error("shouldOverrideUrlLoading() no activity for url: " + e.toString());
                        }
                        result = true;
                    }
                    return result;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // This dismiss is the only place the indicator from loadPage is hidden.
                    LoadingUtils.dismiss();
                }
            });

            loadPage("http://app1.service.example:18283/jv-member-query/mobile/privacy/privacy.html");
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        logger.debug("set widget listener");
        try {
            backIcon.setOnClickListener(backClickListener);
        } catch (Exception e) {
            logger.error("Function setWidget() Error:" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logger is created first because initView and initListener log through it during
        // init.
        logger = LoggerProvider.getInstance().getLogger(LoginRegisterPrivacyPolicyAcitvity.class);
        setContentView(R.layout.fragment_register_about_privite_policy);
        init();
    }
}
