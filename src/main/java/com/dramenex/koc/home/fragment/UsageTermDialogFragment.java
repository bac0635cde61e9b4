/*
 * Shows the usage terms of one coupon in a dialog. onCreateView stores the context, binds the
 * views, reads the coupon and network ids from the arguments and starts a UsageTermLoadTask behind
 * a loading layout. The task's result either fills the content text or shows the "no content"
 * text. Without a connection a no-network dialog is shown instead, and onResume fixes the window
 * width and blocks dismissal by touching outside.
 */
package com.dramenex.koc.home.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.PaymentResult;
import com.dramenex.lib.util.NetworkUtil;

public class UsageTermDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView before any view setup, because the title, the network check and the
     * task's token lookup all read it.
     */
    private Context context;
    private TextView titleText;
    private TextView contentText;
    private TextView noneContentText;
    private Button closeButton;
    private LinearLayout loadingLayout;
    private String couponId;
    private String networkId;
    private UsageTermLoadTask loadTask;
    /**
     * Kept so the no-network dialog is shown only once at a time; dialogDismissListener clears it
     * so a later failure can show it again.
     */
    private Dialog networkDialog;

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog dialog = getDialog();
            dialog.dismiss();
        }
    };

    private final View.OnClickListener dialogDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (networkDialog != null) {
                networkDialog.dismiss();
                networkDialog = null;
            }
        }
    };

    /**
     * Loads the terms in the background with the stored ids and the session token, then updates
     * the views on the UI thread.
     */
    private class UsageTermLoadTask extends AsyncTask<String, Integer, PaymentResult> {

        @Override
        protected PaymentResult doInBackground(String... params) {
            return CouponApi.getUsageTerms(couponId, networkId, UserSession.getToken(context));
        }

        @Override
        protected void onPostExecute(PaymentResult result) {
            handleResult(result);
        }

        protected void handleResult(PaymentResult result) {
            if (isCancelled()) {
                return;
            }

            // Status and message are only logged here; the switch below chooses what is shown.
            int status = result.getStatus();
            Log.v("UsageTermDialogFragment", "" + status);
            loadingLayout.setVisibility(View.GONE);

            Log.e("UsageTermDialogFragment", "usageTerms:" + result.getMessage());

            switch (status) {
                case 1:
                    // Status 1 with a non-empty message shows the message as the terms; an empty
                    // message counts as no terms.
                    if (!TextUtils.isEmpty(result.getMessage())) {
                        noneContentText.setVisibility(View.GONE);
                        contentText.setText(result.getMessage());
                    } else {
                        noneContentText.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    noneContentText.setVisibility(View.VISIBLE);
                    break;
                // Any other status only hides the loading layout, leaving the content blank.
                default:
                    break;
            }
        }
    }

    /**
     * Bundle keys are case-sensitive, so each must match exactly the key the caller used; a
     * missing key leaves that id null. The loading layout is shown before the fetch starts.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            couponId = args.getString("flag_usage_term_dialg_coupon_id");
            networkId = args.getString("FLAG_USAGE_TERM_DIALG_NETWORK_ID");
        }
        loadingLayout.setVisibility(View.VISIBLE);
        fetchUsageTerm();
    }

    private void setupViews(View view) {
        bindViews(view);

        loadArguments();

        showTitle();

        bindCloseClick();
    }

    private void fetchUsageTerm() {
        // Network type 3 is the case treated as no connection; the loading layout is hidden so it
        // does not spin forever.
        if (NetworkUtil.getNetworkType(context) == 3) {
            showNoNetworkDialog();
            loadingLayout.setVisibility(View.GONE);
            return;
        }

        // A previous task is cancelled so only the newest request updates the views.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new UsageTermLoadTask();
        // execute() uses AsyncTask's default executor, which runs tasks one at a time.
        loadTask.execute();
    }

    private void bindViews(View view) {
        contentText = (TextView) view.findViewById(R.id.txtContent_fragmentDialogUsageTime);
        titleText = (TextView) view.findViewById(R.id.tvTitle_titleDefault);
        closeButton = (Button) view.findViewById(R.id.btClose_fragmentDialogUsageTime);
        loadingLayout = (LinearLayout) view.findViewById(R.id.include);
        noneContentText = (TextView) view.findViewById(R.id.mTvNoneContent);

    }

    private void showTitle() {
        titleText.setText(context.getString(R.string.regulation_guide));
    }

    private void bindCloseClick() {
        closeButton.setOnClickListener(closeClickListener);
    }

    private void showNoNetworkDialog() {
        if (networkDialog == null) {
            networkDialog = DialogUtils.showResDialog(context, R.string.no_network_link, dialogDismissListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.myDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_dialog_usage_time, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled so a late result cannot reach views that no longer exist.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog can only be closed by the close button or back, not by tapping outside.
        getDialog().setCanceledOnTouchOutside(false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                ViewGroup.LayoutParams params = window.getAttributes();

                WindowManager wm = (WindowManager) window.getWindowManager();//取得WindowManager
                DisplayMetrics outMetrics = new DisplayMetrics();//建立DisplayMetrics物件
                wm.getDefaultDisplay().getMetrics(outMetrics);//取得螢幕相關參數，記錄到DisplayMetrics物件中

                // One tenth of the screen width is removed, so the dialog takes 90%: on a 1080 px
                // wide screen px is 108 and the width becomes 972.
                int px = (int) (outMetrics.widthPixels * 0.1f);

                params.width = outMetrics.widthPixels - px;
                window.setAttributes((WindowManager.LayoutParams) params);
            }
        }
    }
}
