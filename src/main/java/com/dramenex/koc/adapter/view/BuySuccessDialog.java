/*
 * Shows a centered, fixed-size confirmation dialog after a coupon purchase, with a message built
 * from the coupon and one clickable text that reports a choice back to the caller. The constructor
 * only stores the coupon and callback. The layout is inflated and bound in onCreate, and size and
 * position are applied in onStart. Clicking the text sends index 0 or 1 to the IndexListener,
 * depending on the coupon type, and then closes the dialog.
 */
package com.dramenex.koc.adapter.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.IndexListener;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.lib.util.DisplayUtils;

public class BuySuccessDialog extends Dialog {

    private final Context context;
    private View contentView;
    private TextView successText;
    private final Coupon couponInfo;
    private final IndexListener resultCallback;
    private TextView gotoWalletText;
    private final View.OnClickListener gotoWalletListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Coupon types "2" and "3" report index 0, and every other type reports 1.
            if(couponInfo.getCouponType().equals("2") || couponInfo.getCouponType().equals("3")){
                resultCallback.onIndex(0);
            }else{
                resultCallback.onIndex(1);
            }
            // Dismissal comes after the callback, so the listener runs while the dialog is still
            // showing.
            BuySuccessDialog.this.dismiss();
        }
    };

    public BuySuccessDialog(Context context, Coupon coupon, IndexListener onResultCallback) {
        super(context);
        this.couponInfo = coupon;
        this.context = context;
        this.resultCallback = onResultCallback;
    }

    private void initViews() {
        successText = (TextView) contentView.findViewById(R.id.mTvSuccessTxt);
        gotoWalletText = (TextView) contentView.findViewById(R.id.mTvGotoEWallet);
    }

    private void bindSuccessText() {
        String couponLabel = AppUtils.formatCouponLabel(context,couponInfo.getCost(),couponInfo.getDianName(),couponInfo.getDiscount(),couponInfo.getCouponType());
        String suffixTxt = context.getString(R.string.buy_successfully);
        // The fixed success string comes first and the formatted coupon label is appended
        // directly, with no separator.
        String successString = suffixTxt + couponLabel;
        successText.setText(successString);
    }

    private void bindListeners() {
        gotoWalletText.setOnClickListener(gotoWalletListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context activity = context;
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_buy_success, null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
        initViews();
        bindSuccessText();
        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both sizes are given in dp and converted to pixels, so the dialog keeps the same
        // physical size at any screen density.
        int dialogWidth = DisplayUtils.dpToPx(context, 300.0F);
        int dialogHeight = DisplayUtils.dpToPx(context, 220.0F);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(dialogWidth, dialogHeight);
            window.setGravity(Gravity.CENTER);
        }
    }
}
