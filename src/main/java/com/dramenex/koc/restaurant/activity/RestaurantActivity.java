/*
 * Shows one restaurant passed in the launching intent under "ClsRestaurant", lists its coupons,
 * and opens a purchase screen for a tapped coupon. onCreate runs initAll: views are bound,
 * attachContext reads the restaurant and starts LoadCouponListTask to fill coupons, and a detail
 * fragment is added. A tap runs LoadCouponDetailTask, which on status 1 launches one of two
 * purchase activities for a result; other statuses show the single shared dialog. Favourite
 * changes reported back by those screens gather in favoriteCoupons. returnResult sends them, with
 * the restaurant's ID and any change to its favourite flag, to the caller. onDestroy cancels both
 * tasks.
 */
package com.dramenex.koc.restaurant.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.CouponListAdapter;
import com.dramenex.koc.callback.RestaurantChangeListener;
import com.dramenex.koc.callback.RestaurantHolder;
import com.dramenex.koc.coupon.BuyOffPeakPassActivity;
import com.dramenex.koc.coupon.BuyRestaurantMemberCardActivity;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.FavoriteCoupon;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.RestaurantDetailDataFragment;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.koc.utils.api.CouponListResult;
import com.dramenex.koc.utils.api.NearbyNetwork;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class RestaurantActivity extends BaseActivity implements RestaurantHolder, RestaurantChangeListener {

    private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantActivity.class);

    /**
     * Holds at most one dialog at a time. The show methods do nothing while it is non-null, and
     * each click listener dismisses it and resets it to null so a later dialog can appear.
     */
    private Dialog dialog;

    private ImageView backButton;

    /**
     * The restaurant's favourite flag when the screen opened. returnResult reports "IsFavorite"
     * only if the current flag differs from it.
     */
    private boolean wasFavorite;

    private Restaurant restaurant;

    /**
     * Handed to couponAdapter in attachContext. The list task refills this same list and then
     * calls notifyDataSetChanged, and the item click handler reads it by position.
     */
    private List<Coupon> coupons;

    private CouponListAdapter couponAdapter;

    private LoadCouponListTask listTask;

    private LoadCouponDetailTask detailTask;

    /**
     * Coupons whose favourite state was reported back by a purchase screen, returned to the caller
     * as "FavoriteCouponList". An entry is added on the first report for a coupon and removed on
     * the next, so it is kept only for coupons with an odd number of reports.
     */
    private final ArrayList<FavoriteCoupon> favoriteCoupons = new ArrayList<>();

    private ListView couponListView;

    private LinearLayout loadingLayout;

    private TextView reloadErrorView;

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            returnResult();
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The click position is used directly as the index into coupons.
            Coupon coupon = coupons.get(i);
            loadCouponDetail(coupon);
        }
    };

    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Login is started without asking for a result, so this screen does not reload
            // anything when login finishes.
            openLogin();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    private final View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the dialog and finishes without returnResult, so no result intent is set by
            // this path.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            finish();
        }
    };

    /**
     * Sets the list's height to the sum of its row heights plus the dividers between rows, so
     * every row is laid out at once. For example, 3 rows of 200 px with 2 px dividers give 600 + 2
     * × 2 = 604. An empty or null adapter leaves the height unchanged.
     */
    private void setListViewHeight(Adapter adapter) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, couponListView);
            // Each row is measured at most as wide as the list. A height spec of 0 is UNSPECIFIED,
            // so each row takes its natural height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(couponListView.getWidth(), View.MeasureSpec.AT_MOST), 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = couponListView.getLayoutParams();
        params.height = totalHeight + (couponListView.getDividerHeight() * (adapter.getCount() - 1));
        couponListView.setLayoutParams(params);
    }

    private void loadCouponDetail(Coupon coupon) {
        // When the reported network type is 3, only a network-error toast is shown and no request
        // is made.
        if (NetworkUtil.getNetworkType(context) == 3) {
            ToastUtil.showToast(context, R.string.network_error);
        } else {
            // A running detail task is cancelled first. Its onPostExecute then skips the
            // navigation, so only the latest tap can open a purchase screen.
            if (detailTask != null && detailTask.getStatus() == AsyncTask.Status.RUNNING) {
                detailTask.cancel(true);
                detailTask = null;
            }
            detailTask = new LoadCouponDetailTask();
            detailTask.setCoupon(coupon);
            // The argument order of token, user ID and coupon ID matches params[0..2] in
            // doInBackground.
            detailTask.execute(UserSession.getToken(context), UserSession.getUserId(context), coupon.getCouponId());
        }
    }

    private void addDetailFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = manager.beginTransaction();
        Fragment fragment = new RestaurantDetailDataFragment();
        // Adds the fragment into fragment_activityRestaurant under the tag "RestDtlDataFragment".
        mFragmentTransaction.add(R.id.fragment_activityRestaurant, fragment, "RestDtlDataFragment");
        mFragmentTransaction.commit();
    }

    /**
     * Order matters: attachContext sets the adapter on couponListView, which findViews binds.
     */
    private void initAll() {
        // findViews must run before attachContext; see the note above.
        findViews();
        attachContext();
        initView();
        initListener();
        addDetailFragment();
    }

    @Override
    public Restaurant getRestaurant() {
        return restaurant;
    }

    /**
     * Part of RestaurantHolder. A replacement object set here is what returnResult later reads for
     * the ID and the favourite flag.
     */
    @Override
    public void setRestaurant(Restaurant data) {
        restaurant = data;
    }

    @Override
    public void onRestaurantChanged(Restaurant data) {
        setRestaurant(data);
    }

    @Override
    protected void findViews() {
        // The base class binds its own views first. The IDs below must exist in
        // activity_restaurant.
        super.findViews();
        backButton = (ImageView) findViewById(R.id.imgBack_titleDefault);
        couponListView = (ListView) findViewById(R.id.LvRestaurantsDetailCoupon);
        loadingLayout = (LinearLayout) findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
        reloadErrorView = (TextView) findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
    }

    @Override
    protected void initView() {
        logger.debug("set widget");
        try {
            // A null back button is caught and logged rather than crashing the screen.
            backButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }

    @Override
    protected void initListener() {
        logger.debug("set widget listener");
        try {
            backButton.setOnClickListener(backClickListener);
            couponListView.setOnItemClickListener(itemClickListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase that ends with "go to e-wallet" (1012) is handed up to MainActivity.
        if (resultCode == 1012 && data != null && data.hasExtra("BuySuccessfullyDialog")) {
            setResult(1012, data);
            finish();
            return;
        }
        // Only results from the two purchase screens (30001 and 30003) that carry "IsFavorite"
        // change favoriteCoupons.
        if ((requestCode == 30001 || requestCode == 30003) && data != null && data.hasExtra("IsFavorite")) {
            boolean isFavorite = data.getBooleanExtra("IsFavorite", false);
            String couponID = data.getStringExtra("CouponID");
            // A coupon already recorded is removed. Otherwise its type is looked up in coupons,
            // and a new entry is stored with the favourite value from this result.
            FavoriteCoupon favoriteCoupon = AppUtils.findShopItem(favoriteCoupons, couponID);
            if (favoriteCoupon == null) {
                Coupon coupon = AppUtils.findSelectableItem(coupons, couponID);
                favoriteCoupon = new FavoriteCoupon(couponID, isFavorite, coupon.getCouponType());
                favoriteCoupons.add(favoriteCoupon);
            } else {
                favoriteCoupons.remove(favoriteCoupon);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initAll, because findViews looks views up in it.
        setContentView(R.layout.activity_restaurant);
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts a request that is in progress. A cancelled task runs
        // onCancelled instead of onPostExecute, so its UI updates are skipped.
        if (listTask != null) {
            listTask.cancel(true);
            listTask = null;
        }
        if (detailTask != null) {
            // The detail task dismisses its loading indicator only in onPostExecute, so an
            // unfinished task's indicator is closed here instead.
            if (detailTask.getStatus() != AsyncTask.Status.FINISHED) {
                LoadingUtils.dismiss();
            }
            detailTask.cancel(true);
            detailTask = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // returnResult sets the result and finishes, and the default back handling still runs
            // afterwards.
            returnResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachContext() {
        super.attachContext();

        Intent intent = getIntent();
        if (intent != null) {
            // The restaurant comes only from this intent extra. If it is missing, no adapter is
            // attached and no coupons are loaded.
            restaurant = intent.getParcelableExtra("ClsRestaurant");
        }
        if (restaurant != null) {
            wasFavorite = restaurant.isFavorite();
            coupons = new ArrayList<>();
            // The adapter is built with null and given the empty coupons list, which the list task
            // fills later.
            couponAdapter = new CouponListAdapter(context, null);
            couponAdapter.setCoupons(coupons);
            couponListView.setAdapter(couponAdapter);
            loadCouponList();
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        // "RestaurantID" is always included. The other two extras are added only when there is a
        // change to report; for example, wasFavorite false and a current flag of true adds
        // IsFavorite = true.
        intent.putExtra("RestaurantID", restaurant.getNetworkId());
        if (wasFavorite != restaurant.isFavorite()) {
            intent.putExtra("IsFavorite", restaurant.isFavorite());
        }
        if (favoriteCoupons.size() > 0) {
            intent.putParcelableArrayListExtra("FavoriteCouponList", favoriteCoupons);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadCouponList() {
        // When the reported network type is 3, only a toast is shown and the loading view is never
        // made visible.
        if (NetworkUtil.getNetworkType(context) == 3) {
            ToastUtil.showToast(context, R.string.network_error);
        } else {
            if (listTask != null && listTask.getStatus() == AsyncTask.Status.RUNNING) {
                listTask.cancel(true);
                listTask = null;
            }
            listTask = new LoadCouponListTask();
            // The user ID and network ID arrive as params[0] and params[1]; the token is read
            // inside doInBackground.
            listTask.execute(UserSession.getUserId(context), restaurant.getNetworkId());
        }
    }

    private void showNetworkError() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.network_error, dismissClickListener);
        }
    }

    private void showNotLoggedIn() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.you_have_not_login, loginClickListener);
        }
    }

    private void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("mModeOnSuccess", 2);
        startActivity(intent);
    }

    private void showForbidden() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.restaurant_forbidden, exitClickListener);
        }
    }

    private class LoadCouponListTask extends AsyncTask<String, Void, CouponListResult> {

        @Override
        protected CouponListResult doInBackground(String... params) {
            try {
                Log.d("RestaurantActivity", "AnsyGetCouponListByNetworkId>>>");
                publishProgress(new Void[0]);
                return CouponApi.getCouponListByNetworkId(UserSession.getToken(context), params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading view shows while the request runs and is hidden in onPostExecute on
            // every non-cancelled path.
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(CouponListResult result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (result == null) {
                    loadingLayout.setVisibility(View.GONE);
                    showNetworkError();
                    return;
                }
                int responseCode = result.getStatus();
                Log.v("RestaurantActivity", "ResponseCode=" + responseCode);
                if(loadingLayout.getVisibility() == View.VISIBLE){
                    loadingLayout.setVisibility(View.GONE);
                }

                // For status 1, a non-empty list replaces coupons and resizes the ListView, while
                // an empty or null list shows reloadErrorView. Statuses 0 and 2 show the
                // network-error dialog. Any other status only hides the loading view.
                switch (responseCode) {
                    case 1:
                        Log.v("RestaurantActivity", "result=" + result.getCoupons());
                        List<Coupon> couponList = result.getCoupons();
                        if(couponList != null && couponList.size() >= 1){
                            coupons.clear();
                            coupons.addAll(couponList);
                            // The height is measured after coupons is refilled, because
                            // setListViewHeight builds each row through the adapter.
                            setListViewHeight(couponAdapter);
                            couponAdapter.notifyDataSetChanged();
                        }else{
                            reloadErrorView.setVisibility(View.VISIBLE);
                            couponAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 0:
                        showNetworkError();
                        break;
                    case 2:
                        showNetworkError();
                        couponAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }

    }

    /**
     * setCoupon must be called before execute, because onPostExecute uses the coupon to choose the
     * purchase screen and passes it to that screen.
     */
    private class LoadCouponDetailTask extends AsyncTask<String, Void, NearbyNetwork> {

        private Coupon coupon;

        @Override
        protected NearbyNetwork doInBackground(String... params) {
            try {
                Log.d("RestaurantActivity", "AnsyGetCouponListByNetworkId>>>");
                publishProgress(new Void[0]);
                return CouponApi.getPurchaseDetailOfCoupon(params[0], params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal loading indicator, closed in onPostExecute or, for an unfinished task, in
            // onDestroy.
            LoadingUtils.show(context, R.string.loading);
        }

        @Override
        protected void onPostExecute(NearbyNetwork result) {
            super.onPostExecute(result);
            LoadingUtils.dismiss();
            if (!isCancelled()) {
                if (result == null) {
                    showNetworkError();
                    return;
                }
                // The status is read from getId(), and the "EatPoints" extra below comes from
                // getLongitude().
                int code = ((NearbyNetwork) result).getId();
                Log.v("CouponT0DetailsActivity", "ResponseCode=" + code);
                Intent intent;
                switch (code) {
                    case 1:
                        Log.v("CouponT0DetailsActivity", "result=" + result.toString());
                        intent = new Intent();
                        intent.putExtra("ClsCoupon", coupon);
                        intent.putExtra("ClsRestaurant", restaurant);
                        intent.putExtra("PurchaseDetailOfCoupon", (NearbyNetwork) result);
                        intent.putExtra("EatPoints", ((NearbyNetwork) result).getLongitude());
                        // Coupon type "1" opens BuyOffPeakPassActivity with request 30003, and any
                        // other type opens BuyRestaurantMemberCardActivity with 30001.
                        // onActivityResult accepts both codes.
                        if (coupon.getCouponType().equals("1")) {
                            intent.setClass(context, BuyOffPeakPassActivity.class);
                            startActivityForResult(intent, 30003);
                        } else {
                            intent.setClass(context, BuyRestaurantMemberCardActivity.class);
                            startActivityForResult(intent, 30001);
                        }
                        break;
                    case 2:
                        showNetworkError();
                        break;
                    case 5: // not logged in
                        showNotLoggedIn();
                        break;
                    case 6: // restaurant forbidden
                        showForbidden();
                        break;
                    case 0:
                        showNetworkError();
                        break;
                }
            }
        }

        public void setCoupon(Coupon coupon) {
            this.coupon = coupon;
        }

    }

}
