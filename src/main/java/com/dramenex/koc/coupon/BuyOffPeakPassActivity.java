/*
 * Shows an off-peak pass coupon for one restaurant and lets the user pick a purchase amount and
 * buy it with EP. The coupon, restaurant and purchase detail come from the launching intent in
 * attachContext, are rendered by initView, and drive the click listeners wired in initListener.
 * The amount moves in steps of 100 between the coupon's minimum and maximum consumption, and the
 * buy button checks the discounted total against the balance before starting PurchaseTask, whose
 * result code picks a toast or an error dialog. A background thread rotates the banner pages
 * through a Handler every five seconds, sharing pageIndex with the page-change listener until
 * onDestroy sets destroyed.
 */
package com.dramenex.koc.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.RestaurantBannerAdapter;
import com.dramenex.koc.callback.IndexListener;
import com.dramenex.koc.home.fragment.UsageTermDialogFragment;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.adapter.view.BuySuccessDialog;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.BuyResult;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.NearbyNetwork;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.koc.widget.MyViewPager;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Implements IndexListener so the BuySuccessDialog opened after a purchase can hand an index back,
 * which onIndex turns into the activity result.
 */
public class BuyOffPeakPassActivity extends BaseActivity implements IndexListener {
    private final Logger logger = LoggerProvider.getInstance().getLogger(BuyOffPeakPassActivity.class);

    private ImageView backImage;
    private MyViewPager bannerPager;
    private TextView restaurantNameView;
    private TextView useDateView;

    private LinearLayout indicatorLayout;
    private RelativeLayout bannersLayout;
    /**
     * Null until setupBanners creates one dot per album; onPageSelected and waitAndAdvancePage
     * both read its length.
     */
    private ImageView[] indicatorImages = null;
    private RestaurantBannerAdapter bannerAdapter;

    private TextView buyView;
    private TextView cancelView;

    private Restaurant restaurant;
    private Coupon coupon;
    /**
     * Parcelable from the intent; its getLongitude value serves as the EP balance for the buy
     * check and display, and its getAddress value as the remark text.
     */
    private NearbyNetwork purchaseDetail;

    private NewDrameNexImageView logoImage;

    private ImageView collectionImage;
    private TextView couponNameView;
    private TextView amountView;
    private TextView totalEpView;
    private TextView yourEatpointsView;
    private TextView discountView;
    private TextView minAmountView;
    private TextView maxAmountView;
    private ImageView infoImage;

    private ImageView addImage;
    private ImageView minusImage;
    private boolean isFavorite;

    /**
     * Current banner page, written by onPageSelected on the UI thread and by waitAndAdvancePage on
     * the banner thread, so it is atomic.
     */
    private final AtomicInteger pageIndex = new AtomicInteger(0);
    private FavoriteTask favoriteTask;
    /**
     * One dialog slot shared by the network error dialog and the purchase error dialogs; the
     * dismiss and confirm listeners set it back to null.
     */
    private Dialog errorDialog;
    private final boolean enabled = true;
    /**
     * Set in onDestroy and read by the banner thread's loop; volatile so that thread sees the
     * change.
     */
    private volatile boolean destroyed;

