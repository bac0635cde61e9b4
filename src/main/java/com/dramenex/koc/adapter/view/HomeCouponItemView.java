/*
 * Renders one coupon as a home-list row showing its discount, minimum consumption and usage
 * period, and lets the user add it to or remove it from favorites. The adapter fills the row
 * through bind or bindWithOptions and blanks it with clear. A tap on the collect icon goes through
 * a login check in mode 0, or a confirmation alert in mode 2, before a FavoriteTask sends the
 * request. The local favorite flag and icon change only after the server answers 1. The info icon
 * forwards the coupon to the CouponActionListener.
 */
package com.dramenex.koc.adapter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DialogUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class HomeCouponItemView extends RelativeLayout implements ListItemView{

    private static final String TAG = HomeCouponItemView.class.getName();
    private final Logger logger = LoggerProvider.getInstance().getLogger(HomeCouponItemView.class);

    // 0: the collect icon toggles the favorite. 2: the collect icon asks before cancelling the favorite.
    private int mode = 0;
    private final Context context;
    private Coupon couponInfo;
    private TextView nameText;
    private TextView infoText, eatPointsText, sellOffText;
    private ImageView infoIcon, collectIcon;
    private BitmapCache loadOption;
    private NewDrameNexImageView imageView;
    private String imageFolder, imageSubFolder;
    private TextView useTimeText;
    /**
     * Holds the open login prompt. showLoginDialog does nothing while it is non-null, and the
     * listeners that close it set it back to null.
     */
    private Dialog loginDialog;
    private CouponActionListener callback;
    private final OnClickListener collectClickListener = new OnClickListener() {
        public void onClick(View v) {
            logger.debug("click collect icon");
            if (mode == 0) {
                // checkLoggedIn returns true when it had to show the login prompt, so only a
                // logged-in user's tap sends the request. Mode 2 skips this check.
                if(!checkLoggedIn()){
                    requestFavorite();
                }
            } else if (mode == 2) {
                showCancelDialog();
            }
        }
    };
    private final OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (loginDialog != null) {
                loginDialog.dismiss();
                loginDialog = null;
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("mModeOnSuccess", 2);
                context.startActivity(intent);
            }
        }
    };
    private final OnClickListener detailClickListener = new OnClickListener() {
        public void onClick(View v) {
            logger.debug(" click use detail icon");
            if(callback!=null) {
                callback.onCouponClick(couponInfo);
            }else {
                logger.error(" couponsItemViewCallBack is null");
            }
        }
    };
    /**
     * Confirm button of the cancel-favorite alert. That alert is not kept in loginDialog, so this
     * only closes a login prompt that is still open before sending the request.
     */
    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (loginDialog != null) {
                loginDialog.dismiss();
                loginDialog = null;
            }

            requestFavorite();
        }
    };
    private final DialogInterface.OnClickListener cancelListener =new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (loginDialog != null) {
                loginDialog.dismiss();
                loginDialog = null;
            }
        }
    };

    public HomeCouponItemView(Context context) {
        super(context);
        Context activity=context;
        LayoutInflater.from(activity).inflate(R.layout.item_home_coupon,this);
        this.context = context;
        initViews();
        bindListeners();
    }

    private void initViews() {
        imageView = (NewDrameNexImageView) findViewById(R.id.imgPic_itemHomeHotDeals);
        sellOffText = (TextView) findViewById(R.id.mTvSellOff);
        nameText = (TextView) findViewById(R.id.mTvName);

        infoText = (TextView) findViewById(R.id.mTvInformation);
        eatPointsText = (TextView) findViewById(R.id.mTvEatPoints);

        collectIcon = (ImageView) findViewById(R.id.mIvCollection);
        infoIcon = (ImageView) findViewById(R.id.mIvInfo);
        useTimeText = (TextView)findViewById(R.id.mTvUseTime);
        // This row shows the usage-time line, which CouponItemView leaves untouched although it
        // inflates the same layout.
        useTimeText.setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        collectIcon.setOnClickListener(collectClickListener);
        infoIcon.setOnClickListener(detailClickListener);
    }

    private void renderCoupon() {
        logger.debug("Set Coupons Item View");
        // Exceptions in the steps below are logged and swallowed, so texts set before the failing
        // step are updated and later ones keep the recycled row's old content.
        try {
            Double discount = couponInfo.getDiscount();
            // The info line is a discount title built from the discount and getDianName, not the
            // cost text that CouponItemView shows here.
            String infoTxt = AppUtils.formatDiscountTitle(context, discount, couponInfo.getDianName());
            infoText.setText(infoTxt);

            String nameTxt = couponInfo.getDianName();
            nameText.setText(nameTxt);

            // For discount 0.7 this is 0.30000000000000004 * 100 = 30.000000000000004. HALF_UP
            // rounding to two decimals gives 30.00, and the int cast then shows 30; any remaining
            // fraction is truncated.
            double sellOff = (1 - discount) * 100;
            String sellTxt = (int) new BigDecimal(sellOff).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + context.getResources().getString(R.string.discount);
            sellOffText.setText(sellTxt);

            updateCollectState();
            String startTxt = context.getString(R.string.item_coupon_start);
            // The third line shows the minimum consumption, passed through
            // FormatUtils.formatThousands and followed by the start label, where CouponItemView
            // shows points.
            String minTxt = FormatUtils.formatThousands(couponInfo.getMinConsumption()) + " " + startTxt;
            eatPointsText.setText(minTxt);

            String headTxt = context.getString(R.string.fragment_buy_use_time_point);
            // The usage-period prefix resource followed by whatever DateUtils2.formatDate builds
            // from the start and end times.
            String endTxt = DateUtils2.formatDate(couponInfo.getUsageStartTime(),couponInfo.getUsageEndTime());
            String useTimeTxt = headTxt+endTxt;
            useTimeText.setText(useTimeTxt);

            if(couponInfo.getPhoto().isEmpty()){
                // Skips the reset when the fallback drawable is already set, so a recycled row
                // without a photo is not reconfigured on every bind.
                if (imageView.getDefaultImage() != R.drawable.cantload_coupon) {
                    Quota size = AppUtils.buildImageSize(context, 0, 0);
                    imageView.setImageSize(size.getUsed(), size.getTotal());
                    imageView.setDefaultImage(R.drawable.cantload_coupon);
                    imageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }else{
                // The recycled image view may already hold this file. It is reloaded only when its
                // status is "1" or "4"; otherwise the current image stays.
                if (couponInfo.getPhoto().equals(imageView.getFileName())) {
                    if(imageView.getViewStatus().equals("1") || imageView.getViewStatus().equals("4")) {
                        AppUtils.setupImageView(context, imageView,
                                imageFolder, imageSubFolder, couponInfo.getPhoto(), null, loadOption);
                        logger.debug("Free Image or Load failed");
                    }
                } else {
                    // The previous coupon's image is released before the new file is loaded into
                    // the same view.
                    imageView.release();
                    AppUtils.setupImageView(context, imageView,
                            imageFolder, imageSubFolder, couponInfo.getPhoto(), null, loadOption);
                }
                imageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (Exception e) {
            logger.error("Function setView() Error:"+e.toString());
        }
    }

    private void updateCollectState() {
        if (couponInfo.isFavorite()){
            collectIcon.setSelected(true);
        }
        else{
            collectIcon.setSelected(false);
        }
    }

    private void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = DialogUtils.showResDialog(context, R.string.you_have_not_login, loginClickListener);
        }
    }

    /**
     * Returns true, after showing the not-logged-in prompt, when login status is 0.
     */
    private boolean checkLoggedIn(){
        boolean flag = false;
        if (UserSession.getLoginStatus() == 0) {
            showLoginDialog();
            flag = true;
        }
        return flag;

    }

    /**
     * Sends the request without any network check. The operation follows the current flag, and the
     * flag changes only when FavoriteTask reports success.
     */
    private void requestFavorite(){

        String token = UserSession.getToken(context);
        String accountId = UserSession.getUserId(context);
        // 1:立即收藏, 2:取消收藏
        String optionType;
        if (!couponInfo.isFavorite()) {
            optionType = "1";
        } else {
            optionType = "2";
        }
        AsyncTask<String, Void, Integer> AsynFavoriteCoupon = new FavoriteTask();
        // Argument order must match what FavoriteTask.requestFavorite reads by position: token,
        // account id, coupon id, operation.
        AsynFavoriteCoupon.execute(token, accountId, couponInfo.getCouponId(), optionType);
    }

    private void showCancelDialog() {
        DialogUtil.showAlertDialog(context,
                R.style.AppTheme, -1, R.string.whether_to_cancel_favorites_coupon, R.string.affirm, R.string.cancel, confirmListener, cancelListener);
    }

    /**
     * Runs only on server result 1. Mode 0 flips the flag and refreshes the icon. Mode 2 marks the
     * coupon not favorite and passes it to onCouponAction, which needs the callback set by
     * bindWithOptions.
     */
    private void toggleFavorite(){
        if(mode == 0) {
            if(couponInfo.isFavorite()) {
                couponInfo.setFavorite(false);
            }else {
                couponInfo.setFavorite(true);
            }
            updateCollectState();
        } else if (mode == 2) {
            couponInfo.setFavorite(false);
            callback.onCouponAction(couponInfo);
        }
    }
    /**
     * Besides blanking the texts and releasing the image, this removes the collect icon's bitmap.
     * The coupon and options stay stored.
     */
    private void clearViews() {
        try{
            nameText.setText("");
            infoText.setText("");
            eatPointsText.setText("");
            sellOffText.setText("");
            imageView.release();
            collectIcon.setImageBitmap(null);
            infoIcon.destroyDrawingCache();
        }catch (Exception e){
            logger.error("Function clear() Error:"+e.toString());
        }
    }

    @Override
    public void clear() {
        clearViews();
    }

    @Override
    public void bind(Coupon data) {
        // Keeps the folders, cache, listener and mode from the last bindWithOptions call, or mode
        // 0 if there was none.
        this.couponInfo = data;
        renderCoupon();
    }

    @Override
    public void bindWithOptions(Coupon data, String imageFolder, String imageSubFolder, BitmapCache loadOption, CouponActionListener callback, int mode) {
        // There is no full-price option here; everything else is stored before rendering.
        this.couponInfo = data;
        this.imageFolder = imageFolder;
        this.imageSubFolder = imageSubFolder;
        this.loadOption = loadOption;
        this.callback = callback;
        this.mode = mode;
        renderCoupon();
    }

    @Override
    public Coupon getData() {
        return this.couponInfo;
    }

    /**
     * One favorite change. The loading indicator opens and closes on the main thread, and the
     * CouponApi call runs in the background.
     */
    private class FavoriteTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            return requestFavorite(params);
        }


        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading text reflects the operation about to be sent, read from the same flag
            // that requestFavorite used.
            if (HomeCouponItemView.this.couponInfo.isFavorite()) {
                LoadingUtils.show(HomeCouponItemView.this.context, R.string.is_favorites_cancel_now);
            } else
                LoadingUtils.show(HomeCouponItemView.this.context, R.string.is_favorites_now);
        }

        private Integer requestFavorite(String... params) {
            return CouponApi.favoriteCoupon(params[0], params[1], params[2], params[3]);
        }

        private void onResult(Integer result) {
            LoadingUtils.dismiss();
            Log.v(TAG, "AsynFavoriteCoupon>>" + result);
            // Result 1 applies the change, and 2 shows a failure toast. Other values only close
            // the loading indicator.
            switch (result) {
                case 1:
                    toggleFavorite();
                    break;
                case 2:
                    ToastUtil.showToast(HomeCouponItemView.this.context, R.string.favorites_fail);
                    break;

                default:
                    break;
            }
        }

    }
}
