/*
 * Displays a recommended restaurant tile with a picture, a name and a favorite heart, and lets a
 * logged-in user toggle the favorite. setData stores the restaurant, and optionally image paths
 * and a bitmap cache, and refreshView paints the views from it. A heart click does one of three
 * things: it sends the user to login, shows a single no-network dialog, or starts
 * RecommendFavoriteTask. That task shows a loading message and sends the favorite request off the
 * main thread. On success it flips the restaurant's flag, the heart state and the count. The task
 * changes the shared restaurant object in place.
 */
package com.dramenex.koc.adapter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

public class RecommendRestaurantView extends RelativeLayout {

    private final Logger logger = LoggerProvider.getInstance().getLogger(RecommendRestaurantView.class);
    private final Context context;
    private NewDrameNexImageView picture;
    private ImageView likeIcon;
    private TextView nameText;
    private Restaurant restaurant;

    private String imageBasePath;
    private String imageSubPath;
    /**
     * Passed to AppUtils.setupImageView together with the two path fields.
     */
    private BitmapCache location;

    /**
     * Held so that only one no-network dialog shows at a time, and cleared by dismissListener.
     */
    private Dialog networkDialog;


    private final OnClickListener dismissListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nulling the field lets showNetworkDialog create a fresh dialog on the next offline
            // click.
            if (networkDialog != null) {
                networkDialog.dismiss();
                networkDialog = null;
            }
        }
    };

    private final OnClickListener favoriteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("click collect icon ");
            int status = UserSession.getLoginStatus();
            // Status 0 opens the login screen with mode 2, and no request is sent.
            if (status == 0) {
                Intent intent = new Intent(context, LoginActivity.class);

                intent.putExtra("mModeOnSuccess", 2);
                context.startActivity(intent);
                return;
            }
            String userToken = UserSession.getToken(context);
            String userId = UserSession.getUserId(context);
            // The fourth request parameter is "2" to remove an existing favorite and "1" to add
            // one.
            String Flag = (restaurant.isFavorite()) ? "2" : "1";
            // network type 3 means no connection is available
            if (NetworkUtil.getNetworkType(context) == 3) {
                showNetworkDialog();
            } else {
                // The parameter order is token, user id, network id, flag, and requestFavorite
                // reads them by index in that order.
                new RecommendFavoriteTask().execute(userToken, userId,
                        restaurant.getNetworkId(), Flag);
            }
        }
    };
    public RecommendRestaurantView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.item_home_recommend_restaurant, this);
        initViews();
        // Listeners are bound after initViews because they need likeIcon.
        bindListeners();

    }

    private void initViews() {
        picture = (NewDrameNexImageView) findViewById(R.id.imgPic_itemHomeRecommendRestaurant);
        likeIcon = (ImageView) findViewById(R.id.imgLike_itemHomeRecommendRestaurant);
        nameText = (TextView) findViewById(R.id.tvRestaurantName_itemHomeRecommendRestaurant);
    }

    private void bindListeners() {
        likeIcon.setOnClickListener(favoriteClickListener);
    }


    private void refreshView() {
        logger.debug("Set RecommendedRestaurant Item View");
        try {

            // The selected state drives the heart drawable and mirrors the restaurant's current
            // flag.
            if (restaurant.isFavorite()) {
                likeIcon.setSelected(true);
            } else {
                likeIcon.setSelected(false);
            }
            nameText.setText(restaurant.getNetworkName());
            // An empty logo gets the default image, sized from the used and total values of
            // AppUtils.buildImageSize.
            if (restaurant.getLogo().isEmpty()) {

                Quota quota = AppUtils.buildImageSize(context, 0, 0);
                picture.setImageSize(quota.getUsed(), quota.getTotal());
                picture.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setDefaultImage(R.drawable.cantload_restaurant);
                logger.debug("defaultImage");
            } else {
                // If the view already holds this logo, it reloads only when its status is "1" or
                // "4", so rebinding the same restaurant keeps an image that is already loaded.
                if (restaurant.getLogo().equals(picture.getFileName())) {
                    String status = picture.getViewStatus();
                    if (status.equals("1") || status.equals("4")) {
                        AppUtils.setupImageView(context, picture, imageBasePath, imageSubPath, restaurant.getLogo(), null, location);
                        logger.debug("Free Image or Load failed");
                    } else {
                        logger.debug("Don't need  load Image");
                    }
                } else {
                    // A different logo is loaded straight away.
                    AppUtils.setupImageView(context, picture, imageBasePath, imageSubPath, restaurant.getLogo(), null, location);

                    logger.debug("load image");
                }
                picture.setImageScaleType(ImageView.ScaleType.CENTER_CROP);


            }
        } catch (Exception e) {
            logger.error("Function setView() Error:" + e.toString());

        }
    }



    private void showNetworkDialog() {
        // Creates the dialog only when none is showing.
        if (networkDialog == null) {
            networkDialog = DialogUtils.showResDialog(context,
                    R.string.insure_your_network_have_open, dismissListener);
        }
    }

    private void clearView() {
        try {

            // Empties the name and releases the picture's image, while the heart keeps its
            // selected state.
            nameText.setText("");
            picture.release();
            likeIcon.setImageBitmap(null);

        } catch (Exception e) {
            logger.error("Function clear() Error:" + e.toString());
        }

    }


    public void clear() {
        clearView();
    }


    /**
     * Keeps the image paths and cache from any earlier four-argument call, and on a new view they
     * are null.
     */
    public void setData(Restaurant data) {
        this.restaurant = data;
        refreshView();
    }

    public void setData(Restaurant data, String basePath, String subPath, BitmapCache location) {
        this.restaurant = data;
        this.imageBasePath = basePath;
        this.imageSubPath = subPath;
        this.location = location;
        refreshView();
    }

    public Restaurant getData() {
        return restaurant;
    }

    private class RecommendFavoriteTask extends AsyncTask<String, Void, ActionResult> {

        @Override
        protected ActionResult doInBackground(String... params) {
            return requestFavorite(params);
        }

        @Override
        protected void onPostExecute(ActionResult result) {
            onFavoriteResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the flag before the request, so the message names the action about to run.
            if (restaurant.isFavorite()) {
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);

            }

        }

        protected ActionResult requestFavorite(String... params) {
            ActionResult result = NetworkRequests.favoriteNetwork(params[0], params[1], params[2], params[3]);
            return result;
        }

        /**
         * Runs on the main thread after the request.
         */
        protected void onFavoriteResult(ActionResult result) {
            LoadingUtils.dismiss();
            // Status 1 is success and status 2 is failure with a toast. Any other status only
            // dismisses the loading message.
            int status = result.getStatus();
            logger.debug("AsynFavoriteNetWork>>" + status);
            switch (status) {
                case 1:
                    // Here the flag flips only after the server confirms success.
                    if (restaurant.isFavorite()) {
                        likeIcon.setSelected(false);
                        restaurant.setFavorite(false);
                    } else {
                        likeIcon.setSelected(true);
                        restaurant.setFavorite(true);
                    }
                    int favoriteCount = result.getFavoriteCount();
                    restaurant.setFavoriteQty(favoriteCount);


                    break;
                case 2:

                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;
            }
        }
    }

}