    /**
     * This activity as the IndexListener passed to BuySuccessDialog after a successful purchase.
     */
    private final IndexListener callback = this;
    /**
     * Handles messages on the main thread, because the banner thread cannot touch views itself.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the page index, not a message type.
            BuyOffPeakPassActivity.this.bannerPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int index) {
            // Recording the selected page lets the banner thread continue rotating from wherever
            // the user swiped to.
            BuyOffPeakPassActivity.this.pageIndex.getAndSet(index);
            // Leaves the selected dot focused and turns every other dot gray; with 3 dots and
            // index 1, dot 1 is banner_dian_focus and dots 0 and 2 are banner_dian_gray.
            for (int i = 0; i < BuyOffPeakPassActivity.this.indicatorImages.length; i++) {
                BuyOffPeakPassActivity.this.indicatorImages[index]
                        .setBackgroundResource(R.drawable.banner_dian_focus);
                if (index != i) {
                    BuyOffPeakPassActivity.this.indicatorImages[i]
                            .setBackgroundResource(R.drawable.banner_dian_gray);
                }
            }
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishWithResult();
        }
    };

    private final View.OnClickListener increaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A step past the coupon's maximum consumption is undone and the display is not
            // refreshed. With max 300 and amount 300, 400 is rejected and the amount stays 300.
            BuyOffPeakPassActivity.this.purchaseAmount = BuyOffPeakPassActivity.this.purchaseAmount + 100;
            if (BuyOffPeakPassActivity.this.purchaseAmount > BuyOffPeakPassActivity.this.coupon.getMaxConsumption()) {
                BuyOffPeakPassActivity.this.purchaseAmount = BuyOffPeakPassActivity.this.purchaseAmount - 100;
            } else {
                BuyOffPeakPassActivity.this.updateAmount();
            }
        }
    };

    /**
     * Changed only in steps of 100; initView resets it to the coupon's minimum consumption, which
     * is where stepping starts from.
     */
    private int purchaseAmount = 100;
    private final View.OnClickListener decreaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Mirror of the increase step. A step below the minimum consumption is reverted, so
            // with min 100 and amount 100 the value 0 is rejected and 100 remains.
            BuyOffPeakPassActivity.this.purchaseAmount = BuyOffPeakPassActivity.this.purchaseAmount - 100;
            if (BuyOffPeakPassActivity.this.purchaseAmount < BuyOffPeakPassActivity.this.coupon.getMinConsumption()) {
                BuyOffPeakPassActivity.this.purchaseAmount = BuyOffPeakPassActivity.this.purchaseAmount + 100;
            } else {
                BuyOffPeakPassActivity.this.updateAmount();
            }
        }
    };

    private final View.OnClickListener usageDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BuyOffPeakPassActivity.this.logger.debug(" click use detail icon");
            UsageTermDialogFragment fragment = new UsageTermDialogFragment();
            Bundle bundle = new Bundle();

            // The usage-term dialog receives only the coupon id under this key, and because it is
            // not cancelable, back and outside taps don't close it.
            bundle.putString("flag_usage_term_dialg_coupon_id", BuyOffPeakPassActivity.this.coupon.getCouponId());
            fragment.setArguments(bundle);
            fragment.setCancelable(false);
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(BuyOffPeakPassActivity.this.getSupportFragmentManager(), "UsageTimeDialogFragment");
        }
    };

    private final View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BuyOffPeakPassActivity.this.logger.debug("click buy btn");
            // Total in EP is the amount times the coupon's discount when the discount is positive,
            // otherwise the plain amount; updateAmount shows the same figure as the total.
            final double amount = BuyOffPeakPassActivity.this.coupon.getDiscount() > 0 ? BuyOffPeakPassActivity.this.purchaseAmount * BuyOffPeakPassActivity.this.coupon.getDiscount() :  BuyOffPeakPassActivity.this.purchaseAmount;
            // check the balance
            if (amount > BuyOffPeakPassActivity.this.purchaseDetail.getLongitude()) {
                // The balance compared against is the purchase detail's getLongitude value, the
                // same number initView shows as the user's EP.
                Toast.makeText(BuyOffPeakPassActivity.this.context, BuyOffPeakPassActivity.this.context.getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            } else {

                // network type 3: no connection
                if (NetworkUtil.getNetworkType(BuyOffPeakPassActivity.this.context) == 3) {
                    // With no connection, only the network dialog appears and no purchase task
                    // starts.
                    showNetworkError();
                    return;
                }
                // PurchaseTask reads purchaseAmount when its background work runs, not at click
                // time.
                new PurchaseTask().execute();
            }
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishWithResult();
        }
    };

    private final View.OnClickListener dialogConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs a buy-coupon event with type 3 when the user confirms any purchase error
            // dialog, then dismisses and clears it so a later dialog can take the slot.
            AppUtils.sendBuyCouponEvent(BuyOffPeakPassActivity.this.context, BuyOffPeakPassActivity.this.coupon.getCouponName(), 3);
            if (BuyOffPeakPassActivity.this.errorDialog != null) {
                BuyOffPeakPassActivity.this.errorDialog.dismiss();
                BuyOffPeakPassActivity.this.errorDialog = null;
            }
        }
    };
    /**
     * If checkLoginStatus returns false, no request is sent.
     */
    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BuyOffPeakPassActivity.this.logger.debug("mbtnViewReLoadErrorRefreshListener click");
            if (!AppUtils.checkLoginStatus(BuyOffPeakPassActivity.this)) {
                return;
            }
            // initListener attaches this listener to the favorite icon, and reload sends the
            // favorite toggle request.
            BuyOffPeakPassActivity.this.reload();
        }
    };

    private final View.OnClickListener dialogDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the field lets showNetworkError build a new dialog next time, since it only
            // creates one while errorDialog is null.
            if (BuyOffPeakPassActivity.this.errorDialog != null) {
                BuyOffPeakPassActivity.this.errorDialog.dismiss();
                BuyOffPeakPassActivity.this.errorDialog = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_coupon_t0_details);
        this.initialize();


    }

    private void setupBanners(ArrayList<Album> albums) {
        // One dot per album; this array's length is also the modulus waitAndAdvancePage uses to
        // wrap back to page 0.
        this.indicatorImages = new ImageView[albums.size()];
        for (int i = 0; i < albums.size(); i++) {
            ImageView imageView = new ImageView(this.context);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the dots are spaced by 15 px whatever the screen
            // density.
            layoutParams.setMargins(0, 0, 15, 0);
            imageView.setLayoutParams(layoutParams);
            this.indicatorImages[i] = imageView;
            // The first dot starts focused, matching pageIndex's initial value of 0.
            if (i == 0) {
                this.indicatorImages[i]
                        .setBackgroundResource(R.drawable.banner_dian_focus);
            } else {
                this.indicatorImages[i]
                        .setBackgroundResource(R.drawable.banner_dian_gray);
            }
            this.indicatorLayout.addView(this.indicatorImages[i]);
        }
        // The adapter gets its albums before it is attached to the pager.
        this.bannerAdapter.setBanners(albums);
        this.bannerPager.setAdapter(this.bannerAdapter);
        this.bannerPager
                .addOnPageChangeListener(this.pageChangeListener);

        // The loop runs until the activity is destroyed. Each pass posts the current page index
        // to the handler, then advances and waits.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The flag is checked once per pass, so after onDestroy the thread exits only when
                // its current five-second sleep ends; onDestroy also drops queued messages so none
                // reach the pager.
                while (!BuyOffPeakPassActivity.this.destroyed) {
                    // The first pass sends page 0 at once; each later pass sends the page the
                    // previous pass advanced to.
                    BuyOffPeakPassActivity.this.handler
                            .sendEmptyMessage(BuyOffPeakPassActivity.this.pageIndex.get());
                    BuyOffPeakPassActivity.this.waitAndAdvancePage();
                }
            }
        }).start();
    }

    /**
     * The order matters. findViews binds the views, and attachContext reads coupon, restaurant and
     * purchase detail from the intent and creates the banner adapter. initView needs both of
     * those, and listeners are attached last.
     */
    private void initialize() {
        this.findViews();
        this.attachContext();
        this.initView();
        this.initListener();
    }

    @Override
    protected void findViews() {
        super.findViews();
        this.backImage = (ImageView) this.findViewById(R.id.imgBack_titleDefault);
        this.restaurantNameView = (TextView) this.findViewById(R.id.TvRestaurantName);

        this.buyView = (TextView) this.findViewById(R.id.TvBuyCounpon);
        this.cancelView = (TextView) this.findViewById(R.id.TvCancel);

        this.logoImage = (NewDrameNexImageView) this.findViewById(R.id.ImgRestaurantLogo);

        // The pager, its dot row and their container are shown or hidden by showBanners depending
        // on whether the restaurant has albums.
        this.bannerPager = (MyViewPager) this
                .findViewById(R.id.VpRestaurantDetailDataBanner);
        this.indicatorLayout = (LinearLayout) this
                .findViewById(R.id.LLRestaurantDetailDataIndicator);
        this.bannersLayout = (RelativeLayout) this
                .findViewById(R.id.RLRestaurantDetailDataBanners);

        this.couponNameView = (TextView) this.findViewById(R.id.TvCouponName);
        this.useDateView = (TextView) this.findViewById(R.id.TvCoupomUseDate);
        this.amountView = (TextView) this.findViewById(R.id.TvBuyCouponT0Amount);
        this.totalEpView = (TextView) this.findViewById(R.id.TvTotalEP);
        this.yourEatpointsView = (TextView) this.findViewById(R.id.TvYourEatpoints);
        this.minAmountView = (TextView) this.findViewById(R.id.TvMinAmount);
        this.maxAmountView = (TextView) this.findViewById(R.id.TvMaxAmount);
        this.discountView = (TextView) this.findViewById(R.id.TvDiscount);

        this.collectionImage = (ImageView) this.findViewById(R.id.IvCollection);

        this.addImage = (ImageView) this.findViewById(R.id.imgAdd_fragmentDlgBuyT0);
        this.minusImage = (ImageView) this.findViewById(R.id.imgMinus_fragmentDlgBuyT0);

        this.infoImage = (ImageView) this.findViewById(R.id.IvInfo);

        this.remarkView = (TextView) this.findViewById(R.id.tvDlBuyToRemark);
    }

    @Override
    protected void initView() {
        super.initView();
        try {
            this.logger.debug("set Widget");
            // showBanners uses restaurant; if the intent lacked it, the exception is caught below
            // and the remaining widgets stay unset.
            this.showBanners();
            this.restaurantNameView.setText(this.coupon.getDianName());
            // Starting at the minimum consumption means the first minus tap is always rejected.
            this.purchaseAmount = this.coupon.getMinConsumption();
            String amount = "" + this.purchaseAmount;

            this.amountView.setText(amount);
            this.amountView.setText(FormatUtils.formatMoney(this.purchaseAmount));

            // purchaseAmount equals the minimum consumption at this point, so this shows the
            // coupon's minimum.
            this.minAmountView.setText(FormatUtils.formatMoney(this.purchaseAmount));
            this.maxAmountView.setText(FormatUtils.formatMoney(this.coupon.getMaxConsumption()));

            // The user's EP shown here is the purchase detail's getLongitude value, the same one
            // the buy button compares against.
            String yourEpString = this.context.getResources().getString(R.string.ep) + FormatUtils.formatMoney(this.purchaseDetail.getLongitude());
            this.yourEatpointsView.setText(yourEpString);

            // Reflects the favorite flag from the intent; later changes arrive through
            // updateFavoriteIcon.
            this.collectionImage.setSelected(this.coupon.isFavorite());


            this.showRemark();

            this.showDiscount();

            this.showPrice();

            this.showUseDate();

            // Fills the total-EP view from the starting amount.
            this.updateAmount();
        } catch (Exception e) {
            // Any exception skips the rest of the setup and is only logged, so the screen can
            // appear partly filled.
            e.printStackTrace();
            this.logger.error("Fuction setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        this.logger.debug("set widget listener");
        try {

            this.backImage.setOnClickListener(this.backClickListener);
            this.buyView.setOnClickListener(this.buyClickListener);
            this.cancelView.setOnClickListener(this.cancelClickListener);
            // The favorite icon uses the refresh listener, which checks login and then sends a
            // favorite toggle request.
            this.collectionImage.setOnClickListener(this.refreshClickListener);
            this.addImage.setOnClickListener(this.increaseClickListener);
            this.minusImage.setOnClickListener(this.decreaseClickListener);
            this.infoImage.setOnClickListener(this.usageDetailClickListener);
        } catch (Exception e) {
            this.logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void attachContext() {
        super.attachContext();
        Intent intent = this.getIntent();
        if (intent != null) {
            // Extra keys must match the ones used by the launching screen; any missing extra
            // leaves its field null.
            this.restaurant = intent.getParcelableExtra("ClsRestaurant");
            this.coupon = intent.getParcelableExtra("ClsCoupon");
            this.purchaseDetail = intent.getParcelableExtra("PurchaseDetailOfCoupon");
        }
        // isFavorite keeps the favorite state at launch so finishWithResult can tell whether it
        // changed.
        if(this.coupon!=null) {
            this.isFavorite = this.coupon.isFavorite();
        }
        // The adapter is built even when the restaurant has no albums, so onDestroy can always
        // release its image loader.
        this.bannerAdapter = new RestaurantBannerAdapter(this.activity, this.context);
    }

    private void showBanners() {
        // Null or empty albums hide the banner area and show the placeholder logo; otherwise the
        // pager and its rotation thread start.
        if (this.restaurant.getAlbums() == null || this.restaurant.getAlbums().isEmpty()) {
            this.bannersLayout.setVisibility(View.GONE);
            this.showPlaceholderLogo();
        } else {
            this.setupBanners(this.restaurant.getAlbums());
            this.bannersLayout.setVisibility(View.VISIBLE);
        }
    }

    private void finishWithResult() {
        // A result is set only when the favorite flag differs from its value at launch, so the
        // caller can update one coupon by CouponID; otherwise finish returns the default canceled
        // result.
        if (this.isFavorite != this.coupon.isFavorite()) {
            Intent intent = new Intent();
            intent.putExtra("CouponID", this.coupon.getCouponId());
            intent.putExtra("IsFavorite", this.coupon.isFavorite());
            this.setResult(Activity.RESULT_OK, intent);
        }
        this.finish();
    }

    private TextView remarkView;

    private void showRemark() {
        // When the remark is empty the view is left as laid out.
        String remark = this.purchaseDetail.getAddress();
        if (!TextUtils.isEmpty(remark)) {
            this.remarkView.setText(remark);
            this.remarkView.setVisibility(View.VISIBLE);
        }
    }

    private void showPrice() {
        // The title in the coupon name view is built from the discount, not from the coupon's
        // name.
        String couponTitle = AppUtils.formatDiscountTitle(this.context, this.coupon.getDiscount(), "");
        this.couponNameView.setText(couponTitle);
    }

    private void showDiscount() {
        // A discount of exactly 1 shows the no-discount text; any other value is formatted as a
        // discount-off label.
        if (this.coupon.getDiscount() == 1) {
            this.discountView.setText(R.string.fragment_buy_dicount_point_none);
        } else {
            this.discountView.setText(FormatUtils.formatDiscountOff(this.coupon.getDiscount()));
        }
    }

    private void showUseDate() {
        // The usage window is formatted from the coupon's start and end times into one string.
        String useDate = DateUtils2.formatDate(this.coupon.getUsageStartTime(), this.coupon.getUsageEndTime());
        this.useDateView.setText(useDate);
    }

    /**
     * show placeholder image when there's no banner
     */
    private void showPlaceholderLogo() {
        // The placeholder is full screen width by 180 dp, converted to pixels for the image view.
        int imageHeight = DisplayUtils.dpToPx(this.context, 180.0F);
        int imageWidth = DisplayUtils.getScreenWidth(this.context);
        this.logoImage.setImageSize(imageWidth, imageHeight);
        this.logoImage.setDefaultImage(R.drawable.cantload_restaurantlist);
        this.logoImage.showImage(R.drawable.cantload_restaurantlist);
        this.logoImage.setVisibility(View.VISIBLE);
        this.logoImage.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void waitAndAdvancePage() {
        // Called only from the banner thread, which setupBanners starts after the dot array is
        // filled, so the length is known.
        int imageCount = this.indicatorImages.length;
        int current;
        // A compare-and-set loop so a page written by onPageSelected between the read and the
        // write is not lost; the retry advances from the newer value. With 3 pages, 2 becomes
        // (2+1)%3 = 0.
        do {
            current = this.pageIndex.get();
        } while (!this.pageIndex.compareAndSet(current, (current + 1) % imageCount));
        // wait 5 seconds
        try {
            // An interrupt just ends the wait early, and the loop then posts the next page.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
    }

    private void updateAmount() {
        // The amount view gets the raw number, while the total gets formatted money.
        String amount = "" + this.purchaseAmount;
        this.amountView.setText(amount);
        // With a positive discount the total is amount times discount with the EP prefix;
        // otherwise it is the plain amount without the prefix.
        if (this.coupon.getDiscount() > 0) {
            this.totalEpView.setText(this.getResources().getString(R.string.ep) +
                    FormatUtils.formatMoney(this.purchaseAmount * this.coupon.getDiscount()));
        } else {
            this.totalEpView.setText(FormatUtils.formatMoney(this.purchaseAmount));
        }
    }

    /**
     * show dialog when there is no network connection.
     */
    private void showNetworkError() {
        // Only one network dialog at a time; repeated buy taps while it is shown add nothing.
        if (this.errorDialog == null) {
            this.errorDialog = DialogUtils.showResDialog(this.context, R.string.network_error, this.dialogDismissListener);
        }
    }

    private void reload() {
        // reload only sends the favorite request.
        this.requestFavorite();
    }

    private void toggleFavorite() {
        // Called only after the server reports result 1, so the local flag changes only on a
        // successful request.
        if (this.coupon.isFavorite()) {
            this.coupon.setFavorite(false);
        } else {
            this.coupon.setFavorite(true);
        }
        this.updateFavoriteIcon();
    }

    private void updateFavoriteIcon() {
        if (this.coupon.isFavorite()) {
            this.collectionImage.setSelected(true);
        } else {
            this.collectionImage.setSelected(false);
        }
    }


    /**
     * request favorite interface.
     */
    private void requestFavorite() {
        // network type 3: no connection
        if (NetworkUtil.getNetworkType(this.context) == 3) {
            // Without a connection only a toast is shown and no task starts.
            ToastUtil.showToast(this.context, R.string.network_error);
        } else {
            // A still-running earlier request is cancelled first; a cancelled AsyncTask skips
            // onPostExecute, so only the new task's result is applied.
            if (this.favoriteTask != null)
                if (this.favoriteTask.getStatus() == AsyncTask.Status.RUNNING) {
                    this.favoriteTask.cancel(true);
                    this.favoriteTask = null;
                }

            String userToken = UserSession.getToken(this.context);
            String userId = UserSession.getUserId(this.context);

            // The last argument is "2" when the coupon is currently a favorite and "1" otherwise.
            String isFavorite = this.coupon.isFavorite() ? "2" : "1";
            this.favoriteTask = new FavoriteTask();
            // Arguments go in the order token, user id, coupon id, flag, matching the indexes read
            // in sendFavoriteRequest.
            this.favoriteTask.execute(userToken, userId, this.coupon.getCouponId(), isFavorite);
        }
    }

    /**
     * Sends one favorite toggle request off the main thread; the loading indicator opened in
     * onPreExecute is closed in handleFavoriteResult.
     */
    private class FavoriteTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Picks the loading text by the current favorite flag, which stays unchanged until the
            // request succeeds.
            if (BuyOffPeakPassActivity.this.coupon.isFavorite()) {
                LoadingUtils.show(BuyOffPeakPassActivity.this.context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(BuyOffPeakPassActivity.this.context,
                        R.string.is_favorites_now);
            }
        }

        @Override
        protected Integer doInBackground(String... args) {
            return this.sendFavoriteRequest(args);
        }

        protected Integer sendFavoriteRequest(String... args) {
            // Runs on the worker thread through doInBackground.
            Integer resultCode = CouponApi.favoriteCoupon(args[0], args[1], args[2], args[3]);
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.handleFavoriteResult(result);
        }

        protected void handleFavoriteResult(Integer result) {
            LoadingUtils.dismiss();
            // Result 1 flips the local favorite flag and icon, 2 shows a failure toast, and any
            // other code only closes the loading indicator.
            switch (result) {
                case 1:
                    BuyOffPeakPassActivity.this.toggleFavorite();
                    break;
                case 2:
                    ToastUtil.showToast(BuyOffPeakPassActivity.this.context, R.string.favorites_fail);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raw AsyncTask: it takes no arguments, reads the coupon and amount from the activity, and
     * onPostExecute casts its result back to BuyResult.
     */
    private class PurchaseTask extends AsyncTask {

        protected BuyResult doPurchaseRequest(Object... args) {
            // The fourth argument is fixed at 0; the amount is purchaseAmount as it stands when
            // the worker thread runs.
            return CouponApi.purchaseCoupon(UserSession.getToken(BuyOffPeakPassActivity.this.context), UserSession
                            .getUserId(BuyOffPeakPassActivity.this.context), BuyOffPeakPassActivity.this.coupon.getCouponId(),
                    0, BuyOffPeakPassActivity.this.purchaseAmount);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return this.doPurchaseRequest(args);
        }

        protected void handlePurchaseResult(BuyResult buyResult) {
            int resultCode = buyResult.getCode();
            // Closes the loading indicator opened in onPreExecute before any dialog is shown.
            LoadingUtils.dismiss();
            if (!this.isCancelled()) {

                Log.v("CouponT0DetailActivity", "AsynPurchaseCoupon>>>" + resultCode);
                // Each failure code shows a dialog stored in errorDialog with
                // dialogConfirmListener, which logs the event and dismisses it; codes not listed
                // here show nothing.
                switch (resultCode) {
                    case 1: // buy success
                        // On success, logs the buy event with type 1, shows a toast and opens
                        // BuySuccessDialog with this activity as its IndexListener.
                        AppUtils.sendBuyCouponEvent(BuyOffPeakPassActivity.this.context, BuyOffPeakPassActivity.this.coupon.getCouponName(), 1);
                        ToastUtil.showToast(BuyOffPeakPassActivity.this.context,
                                R.string.buy_success);
                        new BuySuccessDialog(BuyOffPeakPassActivity.this.context,
                                BuyOffPeakPassActivity.this.coupon,
                                BuyOffPeakPassActivity.this.callback).show();
                        break;
                    case 2: // buy failur
                        View.OnClickListener listener = BuyOffPeakPassActivity.this.dialogConfirmListener;
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(
                                BuyOffPeakPassActivity.this.context, R.string.buy_failur, listener);
                        break;
                    case 3: // 窗口期已过
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(BuyOffPeakPassActivity.this.context,
                                R.string.fragment_buy_T0_time_out, BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 4:
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(
                                BuyOffPeakPassActivity.this.context,
                                R.string.fragment_buy_T0_Have_not_sold_out,
                                BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 5: // 余额不足
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils
                                .showResDialog(BuyOffPeakPassActivity.this.context,
                                        R.string.insufficient_balance,
                                        BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 6: // 绑卡
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils
                                .showResDialog(BuyOffPeakPassActivity.this.context,
                                        R.string.fragment_buy_T0_Have_not_bind_card,
                                        BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 7: // 最小购买金额
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils
                                .showResDialog(BuyOffPeakPassActivity.this.context,
                                        R.string.fragment_buy_Below_the_minimum_purchase_amount,
                                        BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 8://重复购买
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(BuyOffPeakPassActivity.this.context,
                                R.string.fragment_buy_T0_Have_purchased_can_not_purchased_again,
                                BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 9://屏蔽中的店铺
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(BuyOffPeakPassActivity.this.context,
                                R.string.restaurant_forbidden_cant_buy, BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 15:
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(BuyOffPeakPassActivity.this.context,
                                R.string.buy_amount_lager_than_limitation, BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                    case 16://该券还没开始销售
                        BuyOffPeakPassActivity.this.errorDialog = DialogUtils.showResDialog(BuyOffPeakPassActivity.this.context, R.string.counpon_does_not_start_sale, BuyOffPeakPassActivity.this.dialogConfirmListener);
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request is sent; handlePurchaseResult closes it.
            LoadingUtils.show(BuyOffPeakPassActivity.this.context, R.string.buying_load);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches what doPurchaseRequest returns.
            this.handlePurchaseResult((BuyResult) result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set first so the banner thread's loop ends on its next check.
        this.destroyed = true;
        // Drops queued page messages so none reach the pager after destruction.
        this.handler.removeCallbacksAndMessages(null);
        if (this.bannerPager != null) {
            // Only image views that are direct children of the pager are released here.
            final int childCount = this.bannerPager.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View childView = this.bannerPager.getChildAt(index);
                if (childView != null && childView instanceof NewDrameNexImageView) {
                    ((NewDrameNexImageView) childView).release();
                }
            }
        }

        if (this.bannerAdapter != null) {
            this.bannerAdapter.releaseImageLoader();
        }
        // logoImage is released unconditionally, so findViews must have bound it.
        this.logoImage.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the favorite result through finishWithResult, and the default key handling
        // still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onIndex(int index) {
        // Receives the index from the BuySuccessDialog this activity was passed to, returns it
        // under result code 1012, and closes the screen.
        Intent intent = new Intent();
        intent.putExtra("BuySuccessfullyDialog", index);

        this.setResult(1012, intent);
        this.finish();
    }

}
