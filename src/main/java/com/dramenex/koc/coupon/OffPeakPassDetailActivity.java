/*
 * Shows one coupon and its restaurant, loaded from the server by the coupon id that the launching
 * intent carries. onCreate finds the views, then attachContext starts CouponDetailTask. When that
 * task reports status 1, it stores restaurant and coupon and calls initView, which fills each
 * section and starts the banner. Favorite, purchase and map actions run through their own
 * AsyncTasks or the permission flow, all sharing the single dialog field for prompts. A background
 * thread and the handler advance the banner every five seconds through the shared currentPage
 * counter until onDestroy interrupts it.
 */
package com.dramenex.koc.coupon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.RestaurantBannerAdapter;
import com.dramenex.koc.callback.RestaurantHolder;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.activity.CallPhoneDialogFragment;
import com.dramenex.koc.restaurant.activity.RestaurantDetailDataMapActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.NearbyNetwork;
import com.dramenex.koc.utils.api.NetworkDetailResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.koc.utils.notifictionUtils.GcmTokenHelper;
import com.dramenex.koc.widget.MyViewPager;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Its RestaurantHolder methods at the end expose the restaurant field, which stays null until the
 * detail request succeeds.
 */
public class OffPeakPassDetailActivity extends BaseActivity implements RestaurantHolder {

    private final Logger logger = LoggerProvider.getInstance().getLogger(OffPeakPassDetailActivity.class);
    private ImageView backIcon;
    private TextView busyIndexText;
    private TextView buyButton;                     //我要抢購
    private LinearLayout busyIndexLayout;          //忙碌指數layout
    /**
     * Null until CouponDetailTask delivers status 1; reload, purchase and finishWithResult check
     * for that before using it.
     */
    private Coupon coupon;
    /**
     * Favorite state captured by initView before any toggle, compared in finishWithResult to
     * decide whether the caller gets a result.
     */
    private boolean initialFavorite;
    private TextView discountText;                //折扣 9折
    private TextView couponInfoText;
    private TextView useTimeText;
    private Restaurant restaurant;
    private LinearLayout cuisineLayout;
    private LinearLayout priceLayout;
    private TextView priceText;
    private TextView locationText;
    private TextView cuisineText;
    private LinearLayout locationLayout;
    private RestaurantBannerAdapter bannerAdapter;
    private LinearLayout indicatorLayout;
    private NewDrameNexImageView logoImage;
    private ImageView infoIcon;
    /**
     * One dot per album picture, built by setupIndicators; its length is the page count
     * nextBannerPage wraps on, so it must be filled before the banner thread starts.
     */
    private ImageView[] indicatorDots = null;
    /**
     * Page index shared by the banner thread, which advances it, and the UI thread, which sets it
     * on swipe; atomic so both can write it without losing an update.
     */
    private final AtomicInteger currentPage = new AtomicInteger(0);
    private final boolean flagEnabled = true;
    /**
     * Created while the activity is constructed on the main thread, so its messages run there and
     * may touch the pager; msg.what carries the page index to show.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The index was read from currentPage by the banner thread, so a message with 2 shows
            // the third picture.
            bannerPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };
    private LinearLayout phoneLayout;
    private MyViewPager bannerPager;
    private TextView phoneText;
    private TextView nameText;
    private ImageView favoriteIcon;
    /**
     * Single slot for the current prompt; dismiss listeners set it back to null so the next show
     * call can build a new one, while the show methods skip or reuse it when it is already set.
     */
    private Dialog dialog;
    /**
     * Held so a running check can be cancelled before a new one starts.
     */
    private PurchaseCheckTask purchaseTask;
    private FavoriteTask favoriteTask;
    /**
     * Started by setupIndicators and interrupted in onDestroy.
     */
    private Thread bannerThread;
    private LinearLayout hoursLayout;
    private LinearLayout specialtyLayout;
    private LinearLayout otherLayout;
    private TextView hoursText;
    private TextView otherText;
    private TextView specialtyText;

    /**
     * Sends the favorite change only once the coupon has loaded.
     */
    private void reload() {
        if (coupon != null) {
            requestFavoriteState();
        }
    }

    /**
     * Called only from FavoriteTask after a reply of 1, so the local state follows what the server
     * accepted.
     */
    private void toggleFavorite() {
        if (coupon.isFavorite()) {
            coupon.setFavorite(false);

        } else {
            coupon.setFavorite(true);
        }
        updateFavoriteIcon();
    }

