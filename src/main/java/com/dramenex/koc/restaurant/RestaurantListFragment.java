/*
 * Shows restaurant search results in a pull-to-refresh list, starting from a list and search
 * conditions passed in the fragment arguments. onCreateView runs a fixed setup chain: it reads the
 * arguments, finds the views, rebuilds the removable condition bar, sets the title and refresh
 * mode, attaches listeners, and passes this fragment with index 1 to the host activity. Removing a
 * condition, pulling down or pulling up each starts a background SearchTask, and only the newest
 * task is kept. Its result either replaces the list (page 0) or appends a page, then updates the
 * allowed pull directions. The restaurants list is the one the adapter shows, so each change is
 * followed by notifyDataSetChanged, and a favorite flag returned from the detail screen is copied
 * into the matching item.
 */
package com.dramenex.koc.restaurant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenex.koc.R;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.adapter.view.RestaurantItemView;
import com.dramenex.koc.adapter.RestaurantAdapter;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.activity.RestaurantActivity;
import com.dramenex.koc.restaurant.search.SearchConditionView;
import com.dramenex.koc.utils.api.CategoryListResult;
import com.dramenex.koc.utils.api.NetworkRequests;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.lib.log.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Uses a context field it does not declare, inherited from BaseFragment, for toasts, dialogs,
 * strings and network checks.
 */
public class RestaurantListFragment extends BaseFragment {

    /**
     * Created in onCreateView before initialize runs, because loadData and releaseResources log
     * through it.
     */
    private Logger logger;

    // view object
    private View rootView;
    private PullToRefreshListView listView;
    private TextView titleView;
    private ImageView backButton;

    /**
     * Given the same restaurants list that searches clear and extend, so it must be notified after
     * each change.
     */
    private RestaurantAdapter adapter;

    // page trigger
    private FragmentIndexListener host;

    // app data
    private int currentPage = 1;
    /**
     * Starts as AppUtils.ceilDiv of the PAGE_QTY argument and 10, and is replaced by
     * result.getTotal() after each successful search. releaseResources compares it directly with
     * currentPage, while updateRefreshMode divides it by 10 first.
     */
    private int pageCount;
    /**
     * Sent with every search as the number of items requested per page.
     */
    private final int pageSize = 10;
    /**
     * Never null after initView: it is either the list from the arguments or a new empty list.
     */
    private List<Restaurant> restaurants;

    // search data
    private String restaurantName;
    /**
     * These ids, together with restaurantName and isFull, are the live filters copied into each
     * SearchTask. They start from the arguments and are replaced whenever the user removes a
     * condition.
     */
    private String cuisineId;
    private String areaId;
    private String priceId;
    private String isFull;
    /**
     * Display labels used only when rebuilding the search bar; removing a condition does not
     * change them.
     */
    private String cuisineName;
    private String areaName;
    private String priceName;
    private String isFullName;

    // search task
    private SearchTask searchTask;

    // error view
    private TextView errorText;
    // loading dialog
    private Dialog dialog;

    /**
     * Created and filled in initListener; headItemListener reads its getSearchConditions list by
     * position.
     */
    private SearchConditionView searchBar;

    /**
     * Order matters: initView must create restaurants and the adapter, and initListener must find
     * the views, before releaseResources sets the adapter and mode and loadData attaches
     * listeners.
     */
    private void initialize() {
        // initialize view
        initView();
        initListener();
        releaseResources();
        loadData();

        loadRestaurants();
    }

