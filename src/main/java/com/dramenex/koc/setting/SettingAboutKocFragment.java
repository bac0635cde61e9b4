/*
 * Settings list with five text entries. Tapping an entry asks the parent fragment, through
 * FragmentPageListener, to open a page identified by a numeric code. onAttach takes the parent
 * fragment as the callback. onCreateView inflates the layout, initListener finds the entries, and
 * loadData attaches one click listener to each. Taps do nothing when the parent fragment does not
 * implement the interface.
 */
package com.dramenex.koc.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.FragmentPageListener;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SettingAboutKocFragment extends BaseFragment {

	/*----Custom Object----*/
	private Logger logger;
	private FragmentPageListener callback;
	
	private View rootView;

	private TextView aboutText;
	private TextView contactText;
	private TextView termsText;
	private TextView privacyText;
	private TextView problemText;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The callback comes from the parent fragment, not the host activity, so taps work only
		// when this fragment is nested as a child of a FragmentPageListener.
		Fragment fragment = getParentFragment();
		
		if(fragment instanceof FragmentPageListener){
			callback = (FragmentPageListener) fragment;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger = LoggerProvider.getInstance().getLogger(SettingAboutKocFragment.class);
		rootView = inflater.inflate(R.layout.fragment_setting_about_koc2, container, false);
		initAll();
		return rootView;
	}
	/**
	 * 初始化所有method
	 */
	private void initAll(){
		// The views must be found in initListener before loadData attaches listeners. In the
		// reverse order the fields would be null, and the try block in loadData would catch the
		// resulting exception and leave every entry unwired.
		initListener();
		releaseResources();
		loadData();
		initData();
	}

	/*----Listeners----*/
	private final View.OnClickListener aboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			logger.debug("TvFmSettingAboutKOCAbout Click");
			if(callback != null){
				// 10004 is the code that SettingAboutKocDetailFragment maps to its about page.
				callback.onFragmentPage(SettingAboutKocFragment.this, 10004);
			}
		}
	};

	private final View.OnClickListener howToUseListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			logger.debug("mTvFmSettingAboutKOCHowToUse Click");
			if(callback != null){
				// The contact entry is wired to this listener; 10010 is the code the detail
				// fragment maps to the contactus title and page.
				callback.onFragmentPage(SettingAboutKocFragment.this, 10010);
			}
		}
	};

	private final View.OnClickListener termsListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			logger.debug("mTvFmSettingAboutKOCTremsOfUse Click");
			if(callback != null){
				// 10007 selects the terms-of-use page in the detail fragment.
				callback.onFragmentPage(SettingAboutKocFragment.this, 10007);
			}
		}
	};

	private final View.OnClickListener privacyListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			logger.debug("mTvFmSettingAboutKOCPrivacyPolicy Click");
			if(callback != null){
				// 10008 selects the privacy policy page in the detail fragment.
				callback.onFragmentPage(SettingAboutKocFragment.this, 10008);
			}
		}
	};

	private final View.OnClickListener problemListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			logger.debug("mTvFmSettingAboutKOCCommonProblem Click");

			if(callback != null){
				// 10009 selects the common-problem (FAQ) page in the detail fragment.
				callback.onFragmentPage(SettingAboutKocFragment.this, 10009);
			}
		}
	};

	@Override
	protected void initListener() {
		super.initListener();

		// 獲取View
		aboutText = (TextView) rootView.findViewById(R.id.tvAbout_fragmentAboutKOC);// 关于
		contactText = (TextView) rootView.findViewById(R.id.tvConactUs_fragmentAboutKOC);
		termsText = (TextView) rootView.findViewById(R.id.tvTremsOfUse_fragmentAboutKOC);// 使用者條款
		privacyText = (TextView) rootView.findViewById(R.id.tvPrivacyPolicy_fragmentAboutKOC);// 隱私政策
		problemText = (TextView) rootView.findViewById(R.id.tvCommonProblem_fragmentAboutKOC);
	}

	@Override
	protected void loadData() {
		super.loadData();
		//設置點擊事件的監聽器
		logger.debug("set widget listener");
		try{
			// Each entry gets its own listener, but all five are attached in one try block, so an
			// exception on one entry skips the entries after it.
			aboutText.setOnClickListener(aboutListener);
			contactText.setOnClickListener(howToUseListener);
			termsText.setOnClickListener(termsListener);
			privacyText.setOnClickListener(privacyListener);
			problemText.setOnClickListener(problemListener);
		}catch(Exception e){
			logger.error("Function setWidget() Error:" + e.toString());
			e.printStackTrace();
		}
	}
}
