/*
 * Base for FragmentActivity screens: onCreate removes the title bar and keeps this instance in
 * both context and activity, and the empty hooks are for subclasses to override and call.
 */
package com.dramenex.koc.utils.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public abstract class BaseActivity extends FragmentActivity {
    protected Context context;
    protected Activity activity;

    protected void initView() {

    }

    protected void initListener() {

    }

    protected void loadData() {

    }

    protected void findViews() {

    }

    protected void initData() {
    }

    protected void getDataFromLastActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and any setContentView in a subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
    }

    protected void attachContext() {

        context = this;
    }
}