    /**
     * Show Dialog
     */
    private void showDialog(int resId) {
        // Only one error dialog exists at a time: later errors are ignored until
        // dismissDialogListener dismisses it and clears the field.
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, resId,
                    dismissDialogListener);
        }
    }

    /**
     * Page 0 asks for a fresh first page that replaces the list, and any other page is appended;
     * mode is handed to the task unchanged.
     */
    private void searchRestaurants(int page, int mode) {
        // network type 3 means no connection
        if (NetworkUtil.getNetworkType(context) == 3) {
            ToastUtil.showToast(context, R.string.no_network_link);
            // Ends the pull animation a gesture may have started, since no task will run to end
            // it.
            listView.onRefreshComplete();
            return;
        }
        // Cancelling the older task keeps its late result from overwriting the list, because a
        // cancelled task returns early in onPostExecute.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        // The keyword is always an empty string, and the filters are taken as they are now, so
        // later edits do not affect a running task.
        searchTask = new SearchTask(UserSession.getToken(context),
                UserSession.getUserId(context), restaurantName, cuisineId,
                areaId, "", priceId, page, pageSize, isFull);
        searchTask.setMode(mode);
        searchTask.execute();
    }

    /**
     * Rounds the division up: 25 items at 10 per page give 2 remainder 5, so 3; 20 give exactly 2;
     * 0 gives 0.
     */
    private int pageCount(int itemTotal, int numPerPage) {
        return itemTotal % numPerPage == 0 ? itemTotal / numPerPage : itemTotal
                / numPerPage + 1;
    }

    /**
     * If onAttach found no FragmentIndexListener, host is null, and the resulting exception is
     * caught and printed.
     */
    private void loadRestaurants() {
        try {
            host.onFragmentIndex(1, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar goes into a LinearLayout of the inflated layout, so rootView must already be set.
     */
    private void addSearchBar() {
        searchBar = new SearchConditionView(getActivity());
        LinearLayout container = (LinearLayout) rootView
                .findViewById(R.id.ll_search_condition_headview_container);
        container.addView(searchBar);
    }

    private void restoreSearchBar() {
        // Adds the conditions in a fixed order (name, cuisine, area, price, full), the same order
        // onDeleteHeadItem reads back by index. The restaurant name serves as both its value and
        // its label.
        searchBar.addCondition(restaurantName, restaurantName);
        searchBar.addCondition(cuisineId, cuisineName);
        searchBar.addCondition(areaId, areaName);
        searchBar.addCondition(priceId, priceName);
        searchBar.addCondition(isFull, isFullName);
    }

    private void bindSearchBarListener() {
        searchBar.setDeleteHeadItemClickListener(headItemListener);
    }

    /**
     * Once the current page reaches the last page, only pull-down is allowed, so no further page
     * can be requested. For example, a total of 25 gives 3 pages: currentPage 3 switches to
     * PULL_FROM_START, while 2 keeps BOTH.
     */
    private void updateRefreshMode() {
        int total = pageCount(pageCount, 10);
        if (currentPage >= total) {
            listView.setMode(Mode.PULL_FROM_START);
        } else {
            listView.setMode(Mode.BOTH);
        }
    }

    /**
     * Runs one search request off the main thread, then applies the response to the list, the
     * refresh mode and the error views on the main thread.
     */
    private class SearchTask extends
            AsyncTask<Void, Void, CategoryListResult> {

        // restaurant condition
        private final String userId;
        private final String token;
        private final String restaurantName;
        private final String cuisineId;
        private final String areaId;
        private final String keyword;
        private final String priceId;
        private final String isFull;
        // restaurant paging information
        private final int page;
        private final int pageSize;

        // run mode: 1000 shows the loading dialog, 1001 is a pull refresh
        private int mode;

        public SearchTask(String userId, String token, String restaurantName,
                String cuisineId, String areaId, String keyword, String priceId,
                int pageIndex, int pageSize, String isFull) {
            this.userId = userId;
            this.token = token;
            this.restaurantName = restaurantName;
            this.cuisineId = cuisineId;
            this.areaId = areaId;
            this.keyword = keyword;
            this.priceId = priceId;
            this.page = pageIndex;
            this.pageSize = pageSize;
            this.isFull = isFull;
        }

        @Override
        protected CategoryListResult doInBackground(Void... params) {
            // Any exception from the request leaves result null, which onPostExecute shows as a
            // network error.
            CategoryListResult result = null;
            try {
                Log.d("RestaurantListFragment", "AnsySearchRestaurant>>>");
                result = NetworkRequests
                        .getNetworkList(userId, token, restaurantName,
                                cuisineId, areaId, keyword, priceId, page,
                                pageSize, isFull);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPostExecute(CategoryListResult result) {
            super.onPostExecute(result);
            // Skips results from a task that searchRestaurants or onDestroyView has already
            // cancelled.
            if (this.isCancelled()) {
                return;
            }
            // dismiss dialog
            if (mode == 1000) {
                LoadingUtils.dismiss();
            }
            // on pull down to refresh, on pull up to refresh complete
            listView.onRefreshComplete();

            if (result == null) {
                showDialog(R.string.network_error);
                return;
            }

            int responseCode = result.getStatus();
            Log.v("RestaurantListFragment", "ResponseCode=" + responseCode);
            // Status 1 applies the items, 3 shows the error text and empties the list, 0 and 2
            // show the network-error dialog, and any other status leaves the screen unchanged.
            switch (responseCode) {
            case 1:

                // success get data
                List<Restaurant> list = result.getItems();
                // If the items are null, the list and page state stay as they were, though the
                // error text is still hidden.
                if (list != null) {

                    // current page
                    if (page == 0) {
                        restaurants.clear();
                        currentPage = 1;
                    } else {
                        currentPage = page;
                    }

                    // page count
                    pageCount = result.getTotal();
                    // Runs before the new items are added; it depends only on currentPage and the
                    // new total.
                    updateRefreshMode();

                    // result list
                    restaurants.addAll(list);

                    // notify model changes
                    adapter.notifyDataSetChanged();
                }
                // hide error view
                errorText.setVisibility(View.GONE);
                break;

            // Clearing and notifying leaves an empty list under the error text.
            case 3:
                errorText.setVisibility(View.VISIBLE);
                restaurants.clear();
                adapter.notifyDataSetChanged();
                break;

            case 0:
                showDialog(R.string.network_error);
                break;

            case 2:
                showDialog(R.string.network_error);
                break;

            default:
                break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the loading dialog appears before
            // the request starts; onPostExecute dismisses it for the same mode.
            if (mode == 1000) {
                LoadingUtils.show(context,
                        R.string.searching);
            }
        }
    }

    /**
     * Search condition delete listener
     */
    private final SearchConditionView.OnDeleteHeadItemListener headItemListener = new SearchConditionView.OnDeleteHeadItemListener() {

        @Override
        public void onDeleteHeadItem() {
            // Rebuilds all five filters by position from the bar's remaining conditions, in the
            // order restoreSearchBar added them, then reloads from page 0 with the loading dialog.
            List<String> conditions = searchBar.getSearchConditions();
            restaurantName = conditions.get(0);
            cuisineId = conditions.get(1);
            areaId = conditions.get(2);
            priceId = conditions.get(3);
            isFull = conditions.get(4);
            // search restaurant list which fit the condition
            searchRestaurants(0, 1000);
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Leaves this screen by popping the fragment back stack.
            getFragmentManager().popBackStack();
        }
    };

    private final PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // on pull down to refresh listener
            logger.debug("listview on pull down to refresh listener");
            // Sets the pull header's last-updated text to the localized prefix followed by the
            // current abbreviated date and time.
            String label = DateUtils.formatDateTime(context,
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            String lastUpdate = context.getResources().getString(
                    R.string.last_update);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    lastUpdate + label);
            // Pull-down reloads page 0, replacing the whole list.
            searchRestaurants(0, 1001);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // on pull up to refresh listener
            logger.debug("listview on pull up to refresh listener");
            String label = DateUtils.formatDateTime(context,
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            String lastUpdate = context.getResources().getString(
                    R.string.last_update);
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    lastUpdate + label);
            // Pull-up asks for the page after the last loaded one; currentPage only advances when
            // that request succeeds.
            searchRestaurants(currentPage + 1, 1001);
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // restaurant list item clicked listener
            Intent intent = new Intent();
            // position - 1 skips one row that comes before the first restaurant, so position 1
            // opens restaurants.get(0).
            intent.putExtra("ClsRestaurant",
                    (Parcelable) restaurants.get(position - 1));
            intent.setClass(context, RestaurantActivity.class);
            // Starts the detail screen from the activity with request code 30004, the same code
            // onActivityResult checks.
            getActivity().startActivityForResult(intent, 30004);
        }
    };

    /**
     * Dismiss Dialog
     */
    private final View.OnClickListener dismissDialogListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    @Override
    public void onActivityResult(int arg0, int arg1, Intent intent) {
        // Acts only on results for request 30004 that carry an "IsFavorite" extra; other results
        // are ignored.
        if (arg0 == 30004 && intent != null
                && intent.hasExtra("IsFavorite")) {

            // sync favorite properties
            String restaurantID = intent.getStringExtra("RestaurantID");
            // Finds the item by the returned id; if the item is not in the current list, nothing
            // changes.
            Restaurant restaurant = AppUtils.findCheckableItem(
                    restaurants, restaurantID);
            if (restaurant != null) {
                restaurant.setFavorite(intent.getBooleanExtra("IsFavorite", false));
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // host stays null when the context is not an Activity implementing FragmentIndexListener.
        if (activity != null && activity instanceof FragmentIndexListener) {
            host = (FragmentIndexListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger = LoggerProvider.getInstance().getLogger(RestaurantListFragment.class);
        rootView = inflater.inflate(R.layout.fragment_restaurant_list,
                container, false);
        // Runs the whole setup chain against the freshly inflated rootView before it is returned.
        initialize();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Every step runs in one try, so a failure in any step is printed and skips the
            // remaining steps.
            LoadingUtils.dismiss();
            // cancel search task
            if (searchTask != null
                    && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                // Only a running task is cancelled; it then skips its result handling instead of
                // touching the views being destroyed.
                searchTask.cancel(true);
                searchTask = null;
            }

            // release list data
            ListView list = listView.getRefreshableView();
            // Clears each RestaurantItemView currently attached to the list; child views of other
            // types are skipped.
            if (list != null) {
                int count = list.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = list.getChildAt(i);
                    if (view != null && view instanceof RestaurantItemView) {
                        ((RestaurantItemView) view)
                                .clear();
                    }
                }
            }

            // release adapter data
            adapter.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // get argument data
        Bundle argument = getArguments();
        // Without arguments, all filters stay null, the list starts empty and pageCount stays 0.
        if (argument != null) {

            // search condition
            restaurantName = argument
                    .getString("RESTAURANT_SEARCH_FRAGMENT_RESTAURANTNAME");
            cuisineId = argument.getString("RESTAURANT_SEARCH_FRAGMENT_CUSINESID");
            areaId = argument.getString("RESTAURANT_SEARCH_FRAGMENT_AREASID");
            priceId = argument.getString("RESTAURANT_SEARCH_FRAGMENT_PRICEID");
            isFull = argument.getString("RESTAURANT_SEARCH_FRAGMENT_IS_FULL");
            cuisineName = argument.getString("CUSINESID_NAME");
            areaName = argument.getString("AREA_NAME");
            priceName = argument.getString("PRICE_NAME");
            isFullName = argument.getString("IS_FULL");

            // restaurant list data
            restaurants = argument
                    .getParcelableArrayList("RESTAURANT_SEARCH_FRAGMENT_restaurant_list");
            pageCount = AppUtils
                    .ceilDiv(
                            argument.getInt("RESTAURANT_SEARCH_FRAGMENT_PAGE_QTY"),
                            10);
        }

        // new data
        if (restaurants == null) {
            // Guarantees a non-null list for the adapter and for later clear and addAll calls.
            restaurants = new ArrayList<Restaurant>();
        }

        // real adapter
        adapter = new RestaurantAdapter(context);
        adapter.setRestaurants(restaurants);
    }

    @Override
    protected void initListener() {
        super.initListener();

        // The view lookups happen here, so releaseResources and loadData must run after this
        // method.
        backButton = (ImageView) rootView.findViewById(R.id.imgBack_titleDefault);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle_titleDefault);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.LvRestaurantsList);
        errorText = (TextView) rootView
                .findViewById(R.id.tvViewReLoadErrorRefreshTxtColorWhite);

        // add search bar
        addSearchBar();
        // The bar shows the conditions from the arguments before the delete listener is bound.
        restoreSearchBar();
        bindSearchBarListener();
    }

    @Override
    protected void loadData() {
        super.loadData();
        // listener Widget setting
        logger.debug("set Widget Listener");
        try {
            // These listeners start all later searches and navigation; the try block logs any
            // failure, such as a missing view.
            backButton.setOnClickListener(backClickListener);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnRefreshListener(refreshListener);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Fuction setWidgetListener() Error:"
                    + e.toString());
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // set Widget
        logger.debug("set Widget");
        try {
            // title
            String title = context.getString(R.string.fragment_restaurant_list_title);
            titleView.setText(title);
            backButton.setVisibility(View.VISIBLE);

            // on pull refresh
            if (currentPage >= pageCount) {
                // currentPage is still 1 here, so a pageCount of 1 or less allows only pull-down,
                // while 2 or more also enables pull-up.
                listView.setMode(Mode.PULL_FROM_START);
            } else {
                listView.setMode(Mode.BOTH);
            }

            // set list adapter
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Fuction setWidget() Error:" + e.toString());
        }
    }
}
