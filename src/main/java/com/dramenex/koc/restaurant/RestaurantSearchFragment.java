/*
 * Restaurant search screen: the user types a name, picks a cuisine, an area and a price through
 * child dialogs that report back through the ActionListener callbacks, and toggles a full-search
 * flag, with the chosen ids kept in fields. Tapping search starts a SearchTask that copies the
 * current criteria and fetches one page of ten results off the main thread. On success it pushes a
 * RestaurantListFragment carrying the criteria, the labels and the items, and hides this fragment.
 * Whenever the fragment is shown again, its widgets and criteria are reset and option loading is
 * requested from the host activity again. Views must be looked up before texts are reset or
 * listeners attached, so initialize keeps that order.
 */
package com.dramenex.koc.restaurant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.ActionListener;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.koc.utils.api.CategoryListResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.log.LoggerProvider;

import java.util.ArrayList;

import org.slf4j.Logger;

public class RestaurantSearchFragment extends BaseFragment implements
        ActionListener {

    /**
     * Assigned in onCreateView; every handler below that logs relies on that having run first.
     */
    private Logger logger;
    private final static String TAG = RestaurantSearchFragment.class.getName();

    private EditText searchNameInput;
    private ImageView positionIcon;
    private LinearLayout dishesLayout;
    private LinearLayout areasLayout;
    private LinearLayout priceLayout;
    private TextView dishesText;
    private TextView areasText;
    private TextView priceText;
    private TextView searchNowText;

    /**
     * Selected filter ids: null before any choice, empty after resetSearch, otherwise the id
     * reported by the matching dialog callback.
     */
    private String cuisineId;
    private String areaId;
    private String priceId;
    /**
     * Either "1" when full search is on or empty; updateFullSearchIcon keeps it in step with
     * fullSearchOff.
     */
    private String fullSearchFlag = "";
    private String searchName;
    /**
     * True means full search is off; initView and resetSearch both start it at true.
     */
    private boolean fullSearchOff;

    private View rootView;
    private FragmentIndexListener dataProvider;
    /**
     * The most recent search; a running one is cancelled before a new one starts and when the view
     * is destroyed.
     */
    private SearchTask searchTask;
    /**
     * Error dialog opened by showLoading; it is non-null while shown, and dismissListener clears
     * it so the next error can open a new one.
     */
    private Dialog progressDialog;

    private final View.OnClickListener searchNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mTvFmRestaurantSearchNowListener clicked.");
            // The typed name is trimmed, so a blank field searches with an empty name.
            searchName = searchNameInput.getText().toString().trim();

            // network type 3 means no connection
            if (NetworkUtil.getNetworkType(context) == 3) {
                ToastUtil.showToast(context, R.string.no_network_link);
            } else {
                // Cancelling a running search first means only the latest request goes on to open
                // the results list.
                if (searchTask != null
                        && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                    searchTask.cancel(true);
                    searchTask = null;
                }
                // The session token and user id fill the first two constructor slots, the sort
                // type is empty, and the request asks for page 0 with 10 rows.
                searchTask = new SearchTask(
                        UserSession.getToken(context), UserSession.getUserId(context),
                        searchName, cuisineId, areaId, "", priceId, 0, 10,
                        fullSearchFlag);
                searchTask.execute();
            }
        }
    };

    private final View.OnClickListener dishesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mImgFmRestaurantDishesListener clicked.");
            // Each tap creates a fresh dialog in the child fragment manager, with this fragment
            // set as its selection listener.
            RestaturantSearchCuisineDialogFragment rscdf = new RestaturantSearchCuisineDialogFragment();
            rscdf.setSelectionListener(RestaurantSearchFragment.this);
            rscdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            rscdf.show(getChildFragmentManager(), "RestaturantSearchCuisineDialogFragment");

        }
    };

    private final View.OnClickListener priceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mImgFmRestaurantPriceListener clicked.");
            RestaturantSearchPriceDialogFragment rspdf = new RestaturantSearchPriceDialogFragment();
            rspdf.setSelectionListener(RestaurantSearchFragment.this);
            rspdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            rspdf.show(getChildFragmentManager(),
                    "RestaturantSearchPriceDialogFragment");
        }
    };

    private final View.OnClickListener areaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mImgFmRestaurantPriceListener clicked.");
            RestaturantSearchAreaDialogFragment rsadf = new RestaturantSearchAreaDialogFragment();
            rsadf.setSelectionListener(RestaurantSearchFragment.this);
            rsadf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            rsadf.show(getChildFragmentManager(), "RestaturantSearchAreaDialogFragment");
        }
    };

    private final View.OnClickListener positionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flipping the flag and then redrawing keeps fullSearchFlag in step: going from off to
            // on sets it to "1", and going back clears it.
            fullSearchOff = !fullSearchOff;
            updateFullSearchIcon();
        }
    };

    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the reference lets showLoading open a new dialog on the next failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    @Override
    public void onAction(Area area, String sections) {
        logger.debug("onRestaturantSearchAreaCallBack CallBack.");
        String areaTxt = "";
        if (!TextUtils.isEmpty(sections) && !sections.equals(area.getAreaName())) {
            areaTxt = sections + " - ";
        }
        areaTxt += area.getAreaName();
        areasText.setText(areaTxt);
        areaId = area.getAreaId();

    }

    @Override
    public void onDetail(Cuisine cuisine) {
        logger.debug("onRestaturantSearchCuisineCallBack CallBack.");
        dishesText.setText(cuisine.getCuisineName());
        cuisineId = cuisine.getCuisineId();
    }

    @Override
    public void onOption(PriceRange price) {
        logger.debug("onRestaturantSearchPriceCallBack CallBack.");
        priceText.setText(price.getPriceRangeName());
        priceId = price.getPriceRangeId();
    }

    /**
     * Shows an error dialog with message resource i only when none is open, so repeated failures
     * do not stack dialogs.
     */
    private void showLoading(int i) {
        if (progressDialog == null) {
            progressDialog = DialogUtils.showResDialog(context, i, dismissListener);
        }
    }

    /**
     * Order matters: initView sets the toggle state, initListener binds the widget fields, and
     * only then can releaseResources set their texts and loadData attach click handlers.
     */
    private void initialize() {
        initView();
        initListener();
        releaseResources();
        loadData();
        loadOptions();
    }

    /**
     * Asks the host activity stored in onAttach to load option data for index 0 into this
     * fragment. If the activity is not a FragmentIndexListener, dataProvider is null and the
     * resulting exception is only printed.
     */
    private void loadOptions() {
        try {
            dataProvider.onFragmentIndex(0, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the criteria but not the widgets, so callers pair it with releaseResources; setting
     * fullSearchOff to true turns the toggle back off.
     */
    private void resetSearch() {
        searchName = "";
        cuisineId = "";
        areaId = "";
        priceId = "";
        fullSearchFlag = "";
        fullSearchOff = true;
        updateFullSearchIcon();
    }

    private void updateFullSearchIcon() {
        if (!fullSearchOff) {
            positionIcon
                    .setImageResource(R.drawable.seatcheck_selected2x);
            fullSearchFlag = "1";
        } else {
            positionIcon.setImageResource(R.drawable.seatcheck2x);
            fullSearchFlag = "";
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity != null && activity instanceof FragmentIndexListener) {
            dataProvider = (FragmentIndexListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logger = LoggerProvider.getInstance().getLogger(
                RestaurantSearchFragment.class);
        // Inflated without attaching; initialize then reads views from rootView, so it must follow
        // this assignment.
        rootView = inflater.inflate(R.layout.fragment_restaurant_search,
                container, false);
        initialize();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the searching indicator and cancels a running task so its result does not act on
        // this fragment's destroyed views.
        LoadingUtils.dismiss();
        if (searchTask != null
                && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs each time the fragment becomes visible again, for example when the list fragment
        // that hid it is popped from the back stack, so the screen reopens with empty criteria.
        if (!hidden) {
            releaseResources();
            resetSearch();
            loadOptions();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // Full search starts off; the icon is not redrawn here, and fullSearchFlag already starts
        // empty, which matches.
        fullSearchOff = true;
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Despite the method name, this binds every widget field; releaseResources and loadData
        // both use them, so it must run before them.
        searchNameInput = (EditText) rootView.findViewById(R.id.EdtFmrestaurantName);
        dishesLayout = (LinearLayout) rootView.findViewById(R.id.LlFmRestaurantDishes);
        areasLayout = (LinearLayout) rootView.findViewById(R.id.LlFmRestaurantAreas);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.LlFmRestaurantPrice);
        dishesText = (TextView) rootView.findViewById(R.id.TvFmRestaurantDishes);
        areasText = (TextView) rootView.findViewById(R.id.TvFmRestaurantAreas);
        priceText = (TextView) rootView.findViewById(R.id.TvFmRestaurantPrice);
        searchNowText = (TextView) rootView.findViewById(R.id.TvFmRestaurantSearchNow);
        positionIcon = (ImageView) rootView.findViewById(R.id.ImgFmRestaurantPosition);

    }

    @Override
    protected void loadData() {
        super.loadData();
        logger.debug("set widget listener");
        try {
            // Attaches the click handlers; any exception is logged rather than thrown, leaving the
            // handlers after the failing one unset.
            dishesLayout.setOnClickListener(dishesListener);
            areasLayout.setOnClickListener(areaListener);
            priceLayout.setOnClickListener(priceListener);
            searchNowText.setOnClickListener(searchNowListener);
            positionIcon.setOnClickListener(positionListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:"
                    + e.toString());
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        logger.debug("set widget");

        try {
            // Puts the placeholder labels back; while a filter id is empty, handleResult sends no
            // label for it.
            searchNameInput.setText("");
            dishesText.setText(R.string.tab_restaurant_sort_dishes);
            areasText.setText(R.string.tab_restaurant_info_areas);
            priceText.setText(R.string.tab_restaurant_info_price);
        } catch (Exception e) {
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }

    /**
     * Runs one search request off the main thread with a snapshot of the criteria taken when it
     * was built, so later widget changes do not alter a search in flight.
     */
    private class SearchTask extends AsyncTask<Void, Void, CategoryListResult> {

        private final String latitude;
        private final String longitude;
        private final String restaurantName;
        private final String cuisineId;
        private final String areaId;
        private final String sortType;
        private final String priceId;
        private final int pageIndex;
        private final int pageSize;
        private final String fullSearchFlag;

        public SearchTask(String latitude, String longitude,
                          String restaurantName, String cuisineId, String areaId, String sortType,
                          String priceId, int index, int pageSize, String fullSearchFlag) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.restaurantName = restaurantName;
            this.cuisineId = cuisineId;
            this.areaId = areaId;
            this.sortType = sortType;
            this.priceId = priceId;
            this.pageIndex = index;
            this.pageSize = pageSize;
            this.fullSearchFlag = fullSearchFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared searching indicator is dismissed in handleResult or in onDestroyView.
            LoadingUtils.show(context, R.string.searching);
        }

        protected CategoryListResult searchRestaurants(Void... params) {
            CategoryListResult result = null;
            try {
                Log.d(TAG, "AnsySearchRestaurant>>>");
                publishProgress();
                // Any exception leaves result null, which handleResult treats as status 0 and
                // reports as a network error.
                result = NetworkRequests.getNetworkList(latitude, longitude,
                        restaurantName, cuisineId,
                        areaId, sortType, priceId, pageIndex, pageSize,
                        fullSearchFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void handleResult(CategoryListResult result) {
            super.onPostExecute(result);
            // A cancelled task does nothing, leaving the screen to the newer search or to view
            // teardown.
            if (!isCancelled()) {
                LoadingUtils.dismiss();
                // Status codes: 0 (also used for a null result) and 2 show the network error, 3
                // shows the search-failed message, 1 opens the list, and any other value does
                // nothing.
                int i = result == null ? 0 : result.getStatus();
                Log.v(TAG, "ResponseCode=" + i);
                switch (i) {
                    case 0:
                        showLoading(R.string.network_error);
                        break;
                    case 1:
                        // If the main container already holds a RestaurantListFragment, nothing is
                        // added, so a second success does not push a duplicate list.
                        FragmentManager fm = getFragmentManager();
                        Fragment fm_list = fm
                                .findFragmentById(R.id.mainfragment);
                        if (fm_list != null
                                && fm_list instanceof RestaurantListFragment) {

                        } else {
                            FragmentTransaction ft = fm.beginTransaction();
                            AppUtils.applySlideAnimation(ft);
                            RestaurantListFragment rlf = new RestaurantListFragment();
                            Bundle fmbundle = new Bundle();
                            // The ids and the name come from the task's own copies, so the
                            // criteria passed on are the ones actually searched. Inside this
                            // class, fullSearchFlag means the task's own field.
                            fmbundle.putString(
                                    "RESTAURANT_SEARCH_FRAGMENT_RESTAURANTNAME",
                                    restaurantName);
                            fmbundle.putString(
                                    "RESTAURANT_SEARCH_FRAGMENT_CUSINESID",
                                    cuisineId);
                            fmbundle.putString(
                                    "RESTAURANT_SEARCH_FRAGMENT_AREASID",
                                    areaId);
                            fmbundle.putString(
                                    "RESTAURANT_SEARCH_FRAGMENT_PRICEID",
                                    priceId);
                            fmbundle.putString("RESTAURANT_SEARCH_FRAGMENT_IS_FULL", fullSearchFlag);
                            // result is non-null here because a null result maps to status 0,
                            // never to case 1.
                            fmbundle.putInt("RESTAURANT_SEARCH_FRAGMENT_PAGE_QTY",result.getTotal());

                            // Labels are read from the outer fragment's text views and added only
                            // when the outer fragment's id is non-empty, so placeholder texts are
                            // never passed on as filter names.
                            if (!TextUtils.isEmpty(RestaurantSearchFragment.this.cuisineId)) {
                                fmbundle.putString("CUSINESID_NAME", dishesText.getText().toString().trim());
                            }

                            if (!TextUtils.isEmpty(RestaurantSearchFragment.this.areaId)) {
                                fmbundle.putString("AREA_NAME", areasText.getText().toString().trim());
                            }

                            if (!TextUtils.isEmpty(RestaurantSearchFragment.this.priceId)) {
                                fmbundle.putString("PRICE_NAME", priceText.getText().toString().trim());
                            }

                            // Uses the task's own flag; a value of "1" adds the not_full string
                            // under IS_FULL.
                            if(!TextUtils.isEmpty(fullSearchFlag)){
                                fmbundle.putString("IS_FULL", getString(R.string.not_full));
                            }
                            fmbundle.putParcelableArrayList("RESTAURANT_SEARCH_FRAGMENT_restaurant_list", (ArrayList) result.getItems());
                            rlf.setArguments(fmbundle);
                            ft.add(R.id.mainfragment, rlf,
                                    "RestaurantListFragment");
                            // Adding to the back stack and hiding this fragment lets Back remove
                            // the list and show this screen again, which fires
                            // onHiddenChanged(false).
                            ft.addToBackStack("RestaurantListFragment");
                            ft.hide(RestaurantSearchFragment.this);
                            ft.commit();
                        }
                        break;
                    case 2:
                        showLoading(R.string.network_error);
                        break;
                    case 3:
                        showLoading(R.string.search_restaurant_failed);
                        break;
                    default:
                        break;
                }

            }

        }

        @Override
        protected CategoryListResult doInBackground(Void... params) {
            // Delegates to searchRestaurants on the background thread; onPostExecute likewise
            // delegates to handleResult on the main thread.
            return searchRestaurants(params);
        }

        @Override
        protected void onPostExecute(CategoryListResult result) {
            handleResult(result);
        }
    }
}
