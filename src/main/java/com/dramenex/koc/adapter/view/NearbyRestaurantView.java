/*
 * Renders one nearby-restaurant row and lets the user toggle it as a favorite. setRestaurant or
 * setRestaurantWithOptions stores a Restaurant and calls renderItem. renderItem sets the favorite
 * icon state, the name, a distance in metres or kilometres, and the logo. Tapping the icon does
 * one of three things: sends a logged-out user to LoginActivity, shows a network dialog, or runs
 * FavoriteTask. FavoriteTask sends the request off the main thread and, on success, flips the
 * stored flag and the icon and updates the favorite count. showNetworkError and the dismiss
 * listener share loadingDialog, so only one dialog exists at a time.
 */
package com.dramenex.koc.adapter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.ActionResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import org.slf4j.Logger;

public class NearbyRestaurantView extends RelativeLayout {
    private final Logger logger = LoggerProvider.getInstance().getLogger(NearbyRestaurantView.class);

    private final Context context;
    private Restaurant data;
    private NewDrameNexImageView pictureView;
    private ImageView favoriteIcon;
    private TextView nameView;
    private TextView distanceView;
    private String imageHost;
    private String imagePath;
    private BitmapCache imageOptions;
    /**
     * Non-null only while the network dialog is open; the dismiss listener resets it to null so a
     * later error can show a new dialog.
     */
    private Dialog loadingDialog;

