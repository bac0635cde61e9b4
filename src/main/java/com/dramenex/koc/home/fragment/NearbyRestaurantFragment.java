/*
 * Shows restaurants near the device's location in a pull-to-refresh list, fetched ten at a time.
 * On start it checks or requests the fine-location permission and starts a LocationHelper. Once
 * coordinates exist, from the helper's last location or from onLocation, it runs a
 * RestaurantSearchTask on MainActivity.threadPool whose result is merged into a list shared with
 * the parent MemberRestaurantSink. Pulling down reloads from page 0, pulling up asks for the next
 * page, and updateRefreshMode allows the pull-up only while pages remain. onDestroyView stores the
 * list, paging, coordinates and scroll position in the parent, and initView restores them when the
 * view is rebuilt.
 */
package com.dramenex.koc.home.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.NearbyRestaurantAdapter;
import com.dramenex.koc.adapter.view.NearbyRestaurantView;
import com.dramenex.koc.callback.MemberRestaurantSink;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.model.Summary;
import com.dramenex.koc.restaurant.activity.RestaurantActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.ProgressDialog2;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CategoryListResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.LocationHelper;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class NearbyRestaurantFragment extends BaseFragment implements LocationHelper.LocationCallback {

    private View rootView;
    private PullToRefreshListView listView;
    private NearbyRestaurantAdapter adapter;
    private List<Restaurant> restaurants;
    /**
     * Items per request; it is sent with each search and also used by updateRefreshMode to turn
     * the reported total into a page count.
     */
    private final int pageSize = 10;
    /**
     * Pages held so far: 0 before any result, set to 1 when a page-0 result arrives, so the next
     * pull-up requests currentPage + 1 = 2.
     */
    private int currentPage = 0;
    /**
     * Set from the page-0 result's getTotal(); updateRefreshMode divides it by pageSize, so it is
     * treated as an item count rather than a page count.
     */
    private int totalPages;
    private TextView messageText;
    private Button retryButton;
    private String token;
    /**
     * Latitude and longitude both at 0.0 mean no position yet; startLocating then shows the
     * locating dialog instead of refreshing silently.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private MemberRestaurantSink parentHolder;
    private ProgressDialog2 waitDialog;
    /**
     * True while the system permission prompt is open, so a repeated onStart does not ask again;
     * onRequestPermissionsResult resets it.
     */
    private boolean permissionRequested = false;
    private Logger logger;
    /**
     * Only the newest search may update the list; loadRestaurants cancels a running one before
     * starting another.
     */
    private RestaurantSearchTask loadTask;
    private LocationHelper locationFinder;
    private ProgressDialog locatingDialog;
    private TextView loadingText;

    private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull down to refresh listener");

            // Without the permission no new fix can be taken, so the spinner is stopped at once
            // and the user is told why.
            if (!hasLocationPermission()) {
                listView.onRefreshComplete();
                ToastUtil.showToast(context, R.string.locate_permission_denied);
                return;
            }

            String label = context.getResources().getString(R.string.last_update);
            String formattedDate = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label + formattedDate);

            // Loading mode 1 means a user-driven refresh, which keeps the full-screen loading
            // indicator hidden (see onPreExecute).
            loadRestaurants(0, 1);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            logger.debug("listview on pull up to refresh listener");

            String label = context.getResources().getString(R.string.last_update);
            String formattedDate = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label + formattedDate);

            // Asks for the page after the last one held; this direction is only available while
            // updateRefreshMode has left the mode at BOTH.
            loadRestaurants(currentPage + 1, 1);
        }
    };

    /**
     * Starts location work in one of three ways: ask for the permission (request code 100, handled
     * in onRequestPermissionsResult), locate with a dialog when no coordinates exist, or refresh
     * the fix quietly when coordinates were restored.
     */
    private void startLocating() {
        if (permissionRequested) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionRequested = true;
                // Only the first result of this request reaches onRequestPermissionsResult, which
                // then continues the same steps as the granted branch.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            } else {
                if (longitude == 0.0 && latitude == 0.0) {
                    requestLocation(true);
                    // Uses the helper's cached last location at once if it has one; otherwise
                    // nothing loads until onLocation delivers a fix.
                    applyLocation();
                } else {
                    // Coordinates were restored from the parent, so the list is kept as is and the
                    // helper only keeps the fix current for later refreshes.
                    requestLocation(false);
                }
            }
        } else {
            // SDK < 23, location permission is granted at install time
            if (longitude == 0.0 && latitude == 0.0) {
                requestLocation(true);
                applyLocation();
            } else {
                requestLocation(false);
            }
        }
    }

    /**
     * Fetches one page of nearby restaurants off the UI thread and applies it to the shared list
     * on completion. Mode 0 is a first load that may show the loading indicator; mode 1 is a
     * refresh.
     */
    private class RestaurantSearchTask extends AsyncTask<Integer, Integer, CategoryListResult> {
        private int loadingMode;
        private int page;

        @Override
        protected CategoryListResult doInBackground(Integer... params) {
            // The page number is kept on the task so handleResult can tell a reload (page 0) from
            // an appended page.
            page = params[0];
            String memberId = UserSession.getUserId(context);
            // Coordinates are read from the fragment fields at run time, so a fix arriving after
            // the task was queued is still used.
            return NetworkRequests.getNearbyNetworks(token, memberId,
                    latitude, longitude, 1000, page, pageSize);
        }

        public void setLoadingMode(int mode) {
            loadingMode = mode;
        }

        @Override
        protected void onPostExecute(CategoryListResult result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indicator is shown only for a first load into an empty list; with rows present
            // the pull-to-refresh header already shows progress.
            if (loadingMode == 0 && (restaurants == null || restaurants.size() < 1)) {
                loadingText.setText(R.string.setting_title_get_member_info_now);
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }

        protected void handleResult(CategoryListResult result) {
            // A cancelled search was replaced by a newer one or the view was destroyed, so its
            // result must not touch the list or views.
            if (isCancelled()) {
                return;
            }

            // Both spinners are stopped for every status so the list never stays stuck in the
            // refreshing state.
            listView.onRefreshComplete();
            loadingProgressBar.setVisibility(View.GONE);

            switch (result.getStatus()) {
                case 1:
                    List<Restaurant> items = result.getItems();
                    if (items != null) {
                        // The list is created once and handed to the parent, so the parent and the
                        // adapter hold the same instance from then on.
                        if (restaurants == null) {
                            restaurants = new ArrayList<>();
                            parentHolder.setNearbyRestaurants(restaurants);
                        }

                        // A page-0 result replaces everything: it resets the total, empties the
                        // list and counts one page held; later pages only record their number.
                        if (page == 0) {
                            totalPages = result.getTotal();
                            restaurants.clear();
                            currentPage = 1;
                        } else {
                            currentPage = page;
                        }

                        // Called after currentPage and totalPages are updated so pull-up is
                        // disabled as soon as the last page has arrived.
                        updateRefreshMode();
                        AppUtils.mergeCheckableItems(items, restaurants);

                        // The adapter wraps the same list, so after the first result a
                        // data-changed notice is enough to show merged items.
                        if (adapter == null) {
                            adapter = new NearbyRestaurantAdapter(context, restaurants);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        // The text sits in the list's empty view, which becomes visible when no
                        // rows are left.
                        if (restaurants.size() < 1) {
                            messageText.setText(context.getString(R.string.search_nearby_failed));
                        }
                    }
                    break;
                // For status 2 the rows already held stay in place and only the failure text is
                // set for the empty view.
                case 2:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    messageText.setText(context.getString(R.string.search_nearby_failed));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a search for the given page in the given loading mode, unless the device reports no
     * connection.
     */
    private void loadRestaurants(int page, int loadingMode) {
        // Network type 3 is the case treated as no connection, which shows the no-network toast
        // and starts no request.
        if (NetworkUtil.getNetworkType(context) == 3) {
            ToastUtil.showToast(context, getString(R.string.no_network_link));
            if (loadingMode == 1) {
                // Posted to the list's queue so the refresh ends after the current pull callback
                // has returned, rather than inside it.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                });
            }
            return;
        }

        // A running search is cancelled with interruption so only the newest page request can
        // update the list.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new RestaurantSearchTask();
        loadTask.setLoadingMode(loadingMode);
        // Runs on the app's shared pool rather than AsyncTask's default serial executor.
        loadTask.executeOnExecutor(MainActivity.threadPool, page);
    }

    /**
     * Ensures a location provider is enabled and the helper is running, optionally showing a
     * blocking locating dialog; with both GPS and network providers off it sends the user to the
     * location settings instead.
     */
    private void requestLocation(boolean showDialog) {
        LocationManager locationManager = AppUtils.getLocationManager(getActivity());
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Skips creating a second dialog while one is already on screen.
            if (showDialog && (locatingDialog == null || !locatingDialog.isShowing())) {
                showLocatingDialog();
            }

            // The helper is created once per fragment and restarted on later calls, since onPause
            // stops it.
            if (locationFinder == null) {
                locationFinder = new LocationHelper();
                locationFinder.init(context, this, 10, 60000);
            }

            if (!locationFinder.isStarted()) {
                locationFinder.start();
            }
        } else {
            Toast.makeText(context, R.string.Allow_GPS, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Started from the fragment with request code 20002; the fragment's onActivityResult
            // only reacts to 30004.
            startActivityForResult(intent, 20002);
        }
    }

    private boolean hasLocationPermission() {
        // Runtime permission checks exist only from API 23; below that the permission is granted
        // at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Uses the helper's cached location, if any, to set the coordinates, close the locating dialog
     * and load page 0; with no cached location it does nothing and onLocation handles the first
     * fix.
     */
    private void applyLocation() {
        if (locationFinder != null) {
            Location location = locationFinder.getLastLocation();
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                if (locatingDialog != null && locatingDialog.isShowing()) {
                    locatingDialog.dismiss();
                }
                // An empty list gets mode 0 so the loading indicator shows; a filled one reloads
                // as a refresh.
                if (restaurants == null || restaurants.size() == 0) {
                    loadRestaurants(0, 0);
                } else {
                    loadRestaurants(0, 1);
                }
            }
        }
    }

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadRestaurants(0, 0);
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // The pull-to-refresh list places a header row at position 0, so subtracting 1 maps
            // the clicked position to the restaurant index.
            intent.putExtra("ClsRestaurant", (Parcelable) restaurants.get(position - 1));
            intent.setClass(context, RestaurantActivity.class);
            // Started from the host activity, so the result is delivered to the activity
            getActivity().startActivityForResult(intent, 30004);
        }
    };

    public NearbyRestaurantFragment() {
    }

    /**
     * initListener must run first because it finds listView and the message views that initView
     * uses; loadData here only attaches the click and refresh listeners.
     */
    private void initialize() {
        initListener();
        initView();
        releaseResources();
        loadData();
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Besides finding the views, this makes the error/retry layout the list's empty view, so
        // it appears whenever the adapter has no rows.
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvHome_fragmentHomeListView);
        LinearLayout emptyView = (LinearLayout) rootView.findViewById(R.id.LLLayoutReLoadErrorTxtColorWhite);
        loadingProgressBar = (LinearLayout) rootView.findViewById(R.id.LLLayoutLoadingProgressBarTxtColorWhite);
        retryButton = (Button) rootView.findViewById(R.id.btnViewReLoadErrorRefreshTxtColorWhite);
        messageText = (TextView) rootView.findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);
        listView.setEmptyView(emptyView);
        loadingText = (TextView) rootView.findViewById(R.id.tvLoadingProgressBar);
    }

    @Override
    protected void initView() {
        super.initView();
        logger.debug("get data from");

        // Token used by every search request made by this fragment.
        token = UserSession.getToken(context);

        int position = 0;
        int top = 0;
        Fragment parentFrag = getParentFragment();
        // The parent keeps the list and paging across view rebuilds; without such a parent every
        // rebuild starts empty.
        if (parentFrag != null && parentFrag instanceof MemberRestaurantSink) {
            parentHolder = (MemberRestaurantSink) parentFrag;
            restaurants = parentHolder.getNearbyRestaurants();
            Summary memento = parentHolder.getNearbyRestaurantsPaging();

            // Summary fields are used as storage slots: total holds currentPage, count the item
            // total, level the top pixel offset, index the first visible position, rate the
            // latitude and amount the longitude, matching what onDestroyView writes.
            if (memento != null) {
                currentPage = memento.getTotal();
                totalPages = memento.getCount();
                top = memento.getLevel();
                position = memento.getIndex();
                latitude = memento.getRate();
                longitude = memento.getAmount();
            }
        }

        if (restaurants != null) {
            adapter = new NearbyRestaurantAdapter(context, restaurants);
            listView.setAdapter(adapter);

            // Restore the saved scroll position
            if (restaurants.size() > 0) {
                ((ListView) listView.getRefreshableView()).setSelectionFromTop(position, top);
            }

            // Restores whether pull-up is allowed for the restored paging state.
            updateRefreshMode();
        }

        // Preset so that an empty list shows the failure text before any search has finished.
        messageText.setText(context.getString(R.string.search_nearby_failed));
    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");

        listView.setOnRefreshListener(refreshListener);
        retryButton.setOnClickListener(retryClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Shows a non-cancelable locating dialog whose Cancel button stops waiting and searches
     * straight away with whatever coordinates are held at that moment.
     */
    private void showLocatingDialog() {
        locatingDialog = new ProgressDialog(context);
        locatingDialog.setMessage(context.getString(R.string.fragment_nearby_restaurant_locating));
        locatingDialog.setCancelable(false);
        locatingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (locatingDialog != null && locatingDialog.isShowing()) {
                    locatingDialog.dismiss();
                }
                // As in applyLocation, an empty list loads in mode 0 with the indicator, otherwise
                // as a refresh.
                if (restaurants == null || restaurants.size() < 1) {
                    loadRestaurants(0, 0);
                } else {
                    loadRestaurants(0, 1);
                }
            }
        });
        locatingDialog.show();
    }

    /**
     * Allows pull-up only while pages remain: with a total of 25 items and a page size of 10,
     * pull-up stays on until currentPage reaches the page count ceilDiv returns, and then only
     * pull-down remains.
     */
    private void updateRefreshMode() {
        int totalLoadPages = AppUtils.ceilDiv(totalPages, pageSize);
        if (currentPage >= totalLoadPages) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    public void onLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (restaurants == null || restaurants.size() < 1) {
                if (locatingDialog != null && locatingDialog.isShowing()) {
                    locatingDialog.dismiss();
                }
                loadRestaurants(0, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for request code 30004 that carry the IsFavorite extra are handled, and
        // only when a list exists.
        if (requestCode == 30004 && intent != null
                && intent.hasExtra("IsFavorite") && restaurants != null) {
            String restaurantId = intent.getStringExtra("RestaurantID");
            // The list is redrawn only when the returned restaurant id is found among the rows
            // held.
            if (AppUtils.findCheckableItem(restaurants, restaurantId) != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("Fragment", "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_home_listview, container, false);
        // The logger must exist before initialize, because initView and loadData log through it.
        logger = LoggerProvider.getInstance().getLogger(NearbyRestaurantFragment.class);
        initialize();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e("Fragment", "onDestroyView()");

        loadingProgressBar.setVisibility(View.GONE);

        // Cancelled first so a late search result cannot update views that are being destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        ListView lv = (ListView) listView.getRefreshableView();
        Summary memento = new Summary();
        memento.setTotal(currentPage);
        memento.setCount(totalPages);
        memento.setRate(latitude);
        memento.setAmount(longitude);
        // The first visible position and its child's top offset in pixels let initView reopen the
        // list at the same scroll point; an empty list stores offset 0.
        memento.setIndex(lv.getFirstVisiblePosition());
        View v = lv.getChildAt(0);
        memento.setLevel(v == null ? 0 : v.getTop());
        if (parentHolder != null) {
            parentHolder.setNearbyRestaurants(restaurants);
            parentHolder.setNearbyRestaurantsPaging(memento);
        }

        // Open dialogs are dismissed here so they do not outlive the view they were shown from.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        if (locatingDialog != null && locatingDialog.isShowing()) {
            locatingDialog.dismiss();
            locatingDialog = null;
        }

        // Releases per-row resources and the adapter cache; any exception is only printed so the
        // view can still be destroyed.
        try {
            for (int i = 0, n = lv.getChildCount(); i < n; i++) {
                v = lv.getChildAt(i);
                if (v != null && v instanceof NearbyRestaurantView) {
                    ((NearbyRestaurantView) v).clear();
                }
            }
            adapter.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e("Fragment", "onPause()");

        AnalyticsHelper.sendScreenName(null);

        // Location updates run only while the fragment is active; requestLocation restarts the
        // helper from onStart.
        if (locationFinder != null) {
            locationFinder.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                permissionRequested = false;
                // An empty result array means the request was interrupted, so neither the location
                // nor the denial path runs.
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granted: same steps as a first location with permission, a dialog plus
                        // the cached fix if there is one.
                        requestLocation(true);
                        applyLocation();
                    } else {
                        ToastUtil.showToast(context, R.string.locate_permission_denied);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("Fragment", "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("Fragment", "on onStart()");

        AnalyticsHelper.sendScreenNameRes(getActivity(), R.string.nearby_restaurant);

        // Runs on every start, so location is checked or refreshed each time the screen becomes
        // visible again.
        startLocating();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("Fragment", "onStop()");
    }
}