    private void updateFavoriteIcon() {
        if (coupon.isFavorite()) {
            favoriteIcon.setSelected(true);
        } else {
            favoriteIcon.setSelected(false);
        }
    }

    /**
     * When NetworkUtil reports type 3 only a toast appears and nothing is sent.
     */
    private void requestFavoriteState() {
        if (NetworkUtil.getNetworkType(context) == 3) {
            ToastUtil.showToast(context, R.string.network_error);

        } else {
            // A running earlier request is cancelled first, so only the newest toggle's reply is
            // handled.
            if (null != favoriteTask &&
                    favoriteTask.getStatus() == AsyncTask.Status.RUNNING) {
                favoriteTask.cancel(true);
                favoriteTask = null;
            }

            String token = UserSession.getToken(context);
            String userId = UserSession.getUserId(context);
            // The flag comes from the current state: "2" when the coupon is already a favorite,
            // "1" otherwise; a non-favorite coupon sends "1", and a reply of 1 then flips it to
            // favorite.
            String operation = coupon.isFavorite() ? "2" : "1";
            favoriteTask = new FavoriteTask();
            favoriteTask.execute(token, userId, coupon.getCouponId(), operation);
        }
    }

    /**
     * Shows whatever dialog is already held again; the network error dialog is built only when the
     * slot is empty.
     */
    private void showNetworkError() {
        if (null == dialog) {
            dialog = DialogUtils.showResDialog(context, R.string.network_error, dismissListener);

        } else {
            dialog.show();
        }
    }

    /**
     * Shown only if no dialog is held; its button closes the screen through closeListener.
     */
    private void showForbidden() {
        if (null == dialog) {
            dialog = DialogUtils.showResDialog(context, R.string.restaurant_forbidden, closeListener);
        }
    }

    /**
     * Checks run in order: network type 3, then login, then a loaded coupon; only when all pass is
     * the purchase check sent with token, user id and coupon id.
     */
    private void purchase() {
        if (NetworkUtil.getNetworkType(context) == 3) {
            ToastUtil.showToast(context, R.string.network_error);

        } else if (isNotLoggedIn()) {
            showLoginHint();

        } else if (coupon != null) {
            if (null != purchaseTask &&
                    purchaseTask.getStatus() == AsyncTask.Status.RUNNING) {
                purchaseTask.cancel(true);
                purchaseTask = null;
            }

            purchaseTask = new PurchaseCheckTask();
            purchaseTask.execute(UserSession.getToken(context),
                    UserSession.getUserId(context),
                    coupon.getCouponId());
        }
    }

    /**
     * Has a side effect: when login status is 0 it shows the login prompt before returning true.
     */
    private boolean isNotLoggedIn() {
        boolean notLoggedIn = false;

        if (UserSession.getLoginStatus() == 0) {
            showLoginPrompt();
            notLoggedIn = true;
        }
        return notLoggedIn;
    }

    private void showLoginPrompt() {
        if (null == dialog) {
            dialog = DialogUtils.showResDialog(context, R.string.you_have_not_login, loginPromptListener);
        }
    }