    public NearbyRestaurantView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.item_home_nearby_restaurant, this);
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        pictureView = (NewDrameNexImageView) findViewById(R.id.imgPic_itemHomeNearbyRestaurant);
        favoriteIcon = (ImageView) findViewById(R.id.imgLike_itemHomeNearbyRestaurant);
        nameView = (TextView) findViewById(R.id.tvRestaurantName_itemHomeNearbyRestaurant);
        distanceView = (TextView) findViewById(R.id.tvDistance_itemHomeNearbyRestaurant);
    }

    private void bindListeners() {
        favoriteIcon.setOnClickListener(favoriteClickListener);
    }

    private void renderItem() {
        logger.debug("Set NearbyedRestaurant Item View");
        try {
            // 喜爱
            if (data.isFavorite()) {
                // 喜爱
                favoriteIcon.setSelected(true);
            } else {
                // 未喜爱
                favoriteIcon.setSelected(false);
            }
            // 网络名称
            nameView.setText(data.getNetworkName());
            //距离
            int distance = data.getDistance();
            String distanceString;
            // At 1000 or more, the distance is shown in kilometres: 1530 becomes 1530 / 1000.0 =
            // 1.53, which is formatted and put into the km template. Below 1000, the integer
            // metres go into the m template unchanged, e.g. 850.
            if (distance >= 1000) {
                // The 1000.0 forces floating-point division; integer division would turn 1530 into
                // 1 and lose the fraction.
                String formattedValue = FormatUtils.formatDecimal(distance / 1000.0, "");
                distanceString = String.format(context.getString(R.string.restaurant_distance_km),
                        formattedValue);
            } else {
                distanceString = String.format(context.getString(R.string.restaurant_distance_m), "" + distance);
            }
            distanceView.setText(distanceString);

            // 小字
            buildAddressLine();

            // 图片
            if (data.getLogo().isEmpty()) {
                // With no logo, the size from buildImageSize(context, 0, 0) and the restaurant
                // placeholder are applied on every render, without checking the current default
                // image.
                Quota quota = AppUtils.buildImageSize(context, 0, 0);
                pictureView.setImageSize(quota.getUsed(), quota.getTotal());
                pictureView.setDefaultImage(R.drawable.cantload_restaurant);
                logger.debug("defaultImage");
                pictureView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // A logo already bound is reloaded only when the view status is "1" or "4"; any
                // other status keeps the shown image. A different logo name always triggers a
                // load.
                if (data.getLogo().equals(pictureView.getFileName())) {
                    String viewStatus = pictureView.getViewStatus();
                    boolean needReload = viewStatus.equals("1") || viewStatus.equals("4");
                    if (needReload) {
                        AppUtils.setupImageView(context, pictureView, imageHost, imagePath,
                                data.getLogo(), null, imageOptions);
                        logger.debug("Free Image or Load failed");
                    } else {
                        logger.debug("need no load Image");
                    }
                } else {
                    AppUtils.setupImageView(context, pictureView, imageHost, imagePath,
                            data.getLogo(), null, imageOptions);
                    logger.debug("load image");
                }
                // Set after the load decision here and after the placeholder above, so both
                // branches end up center-cropped.
                pictureView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (Exception e) {
            logger.error("Function setView() Error:" + e.toString());
        }

    }

    private void buildAddressLine() {
        String punctuation = context.getString(R.string.fragment_restaurant_separator_point);
        StringBuilder sb = new StringBuilder();
        //菜系
        sb.append(AppUtils.joinCategoryNames(context, data.getCuisines(), 2));

        String brandString = AppUtils.getBrandName(AppUtils.getBrandList(context),
                data.getAreaId());
        if (!TextUtils.isEmpty(brandString)) {
            if (sb.length() > 0) {
                sb.append(punctuation);
            }
            sb.append(brandString);
        }
        String discountString = AppUtils.getOptionValue(AppUtils.getDiscountList(context),
                data.getPriceId());
        if (!TextUtils.isEmpty(discountString)) {
            if (sb.length() > 0) {
                sb.append(punctuation);
            }
            sb.append(discountString);
        }
    }

    /**
     * Creates a dialog only when none is held, so repeated taps while it is open do not stack
     * dialogs.
     */
    private void showNetworkError() {
        if (null == loadingDialog) {
            loadingDialog = DialogUtils.showResDialog(context,
                    R.string.insure_your_network_have_open, dismissListener);
        }
    }

    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the reference after dismissing lets showNetworkError create a fresh dialog
            // next time.
            if (null != loadingDialog) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    };

    /**
     * Only the name, the picture and the icon bitmap are reset; the distance text and the icon's
     * selected state remain until the next render.
     */
    private void clearViews() {
        try {
            nameView.setText("");
            pictureView.release();
            favoriteIcon.setImageBitmap(null);
        } catch (Exception e) {
            logger.error("Function clear() Error:" + e.toString());
        }
    }


    public void clear() {
        clearViews();
    }

    public void setRestaurant(Restaurant pData) {
        this.data = pData;
        renderItem();
    }

    public void setRestaurantWithOptions(Restaurant pData, String pImageHost,
                                         String pImagePath, BitmapCache pConfig) {
        this.data = pData;
        this.imageHost = pImageHost;
        this.imagePath = pImagePath;
        this.imageOptions = pConfig;
        renderItem();
    }

    public Restaurant getData() {
        return data;
    }

    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("click collect icon ");
            // 未登录
            if (UserSession.getLoginStatus() == 0) {
                // Login status 0 opens LoginActivity with mModeOnSuccess set to 2 and returns
                // before any request is built.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("mModeOnSuccess", 2);
                context.startActivity(intent);
                return;
            }
            // 获取参数
            String token = UserSession.getToken(context);
            String userId = UserSession.getUserId(context);
            // 1:添加 ， 2:删除
            String status = data.isFavorite() ? "2" : "1";
            // 无网络提示
            if (NetworkUtil.getNetworkType(context) == 3) {
                // When getNetworkType returns 3, the dialog is shown instead of starting the task.
                showNetworkError();
            } else {
                // The argument order must match doInBackground's indexes: token, user id, network
                // id, then the status chosen above.
                new FavoriteTask().execute(token, userId, data.getNetworkId(), status);
            }
        }

    };

    /**
     * doInBackground runs on a worker thread. onPreExecute and onPostExecute run on the main
     * thread, which is why only those two touch the views and the restaurant.
     */
    private class FavoriteTask extends AsyncTask<String, Integer, ActionResult> {
        @Override
        protected ActionResult doInBackground(String... params) {
            return NetworkRequests.favoriteNetwork(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 取消收藏
            if (data.isFavorite()) {
                // The loading message is picked from the flag before the request, so it describes
                // the change being requested.
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);
            }
        }

        @Override
        protected void onPostExecute(ActionResult result) {
            // The loader is dismissed before the status is checked, so it closes whatever status
            // comes back.
            LoadingUtils.dismiss();
            int status = result.getStatus();
            logger.debug("AsynFavoriteNetWork>>" + status);
            // Status 1 inverts the current local flag and icon and takes the new count from the
            // result. Status 2 shows a failure toast. Any other status changes nothing beyond
            // closing the loader.
            switch (status) {
                case 1:
                    // 收藏已变更
                    if (data.isFavorite()) {
                        // 已收藏
                        favoriteIcon.setSelected(false);
                        // 修改成未收藏
                        data.setFavorite(false);
                    } else {
                        // 未收藏
                        favoriteIcon.setSelected(true);
                        // 修改成已收藏
                        data.setFavorite(true);
                    }
                    // 修改收藏次数
                    int qty = result.getFavoriteCount();
                    data.setFavoriteQty(qty);
                    break;
                case 2:
                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;
            }
        }
    }

}
