/*
 * Displays one restaurant in a list with a logo, a name, a busy gauge, an info line and a favorite
 * icon, and sends favorite add or remove requests. The busyIndex passed to setData is a display
 * mode, separate from the restaurant's own busy index. Mode 0 shows the gauge and toggles the
 * favorite on click. Mode 1 hides the gauge, shows the info line, asks before toggling and reports
 * success to the RestaurantSelectListener. bindData repaints all views from the stored restaurant,
 * and onFavoriteResult confirms or reverts the favorite change.
 */
package com.dramenex.koc.adapter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.RestaurantSelectListener;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.ActionResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DialogUtil;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.view.NewDrameNexImageView;

import org.slf4j.Logger;

public class RestaurantItemView extends LinearLayout {
    private final Context context;
    /**
     * Indexed by the restaurant's busy index 0..3, so the array needs at least four entries.
     */
    private final String[] busyLabels;
    private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantItemView.class);
    /**
     * root is this view itself, because inflate with a parent returns that parent.
     */
    private final View root;
    private NewDrameNexImageView logoImage;
    private TextView nameText;
    private ImageView favoriteIcon;
    private TextView busyIndexText;
    private TextView infoText;
    private LinearLayout busyStatusLayout;
    private ProgressBar busyProgress;
    private Restaurant restaurant;
    private String imageBasePath;
    private String imageSubPath;
    private BitmapCache location;
    private Dialog dialog;
    private RestaurantSelectListener listener;
    /**
     * The display mode, not the restaurant's busy index. It defaults to 0, and the one-argument
     * setData keeps it unchanged.
     */
    private int busyIndex;
    private final OnClickListener favoriteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Without login nothing else happens, because checkLogin has already opened the login
            // screen.
            if (checkLogin() == false) {
                return;
            }

            // Modes other than 0 and 1 ignore the click after the login check.
            switch (busyIndex) {
                case 0:  //收藏
                    toggleFavorite();
                    break;
                case 1: //点餐，取消提示
                    confirmCancelFavorite();
                    break;

            }

        }
    };
    private final android.content.DialogInterface.OnClickListener positiveListener = new android.content.DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses the stored dialog, if any, before the request is sent.
            if (RestaurantItemView.this.dialog != null) {
                RestaurantItemView.this.dialog.dismiss();
                RestaurantItemView.this.dialog = null;
            }
            toggleFavorite();


        }

    };
    private final android.content.DialogInterface.OnClickListener negativeListener = new android.content.DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (RestaurantItemView.this.dialog != null) {
                RestaurantItemView.this.dialog.dismiss();
                RestaurantItemView.this.dialog = null;
            }

        }

    };

    public RestaurantItemView(Context context) {
        super(context);

        this.context = context;
        // Loaded once per view, and updateBusyIndex indexes into it.
        busyLabels = this.context.getResources().getStringArray(R.array.busy_index);
        root = LayoutInflater.from(context).inflate(R.layout.item_restaturants, this);
        initViews();
    }

    private void initViews() {

        logoImage = (NewDrameNexImageView) root.findViewById(R.id.ImgRestaurantLogo);
        nameText = (TextView) root.findViewById(R.id.TvRestaurantName);
        favoriteIcon = (ImageView) root.findViewById(R.id.ImgRestaurantFavorite);

        busyStatusLayout = (LinearLayout) root.findViewById(R.id.ll_restaurant_busy_status);
        busyIndexText = (TextView) root.findViewById(R.id.TvRestaurantBusyIndex);
        infoText = (TextView) root.findViewById(R.id.TvRestaurantInfos);
        busyProgress = (ProgressBar) root.findViewById(R.id.progressBarRestaurantBusyIndex);
        favoriteIcon.setOnClickListener(favoriteClickListener);
        // The logo size is fixed once here: the screen width by the pixel value of 150 dp.
        int imgHeight = DisplayUtils.dpToPx(context, 150f);
        int width = DisplayUtils.getScreenWidth(context);
        logoImage.setImageSize(width, imgHeight);
        logoImage.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

    }

    private void bindData() {
        logger.debug("Set Restaturant Item View");
        try {

            // An empty logo shows the list's default drawable.
            if (restaurant.getLogo().isEmpty()) {
                logoImage.setDefaultImage(R.drawable.cantload_restaurantlist);
                logger.debug("default Image");
            } else {

                // If the view already holds this logo, it reloads only for status "1" or "4", and
                // any other status keeps the loaded image.
                if (restaurant.getLogo().equals(logoImage.getFileName())) {
                    String status = logoImage.getViewStatus();
                    if (status.equals("1") || status.equals("4")) {
                        AppUtils.setupImageView(context, logoImage, this.imageBasePath, this.imageSubPath,
                                restaurant.getLogo(), null, this.location);
                        logger.debug("Free Image or Load failed");
                    } else {
                        logger.debug("need no load Image");
                    }

                } else {
                    // A different logo releases the old image before the new load.
                    logoImage.release();
                    AppUtils.setupImageView(context, logoImage, this.imageBasePath, this.imageSubPath,
                            restaurant.getLogo(), null, this.location);
                    logger.debug("load image");
                }
            }
            // Runs before the mode check so that mode 1 can hide the gauge that updateBusyIndex
            // may just have shown.
            updateBusyIndex();
            if (busyIndex == 1) {
                busyStatusLayout.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE);
            } else {
                // In mode 0 the info line is hidden, but updateInfo still fills its text.
                infoText.setVisibility(View.GONE);
            }


            nameText.setText(restaurant.getNetworkName());
            if (restaurant.isFavorite()) {
                favoriteIcon.setSelected(true);
            } else {
                favoriteIcon.setSelected(false);
            }

            // Runs after the visibility step, so if no info parts exist it hides infoText even in
            // mode 1.
            updateInfo();

        } catch (Exception e) {
            logger.error("Function setView() Error:" + e.toString());
            e.printStackTrace();
        }
    }

    private void updateBusyIndex() {
        int indexNum = restaurant.getBusyIndex();
        // A busy index of -1 hides the gauge.
        if (indexNum == -1) {
            busyStatusLayout.setVisibility(View.GONE);

        } else {
            if (indexNum == 0) {
                // Each step is a quarter of the bar: 0 gives 25, 1 gives 50, 2 gives 75 and 3
                // gives 100. For example, index 2 shows 75 with busyLabels[2].
                busyProgress.setProgress(25);
                busyIndexText.setText(busyLabels[indexNum]);
            } else if (indexNum == 1) {

                busyProgress.setProgress(50);
                busyIndexText.setText(busyLabels[indexNum]);
            } else if (indexNum == 2) {

                busyProgress.setProgress(75);
                busyIndexText.setText(busyLabels[indexNum]);
            } else if (indexNum == 3) {

                busyProgress.setProgress(100);
                busyIndexText.setText(busyLabels[indexNum]);
            }
            // Values outside -1..3 leave the previous progress and label but still show the
            // layout.
            busyStatusLayout.setVisibility(View.VISIBLE);
        }

    }

    private void clearView() {
        try {
            nameText.setText("");
            logoImage.release();
            // Only the name and logo image are reset, and the next bind sets the favorite state
            // again.
            favoriteIcon.destroyDrawingCache();

        } catch (Exception e) {

            logger.error("Function clear() Error:" + e.toString());
        }

    }

    private void updateInfo() {
        // The separator goes only between non-empty parts. Cuisines "A", no brand and price "P"
        // give "A", the separator, then "P". If all parts are empty, infoText is hidden.
        String seperator = context.getString(R.string.fragment_restaurant_separator_point);

        StringBuilder builder = new StringBuilder();

        String cuisinesNames = AppUtils.joinCategoryNames(context, restaurant.getCuisines(),
                2);
        builder.append(cuisinesNames);

        // The brand is looked up by the restaurant's area id.
        String brandName = AppUtils.getBrandName(AppUtils.getBrandList(context), restaurant.getAreaId());

        if (!TextUtils.isEmpty(brandName)) {

            if (builder.length() > 0) {
                builder.append(seperator);
            }
            builder.append(brandName);

        }

        // The price text comes from the discount option list, keyed by price id.
        String priceRangeName = AppUtils.getOptionValue(AppUtils.getDiscountList(context), restaurant.getPriceId());
        if (!TextUtils.isEmpty(priceRangeName)) {
            if (builder.length() > 0) {
                builder.append(seperator);
            }
            builder.append(priceRangeName);
        }
        if (builder.length() > 0) {

            infoText.setText(builder.toString());

        } else {
            // Nothing here undoes the hiding; only bindData in mode 1 makes infoText visible
            // again.
            infoText.setVisibility(View.GONE);
        }

    }

    private boolean checkLogin() {
        int status = UserSession.getLoginStatus();

        boolean flag = false;
        // Status 0 opens the login screen with mode 2 and returns false, and any other status
        // returns true.
        if (status == 0) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("mModeOnSuccess", 2);

            context.startActivity(intent);
        } else {
            flag = true;
        }
        return flag;

    }

    /**
     * Removal sends "2" and adding sends "1". execute() runs onPreExecute before the flag flips
     * here, so the loading text matches the action. The flag changes before the server replies,
     * and the failure branch in onFavoriteResult flips it back.
     */
    private void toggleFavorite() {
        if (restaurant.isFavorite()) {
            new RestaurantFavoriteTask().execute(UserSession.getToken(context), UserSession.getUserId(context), restaurant.getNetworkId(), "2");
            restaurant.setFavorite(false);
        } else {
            new RestaurantFavoriteTask().execute(UserSession.getToken(context), UserSession.getUserId(context), restaurant.getNetworkId(), "1");
            restaurant.setFavorite(true);
        }

    }

    private void confirmCancelFavorite() {
        // Affirm runs positiveListener, which toggles the favorite. Cancel runs negativeListener,
        // which only dismisses.
        DialogUtil.showAlertDialog(context,R.style.AppTheme, -1, R.string.whether_to_cancel_favorites_restaurant,

                R.string.affirm, R.string.cancel, positiveListener, negativeListener);

    }


    public void clear() {
        clearView();
    }


    /**
     * Keeps the mode, paths and cache from any earlier five-argument call.
     */
    public void setData(Restaurant data) {
        this.restaurant = data;
        bindData();
    }

    /**
     * busyIndex is the display mode, 0 or 1, and the paths and cache are passed to
     * AppUtils.setupImageView.
     */
    public void setData(Restaurant data, String basePath, String subPath,
                        BitmapCache location, int busyIndex) {
        this.restaurant = data;
        this.busyIndex = busyIndex;
        this.imageBasePath = basePath;
        this.imageSubPath = subPath;
        this.location = location;

        bindData();
    }


    public Restaurant getData() {
        return restaurant;
    }

    /**
     * The listener is called only in mode 1 after a successful request, and it may be null.
     */
    public void setInterface(RestaurantSelectListener listener) {
        this.listener = listener;
    }


    private class RestaurantFavoriteTask extends AsyncTask<String, Void, ActionResult> {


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
            if (restaurant.isFavorite()) {
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);

            }

        }

        /**
         * The parameters are, in order, token, user id, network id and a flag of "1" or "2".
         */
        protected ActionResult requestFavorite(String... params) {
            ActionResult result = NetworkRequests.favoriteNetwork(params[0], params[1], params[2], params[3]);
            return result;
        }

        /**
         * In mode 0, status 1 makes the icon match the flag toggleFavorite already flipped and
         * stores the count. In mode 1 it notifies the listener. Status 2 and any other status flip
         * the flag back and show a toast.
         */
        protected void onFavoriteResult(ActionResult result) {
            LoadingUtils.dismiss();
            int status = result.getStatus();
            // The count is read for every status but stored only on a mode-0 success.
            int favoriteCount = result.getFavoriteCount();
            Log.v("RestaturantItemView", "AsynFavoriteNetwork>> ResponseCode=" + status);
            switch (status) {

                case 1:

                    if (busyIndex == 0) {
                        if (restaurant.isFavorite()) {
                            favoriteIcon.setSelected(true);
                        } else {
                            favoriteIcon.setSelected(false);
                        }
                        restaurant.setFavoriteQty(favoriteCount);
                        break;
                    }
                    if (busyIndex == 1) {
                        if (listener != null) {
                            // The restaurant passed on already carries the flag that
                            // toggleFavorite flipped.
                            listener.onRestaurantSelected(restaurant);
                        }
                        break;
                    }
                    // any other mode falls through to the failure message
                case 2:
                default:

                    // Reverses toggleFavorite's early flip. The icon was not changed before the
                    // reply, so it stays as it was.
                    restaurant.setFavorite(!restaurant.isFavorite());
                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;

            }
        }
    }


}
