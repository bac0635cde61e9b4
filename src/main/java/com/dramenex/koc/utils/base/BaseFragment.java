/*
 * Base fragment that keeps a reference to its host activity from onCreate on, and hides
 * loadingProgressBar, if a subclass assigned one, whenever the view is destroyed so it is not left
 * showing. The other protected methods are empty hooks with no default work.
 */
package com.dramenex.koc.utils.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class BaseFragment extends Fragment {
    protected Context context;
    protected Activity activity;
    protected LinearLayout loadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment is attached before onCreate, so getActivity returns the host here; neither
        // field is cleared later in this class.
        activity = getActivity();
        context = activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("onDestroyView()", "super.onDestroyView()");
        // Stays null unless a subclass assigns it, hence the check.
        if (loadingProgressBar != null) {
            Log.i("onDestroyView()", "mLLLayoutLoadingProgressBar.setVisibility(View.GONE)");
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    protected void initView() {

    }

    protected void initData() {

    }

    protected void initListener() {

    }

    protected void loadData() {

    }
    protected void releaseResources() {

    }

    protected void setWidget() {
    }

    protected void findViews() {
    }

    protected void setListeners() {
    }

    protected void initText() {
    }

    protected void notifyHost() {
    }

    protected void setWidgetListener() {
    }

    protected void onFragmentShown() {
    }

    protected void initViews() {
    }

    protected void bindListeners() {
    }
}
