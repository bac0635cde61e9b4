/*
 * Shows one restaurant's details, with a photo banner, address, hours, phone, cuisines, price,
 * signature dishes, busy level and description, and handles taps on the map, call and favorite
 * controls. onCreateView runs initialize(), which first binds views in initListener, then takes
 * the restaurant from the host activity and starts DetailTask in initView, then attaches click
 * handlers in loadData. When the detail request succeeds, releaseResources fills every row from
 * the fetched restaurant. Each row is hidden when its data is empty. A background thread and
 * bannerHandler share bannerIndex to page the banner every five seconds until onDestroyView clears
 * bannerRunning.
 */
package com.dramenex.koc.restaurant;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.RestaurantBannerAdapter;
import com.dramenex.koc.callback.RestaurantChangeListener;
import com.dramenex.koc.callback.RestaurantHolder;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.activity.CallPhoneDialogFragment;
import com.dramenex.koc.restaurant.activity.RestaurantDetailDataMapActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.ActionResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.api.NetworkResult;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.koc.utils.notifictionUtils.GcmTokenHelper;
import com.dramenex.koc.widget.MyViewPager;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class RestaurantDetailDataFragment extends BaseFragment {
    private static final int REQUEST_LOCATION_PERMISSION = 100;
    private View rootView;
    private Context context;
    private Logger logger;
    private Restaurant restaurantData;

    private TextView nameText;
    private ImageView collectionIcon;
    private NewDrameNexImageView logoImage;
    private MyViewPager bannerPager;
    private LinearLayout indicatorLayout;
    private TextView priceText;
    private TextView hoursText;
    private TextView locationText;
    private TextView phoneText;
    private TextView specialtyText;
    private TextView cuisinesText;
    private TextView otherText;
    private TextView busyIndexText;

    private LinearLayout locationLayout;
    private LinearLayout hoursLayout;
    private LinearLayout phoneLayout;
    private LinearLayout cuisinesLayout;
    private LinearLayout priceLayout;
    private LinearLayout specialtyLayout;
    private LinearLayout otherLayout;
    private LinearLayout busyIndexLayout;

    private Dialog errorDialog;

    private RestaurantBannerAdapter bannerAdapter;
    /**
     * Current banner page. It is written by onPageSelected on the UI thread and advanced by the
     * banner thread, so it is atomic.
     */
    private final AtomicInteger bannerIndex = new AtomicInteger(0);

    private RestaurantChangeListener dataListener;
    private RestaurantHolder dataProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logger = LoggerProvider.getInstance().getLogger(RestaurantDetailDataFragment.class);
        // The view must exist before initialize(), because initListener looks every widget up in
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_restaurant_detail_data, container, false);
        context = getActivity();
        // Set before initialize() so the banner thread started later by setupBanner keeps running
        // until onDestroyView clears the flag.
        bannerRunning = true;
        initialize();
        return rootView;
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so the banner
     * thread can post page numbers here instead of touching the pager itself. msg.what carries the
     * page index to show.
     */
    private final Handler bannerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            bannerPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };

    private final View.OnClickListener callPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            logger.debug("mRestaurantDetailDataLocationListener click");
            try {
                callPhone();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("OnClickListener mRestaurantDetailDataLocationListener Error:" + e.toString());
            }
        }
    };

    /**
     * Holds one indicator dot per album. It stays null until setupBanner builds it, and
     * pageChangeListener is only registered after that, so onPageSelected always finds it filled.
     */
    private ImageView[] indicatorDots = null;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int which) {
            // Storing the selected page lets the auto-scroll continue from a page the user swiped
            // to, rather than jumping back to its own count.
            bannerIndex.getAndSet(which);
            for (int i = 0; i < indicatorDots.length; i++) {
                indicatorDots[which].setBackgroundResource(R.drawable.banner_dian_focus);
                if (which != i) {
                    indicatorDots[i].setBackgroundResource(R.drawable.banner_dian_gray);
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

    /**
     * Volatile so the banner thread's while loop sees the false written by onDestroyView. The
     * thread stops after finishing its current sleep of up to five seconds.
     */
    private volatile boolean bannerRunning = true;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the auto-scroll loop before the pager's images are released below.
        bannerRunning = false;
        if (bannerPager != null) {
            int count = bannerPager.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = bannerPager.getChildAt(i);
                if (view != null && view instanceof NewDrameNexImageView) {
                    ((NewDrameNexImageView) view).release();
                }
            }
        }
        if (bannerAdapter != null)
            bannerAdapter.releaseImageLoader();
        logoImage.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // An empty grantResults array counts as a denial and falls through to the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMap();
                    break;
                }
                ToastUtil.showToast(context, R.string.locate_permission_denied);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("init Data");
        // The host activity, if it implements RestaurantChangeListener, is told about every
        // restaurant the detail request returns.
        FragmentActivity data_activity = getActivity();
        if (data_activity != null && data_activity instanceof RestaurantChangeListener) {
            dataListener = (RestaurantChangeListener) data_activity;
        }

        bannerAdapter = new RestaurantBannerAdapter(activity, context);

        // The restaurant from the holder must be set before fetchDetail, which reads its network
        // id to build the request.
        FragmentActivity provider_activity = getActivity();
        if (provider_activity != null && provider_activity instanceof RestaurantHolder) {
            dataProvider = (RestaurantHolder) provider_activity;
            restaurantData = dataProvider.getRestaurant();
        }
        fetchDetail();
    }

    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the field lets showNetworkError or showForbiddenError open a new dialog
            // later, since both do nothing while one is held.
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        }
    };

    private final View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
            // Used for the forbidden-restaurant dialog, which closes the whole screen rather than
            // just the dialog.
            getActivity().finish();
        }
    };

    private final View.OnClickListener locationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            logger.debug("mRestaurantDetailDataLocationListener click");
            try {
                // The location permission is requested only when checkPlayServices reports true.
                // Otherwise the tap does nothing beyond logging.
                GcmTokenHelper mGcmTokenHelper = new GcmTokenHelper();
                boolean checkTheStatus = mGcmTokenHelper.checkPlayServices(getActivity());
                if (checkTheStatus) {
                    requestLocationPermission();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("OnClickListener mRestaurantDetailDataLocationListener Error:" + e.toString());
            }
        }
    };

    private void requestLocationPermission() {
        // Below API 23, permissions are granted at install time, so the map opens without a
        // runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationStatus != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under
                // REQUEST_LOCATION_PERMISSION, which opens the map if access is granted.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            } else {
                openMap();
            }
        } else {
            openMap();
        }
    }

    /**
     * This toggles the favorite, and only when checkLoginStatus reports a logged-in user.
     */
    private final View.OnClickListener reloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            logger.debug("mbtnViewReLoadErrorRefreshListener click");
            if (AppUtils.checkLoginStatus(getActivity()))
                toggleFavorite();
        }
    };

    @Override
    protected void initListener() {
        super.initListener();
        // Despite its name, this method only binds the layout's widgets to fields. initialize()
        // calls it first, so every later step can use them.
        nameText = (TextView) rootView.findViewById(R.id.TvRestaurantName);
        logoImage = (NewDrameNexImageView) rootView.findViewById(R.id.ImgRestaurantLogo);
        bannerPager = (MyViewPager) rootView.findViewById(R.id.VpRestaurantDetailDataBanner);
        locationText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataLocation);
        hoursText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataHours);
        phoneText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataPhone);
        cuisinesText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataCusines);
        priceText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataPrice);
        specialtyText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataSpecialty);
        busyIndexText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataBusyIndex);
        otherText = (TextView) rootView.findViewById(R.id.TvRestaurantDetailDataOther);
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataIndicator);
        locationLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataLocation);
        cuisinesLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataCusines);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataPrice);
        specialtyLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataSpecialty);
        otherLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataOther);
        phoneLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataPhone);
        hoursLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataHours);
        busyIndexLayout = (LinearLayout) rootView.findViewById(R.id.LLRestaurantDetailDataBusyIndex);
        collectionIcon = (ImageView) rootView.findViewById(R.id.IvCollection);

        // The info icon and sell-off label from the shared layout are always hidden on this
        // screen.
        rootView.findViewById(R.id.IvInfo).setVisibility(View.GONE);
        rootView.findViewById(R.id.mTvSellOff).setVisibility(View.GONE);

    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");
        // Click handlers are attached only after initView has started the detail request. The rows
        // they sit on stay hidden until the data arrives.
        locationLayout.setOnClickListener(locationClickListener);
        collectionIcon.setOnClickListener(reloadListener);
        phoneLayout.setOnClickListener(callPhoneListener); //拨打电话
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        try {
            logger.debug("set Widget");
            // Despite its name, this method refreshes every widget from restaurantData. DetailTask
            // calls it after a successful fetch. If any step throws, the remaining steps are
            // skipped and the error is only logged, so later rows, including the banner, keep
            // their previous state.
            nameText.setText(restaurantData.getNetworkName());
            collectionIcon.setSelected(restaurantData.isFavorite());
            updateLocation();
            updatePrice();
            updateHours();
            updatePhone();
            updateCuisines();
            updateBusyIndex();
            updateSpecialty();
            updateOther();
            updateBanner();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Fuction setWidget() Error:" + e.toString());
        }
    }

    private void updateBanner() {
        ArrayList<Album> albumsDatas = restaurantData.getAlbums();
        // With at least one album, the pager replaces the logo. With a null or empty list, the
        // pager is hidden and the placeholder image fills its place.
        if (albumsDatas != null && !albumsDatas.isEmpty()) {
            setupBanner(albumsDatas);
            bannerPager.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.GONE);
        } else {
            bannerPager.setVisibility(View.GONE);
            showDefaultImage();
        }
    }

    private void updateOther() {
        String desc = restaurantData.getDesc();
        if (!TextUtils.isEmpty(desc)) {
            otherText.setText(desc);
            otherLayout.setVisibility(View.VISIBLE);
        } else {
            otherLayout.setVisibility(View.GONE);
        }
    }

    private void updateSpecialty() {
        String dishes = restaurantData.getSignatureDishes();
        if (!TextUtils.isEmpty(dishes)) {
            specialtyText.setText(dishes);
            specialtyLayout.setVisibility(View.VISIBLE);
        } else {
            specialtyLayout.setVisibility(View.GONE);
        }
    }

    private void updateCuisines() {
        // The joined cuisine names come from AppUtils. An empty result hides the cuisines row.
        String cuisines = AppUtils.joinCategoryNames(context, restaurantData.getCuisines(), -1);
        if (!TextUtils.isEmpty(cuisines)) {
            cuisinesText.setText(cuisines);
            cuisinesLayout.setVisibility(View.VISIBLE);
        } else {
            cuisinesLayout.setVisibility(View.GONE);
        }
    }

    private void updatePhone() {
        String phoneNumber = restaurantData.getPhone();
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneText.setText(phoneNumber);
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    private void updateHours() {
        try {
            String businessTimeStart = FormatUtils.formatTime(restaurantData.getBusinessTimeStart());
            String businessTimeEnd = FormatUtils.formatTime(restaurantData.getBusinessTimeEnd());
            // Both ends must format to non-empty text, and then they are joined with a hyphen, so
            // start S and end E show as "S-E". If formatTime throws a ParseException, the row
            // keeps its previous visibility and the trace is only printed.
            if ((!TextUtils.isEmpty(businessTimeStart)) && (!TextUtils.isEmpty(businessTimeEnd))) {
                String time = businessTimeStart + "-" + businessTimeEnd;
                hoursText.setText(time);
                hoursLayout.setVisibility(View.VISIBLE);
            } else {
                hoursLayout.setVisibility(View.GONE);
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

    }

    private void updatePrice() {
        String priceID = restaurantData.getPriceId();
        if (!TextUtils.isEmpty(priceID)) {
            // The price id is a key into the discount option list. An id with no matching or empty
            // value hides the row, just as a missing id does.
            String price = AppUtils.getOptionValue(AppUtils.getDiscountList(context), priceID);
            if (price != null && !price.equals("")) {
                priceText.setText(price);
                priceLayout.setVisibility(View.VISIBLE);
            } else {
                priceLayout.setVisibility(View.GONE);
            }
        } else {
            priceLayout.setVisibility(View.GONE);
        }
    }

    private void updateLocation() {
        String location = restaurantData.getAddress();
        if (!TextUtils.isEmpty(location)) {
            locationText.setText(location);
            locationLayout.setVisibility(View.VISIBLE);
        } else {
            locationLayout.setVisibility(View.GONE);
        }
    }

    private void updateBusyIndex() {
        String[] mBusyIndexs = context.getResources().getStringArray(R.array.busy_index);
        int mBusyIndex = restaurantData.getBusyIndex();
        // A value of -1 hides the row. Values 0 to 3 pick the matching entry of the busy_index
        // string array. Any other value leaves the text unchanged but still shows the row.
        if (mBusyIndex == -1) {
            busyIndexLayout.setVisibility(View.GONE);
        } else {
            if (mBusyIndex == 0) {
                busyIndexText.setText(mBusyIndexs[mBusyIndex]);
            } else if (mBusyIndex == 1) {
                busyIndexText.setText(mBusyIndexs[mBusyIndex]);
            } else if (mBusyIndex == 2) {
                busyIndexText.setText(mBusyIndexs[mBusyIndex]);
            } else if (mBusyIndex == 3) {
                busyIndexText.setText(mBusyIndexs[mBusyIndex]);
            }
            busyIndexLayout.setVisibility(View.VISIBLE);
        }

    }

    private void showDefaultImage() {
        // The placeholder takes the full screen width and a height of 200 dp, cropped to fill that
        // box.
        int defaultHeight = DisplayUtils.dpToPx(context, 200f);
        int defaultWidth = DisplayUtils.getScreenWidth(context);
        logoImage.setImageSize(defaultWidth, defaultHeight);
        logoImage.setDefaultImage(R.drawable.cantload_restaurantlist);
        logoImage.showImage(R.drawable.cantload_restaurantlist);
        logoImage.setVisibility(View.VISIBLE);
        logoImage.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void setupBanner(ArrayList<Album> albums) {
        // Builds one dot per album, giving each a 15 px right margin, with the first dot focused
        // to match page 0. The dots are appended to indicatorLayout.
        indicatorDots = new ImageView[albums.size()];
        for (int i = 0; i < albums.size(); i++) {
            ImageView view = new ImageView(context);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 15, 0);
            view.setLayoutParams(params);
            indicatorDots[i] = view;
            if (i == 0) {
                indicatorDots[i].setBackgroundResource(R.drawable.banner_dian_focus);
            } else {
                indicatorDots[i].setBackgroundResource(R.drawable.banner_dian_gray);
            }
            indicatorLayout.addView(indicatorDots[i]);
        }
        bannerAdapter.setBanners(albums);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.addOnPageChangeListener(pageChangeListener);
        // The loop posts the current index, then advances it and sleeps five seconds. Page 0 is
        // posted at once, and each following page about five seconds later, until bannerRunning
        // turns false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (bannerRunning) {
                    bannerHandler.sendEmptyMessage(bannerIndex.get());
                    advanceBanner();
                }
            }
        }).start();
    }

    private void openMap() {
        String latitude = restaurantData.getLatitude();
        String longitude = restaurantData.getLongitude();
        // The map opens only when both coordinates are non-empty. Both are parsed as doubles
        // before being passed to the map activity.
        if ((!TextUtils.isEmpty(latitude)) && (!TextUtils.isEmpty(longitude))) {
            Intent intent = new Intent(activity, RestaurantDetailDataMapActivity.class);
            intent.putExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LATITUDE", Double.parseDouble(latitude));
            intent.putExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LONGITUDE", Double.parseDouble(longitude));
            activity.startActivity(intent);
            // Slides the map screen in from the bottom instead of using the default transition.
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
        }
    }

    private void initialize() {
        // Order matters: the widgets must be bound before the request whose result fills them, and
        // the restaurant must be read before its id is sent.
        initListener();
        initView();
        loadData();
    }

    /**
     * Wraps the index back into 0..length-1. With 3 albums, 2 is followed by 0.
     */
    private void advanceBanner() {
        // The length is at least 1, because setupBanner is only reached with a non-empty album
        // list, so the modulo never divides by zero.
        int numbers = indicatorDots.length;
        int current;
        // The compare-and-set loop retries whenever onPageSelected changes the index between the
        // read and the write, so a swipe is never overwritten by a stale value plus one.
        do {
            current = bannerIndex.get();
        } while (!bannerIndex.compareAndSet(current, (current + 1) % numbers));
        try {
            // The pause goes after the increment, so each posted page stays visible for the full
            // interval. An interrupt only cuts this one pause short.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }
    }

    private void callPhone() {
        CallPhoneDialogFragment mCallPhoneDF = new CallPhoneDialogFragment();
        mCallPhoneDF.setCancelable(false);
        // Dials the number that updatePhone displayed, trimmed, rather than reading it from
        // restaurantData again.
        mCallPhoneDF.setPhoneNumber(phoneText.getText().toString().trim());
        mCallPhoneDF.setStyle(1, 0);
        mCallPhoneDF.show(getChildFragmentManager(), CallPhoneDialogFragment.TAG);
    }

    private void toggleFavorite() {
        // Action "2" removes an existing favorite and "1" adds one. execute() runs onPreExecute
        // right away, while the flag still holds its old value, so the loading text matches the
        // action being sent.
        if (restaurantData.isFavorite())
            new FavoriteTask().execute(UserSession.getToken(context), UserSession.getUserId(context), restaurantData.getNetworkId(), "2");
        else
            new FavoriteTask().execute(UserSession.getToken(context), UserSession.getUserId(context), restaurantData.getNetworkId(), "1");

        // The local flag flips at once, before the request finishes. FavoriteTask.handleResult
        // then either shows it on the icon or flips it back.
        restaurantData.setFavorite(!restaurantData.isFavorite());
    }

    private void fetchDetail() {
        // When NetworkUtil reports type 3, only a toast is shown and no request is sent, so the
        // rows stay hidden.
        if (NetworkUtil.getNetworkType(context) == 3)
            ToastUtil.showToast(context, R.string.no_network_link);
        else
            new DetailTask().execute(UserSession.getToken(context), UserSession.getUserId(context), restaurantData.getNetworkId());
    }

    private void showNetworkError() {
        // Only one error dialog is shown at a time. Repeated failures while one is open are
        // ignored.
        if (errorDialog == null) {
            errorDialog = DialogUtils.showResDialog(context, R.string.network_error, dismissListener);
        }
    }

    private void showForbiddenError() {
        // The dialog's button goes through finishListener, which closes the hosting activity.
        if (errorDialog == null) {
            errorDialog = DialogUtils.showResDialog(context, R.string.restaurant_forbidden, finishListener);
        }
    }

    private class FavoriteTask extends AsyncTask<String, Object, ActionResult> {

        @Override
        protected ActionResult doInBackground(String... params) {
            return request(params);
        }

        /**
         * The parameter order must match execute(): token, user id, network id, action.
         */
        protected ActionResult request(String... params) {
            return NetworkRequests.favoriteNetwork(params[0], //token
                    params[1],//user id
                    params[2],//network id
                    params[3]); //1 add to favorite(收藏) 2 cancel favorite(取消收藏)
        }

        @Override
        protected void onPostExecute(ActionResult result) {
            handleResult(result);
        }

        /**
         * Status 1 makes the icon follow the already flipped flag. Status 2 flips the flag back and
         * shows a toast, leaving the icon as it was. Other statuses just close the loading dialog.
         */
        protected void handleResult(ActionResult result) {
            // The loading dialog is closed for every status, including ones the switch does not
            // handle.
            LoadingUtils.dismiss();
            switch (result.getStatus()) {
                case 1: {
                    if (restaurantData.isFavorite())
                        collectionIcon.setSelected(true);
                    else
                        collectionIcon.setSelected(false);
                    break;
                }
                case 2: {
                    restaurantData.setFavorite(!restaurantData.isFavorite());
                    ToastUtil.showToast(context, R.string.favorites_fail);
                    break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag still holds its pre-toggle value here, because onPreExecute runs inside
            // execute(), before toggleFavorite flips the flag.
            if (restaurantData.isFavorite()) {
                LoadingUtils.show(context, R.string.is_favorites_cancel_now);
            } else {
                LoadingUtils.show(context, R.string.is_favorites_now);
            }
        }
    }

    private class DetailTask extends AsyncTask<String, Object, NetworkResult> {

        @Override
        protected NetworkResult doInBackground(String... params) {
            return request(params);
        }

        protected NetworkResult request(String... params) {
            // Any exception from the request leaves this null, and handleResult treats that as a
            // network error.
            NetworkResult _result = null;
            try {
                Log.d("RestDtlDataFragment", "AnsyGetNetworkDetail>>>");

                _result = NetworkRequests
                        .getNetworkDetail(params[0], //token
                                params[1], //user id
                                params[2]); //network id
            } catch (Exception e) {
                e.printStackTrace();
            }
            return _result;
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            handleResult(result);
        }

        protected void handleResult(NetworkResult result) {
            super.onPostExecute(result);
            LoadingUtils.dismiss();
            if (result == null) {
                showNetworkError();
                return;
            }
            int status = result.getStatus();
            Log.v("RestDtlDataFragment", "ResponseCode=" + status);
            // Statuses 0 and 2 show the network-error dialog, and 3 shows the forbidden dialog
            // that closes the screen. Any other unlisted status only closes the loading dialog.
            switch (status) {
                case 0: {
                    showNetworkError();
                    break;
                }
                case 2: {
                    showNetworkError();
                    break;
                }
                case 3: {
                    showForbiddenError();
                    break;
                }
                case 1: {
                    // The fetched restaurant replaces the one taken from the holder. Both the
                    // listener and the holder receive the same new object before the widgets are
                    // refilled.
                    restaurantData = result.getNetwork();

                    if (dataListener != null)
                        dataListener.onRestaurantChanged(restaurantData);

                    if (dataProvider != null)
                        dataProvider.setRestaurant(restaurantData);

                    // Fills all rows and starts the banner from the newly fetched data.
                    releaseResources();
                }
                break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up until handleResult dismisses it, whatever the outcome.
            LoadingUtils.show(context, R.string.loading);
        }
    }
}
