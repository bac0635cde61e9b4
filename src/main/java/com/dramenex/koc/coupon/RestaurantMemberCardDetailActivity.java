/*
 * Shows one restaurant member-card coupon. Its name, discount, cost and eat points come from the
 * Coupon itself, and LoadDetailTask then fetches the merchant, its photo albums and its branch
 * list to fill the banner and the location list. The coupon arrives either as a Parcelable extra
 * or, when only an id is given, through CouponLoadTask. Both paths run fillCouponData,
 * bindClickListeners and loadMerchantData in that order. Buying and favouriting run as AsyncTasks
 * after a network check and a login check, and every pop-up goes through the single dialog field.
 * A background thread rotates the banner every three seconds through the main-thread handler until
 * onDestroy clears running, and on leaving, a changed favourite state is returned to the caller.
 */
package com.dramenex.koc.coupon;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.RestaurantBannerAdapter;
import com.dramenex.koc.adapter.RestaurantLocationAdapter;
import com.dramenex.koc.callback.LocationListener2;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Merchant;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.activity.RestaurantDetailDataMapActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.NearbyNetwork;
import com.dramenex.koc.utils.api.NetworkDetailResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.api.StoreAndNetworkResult;
import com.dramenex.koc.widget.MyViewPager;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class RestaurantMemberCardDetailActivity extends FragmentActivity implements LocationListener2 {

    private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantMemberCardDetailActivity.class);

    /**
     * Set to this in onCreate, so every use of it here is the activity itself.
     */
    private Context context;
    private Coupon coupon;
    private Merchant merchant;
    private ProgressDialog progressDialog;
    /**
     * The one pop-up currently open. The show methods that check it refuse to open a second one,
     * and each dismiss listener sets it back to null so the next dialog can show.
     */
    private Dialog dialog;
    /**
     * Favourite state when the coupon was first shown; finishWithResult compares it with the
     * current state to decide whether to report a change.
     */
    private boolean wasFavorite;

    private MyViewPager bannerPager;
    private LinearLayout indicatorLayout;
    /**
     * One dot per banner album. It stays null until setupBanner runs, which happens only when the
     * merchant has at least one album.
     */
    private ImageView[] indicators = null;
    private RestaurantBannerAdapter bannerAdapter;
    /**
     * Banner page index shared by two threads. The rotation thread advances it and the page
     * listener sets it on a swipe, so automatic rotation continues from the page the user chose.
     */
    private final AtomicInteger currentPage = new AtomicInteger(0);
    /**
     * The rotation loop in setupBanner runs while this is true; after onDestroy sets it false, the
     * thread leaves the loop once its current three-second sleep ends.
     */
    private boolean running = true;

    private ListView listView;
    /**
     * Coordinates given to onLocation and later handed to the map screen.
     */
    private double latitude;
    private double longitude;
    /**
     * Passed to RestaurantLocationAdapter as its LocationListener2, which is this activity's
     * onLocation.
     */
    private final LocationListener2 listener = this;
    private ScrollView scrollView;

    /**
     * Created on the main thread while the activity is built, so handleMessage runs on the main
     * looper; msg.what carries the page index sent by the rotation thread.
     */
    private final Handler handler = new Handler() {//為了主线程UI改变ViewPager装载的view
        @Override
        public void handleMessage(Message msg) {
            bannerPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };

    /**
     * Used by the forbidden dialog, so dismissing that dialog also closes this screen.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            finish();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Records the page so rotation resumes from it, then marks the dot at position as
            // focused and every other dot grey.
            currentPage.getAndSet(position);//設置當前的值

            for (int i = 0; i < indicators.length; i++) {
                indicators[position].setBackgroundResource(R.drawable.banner_dian_focus);
                if (position != i) {
                    indicators[i].setBackgroundResource(R.drawable.banner_dian_gray);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private TextView tvInformation;
    private TextView tvDayEp;
    private TextView tvSellOffSecond;
    private TextView tvSellOff;
    private TextView tvName;
    private TextView tvContent;
    private TextView tvCost;
    private TextView tvLocation;

    private ImageView ivCollection;
    private ImageView ivInfo;
    private ImageView ivBack;
    private ImageView ivCantLoad;

    private Button btnBuy;

    private final View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A network type of 3 stops the purchase with an error dialog. Otherwise a true result
            // from checkLoginState (login status 0) leads to the login prompt. Only a logged-in
            // user starts BuyCouponTask, with token, user id and coupon id in the order requestBuy
            // reads them by index.
            if (NetworkUtil.getNetworkType(context) == 3) {
                showErrorDialog(context.getString(R.string.insure_your_network_have_open));
            } else if (checkLoginState()) {
                showLoginHint();
            } else {
                new BuyCouponTask().execute(
                        UserSession.getToken(context),
                        UserSession.getUserId(context),
                        coupon.getCouponId());
            }
        }
    };

    /**
     * The title-bar back arrow behaves like the back key: both go through finishWithResult.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishWithResult();
        }
    };

    private final View.OnClickListener usageTermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UsageTermDialogFragment usageTermDialogFragment = new UsageTermDialogFragment();
            Bundle bundle = new Bundle();
            // The dialog fragment reads the coupon's store id under this key.
            bundle.putString("FLAG_USAGE_TERM_DIALG_NETWORK_ID", coupon.getStoreId());
            usageTermDialogFragment.setArguments(bundle);
            usageTermDialogFragment.setCancelable(false);
            usageTermDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            usageTermDialogFragment.show(getSupportFragmentManager(), "UsageTimeDialogFragment");
        }
    };

    private final View.OnClickListener collectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same network check as buying. Favouriting proceeds only when
            // checkLoginState returns false; when it returns true, that method has already shown
            // its own login dialog.
            if (NetworkUtil.getNetworkType(context) == 3) {
                showNoNetworkDialog();
            } else if (!checkLoginState()) {
                toggleFavorite();
            }
        }
    };

    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final View.OnClickListener loginDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToLogin();

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final View.OnClickListener loginAfterDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // LoginActivity opens only if the dialog was still open, and it receives
            // mModeOnSuccess 2, the same value goToLogin sends.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
                Intent loginIntent = new Intent(context, LoginActivity.class);
                loginIntent.putExtra("mModeOnSuccess", 2);
                context.startActivity(loginIntent);
            }
        }
    };

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            // Sends the favourite request again, with the cancel flag taken from the current
            // state.
            toggleFavorite();
        }
    };

    private final View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * Reports only a real change. If the user favourites and then unfavourites, the states match
     * and no result is set, so the caller gets the activity's default result; when they differ,
     * the caller gets RESULT_OK with CouponID and IsFavorite.
     */
    private void finishWithResult() {
        if (coupon != null && wasFavorite != coupon.isFavorite()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("CouponID", coupon.getCouponId());
            resultIntent.putExtra("IsFavorite", coupon.isFavorite());
            setResult(RESULT_OK, resultIntent);
        }

        finish();
    }

    /**
     * Gives the ListView a fixed height covering all its rows, so it lays out at full length
     * inside scrollView. Each row is measured from a fresh inflation of the location item layout,
     * and the dividers between rows are added: three rows of 120 px with a 2 px divider give 360 +
     * 2 × 2 = 364 px. Only called with a non-empty adapter.
     */
    private void adjustListHeight(Adapter listAdapter) {
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = LayoutInflater.from(context).inflate(R.layout.itemview_store_location, null);
            //计算子项View 的宽高
            listItem.measure(0, 0);
            //计算所有子项的高度和
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);

        listView.setLayoutParams(params);
    }

    /**
     * Confirming or cancelling this dialog only closes it.
     */
    private void showErrorDialog(String errorMessage) {
        // Unlike the show methods that check dialog first, this replaces whatever dialog the field
        // held.
        dialog = DialogUtils.showTextDialogWithCancel(
                context,
                errorMessage,
                dismissDialogListener,
                dismissDialogListener);
    }

    /**
     * Asks the server whether the coupon can be bought, then routes the returned status id either
     * to the purchase screen or to a message.
     */
    private class BuyCouponTask extends AsyncTask<String, Void, NearbyNetwork> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.fragment_ewallet_loading_data);
        }

        protected NearbyNetwork requestBuy(String... args) {
            // Arguments arrive in the order token, user id, coupon id, as buyClickListener passes
            // them.
            return CouponApi.getPurchaseDetailOfCoupon(args[0], args[1], args[2]);
        }

        protected void onBuyResult(NearbyNetwork result) {
            LoadingUtils.dismiss();
            if (isCancelled()) return;

            // Status 1 opens the purchase screen and 2 shows the no-network message. Statuses 3
            // and 4 pick their message by coupon type, with type "2" getting the T1 wording and
            // every other type the T0 wording. Any other id is only logged.
            switch (result.getId()) {
                case 1:
                    Intent intent = new Intent();
                    intent.putExtra("ClsMerchant", merchant);
                    intent.putExtra("ClsCoupon", coupon);
                    // The eat-points value for the purchase screen is read from the result's
                    // longitude field.
                    intent.putExtra("EatPoints", result.getLongitude());
                    intent.setClass(context, BuyRestaurantMemberCardActivity.class);
                    // onActivityResult matches request code 30000 to pick up a favourite change
                    // made on the purchase screen.
                    startActivityForResult(intent, 30000);
                    break;
                case 2:
                    dialog = DialogUtils.showResDialog(
                            context,
                            R.string.no_network,
                            dismissDialogListener);
                    break;
                case 3:
                    if (coupon.getCouponType().equals("2")) {
                        dialog = DialogUtils.showResDialog(
                                context,
                                R.string.fragment_buy_T1_time_out,
                                dismissDialogListener);
                    } else {
                        dialog = DialogUtils.showResDialog(
                                context,
                                R.string.fragment_buy_T0_time_out,
                                dismissDialogListener);
                    }
                    break;
                case 4:
                    if (coupon.getCouponType().equals("2")) {
                        dialog = DialogUtils.showResDialog(
                                context,
                                R.string.fragment_buy_T1_Have_not_sold_out,
                                dismissDialogListener);
                    } else {
                        dialog = DialogUtils.showResDialog(
                                context,
                                R.string.fragment_buy_T0_Have_not_sold_out,
                                dismissDialogListener);
                    }
                    break;
                default:
                    logger.error("coupontype is error");
                    break;
            }
        }

        @Override
        protected NearbyNetwork doInBackground(String... strings) {
            return requestBuy(strings);
        }

        @Override
        protected void onPostExecute(NearbyNetwork result) {
            onBuyResult(result);
        }
    }

    private void loadMerchantData() {
        new LoadDetailTask().execute();
    }

    /**
     * Fetches the merchant and its branch list for the coupon and fills the lower part of the
     * screen.
     */
    private class LoadDetailTask extends AsyncTask<String, Void, StoreAndNetworkResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancellable, so the back key cannot dismiss it while the merchant data loads.
            progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
            progressDialog.setCancelable(false);
        }

        protected StoreAndNetworkResult requestDetail(String... args) {
            return NetworkRequests.getStoreAndNetworkListByCouponId(
                    UserSession.getToken(context),
                    coupon.getCouponId(),
                    UserSession.getUserId(context));
        }

        protected void onDetailResult(StoreAndNetworkResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (isCancelled()) return;

            // Status 1 fills the screen, 2 shows the no-network dialog and 3 the forbidden dialog;
            // any other status leaves the screen as fillCouponData left it.
            switch (result.getStatus()) {
                case 1:

                    // Kept for BuyCouponTask, which passes it on to the purchase screen.
                    merchant = result.getStore();//保存商家信息

                    if (TextUtils.isEmpty(merchant.getDesc())) {
                        tvContent.setVisibility(View.GONE);
                    } else {
                        tvContent.setText(merchant.getDesc());
                    }

                    if (merchant.getAlbums() != null
                            && merchant.getAlbums().size() > 0) {
                        setupBanner(merchant.getAlbums());
                    } else {
                        bannerPager.setVisibility(View.GONE);
                        //顯示‘圖片暫時未可用’
                        ivCantLoad.setVisibility(View.VISIBLE);
                    }

                    // A null branch list leaves the location title visible, while an empty one
                    // hides it.
                    if (result.getNetworks() != null) {
                        List<Restaurant> networks = result.getNetworks();
                        if (networks.size() > 0) {
                            RestaurantLocationAdapter locationAdapter = new RestaurantLocationAdapter(
                                    context,
                                    networks,
                                    listener,
                                    getSupportFragmentManager());//初始化locationAdapter
                            listView.setAdapter(locationAdapter);
                            adjustListHeight(locationAdapter);
                        } else {
                            tvLocation.setVisibility(View.GONE);
                        }
                    }

                    //強制顯示頭部
                    scrollView.smoothScrollTo(0, 0);

                    break;

                case 2:
                    showNoNetworkDialog();
                    break;

                case 3:
                    showForbiddenDialog();
                    break;
            }
        }

        @Override
        protected StoreAndNetworkResult doInBackground(String... strings) {
            return requestDetail(strings);
        }

        @Override
        protected void onPostExecute(StoreAndNetworkResult result) {
            onDetailResult(result);
        }
    }

    private void bindViews() {
        tvInformation = (TextView) findViewById(R.id.mTvInformation);
        tvDayEp = (TextView) findViewById(R.id.mTvDayEp);
        tvSellOffSecond = (TextView) findViewById(R.id.mTvSellOff2);
        bannerPager = (MyViewPager) findViewById(R.id.VpRestaurantDetailDataBanner);
        tvSellOff = (TextView) findViewById(R.id.mTvSellOff);
        tvName = (TextView) findViewById(R.id.mTvName);
        tvContent = (TextView) findViewById(R.id.mTvContent);
        listView = (ListView) findViewById(R.id.mListView);
        tvCost = (TextView) findViewById(R.id.mTvCost);
        indicatorLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataIndicator);
        ivCantLoad = (ImageView) findViewById(R.id.mIvCantLoad);
        btnBuy = (Button) findViewById(R.id.mBtnBuy);
        tvLocation = (TextView) findViewById(R.id.mTvRestaurantLocation);
        ivBack = (ImageView) findViewById(R.id.imgBack_titleDefault);
        ivInfo = (ImageView) findViewById(R.id.mIvInfo);
        ivCollection = (ImageView) findViewById(R.id.mIvCollection);
        scrollView = (ScrollView) findViewById(R.id.ScrollViewContent);
    }

    /**
     * Fills the top of the screen from the coupon alone, so it can run before the merchant data
     * arrives.
     */
    private void fillCouponData() {
        //餐廳名字
        tvName.setText(coupon.getDianName());

        //折扣
        Double discount = coupon.getDiscount();
        // Turns the discount factor into a whole percentage off. For example, discount 0.7 gives
        // 100 × 0.3, about 30.000000000000004, which rounds to 30.00 and is cast to 30, then shown
        // followed by the off_ text.
        Double percentOff = Double.valueOf(100 * (1 - discount));
        BigDecimal percentOffDecimal = new BigDecimal(percentOff.doubleValue());
        int percent = (int) percentOffDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        String sellOff = percent + getString(R.string.off_);

        tvSellOff.setText(sellOff);

        // Strikes through the original cost, which sits beside the discounted figures.
        tvCost.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//设置中划线
        String information = AppUtils.formatCouponLabel(context,
                coupon.getCost(),
                coupon.getDianName(),
                coupon.getDiscount(),
                coupon.getCouponType());
        tvInformation.setText(information);

        //eatpoints-计算:cost*disCount
        int eatPoints = (int) new BigDecimal(coupon.getCost() * discount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // eatPoints rounds cost × discount to two places, then truncates toward zero: cost 99 and
        // discount 0.7 give about 69.3, shown as 69.
        String dayEp = coupon.getExpireDay() + getString(R.string.day_ep) + eatPoints + " ";

        tvDayEp.setText(dayEp);
        //cost
        String cost = coupon.getCost() + "";
        // The cost is shown as the dollar string followed by the plain string form of the number.
        tvCost.setText(getString(R.string.dollar) + cost);
        tvSellOffSecond.setText("  " + percent + getString(R.string.off_));

        //收藏
        ivCollection.setSelected(coupon.isFavorite());
    }

    /**
     * Bound only once a coupon exists, since each of these listeners reads coupon when clicked.
     */
    private void bindClickListeners() {
        btnBuy.setOnClickListener(buyClickListener);
        ivBack.setOnClickListener(backClickListener);
        ivInfo.setOnClickListener(usageTermClickListener);
        ivCollection.setOnClickListener(collectClickListener);
    }

    /**
     * From Android 6.0, fine location must be granted at run time; request code 100 is answered in
     * onRequestPermissionsResult, which opens the map on success. Older versions open the map at
     * once.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                int REQ_LOCATION = 100;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION);
            } else {
                openMerchantMap();
            }
        } else {
            openMerchantMap();
        }
    }

    /**
     * Shows the coordinates last given to onLocation, sliding the map in from the bottom.
     */
    private void openMerchantMap() {
        Intent mapIntent = new Intent(context, RestaurantDetailDataMapActivity.class);
        mapIntent.putExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LATITUDE", latitude);
        mapIntent.putExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LONGITUDE", longitude);
        context.startActivity(mapIntent);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    /**
     * Dismissing this dialog finishes the activity through closeClickListener.
     */
    private void showForbiddenDialog() {
        if (dialog != null) return;
        dialog = DialogUtils.showResDialog(
                context,
                R.string.restaurant_forbidden,
                closeClickListener);
    }

    /**
     * Sends a favourite or unfavourite request and flips the local state only when the server
     * answers 1.
     */
    private class FavoriteTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading message matches the direction of the request: cancelling when already a
            // favourite, adding otherwise.
            if (coupon.isFavorite()) {
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);
            }
        }

        protected Integer requestFavorite(String... args) {
            // Arguments are token, user id, coupon id and the flag from toggleFavorite: "2" to
            // cancel, "1" to add.
            return CouponApi.favoriteCoupon(args[0], args[1], args[2], args[3]);
        }

        protected void onFavoriteResult(Integer result) {
            LoadingUtils.dismiss();

            // Status 2 shows a failure toast. Any status other than 1 or 2 just closes the loading
            // view and changes nothing.
            switch (result) {
                case 1:
                    //收藏
                    onFavoriteChanged();
                    break;
                case 2:
                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            return requestFavorite(strings);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFavoriteResult(result);
        }
    }

    /**
     * Runs on the rotation thread. It moves to the next page, wrapping past the last dot, then
     * waits three seconds before the loop sends the next page. With 3 dots, page 2 becomes 3,
     * which is past index 2, so 3 is subtracted to give 0.
     */
    private void advanceBanner() {
        currentPage.incrementAndGet();//加1

        int length = indicators.length;
        if (currentPage.get() > length - 1) {
            currentPage.getAndAdd(-length);
        }

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one dot per album with the first one focused, hands the albums to the pager, then
     * starts the rotation thread. Only called with a non-empty list, so the wrap in advanceBanner
     * works with a positive length.
     */
    private void setupBanner(ArrayList<Album> dishItems) {
        //將點加入到ViewGroup中
        indicators = new ImageView[dishItems.size()];

        for (int i = 0; i < dishItems.size(); i++) {
            //indicators
            ImageView imageView = new ImageView(context);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 20, 30, 30);
            imageView.setLayoutParams(lp);
            indicators[i] = imageView;

            if (i == 0) {
                indicators[i].setBackgroundResource(R.drawable.banner_dian_focus);
            } else {
                indicators[i].setBackgroundResource(R.drawable.banner_dian_gray);
            }
            indicatorLayout.addView(indicators[i]);
        }

        bannerAdapter = new RestaurantBannerAdapter(this, context);
        bannerAdapter.setBanners(dishItems);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.addOnPageChangeListener(pageChangeListener);

        //开启线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass shows the current page first, then advances and sleeps, so the first
                // album is shown at once and each next one three seconds later.
                while (running) {
                    handler.sendEmptyMessage(currentPage.get());
                    advanceBanner();
                }
            }
        }).start();
    }

    /**
     * Returns true when the login status is 0, and in that case has already shown the login
     * dialog, so callers treat true as "not logged in".
     */
    private boolean checkLoginState() {
        boolean login = UserSession.getLoginStatus() == 0;
        if (login) {
            showLoginDialog();
        }
        return login;
    }

    /**
     * Its button dismisses the dialog and then opens LoginActivity; it does nothing if another
     * dialog is already open.
     */
    private void showLoginDialog() {
        if (dialog != null) return;
        dialog = DialogUtils.showResDialog(
                context,
                R.string.you_have_not_login,
                loginAfterDialogListener);
    }

    /**
     * A text prompt whose button opens login through goToLogin; it also returns at once if another
     * dialog is open.
     */
    private void showLoginHint() {
        if (dialog != null) return;
        dialog = DialogUtils.showTextDialog(
                context,
                context.getString(R.string.login_hinit),
                loginDialogListener);
    }

    private void goToLogin() {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("mModeOnSuccess", 2);
        startActivity(loginIntent);
    }

    /**
     * The cancel flag comes from the state before the request; the state itself flips only when
     * FavoriteTask gets status 1.
     */
    private void toggleFavorite() {
        String token = UserSession.getToken(context);
        String userId = UserSession.getUserId(context);
        String cancel = coupon.isFavorite() ? "2" : "1";
        new FavoriteTask().execute(token, userId, coupon.getCouponId(), cancel);
    }

    private void onFavoriteChanged() {
        coupon.setFavorite(!coupon.isFavorite());
        refreshFavoriteIcon();
    }

    private void refreshFavoriteIcon() {
        if (coupon.isFavorite()) {
            ivCollection.setSelected(true);
        } else {
            ivCollection.setSelected(false);
        }
    }

    private void showNoNetworkDialog() {
        if (dialog != null) return;
        dialog = DialogUtils.showResDialog(
                context,
                R.string.no_network_link,
                dismissClickListener);
    }

    /**
     * Stores the position before the permission check, because the map may open later from
     * onRequestPermissionsResult and read these fields then.
     */
    @Override
    public void onLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        checkLocationPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is the result from the purchase screen started with 30000. Its IsFavorite extra
        // replaces the local state, so a favourite change made there is also reported when this
        // screen closes.
        if (requestCode == 30000) {
            if (data != null
                    && data.hasExtra("IsFavorite")) {
                boolean collect = data.getBooleanExtra("IsFavorite", false);
                coupon.setFavorite(collect);
                refreshFavoriteIcon();
            }
        }

        //buy activity return;
        if (resultCode == 1012
                && data != null
                && data.hasExtra("BuySuccessfullyDialog")) {
            // A successful purchase passes the same intent straight on to the caller and closes
            // this screen; this check runs for any request code.
            setResult(1012, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView for the no-title feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_restaurant_member_card_detail);
        context = this;

        if (getIntent() != null) {
            coupon = getIntent().getParcelableExtra("ClsCoupon");
        }

        // Views are bound before any data is filled, since both start paths write to them.
        bindViews();

        // If neither a coupon nor an id is given, the views stay empty and no click listener is
        // bound.
        if (coupon != null) {

            wasFavorite = coupon.isFavorite();

            fillCouponData();
            bindClickListeners();
            loadMerchantData();
        } else if (getIntent() != null && getIntent().hasExtra("CouponID")) {
            // A push message names the coupon by id only, so it is loaded first.
            new CouponLoadTask().execute(getIntent().getStringExtra("CouponID"));
        }
    }

    /**
     * Loads the coupon by id as OffPeakPassDetailActivity does, then fills the screen as onCreate
     * does for a coupon passed in.
     */
    private class CouponLoadTask extends AsyncTask<String, Void, NetworkDetailResult> {

        @Override
        protected NetworkDetailResult doInBackground(String... args) {
            return NetworkRequests.getNetworkListByCouponId(UserSession.getToken(context), args[0],
                    UserSession.getUserId(context));
        }

        @Override
        protected void onPostExecute(NetworkDetailResult result) {
            // Status 1 follows the same order as onCreate and 3 shows the forbidden dialog; any
            // other status is treated as a network failure.
            if (result.getStatus() == 1) {
                coupon = result.getCoupon();
                wasFavorite = coupon.isFavorite();
                fillCouponData();
                bindClickListeners();
                loadMerchantData();
            } else if (result.getStatus() == 3) {
                showForbiddenDialog();
            } else {
                showNoNetworkDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ivCantLoad.destroyDrawingCache();
        bannerPager.destroyDrawingCache();
        // Stops the rotation loop, after which the image views still held by the pager and the
        // adapter's image loader are released.
        running = false;
        if (bannerPager != null) {
            int count = bannerPager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = bannerPager.getChildAt(i);
                if (child != null && child instanceof NewDrameNexImageView) {
                    ((NewDrameNexImageView) child).release();
                }
            }

        }
        if (bannerAdapter != null) {
            bannerAdapter.releaseImageLoader();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishWithResult, and returning true stops the default
        // handling from finishing without a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // Opens the map only when the single requested permission was granted; otherwise a
                // toast reports the denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMerchantMap();
                } else {
                    ToastUtil.showToast(context, R.string.locate_permission_denied);
                }
            default:
                break;
        }
    }
}
