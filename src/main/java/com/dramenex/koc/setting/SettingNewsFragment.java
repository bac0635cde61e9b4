/*
 * Inflates the settings news layout and runs setWidget, initListener, releaseResources and
 * loadData in that order; its only own behaviour is a debug log in releaseResources.
 */
package com.dramenex.koc.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SettingNewsFragment extends BaseFragment {
	private Logger logger;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created before initView because releaseResources logs through it.
		logger = LoggerProvider.getInstance().getLogger(SettingNewsFragment.class);	
		View  v = inflater.inflate(
				R.layout.fragment_setting_news, container, false);
		initView();
		return v;
	}

	protected void initView() {
		setWidget();
		initListener();
		releaseResources();
		loadData();
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();
		logger.debug("set widget");
	}
}
