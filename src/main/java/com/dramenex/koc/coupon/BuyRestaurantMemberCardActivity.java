/*
 * Shows one coupon passed in by the launching intent, together with its merchant's banner images,
 * and lets the user pick a quantity, toggle the favorite flag and buy it for eat points. onCreate
 * binds the views, reads the intent extras, fills in the labels and the unit price, then registers
 * the listeners. If no merchant was passed, LoadMerchantTask fetches it before the banners can be
 * shown. A background thread cycles the banner through a main-thread Handler, and three AsyncTasks
 * handle the network calls. A single shared dialog field gates the popups, and finishWithResult or
 * onIndex report back to the caller.
 */
package com.dramenex.koc.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.RestaurantBannerAdapter;
import com.dramenex.koc.adapter.view.BuySuccessDialog;
import com.dramenex.koc.callback.IndexListener;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Merchant;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.BuyResult;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.api.StoreAndNetworkResult;
import com.dramenex.koc.widget.MyViewPager;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BuyRestaurantMemberCardActivity extends FragmentActivity implements IndexListener {

    private Context context;

    private Dialog dialog;
    private ProgressDialog progressDialog;

    private MyViewPager bannerPager;
    private ImageView backButton;
    private ImageView restaurantLogo;
    private LinearLayout indicatorLayout;
    private TextView restaurantName;
    private ImageView infoIcon;
    private ImageView collectionIcon;
    private TextView cardName;
    private TextView expireDays;
    private TextView priceView;
    private TextView costView;
    private TextView sellOffView;
    private EditText amountEdit;
    private TextView eatPointsPriceView;
    private TextView totalEatPointsView;
    private TextView cancelView;
    private TextView buyView;
    private TextView eatPointsView;

    private Coupon coupon;
    private Merchant merchant;
    private Double eatPoints;

    private RestaurantBannerAdapter bannerAdapter;
    private boolean favorite;
    /**
     * Written by both the banner thread (advanceBanner) and the UI thread (onPageSelected), so
     * updates go through atomic operations rather than plain assignment.
     */
    private final AtomicInteger currentBanner = new AtomicInteger(0);
    /**
     * One dot per album, created in showBanners; stays null when no banners are shown. Its length
     * is the modulus for banner cycling.
     */
    private ImageView[] indicators = null;
    /**
     * Read by the banner thread's loop and cleared in onDestroy on the UI thread; volatile makes
     * the cleared value visible to the other thread.
     */
    private volatile boolean bannerRunning = true;
    /**
     * Starts at 1 to match the initial total that showCouponInfo displays; updateEatPointsTotal
     * overwrites it from the amount field, and BuyTask reads it.
     */
    private int buyAmount = 1;
    /**
     * Per-unit price in whole eat points, derived in showCouponInfo from cost times discount and
     * truncated to an int.
     */
    private int eatPointsPrice;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_buy_restaurant_member_card);
        context = this;

        bindViews();
        loadData();
        showCouponInfo();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        restaurantLogo.destroyDrawingCache();
        infoIcon.destroyDrawingCache();
        backButton.destroyDrawingCache();
        collectionIcon.destroyDrawingCache();
        bannerPager.destroyDrawingCache();

        // Clearing the flag ends the banner thread's loop; the thread may still finish its current
        // 3-second sleep before it sees the flag and exits.
        bannerRunning = false;
        if (bannerPager != null) {
            int childCount = bannerPager.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = bannerPager.getChildAt(i);
                if (view != null && view instanceof NewDrameNexImageView) {
                    ((NewDrameNexImageView) view).release();
                }
            }
        }

        if (bannerAdapter != null) {
            bannerAdapter.releaseImageLoader();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void finishWithResult() {
        // favorite is the state captured when the screen opened. A result carrying the coupon id
        // and its new favorite state is set only if that state changed; otherwise finish runs with
        // no result set.
        if (favorite != coupon.isFavorite()) {
            Intent intent = new Intent();
            intent.putExtra("CouponID", coupon.getCouponId());
            intent.putExtra("IsFavorite", coupon.isFavorite());
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Builds one indicator dot per album with the first one highlighted, attaches the adapter, and
     * starts the auto-scroll thread. Both callers pass only a non-empty list, so indicators.length
     * is never zero.
     */
    private void showBanners(ArrayList<Album> albumArr) {

        indicators = new ImageView[albumArr.size()];

        for (int i = 0; i < albumArr.size(); i++) {
            ImageView imageView = new ImageView(context);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: none on the left, 20 on top, 30 on the right and 30 on the
            // bottom.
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
        bannerAdapter.setBanners(albumArr);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.addOnPageChangeListener(pageChangeListener);

        // Cycle through the banners until the activity is destroyed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each pass posts the current index to the UI thread and then advances it and
                // sleeps. With three banners the pager shows 0, 1, 2, 0 and so on, staying on each
                // page about 3 seconds.
                while (bannerRunning) {
                    bannerHandler.sendEmptyMessage(currentBanner.get());
                    advanceBanner();
                }
            }
        }).start();
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Records a swipe by the user so that the auto-scroll continues from the page the user
            // chose.
            currentBanner.getAndSet(position);
            // Highlights the selected dot and grays every other dot.
            for (int i = 0; i < indicators.length; i++) {
                indicators[position].setBackgroundResource(R.drawable.banner_dian_focus);
                if (position != i) {
                    indicators[i].setBackgroundResource(R.drawable.banner_dian_gray);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            finishWithResult();
        }
    };

    /**
     * Parses the trimmed amount text, so it must only be called with non-empty text;
     * buyClickListener makes sure of this by checking isAmountEmpty first.
     */
    private boolean isAmountZero() {
        String amountStr = amountEdit.getText().toString().trim();
        if (Integer.valueOf(amountStr) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAmountEmpty() {
        String amountStr = amountEdit.getText().toString().trim();
        return TextUtils.isEmpty(amountStr);
    }

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            finishWithResult();
        }
    };

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it is
     * tied to that thread's looper. The banner thread's messages are therefore handled here, where
     * changing the pager is allowed.
     */
    private final Handler bannerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The message's what field carries the banner index sent by the thread.
            bannerPager.setCurrentItem(message.what);
            super.handleMessage(message);
        }
    };

    private void bindViews() {
        bannerPager = (MyViewPager) findViewById(R.id.VpRestaurantDetailDataBanner);
        backButton = (ImageView) findViewById(R.id.imgBack_titleDefault);
        restaurantLogo = (ImageView) findViewById(R.id.ImgRestaurantLogo);
        indicatorLayout = (LinearLayout) findViewById(R.id.LLRestaurantDetailDataIndicator);
        restaurantName = (TextView) findViewById(R.id.TvRestaurantName);
        infoIcon = (ImageView) findViewById(R.id.mIvInfo);
        collectionIcon = (ImageView) findViewById(R.id.mIvCollection);
        cardName = (TextView) findViewById(R.id.mTvCardName);
        expireDays = (TextView) findViewById(R.id.mTvExpireDays);
        priceView = (TextView) findViewById(R.id.mTvPrice);
        costView = (TextView) findViewById(R.id.mTvCost);
        sellOffView = (TextView) findViewById(R.id.mTvSellOff);
        amountEdit = (EditText) findViewById(R.id.mEtBuyCardAmount);
        eatPointsPriceView = (TextView) findViewById(R.id.mTvEpPrice);
        totalEatPointsView = (TextView) findViewById(R.id.mTvTotalEP);
        cancelView = (TextView) findViewById(R.id.mTvCancel);
        buyView = (TextView) findViewById(R.id.TvBuy);
        eatPointsView = (TextView) findViewById(R.id.mTvEatPoints);

        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        assert systemService != null;
        // Toggles the soft keyboard with HIDE_NOT_ALWAYS as the screen opens.
        systemService.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void loadData() {
        Intent intent = getIntent();
        // Extras are read only when the intent has some; EatPoints defaults to 0 when absent.
        if (intent.getExtras() != null) {
            coupon = intent.getParcelableExtra("ClsCoupon");
            merchant = intent.getParcelableExtra("ClsMerchant");
            eatPoints = intent.getDoubleExtra("EatPoints", 0);
        }

        if (coupon != null) {
            // Snapshot of the starting favorite state, compared with the live state in
            // finishWithResult.
            favorite = coupon.isFavorite();
        }

        if (merchant != null) {
            ArrayList<Album> albums = merchant.getAlbums();
            // With no albums the pager is hidden and the logo shown instead; otherwise the banners
            // replace the logo.
            if (albums == null || albums.size() <= 0) {
                bannerPager.setVisibility(View.GONE);
                restaurantLogo.setVisibility(View.VISIBLE);
            } else {
                showBanners(albums);
                restaurantLogo.setVisibility(View.GONE);
            }
        } else {
            // Without a merchant in the intent, it is fetched asynchronously and the banners
            // appear only after LoadMerchantTask succeeds.
            new LoadMerchantTask().execute();
        }
    }

    private void showCouponInfo() {
        // Card name.
        String name = AppUtils.formatCouponLabel(context, coupon.getCost(), "", coupon.getDiscount(), coupon.getCouponType());
        cardName.setText(name);

        // Restaurant.
        String restautantNameStr = coupon.getDianName();
        restaurantName.setText(restautantNameStr);

        // Expire time.
        String expireDaysStr = coupon.getExpireDay() + "天";
        expireDays.setText(expireDaysStr);

        // Eat point
        String eatPointsStr = "EP " + FormatUtils.formatMoney(eatPoints);
        eatPointsView.setText(eatPointsStr);

        // Percent off/sell off.
        Double discount = coupon.getDiscount();
        // Turns the discount factor into a whole percent. For example, 0.7 gives
        // 30.000000000000004, which rounds to 30.0 and displays as "30% off". The two-decimal
        // rounding stops a tiny floating error just below a whole number from being truncated down
        // by the int cast.
        double value = 100 * (1 - discount);
        value = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        String percentOff = (int) value + "% off";
        sellOffView.setText(percentOff);

        // Cost
        String costStr = "$" + coupon.getCost();
        costView.setText(costStr);
        // Strikes through the original cost so it reads as the undiscounted price.
        costView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        // Coupon price.
        eatPointsPrice = (int) new BigDecimal(coupon.getCost() * discount)
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // eatPointsPrice is cost times discount, rounded to two decimals and then truncated. For
        // example, cost 50 at discount 0.85 gives 42.5 and then 42. It fills both price labels,
        // and for the starting amount of 1 the total equals one unit.
        String priceStr = eatPointsPrice + "";
        priceView.setText(priceStr);

        String couponPrice = eatPointsPrice + " Eatpoints";
        eatPointsPriceView.setText(couponPrice);

        // Total price.
        String totalEatPoints = "EP " + FormatUtils.formatMoney(eatPointsPrice);
        totalEatPointsView.setText(totalEatPoints);

        collectionIcon.setSelected(coupon.isFavorite());
    }

    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        amountEdit.addTextChangedListener(amountWatcher);
        cancelView.setOnClickListener(cancelClickListener);
        buyView.setOnClickListener(buyClickListener);
        infoIcon.setOnClickListener(usageTermClickListener);
        collectionIcon.setOnClickListener(favoriteClickListener);
    }

    /**
     * Recomputes the total from the amount field. For example, a unit price of 42 and the text "3"
     * set buyAmount to 3 and show "EP " plus formatMoney(126).
     */
    private void updateEatPointsTotal() {
        String amountStr = amountEdit.getText().toString().trim();
        // On empty text it returns early, so buyAmount and the shown total keep their previous
        // values until a number is typed.
        if (TextUtils.isEmpty(amountStr)) {
            return;
        }

        buyAmount = Integer.valueOf(amountStr);
        String totalEatPoints = "EP " + FormatUtils.formatMoney(eatPointsPrice * buyAmount);
        totalEatPointsView.setText(totalEatPoints);
    }

    /**
     * All three callbacks recompute from the field's current text, so the final call in
     * afterTextChanged leaves the total matching the new text.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            updateEatPointsTotal();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            updateEatPointsTotal();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateEatPointsTotal();
        }
    };

    private boolean checkLogin() {
        // A login status of 0 counts as not logged in; in that case the login prompt is shown and
        // false is returned.
        boolean notLogin = UserSession.getLoginStatus() == 0;
        if (notLogin) {
            showLoginDialog();
        }
        return !notLogin;
    }

    private void showLoginDialog() {
        // The dialog is created only while the shared dialog field is empty, so at most one of the
        // login, no-network and forbidden prompts is shown at a time.
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.you_have_not_login, loginClickListener);
        }
    }

    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismissing the dialog and clearing the field lets a later prompt appear; the login
            // screen is then started with mModeOnSuccess set to 2, not for a result.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;

                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("mModeOnSuccess", 2);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Only closes the shared dialog and clears the field so another prompt can be shown.
     */
    private final View.OnClickListener closeDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final View.OnClickListener usageTermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UsageTermDialogFragment dialogFragment = new UsageTermDialogFragment();
            Bundle bundle = new Bundle();
            // The coupon's store id is passed as the fragment's argument, and the fragment cannot
            // be cancelled by tapping outside it.
            bundle.putString("FLAG_USAGE_TERM_DIALG_NETWORK_ID", coupon.getStoreId());
            dialogFragment.setArguments(bundle);
            dialogFragment.setCancelable(false);
            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialogFragment.show(getSupportFragmentManager(), "UsageTimeDialogFragment");
        }
    };

    /**
     * Sends "2" when the coupon is already a favorite and "1" otherwise. The argument order token,
     * user id, coupon id, status matches the params indexes in FavoriteTask.sendFavorite.
     */
    private void requestFavorite() {
        String token = UserSession.getToken(context);
        String uid = UserSession.getUserId(context);
        String status = coupon.isFavorite() ? "2" : "1";
        new FavoriteTask().execute(token, uid, coupon.getCouponId(), status);
    }

    /**
     * Flips the local favorite flag; it is called only after the server reports success, so the
     * icon never runs ahead of the server.
     */
    private void toggleFavoriteState() {
        coupon.setFavorite(!coupon.isFavorite());
        refreshFavoriteIcon();
    }

    private void refreshFavoriteIcon() {
        if (coupon.isFavorite()) {
            collectionIcon.setSelected(true);
        } else {
            collectionIcon.setSelected(false);
        }
    }

    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int netType = NetworkUtil.getNetworkType(context);
            // A network type of 3 is treated as no connection, and the no-network prompt is shown
            // instead of any request.
            boolean noNetwork = netType == 3;
            if (noNetwork) {
                showNoNetworkDialog();
            } else if (checkLogin()) {
                requestFavorite();
            }
        }
    };

    /**
     * Attached to every buy error dialog: it sends a buy event with code 3 for this coupon, then
     * closes the dialog so that the user stays on the screen and can try again.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.sendBuyCouponEvent(context, coupon.getCouponName(), 3);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * Used by the forbidden prompt: it closes the dialog and finishes the activity without setting
     * a result.
     */
    private final View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            finish();
        }
    };

    /**
     * Moves currentBanner to the next index, wrapping at the end, then sleeps 3 seconds. For
     * example, with 4 banners, index 3 becomes 0.
     */
    private void advanceBanner() {
        final int total = indicators.length;
        int current;
        // The compare-and-set loop retries if onPageSelected changed the index between the read
        // and the write, so a user swipe is never overwritten by a stale value.
        do {
            current = currentBanner.get();
        } while (!currentBanner.compareAndSet(current, (current + 1) % total));
        // An interrupt only cuts the pause short; the loop in the thread still decides whether to
        // continue.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {
        }
    }

    private final View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // isAmountEmpty is checked first, so the short-circuit keeps isAmountZero from parsing
            // empty text.
            if (isAmountEmpty() || isAmountZero()) {
                ToastUtil.showToast(context, R.string.input_how_much_you_want_to_buy);
                // Resetting the field to "1" fires amountWatcher, which sets buyAmount back to 1
                // and shows the one-unit total.
                amountEdit.setText("1");
                return;
            }

            int networkType = NetworkUtil.getNetworkType(context);
            // As with favorites, a network type of 3 stops the purchase and shows the no-network
            // prompt.
            boolean noNetwork = networkType == 3;
            if (noNetwork) {
                showNoNetworkDialog();
            } else {
                new BuyTask().execute();
            }
        }
    };

    private void showNoNetworkDialog() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.no_network_link, closeDialogClickListener);
        }
    }

    /**
     * This activity is passed to BuySuccessDialog as its IndexListener. The flag comes back to the
     * caller under BuySuccessfullyDialog with result code 1012, and the screen closes.
     */
    @Override
    public void onIndex(int flag) {
        Intent intent = new Intent();
        intent.putExtra("BuySuccessfullyDialog", flag);
        setResult(1012, intent);
        finish();
    }

    /**
     * Fetches the merchant for the current coupon when the intent did not supply one; it runs
     * under a progress dialog that cannot be cancelled.
     */
    private class LoadMerchantTask extends AsyncTask<String, Void, StoreAndNetworkResult> {

        /**
         * Ignores its params, since execute is called with none, and builds the request from the
         * session and the coupon id.
         */
        protected StoreAndNetworkResult loadMerchant(String... params) {
            String token = UserSession.getToken(context);
            String couponId = coupon.getCouponId();
            String uid = UserSession.getUserId(context);
            return NetworkRequests.getStoreAndNetworkListByCouponId(token, couponId, uid);
        }

        protected void onMerchantLoaded(StoreAndNetworkResult result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before the cancellation check, so it never stays on
            // screen after the task ends.
            progressDialog.dismiss();

            if (isCancelled()) {
                return;
            }

            // Status 2 shows the no-network prompt, status 3 shows the forbidden prompt that
            // closes the screen, and status 1 stores the merchant and shows its banners or its
            // logo the same way loadData does. Any other status changes nothing.
            int status = result.getStatus();
            switch (status) {
                case 2:
                    showNoNetworkDialog();
                    break;
                case 3:
                    showForbiddenDialog();
                    break;
                case 1:
                    merchant = result.getStore();
                    ArrayList<Album> albums = merchant.getAlbums();
                    if (albums == null || albums.size() <= 0) {
                        bannerPager.setVisibility(View.GONE);
                        restaurantLogo.setVisibility(View.VISIBLE);
                    } else {
                        showBanners(albums);
                        restaurantLogo.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        protected StoreAndNetworkResult doInBackground(String... strings) {
            return loadMerchant(strings);
        }

        @Override
        protected void onPostExecute(StoreAndNetworkResult result) {
            onMerchantLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in a field so that onMerchantLoaded can dismiss it.
            progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
    }

    private void showForbiddenDialog() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.restaurant_member_card_forbidden, finishClickListener);
        }
    }

    /**
     * Sends the favorite or unfavorite request built by requestFavorite and applies the result on
     * the UI thread.
     */
    private class FavoriteTask extends AsyncTask<String, Void, Integer> {
        protected Integer sendFavorite(String... params) {
            return CouponApi.favoriteCoupon(params[0], params[1], params[2], params[3]);
        }

        protected void onFavoriteResult(Integer integer) {
            LoadingUtils.dismiss();
            // Only result 1 flips the local state; result 2 shows a failure toast, and any other
            // value just closes the loading indicator.
            switch (integer) {
                case 1:
                    toggleFavoriteState();
                    break;
                case 2:
                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            return sendFavorite(strings);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onFavoriteResult(integer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading text depends on whether the request removes or adds the favorite, which
            // is decided by the state before the toggle.
            if (coupon.isFavorite()) {
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);
            }
        }
    }

    /**
     * Submits the purchase for the current quantity and maps the server's result code to a success
     * dialog or an error dialog.
     */
    private class BuyTask extends AsyncTask<Object, Void, BuyResult> {

        protected BuyResult doBuy(Object... objects) {
            // The total is the unit price times the quantity, for example 42 times 3 gives 126,
            // and it is sent together with the quantity.
            int buyPrice = buyAmount * eatPointsPrice;
            String token = UserSession.getToken(context);
            String userId = UserSession.getUserId(context);
            String couponId = coupon.getCouponId();
            return CouponApi.purchaseCoupon(token, userId, couponId, buyAmount, buyPrice);
        }

        protected void onBuyResult(BuyResult buyResult) {
            int status = buyResult.getCode();
            // The loading indicator is dismissed before the cancellation check, so it closes even
            // when the result is ignored.
            LoadingUtils.dismiss();
            if (isCancelled()) {
                return;
            }

            // Each listed failure code shows its own message with the retry listener. Codes that
            // are not listed show nothing beyond closing the loading indicator, and these branches
            // assign the shared dialog field directly.
            switch (status) {
                case 1:
                    // On success a buy event with code 1 is sent, and BuySuccessDialog reports
                    // back through onIndex.
                    AppUtils.sendBuyCouponEvent(context, coupon.getCouponName(), 1);
                    ToastUtil.showToast(context, R.string.buy_success);
                    new BuySuccessDialog(context, coupon, BuyRestaurantMemberCardActivity.this).show();
                    break;
                case 2:
                    dialog = DialogUtils.showResDialog(context, R.string.buy_failur, retryClickListener);
                    break;
                case 3:
                    dialog = DialogUtils.showResDialog(context, R.string.fragment_buy_T0_time_out, retryClickListener);
                    break;
                case 4:
                    dialog = DialogUtils.showResDialog(context, R.string.fragment_buy_T0_Have_not_sold_out, retryClickListener);
                    break;
                case 5:
                    dialog = DialogUtils.showResDialog(context, R.string.insufficient_balance, retryClickListener);
                    break;
                case 6:
                    dialog = DialogUtils.showResDialog(context, R.string.fragment_buy_T0_Have_not_bind_card, retryClickListener);
                    break;
                case 7:
                    dialog = DialogUtils.showResDialog(context, R.string.fragment_buy_Below_the_minimum_purchase_amount, retryClickListener);
                    break;
                case 8:
                    dialog = DialogUtils.showResDialog(context, R.string.fragment_buy_T0_Have_purchased_can_not_purchased_again, retryClickListener);
                    break;
                case 9:
                    dialog = DialogUtils.showResDialog(context, R.string.restaurant_forbidden_cant_buy, retryClickListener);
                    break;
                case 15:
                    dialog = DialogUtils.showResDialog(context, R.string.buy_amount_lager_than_limitation, retryClickListener);
                    break;
                case 16:
                    dialog = DialogUtils.showResDialog(context, R.string.member_card_does_not_start_sale, retryClickListener);
                    break;
            }
        }

        @Override
        protected BuyResult doInBackground(Object[] objects) {
            return doBuy(objects);
        }

        @Override
        protected void onPostExecute(BuyResult buyResult) {
            onBuyResult(buyResult);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.buying_load);
        }
    }
}
