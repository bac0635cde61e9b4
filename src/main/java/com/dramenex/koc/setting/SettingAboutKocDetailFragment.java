/*
 * Shows one settings web page, chosen by a page code from the fragment's arguments, under a title
 * bar with a back button. onCreateView inflates the layout and runs the init steps in a fixed
 * order. It reads the code, looks up the views, sets the title and URL and loads the page, then
 * wires the back button. Last, it reports index 1 to the host activity if that activity implements
 * FragmentIndexListener. A loading dialog from LoadingUtils appears when loading starts and is
 * dismissed when the WebView finishes a page, and links with schemes other than http and https are
 * handed to other apps.
 */
package com.dramenex.koc.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SettingAboutKocDetailFragment extends BaseFragment {

	/*----Custom Object----*/
	private Logger logger;
	private FragmentIndexListener callback;

	private View rootView;

	private WebView webView;
	/**
	 * Keeps its initial value when the page code matches none of the known codes, and that value
	 * is still passed to loadPage.
	 */
	private String url = "";

	/*--Title View Start--*/
	private ImageView backImage;
	private TextView titleView;
	/*--Title View End--*/

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity = null;

		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		// The callback is kept only when the host is an Activity implementing
		// FragmentIndexListener; otherwise initData skips the index report.
		if (activity != null && activity instanceof FragmentIndexListener) {
			callback = (FragmentIndexListener) activity;
		}
	}

	/**
	 * CurrentPage type
	 */
	private int pagerType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger = LoggerProvider.getInstance().getLogger(
				SettingAboutKocDetailFragment.class);
		rootView = inflater.inflate(
				R.layout.fragment_setting_about_koc_detail, container, false);
		initAll();
		return rootView;
	}

	/**
	 * 初始化所有method
	 */
	private void initAll() {
		// Order matters: initView reads the page code that releaseResources switches on, and
		// initListener finds the views that releaseResources and loadData then use.
		initView();
		initListener();
		releaseResources();
		loadData();
		initData();
	}

	private final View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			logger.debug("Click back btn");
			try {
				// Returns to the previous entry on the fragment back stack; any exception is
				// logged, not thrown.
				getFragmentManager().popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("OnClickListener mBackOnClickListener() Error:"
						+ e.toString());
			}
		}
	};

	@Override
	protected void initView() {
		super.initView();
		Bundle lBundle = this.getArguments();
		if (lBundle != null) {
			// Read from the "mCurrentPager" argument. Without arguments it stays 0, which matches
			// no branch in releaseResources and leaves the title unset.
			pagerType = lBundle.getInt("mCurrentPager");
		}
	}

	@Override
	protected void initData() {
		super.initData();
		if (callback != null) {
			// Reports this fragment to the host with index 1.
			callback.onFragmentIndex(1, this);
		}
	}

	@Override
	protected void initListener() {
		super.initListener();
		backImage = (ImageView) rootView.findViewById(R.id.imgBack_titleDefault);
		titleView = (TextView) rootView.findViewById(R.id.tvTitle_titleDefault);

		webView = (WebView) rootView.findViewById(R.id.webViewFgSettingAbout);
	}

	@Override
	protected void loadData() {
		super.loadData();
		logger.debug("set widget listener");
		try {
			backImage.setOnClickListener(backListener);
		} catch (Exception e) {
			logger.error("Function setWidget() Error:" + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void releaseResources() {
		super.releaseResources();
		logger.debug("set widget");
		backImage.setVisibility(View.VISIBLE);
		// Each code selects a title string resource and a page path. For example, 10009 sets the
		// common_problem title and the FAQ page, and 10010 sets contactus with the contact page.
		// These are the same five codes that SettingAboutKocFragment sends.
		if (pagerType == 10004) {
			titleView.setText(context.getString(R.string.about_jetfun));
			url = "http://app1.member.example:18283/jv-member-query/mobile/about/about.html";
		} else if (pagerType == 10010) {
			titleView.setText(context.getString(R.string.contactus));
			url = "http://app1.member.example:18283/jv-member-query/mobile/contact/ContactUs.html";
		} else if (pagerType == 10007) {
			titleView.setText(context.getString(R.string.trems_of_use));
			url = "http://app1.member.example:18283/jv-member-query/mobile/TOS/TOS.html";
		} else if (pagerType == 10008) {
			titleView.setText(context.getString(R.string.privacy_policy));
			url = "http://app1.member.example:18283/jv-member-query/mobile/privacy/privacy.html";
		} else if (pagerType == 10009) {
			titleView.setText(context.getString(R.string.common_problem));
			url = "http://app1.member.example:18283/jv-member-query/mobile/FAQ/FAQ.html";
		}
		if (webView != null) {
			WebSettings lWebSetting = webView.getSettings();
			// JavaScript is enabled for every page loaded in this WebView.
			lWebSetting.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView pView, String pUrl) {
					// Hides the loading dialog that loadPage showed, once a page finishes.
					LoadingUtils.dismiss();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView pView,
						String pUrl) {
					boolean lFlag = false;
					// Non-web links are handed to other apps
					if (!pUrl.startsWith("http:") && !pUrl.startsWith("https:")) {
						Intent lIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(pUrl));
						lIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						// With component and selector cleared, the intent stays an implicit
						// browsable view intent, and the system chooses the app that handles it.
						lIntent.setComponent(null);
						lIntent.setSelector(null);
						try {
							startActivity(lIntent);
						} catch (ActivityNotFoundException e) {
							logger.error("shouldOverrideUrlLoading() Error:"
									+ e.toString());
						}
						lFlag = true;
					}

					return lFlag;
				}

			});
			loadPage(url);
		}
	}

	private void loadPage(final String pUrl) {
		if (webView != null) {
			// Loading starts first and the dialog appears right after; onPageFinished in the
			// client set above dismisses it. reload then loads the current page again.
			webView.loadUrl(pUrl);
			LoadingUtils.show(context, R.string.setting_title_get_member_info);
			webView.reload();
		}
	}
}