    /**
     * Builds one dot per picture with the first focused, binds the pictures to the pager and
     * starts the auto-scroll thread; bannerAdapter must already exist, which attachContext
     * ensures.
     */
    private void setupIndicators(ArrayList<Album> restaurantPictureList) {
        indicatorDots = new ImageView[restaurantPictureList.size()];

        //规定放点点布局中的条件
        for (int i = 0; i < restaurantPictureList.size(); i++) {
            ImageView iv = new ImageView(context);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so dots sit 15 px apart whatever the screen density.
            params.setMargins(0, 0, 15, 0);
            iv.setLayoutParams(params);
            indicatorDots[i] = iv;
            if (i == 0) {
                indicatorDots[i].setBackgroundResource(R.drawable.banner_dian_focus);
            } else {
                indicatorDots[i].setBackgroundResource(R.drawable.banner_dian_gray);
            }

            indicatorLayout.addView(indicatorDots[i]);
        }

        bannerAdapter.setBanners(restaurantPictureList);
        bannerPager.setAdapter(bannerAdapter);
        // Swipes go through pageChangeListener, which updates both the dots and currentPage.
        bannerPager.addOnPageChangeListener(pageChangeListener);

        bannerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass posts the current index, then nextBannerPage advances it and sleeps,
                // so page 0 shows at once and each later page five seconds after the one before.
                // The loop ends after onDestroy interrupts, because nextBannerPage restores the
                // interrupt flag when the sleep is cut short.
                while (!Thread.currentThread().isInterrupted()) {
                    handler.sendEmptyMessage(currentPage.get());
                    nextBannerPage();
                }
            }
        });
        bannerThread.start();
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {

            // Storing the selected page lets auto-scroll continue from where the user swiped;
            // swiping to page 2 of 4 makes the next tick move to 3.
            currentPage.getAndSet(arg0);

            // Leaves the selected dot focused and every other dot gray; selecting 1 of 3 gives
            // gray, focus, gray.
            for (int i = 0; i < indicatorDots.length; i++) {
                indicatorDots[arg0]
                        .setBackgroundResource(R.drawable.banner_dian_focus);
                if (arg0 != i) {
                    indicatorDots[i]
                            .setBackgroundResource(R.drawable.banner_dian_gray);
                }
            }
        }

    };

    /**
     * Must run before the detail reply arrives, since initView writes into these views.
     */
    @Override
    protected void findViews() {
        super.findViews();
        backIcon = (ImageView) findViewById(R.id.imgBack_titleDefault);
        nameText = (TextView) findViewById(R.id.TvRestaurantName);
        discountText = (TextView) findViewById(R.id.mTvSellOff);
        favoriteIcon = (ImageView) findViewById(R.id.IvCollection);
        buyButton = (TextView) findViewById(R.id.TvBuyCounpon);
        logoImage = (NewDrameNexImageView) findViewById(R.id.ImgRestaurantLogo);
        bannerPager = (MyViewPager) findViewById(R.id.VpRestaurantDetailDataBanner);
        locationText = (TextView) findViewById(R.id.TvRestaurantDetailDataLocation);
        hoursText = (TextView) findViewById(R.id.TvRestaurantDetailDataHours);
        phoneText = (TextView) findViewById(R.id.TvRestaurantDetailDataPhone);
        cuisineText = (TextView) findViewById(R.id.TvRestaurantDetailDataCusines);
        priceText = (TextView) findViewById(R.id.TvRestaurantDetailDataPrice);
        specialtyText = (TextView) findViewById(R.id.TvRestaurantDetailDataSpecialty);
        busyIndexText = (TextView) findViewById(R.id.TvRestaurantDetailDataBusyIndex);
        otherText = (TextView) findViewById(R.id.TvRestaurantDetailDataOther);
        indicatorLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataIndicator);
        locationLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataLocation);
        cuisineLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataCusines);
        priceLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataPrice);
        specialtyLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataSpecialty);
        otherLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataOther);
        phoneLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataPhone);
        hoursLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataHours);
        busyIndexLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataBusyIndex);
        couponInfoText = (TextView) findViewById(R.id.TvCouponInfo);
        useTimeText = (TextView) findViewById(R.id.TvUseTime);
        infoIcon = (ImageView) findViewById(R.id.IvInfo);
    }

    /**
     * Fills each section from restaurant and coupon; called from CouponDetailTask after both are
     * set. An exception in any step is logged and skips the steps after it.
     */
    @Override
    protected void initView() {
        try {
            logger.debug("set Widget");
            backIcon.setVisibility(View.VISIBLE);

            nameText.setText(restaurant.getNetworkName());
            // Captured before updateFavoriteIcon and any toggle, so finishWithResult compares
            // against the state as loaded.
            initialFavorite = coupon.isFavorite();
            showCouponInfo();
            showUseTime();
            updateFavoriteIcon();
            showLocation();
            showPrice();
            showHours();
            showPhone();
            showCuisine();
            showSpecialty();
            showOther();
            showBusyIndex();
            // May start the banner thread, so it follows the steps that only set text.
            showBanner();
            showDiscount();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Fuction setWidget() Error:" + e.toString());
        }
    }

    /**
     * Attached in init right after the detail request starts, before its reply sets restaurant and
     * coupon.
     */
    @Override
    protected void initListener() {
        super.initListener();

        logger.debug("set widget listener");

        try {
            backIcon.setOnClickListener(backListener);
            buyButton.setOnClickListener(purchaseListener);
            // The favorite icon sends the toggle request; the icon itself changes only after the
            // server reply.
            favoriteIcon.setOnClickListener(reloadListener);
            infoIcon.setOnClickListener(usageDetailListener);
            phoneLayout.setOnClickListener(callListener);
            locationLayout.setOnClickListener(mapListener);

        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    private void showCouponInfo() {
        String discountTitle = AppUtils.formatDiscountTitle(context, coupon.getDiscount());
        couponInfoText.setText(discountTitle);
    }

    private void showUseTime() {
        String usageTime = DateUtils2.formatDate(coupon.getUsageStartTime(),
                coupon.getUsageEndTime());
        useTimeText.setText(usageTime);
    }

    /**
     * Turns the discount string into a whole percent off: "0.9" gives 100 × (1 − 0.9) =
     * 9.999999999999998, rounded half up at two places to 10.00 and cast to 10, then followed by
     * the discount string. The rounding keeps such values from truncating to 9; fractional
     * percents are still cut by the cast, so "0.875" shows 12.
     */
    private void showDiscount() {
        Double percentOff = 100 * (1 - Double.valueOf(coupon.getDiscount()));
        BigDecimal percentOffDecimal = new BigDecimal(percentOff);
        int percent = (int) (percentOffDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)).doubleValue();
        String label = percent + context.getResources().getString(R.string.discount);
        discountText.setText(label);
    }

    /**
     * Like the other row methods below, hides the row when the value is null or empty and
     * otherwise fills and shows it.
     */
    private void showLocation() {
        String area = restaurant.getAddress();
        if (TextUtils.isEmpty(area)) {
            locationLayout.setVisibility(View.GONE);

        } else {
            locationText.setText(area);
            locationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no albums the pager is hidden and the logo view shows the fallback picture instead;
     * otherwise the indicators and auto-scroll start.
     */
    private void showBanner() {
        if ((restaurant.getAlbums() == null || restaurant.getAlbums().isEmpty())) {
            bannerPager.setVisibility(View.GONE);
            showDefaultImage();

        } else {
            setupIndicators(restaurant.getAlbums());
            bannerPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 hides the row; 0 to 3 pick that entry of the busy_index array; any other value shows the
     * row without changing its text.
     */
    private void showBusyIndex() {
        String busyIndexs[] = context.getResources().getStringArray(R.array.busy_index);
        int busysValue = restaurant.getBusyIndex();
        if (busysValue == -1) {
            busyIndexLayout.setVisibility(View.GONE);

        } else {
            if (busysValue == 0) {
                busyIndexText.setText(busyIndexs[busysValue]);

            } else if (busysValue == 1) {
                busyIndexText.setText(busyIndexs[busysValue]);

            } else if (busysValue == 2) {
                busyIndexText.setText(busyIndexs[busysValue]);

            } else if (busysValue == 3) {
                busyIndexText.setText(busyIndexs[busysValue]);

            }
            busyIndexLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showOther() {
        String desc = restaurant.getDesc();
        if (TextUtils.isEmpty(desc)) {
            otherLayout.setVisibility(View.GONE);

        } else {
            otherText.setText(desc);
            otherLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showSpecialty() {
        String specialty = restaurant.getSpecialty();

        if (TextUtils.isEmpty(specialty)) {
            specialtyLayout.setVisibility(View.GONE);
        } else {
            specialtyText.setText(specialty);
            specialtyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty joined name string hides the row.
     */
    private void showCuisine() {
        String cuisinesName = AppUtils.joinCategoryNames(context, restaurant.getCuisines(), -1);
        if (TextUtils.isEmpty(cuisinesName)) {
            cuisineLayout.setVisibility(View.GONE);

        } else {
            cuisineLayout.setVisibility(View.VISIBLE);
            cuisineText.setText(cuisinesName);
        }
    }

    private void showPhone() {
        String phone = restaurant.getPhone();
        if (TextUtils.isEmpty(phone)) {
            phoneLayout.setVisibility(View.GONE);

        } else {
            phoneText.setText(phone);
            phoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both times must format to non-empty text or the row is hidden. Exceptions are logged and
     * leave the row as it was.
     */
    private void showHours() {
        try {
            String start = FormatUtils.formatTime(restaurant.getBusinessTimeStart());
            String end = FormatUtils.formatTime(restaurant.getBusinessTimeEnd());
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
                hoursLayout.setVisibility(View.GONE);
            } else {
                String hours = start + " - " + end;
                hoursText.setText(hours);
                hoursLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
                logger.error("setTvBusinessHours() error >> " + e.toString());
        }
    }

    private void showPrice() {
        String price = restaurant.getPriceDescribe();
        if (TextUtils.isEmpty(price)) {
            priceLayout.setVisibility(View.GONE);
        } else {
            priceText.setText(price);
            priceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the fallback image to the full screen width and 200 dp high, cropped to fill.
     */
    private void showDefaultImage() {
        int height = DisplayUtils.dpToPx(context, 200.0F);
        int width = DisplayUtils.getScreenWidth(context);
        logoImage.setImageSize(width, height);
        logoImage.setDefaultImage(R.drawable.cantload_restaurantlist);
        logoImage.showImage(R.drawable.cantload_restaurantlist);
        logoImage.setVisibility(View.VISIBLE);
        logoImage.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Moves to the next page and wraps past the last one, then blocks the calling thread for 5000
     * ms. With 3 pictures the index runs 0, 1, 2, and 3 becomes 0. An interrupt cuts the wait
     * short and keeps the thread's interrupt flag set.
     */
    private void nextBannerPage() {
        int counter = indicatorDots.length;
        int current;
        do {
            current = currentPage.get();
        } while (!currentPage.compareAndSet(current, (current + 1) % counter));

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Builds the login hint only into an empty dialog slot; its button opens login through
     * loginDialogListener.
     */
    private void showLoginHint() {
        if (null == dialog) {
            dialog = DialogUtils.showTextDialog(context,
                    context.getString(R.string.login_hinit),
                    loginDialogListener);
        }
    }

    /**
     * Passes mModeOnSuccess as 2 to LoginActivity; loginPromptListener passes the same value.
     */
    private void gotoLogin() {
        Intent mIntent = new Intent(context, LoginActivity.class);
        mIntent.putExtra("mModeOnSuccess", 2);
        startActivity(mIntent);
    }

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishWithResult();
        }
    };

    /**
     * Sets RESULT_OK with CouponID and IsFavorite only when the favorite state differs from
     * initialFavorite; otherwise the caller gets the activity's default result.
     */
    private void finishWithResult() {
        if (coupon != null && initialFavorite != coupon.isFavorite()) {
            Intent data = new Intent();
            data.putExtra("CouponID", coupon.getCouponId());
            data.putExtra("IsFavorite", coupon.isFavorite());
            setResult(RESULT_OK, data);
        }

        finish();
    }

    private final View.OnClickListener purchaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            purchase();
        }
    };

    /**
     * Opens login first, then dismisses and clears the slot so later prompts can show.
     */
    private final View.OnClickListener loginDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoLogin();
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * Exceptions from building or showing the call dialog are logged instead of propagating.
     */
    private final View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.debug("mRestaurantDetailDataLocationListener click");
            try {
                callPhone();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("OnClickListener mRestaurantDetailDataLocationListener Error:"
                        + e.toString());
            }
        }
    };
    /**
     * Requires Google Play services as reported by GcmTokenHelper before asking for location
     * permission and opening the map.
     */
    private final View.OnClickListener mapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRestaurantDetailDataLocationListener click");
            try {
                if (new GcmTokenHelper().checkPlayServices(OffPeakPassDetailActivity
                        .this)) {
                    checkLocationPermission();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("OnClickListener mRestaurantDetailDataLocationListener Error:"
                        + e.toString());
            }
        }
    };
    private final View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mbtnViewReLoadErrorRefreshListener click");
            // Gated on checkLoginStatus; no request is sent when it returns false.
            if (AppUtils.checkLoginStatus(OffPeakPassDetailActivity.this)) {
                reload();
            }
        }
    };

    private final View.OnClickListener usageDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.debug(" click use detail icon");
            UsageTermDialogFragment dialog = new UsageTermDialogFragment();
            Bundle args = new Bundle();
            args.putString("flag_usage_term_dialg_coupon_id",
                    coupon.getCouponId());
            dialog.setArguments(args);
            dialog.setCancelable(false);
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(getSupportFragmentManager(),
                    "UsageTimeDialogFragment");
        }
    };
    /**
     * Closes and clears the slot, leaving the screen open.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };
    /**
     * Also closes the screen; used by the forbidden dialog.
     */
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }

            finish();
        }
    };

    /**
     * Starts login only when a dialog was held, after clearing the slot.
     */
    private final View.OnClickListener loginPromptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;

                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("mModeOnSuccess", 2);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Request code 100 is the one checkLocationPermission uses; a grant opens the map, and a
     * refusal or empty result shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    openMap();
                } else {
                    // permission denied
                    ToastUtil.showToast(context, R.string.locate_permission_denied);
                }

                break;
            }
        }
    }

    /**
     * From Android 6.0 location must be granted at runtime, so a missing grant triggers the
     * request and the answer arrives in onRequestPermissionsResult; older versions and existing
     * grants go straight to openMap.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perReadExStorage = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (perReadExStorage != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);

            } else {
                openMap();
            }

        } else {
            openMap();
        }
    }

    /**
     * Opens the map screen only when both coordinates are non-empty; they are parsed as doubles,
     * so each must be a numeric string.
     */
    private void openMap() {
        //開啟map

            String strRestaurantItemLat = restaurant.getLatitude();
            String strRestaurantItemLng = restaurant.getLongitude();
            if (!TextUtils.isEmpty(strRestaurantItemLat) &&
                    !TextUtils.isEmpty(strRestaurantItemLng)) {

                Intent intent = new Intent(activity, RestaurantDetailDataMapActivity.class);
                intent.putExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LATITUDE",
                        Double.parseDouble(strRestaurantItemLat));
                intent.putExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LONGITUDE",
                        Double.parseDouble(strRestaurantItemLng));
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }

    }

    /**
     * The number comes from the phone row's displayed text, trimmed, rather than from restaurant
     * directly.
     */
    private void callPhone() {
        // 撥打Dialog
        CallPhoneDialogFragment dialog = new CallPhoneDialogFragment();
        dialog.setCancelable(false);
        dialog.setPhoneNumber(phoneText.getText().toString().trim());
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(getSupportFragmentManager(),
                CallPhoneDialogFragment.TAG);
    }

    //內部類別

    private class CouponDetailTask extends
            AsyncTask<String, Void, NetworkDetailResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.loading);

        }

        /**
         * params[0] is the token and params[1] the coupon id, as attachContext passes them; the
         * user id is read from the session here. Any exception yields null, which onPostExecute
         * treats as a network error.
         */
        @Override
        protected NetworkDetailResult doInBackground(String... params) {

            NetworkDetailResult result = null;

            try {
                Log.d("LimitTimeCouponActivity", "AnsyGetCouponListByNetworkId>>>");
                publishProgress();
                result = NetworkRequests.getNetworkListByCouponId(params[0],
                        params[1],
                        UserSession.getUserId(context));
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        /**
         * Loading is dismissed on every path. Status 1 stores network and coupon and runs
         * initView; 0 and 2 show the network error, 3 the forbidden dialog that closes the screen,
         * and any other status does nothing.
         */
        @Override
        protected void onPostExecute(NetworkDetailResult result) {
            super.onPostExecute(result);
            if (result == null) {
                LoadingUtils.dismiss();
                showNetworkError();
                return;
            }
            int responseCode = result.getStatus();
            Log.v("LimitTimeCouponActivity", "ResponseCode=" + responseCode);

            LoadingUtils.dismiss();

            switch (responseCode) {
                case 0:
                    showNetworkError();
                    break;
                case 1:
                    Log.v("LimitTimeCouponActivity", "result=" + result.getNetwork().toString());
                    restaurant = result.getNetwork();
                    coupon = result.getCoupon();
                    initView();
                    break;
                case 2:
                    showNetworkError();
                    break;
                case 3:
                    showForbidden();
                    break;
            }
        }
    }

    /**
     * Asks the server about buying this coupon with token, user id and coupon id; a reply of 1 is
     * forwarded to BuyOffPeakPassActivity under request code 30002, which onActivityResult
     * handles.
     */
    private class PurchaseCheckTask extends
            AsyncTask<String, Void, NearbyNetwork> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.loading);

        }

        @Override
        protected NearbyNetwork doInBackground(String... params) {

            NearbyNetwork result = null;

            try {
                Log.d("RestaurantActivity", "AnsyGetCouponListByNetworkId>>>");
                publishProgress();
                result = CouponApi.getPurchaseDetailOfCoupon(params[0],
                        params[1],
                        params[2]);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        @Override
        protected void onPostExecute(NearbyNetwork result) {
            super.onPostExecute(result);

            // Dismissed before any other check, on every path.
            LoadingUtils.dismiss();

            if (!isCancelled()) {
                if (result == null) {
                    showNetworkError();
                    return;
                }
                // The reply's id field serves as the response code.
                int responseCode = result.getId();
                Log.v("CouponT0DetailsActivity", "ResponseCode=" + responseCode);

                // Only 1 opens the buy screen. 2 shows the network error, and other codes are
                // ignored.
                switch (responseCode) {
                    case 2:
                        showNetworkError();
                        break;
                    case 1:
                        Log.v("CouponT0DetailsActivity", "result=" + result.toString());
                        Intent intent = new Intent(OffPeakPassDetailActivity.this, BuyOffPeakPassActivity.class);
                        intent.putExtra("ClsCoupon", coupon);

                        intent.putExtra("ClsRestaurant", restaurant);
                        intent.putExtra("PurchaseDetailOfCoupon", result);
                        startActivityForResult(intent, 30002);
                        break;
                }
            }
        }
    }

    /**
     * Sends the favorite change; params are token, user id, coupon id and the operation flag from
     * requestFavoriteState.
     */
    private class FavoriteTask extends
            AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The message depends on the state before the change, since coupon is toggled only
            // after a successful reply.
            if (coupon.isFavorite()) {
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return CouponApi.favoriteCoupon(params[0], params[1],
                    params[2], params[3]);
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            LoadingUtils.dismiss();
            // 1 flips the local state and icon, 2 shows a failure toast, and other codes leave
            // everything as is.
            switch (responseCode) {
                case 1:
                    toggleFavorite();
                    break;
                case 2:
                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;
            }
        }
    }

    /**
     * 30002 returns from the purchase screen; when it carries IsFavorite the local state and icon
     * follow it. Separately, result 1012 with BuySuccessfullyDialog is passed up unchanged and
     * this screen closes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 30002 && data != null && data.hasExtra("IsFavorite")) {
            boolean c =
                    data.getBooleanExtra("IsFavorite", false);
            coupon.setFavorite(c);
            updateFavoriteIcon();
        }

        if (resultCode == 1012
                && data != null &&
                data.hasExtra("BuySuccessfullyDialog")) {
            setResult(1012, data);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_limit_time_coupon);
        //初始化VIEW
        init();
    }

    /**
     * findViews runs first so initView has views to fill when the detail reply arrives;
     * attachContext creates the banner adapter and starts that request, and listeners come last.
     */
    private void init() {
        findViews();
        attachContext();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the banner loop once its current sleep is cut short.
        if (bannerThread != null) {
            bannerThread.interrupt();
        }
        // Drops page messages already posted, so none reach the pager after destruction.
        handler.removeCallbacksAndMessages(null);
        // Releases each banner page image and the adapter's loader. logoImage is released
        // unconditionally, so findViews must have found it.
        if (bannerPager != null) {
            int num = bannerPager.getChildCount();
            for (int i = 0; i < num; i++) {
                View iv = bannerPager.getChildAt(i);
                if (iv != null && iv instanceof NewDrameNexImageView) {
                    ((NewDrameNexImageView) iv).release();
                }
            }
        }
        if (bannerAdapter != null) {
            bannerAdapter.releaseImageLoader();
        }
        logoImage.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishWithResult so the favorite change is reported as with
        // the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Without an intent nothing is loaded and no banner adapter exists. The adapter is created
     * before the task starts so setupIndicators finds it when the reply arrives.
     */
    @Override
    protected void attachContext() {
        super.attachContext();
        Intent mIntent = getIntent();
        if (mIntent != null) {
            String couponId = mIntent.getStringExtra("CouponID");
            bannerAdapter = new RestaurantBannerAdapter(activity, context);
            CouponDetailTask task = new CouponDetailTask();
            task.execute(UserSession.getToken(context), couponId);
        }
    }

    /**
     * Null until the detail request succeeds; setRestaurant replaces it without refreshing the
     * views.
     */
    @Override
    public Restaurant getRestaurant() {
        return restaurant;
    }

    @Override
    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }
}
