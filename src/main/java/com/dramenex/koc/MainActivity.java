/*
 * Hosts a bottom bar of five tabs and keeps one content fragment in the mainfragment container,
 * swapping it when a tab is tapped. Every swap goes through showFragment, which clears the back
 * stack and any fragments queued through onFragmentIndex before it replaces the content, and
 * updateTabSelection then highlights the matching tab. The wallet and settings tabs, and the
 * onValue callback, check stored login info first and send the user to login or to a login prompt
 * when it is missing. Launch extras can open a coupon detail screen over the home tab.
 * onActivityResult sends login and purchase results to the tabs and passes every other result on
 * to the child fragments.
 */
package com.dramenex.koc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;

import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.callback.IntValueListener;
import com.dramenex.koc.model.Member;
import com.dramenex.koc.model.UserInfo;
import com.dramenex.koc.coupon.OffPeakPassDetailActivity;
import com.dramenex.koc.coupon.RestaurantMemberCardDetailActivity;
import com.dramenex.koc.coupon.fragment.CouponFragment;
import com.dramenex.koc.ewallet.fragment.EWalletFragment;
import com.dramenex.koc.home.fragment.HomeFragment;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.restaurant.RestaurantSearchFragment;
import com.dramenex.koc.setting.SettingFragment;
import com.dramenex.koc.utils.KeyboardUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class MainActivity extends FragmentActivity implements IntValueListener, FragmentIndexListener {
    /**
     * Static, so the one pool of 30 threads is shared by every instance of this activity, not
     * created per screen.
     */
    public static final ExecutorService threadPool = Executors.newFixedThreadPool(30);

    private final Logger logger = LoggerProvider.getInstance().getLogger(MainActivity.class);

    private Context context;

    private FragmentManager fragmentManager;

    /**
     * Holds the last index reported through onFragmentIndex; onKeyDown starts the exit prompt only
     * while it is zero.
     */
    private int backStackCount = 0;
    /**
     * Fragments reported through onFragmentIndex, removed together on the next tab switch; it is
     * created in initFragmentManager, so it is null until onCreate has run.
     */
    private List<Fragment> pendingRemovals;
    /**
     * True for two seconds after the first back press at the root; a second press in that window
     * falls through to default back handling.
     */
    private boolean exitPending = false;

    private Member listener;

    private RelativeLayout homeTab;
    private ImageView homeIcon;
    private TextView homeLabel;

    private RelativeLayout marketTab;
    private ImageView marketIcon;
    private TextView marketLabel;

    private RelativeLayout restaurantTab;
    private ImageView restaurantIcon;
    private TextView restaurantLabel;

    private RelativeLayout walletTab;
    private ImageView walletIcon;
    private TextView walletLabel;

    private RelativeLayout settingsTab;
    private ImageView settingsIcon;
    private TextView settingsLabel;

    private Dialog loginDialog;

    /**
     * Builds a new HomeFragment only when the container holds something else or nothing, so
     * tapping the active tab does nothing; the new fragment gets this activity as its tab
     * switcher.
     */
    private final View.OnClickListener homeTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRbOptionHomeClickListener clicked.");
            Fragment currentFragment = getCurrentFragment();

            if (currentFragment == null || !(currentFragment instanceof HomeFragment)) {
                HomeFragment homeFragment = new HomeFragment();
                homeFragment.setTabSwitcher(MainActivity.this);
                showFragment(homeFragment);
                updateTabSelection(v);
            }
        }
    };

    private final View.OnClickListener marketTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRbOptionMarketsClickListener clicked.");
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment == null || !(currentFragment instanceof CouponFragment)) {
                CouponFragment couponFragment = new CouponFragment();
                showFragment(couponFragment);
                updateTabSelection(v);
            }
        }
    };

    private final View.OnClickListener restaurantTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRbOptionRestuarantClickListener clicked.");
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment == null
                    || !(currentFragment instanceof RestaurantSearchFragment)) {
                RestaurantSearchFragment restaurantSearchFragment = new RestaurantSearchFragment();
                showFragment(restaurantSearchFragment);
                updateTabSelection(v);
            }
        }
    };

    /**
     * When logged in, swaps only when the container already holds a fragment other than a
     * SettingFragment; when logged out, it opens the login screen directly.
     */
    private final View.OnClickListener settingsTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRbOptionSettingsClickListener clicked.");
            if (isLoggedIn()) {
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment != null && !(currentFragment instanceof SettingFragment)) {
                    SettingFragment settingFragment = new SettingFragment();
                    showFragment(settingFragment);
                    updateTabSelection(v);
                }
            } else {
                navigateToLogin();
            }
        }
    };

    /**
     * Action for the prompt built in showLoginDialog: it starts login, then dismisses the dialog
     * and clears the field so the next prompt is built fresh.
     */
    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateToLogin();
            if (loginDialog != null) {
                loginDialog.dismiss();
                loginDialog = null;
            }
        }
    };

    /**
     * Same current-fragment check as the other tabs, but a logged-out user gets the login prompt
     * dialog rather than the login screen.
     */
    private final View.OnClickListener walletTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("mRbOptionEwalletClickListener clicked.");
            if (isLoggedIn()) {
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment == null || !(currentFragment instanceof EWalletFragment)) {
                    EWalletFragment eWalletFragment = new EWalletFragment();
                    showFragment(eWalletFragment);
                    updateTabSelection(v);
                }
            } else {
                showLoginDialog();
            }
        }
    };

    /**
     * Posted by onKeyDown with a 2000 ms delay to close the double-press exit window.
     */
    private final Runnable resetExitFlagTask = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    /**
     * Order matters: popping with a null name and POP_BACK_STACK_INCLUSIVE drops every back stack
     * entry, and the queued removals are committed before the replace, so the new tab starts with
     * only its own fragment in the container.
     */
    private void showFragment(Fragment fragment) {
        KeyboardUtils.hideKeyboard(this);
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        removePendingFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_tab_in,R.anim.fragment_tab_out);
        transaction.replace(R.id.mainfragment, fragment);
        transaction.commit();
    }

    /**
     * Resets all five tabs to unselected with brown labels, then highlights only the tab whose id
     * matches. For example, passing walletTab (id mRleWallet) selects walletIcon and turns
     * walletLabel red; an unknown id leaves all five unselected.
     */
    private void updateTabSelection(View selectedTab) {
        homeIcon.setSelected(false);
        marketIcon.setSelected(false);
        restaurantIcon.setSelected(false);
        walletIcon.setSelected(false);
        settingsIcon.setSelected(false);

        homeLabel.setTextColor(ContextCompat.getColor(context, R.color.brown_txt));
        marketLabel.setTextColor(ContextCompat.getColor(context, R.color.brown_txt));
        restaurantLabel.setTextColor(ContextCompat.getColor(context, R.color.brown_txt));
        walletLabel.setTextColor(ContextCompat.getColor(context, R.color.brown_txt));
        settingsLabel.setTextColor(ContextCompat.getColor(context, R.color.brown_txt));

        switch (selectedTab.getId()) {
            case R.id.mRlHomePage:
                homeIcon.setSelected(true);
                homeLabel.setTextColor(ContextCompat.getColor(context, R.color.red_txt));
                break;
            case R.id.mRlMarketPlace:
                marketIcon.setSelected(true);
                marketLabel.setTextColor(ContextCompat.getColor(context, R.color.red_txt));
                break;
            case R.id.mRlRestaurant:
                restaurantIcon.setSelected(true);
                restaurantLabel.setTextColor(ContextCompat.getColor(context, R.color.red_txt));
                break;
            case R.id.mRlSettings:
                settingsIcon.setSelected(true);
                settingsLabel.setTextColor(ContextCompat.getColor(context, R.color.red_txt));
                break;
            case R.id.mRleWallet:
                walletIcon.setSelected(true);
                walletLabel.setTextColor(ContextCompat.getColor(context, R.color.red_txt));
                break;
            default:
                // No action needed
                break;
        }
    }

    /**
     * Order matters: fragmentManager and the views must exist before handleLaunchIntent, because
     * addHomeFragment uses both.
     */
    private void initComponents() {
        // Initialize FragmentManager and pending removals list
        initFragmentManager();
        // Find views by ID
        findViews();
        // Set click listeners for tabs
        bindClickListeners();

        handleLaunchIntent();

    }

    private void initFragmentManager() {
        fragmentManager = getSupportFragmentManager();
        pendingRemovals = new ArrayList<>();
    }

    private void findViews() {
        homeTab = (RelativeLayout) findViewById(R.id.mRlHomePage);
        homeIcon = (ImageView) findViewById(R.id.mIvHomePage);
        homeLabel = (TextView) findViewById(R.id.mTvHomePage);

        marketTab = (RelativeLayout) findViewById(R.id.mRlMarketPlace);
        marketIcon = (ImageView) findViewById(R.id.mIvMarketPlace);
        marketLabel = (TextView) findViewById(R.id.mTvMarketPlace);

        restaurantTab = (RelativeLayout) findViewById(R.id.mRlRestaurant);
        restaurantIcon = (ImageView) findViewById(R.id.mIvRestaurant);
        restaurantLabel = (TextView) findViewById(R.id.mTvRestaurant);

        walletTab = (RelativeLayout) findViewById(R.id.mRleWallet);
        walletIcon = (ImageView) findViewById(R.id.mIveWallet);
        walletLabel = (TextView) findViewById(R.id.mTveWallet);

        settingsTab = (RelativeLayout) findViewById(R.id.mRlSettings);
        settingsIcon = (ImageView) findViewById(R.id.mIvSettings);
        settingsLabel = (TextView) findViewById(R.id.mTvSettings);
    }

    private void bindClickListeners() {
        homeTab.setOnClickListener(homeTabClickListener);
        marketTab.setOnClickListener(marketTabClickListener);
        restaurantTab.setOnClickListener(restaurantTabClickListener);
        walletTab.setOnClickListener(walletTabClickListener);
        settingsTab.setOnClickListener(settingsTabClickListener);
    }




    /**
     * The home fragment is always added. With a CouponID extra, a MessageType of "1" opens
     * OffPeakPassDetailActivity with request 30003, and "2" opens
     * RestaurantMemberCardDetailActivity with request 30001. Any other or empty type shows home
     * only. Those results reach the last branch of onActivityResult unless the result code is
     * 1012.
     */
    private void handleLaunchIntent(){
        Intent intent = getIntent();
        if(intent.hasExtra("CouponID")){
            addHomeFragment();
            String couponId = intent.getStringExtra("CouponID");
            String msgType = intent.getStringExtra("MessageType");
            if(!TextUtils.isEmpty(msgType)){
                if(msgType.equals("1")){
                    Intent detailIntent =  new Intent();
                    detailIntent.putExtra("CouponID", couponId);
                    detailIntent.setClass(context, OffPeakPassDetailActivity.class);
                    startActivityForResult(detailIntent, 30003);
                }else  if(msgType.equals("2")){
                    Intent detailIntent =  new Intent();
                    detailIntent.putExtra("CouponID", couponId);
                    detailIntent.setClass(context, RestaurantMemberCardDetailActivity.class);
                    startActivityForResult(detailIntent, 30001);
                }
            }
        }else {
            addHomeFragment();
        }
    }



    /**
     * Uses add instead of replace, and highlights the home tab before the commit so the bar
     * matches the first content.
     */
    private void addHomeFragment(){
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        updateTabSelection(homeTab);

        HomeFragment fragment = new HomeFragment();
        fragment.setTabSwitcher(this);
        transaction.add(R.id.mainfragment, fragment);
        transaction.commit();
    }
    /**
     * Returns whatever fragment sits in the mainfragment container, or null when it is empty.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.mainfragment);
    }

    /**
     * Request code 30005 is the one onActivityResult checks to refresh the home tab after login.
     */
    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("mModeOnSuccess", 2);
        this.startActivityForResult(intent, 30005);
    }

    /**
     * Synchronized on the list itself. All queued fragments are removed in one transaction, and
     * the list is then cleared so none is removed twice; an empty list commits nothing.
     */
    private void removePendingFragments() {
        synchronized (pendingRemovals) {
            if (pendingRemovals.size() > 0) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (Fragment fragment : pendingRemovals) {
                    transaction.remove(fragment);
                }
                transaction.commit();
                pendingRemovals.clear();
            }
        }
    }

    /**
     * Builds a dialog only while the field is null, so repeated taps don't stack prompts;
     * loginClickListener clears the field after dismissing.
     */
    private void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = DialogUtils.showTextDialog(context,context.getString(R.string.login_hinit), loginClickListener);
        }
    }

    /**
     * Logged in means stored user info with a non-empty user id and a non-null token.
     */
    private boolean isLoggedIn() {
        // Reads the stored user info again on each call, so a login finished elsewhere is seen on
        // the next tap.
        UserInfo userInfo = UserSession.loadUserInfo(context);
        return userInfo != null && !TextUtils.isEmpty(userInfo.getUserId()) && userInfo.getToken() != null;
    }

    /**
     * Starts the login screen with request 30005 and, unless home is already showing, swaps in a
     * fresh HomeFragment and highlights its tab.
     */
    public void showHomeFragment() {
        navigateToLogin();
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment == null || !(currentFragment instanceof HomeFragment)) {
            HomeFragment homeFragment = new HomeFragment();
            homeFragment.setTabSwitcher(this);
            showFragment(homeFragment);
            updateTabSelection(homeTab);
        }
    }

    /**
     * Same login gate as the wallet tab, but the index picks the wallet's inner tab. For example,
     * onValue(1) while logged in and away from the wallet creates an EWalletFragment with
     * setTabIndex(1) and highlights walletTab.
     */
    @Override
    public void onValue(int index) {
        if (isLoggedIn()) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment == null || !(currentFragment instanceof EWalletFragment)) {
                EWalletFragment eWalletFragment = new EWalletFragment();
                eWalletFragment.setTabIndex(index);
                showFragment(eWalletFragment);
                updateTabSelection(walletTab);
            }
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onFragmentIndex(int index, Fragment fragment) {
        // Only records the index and queues the fragment; the removal waits for the next
        // showFragment. A fragment reported twice is queued twice.
        backStackCount = index;
        pendingRemovals.add(fragment);
    }

    /**
     * Only stores the reference for other code to read through getListener.
     */
    public void setListener(Member listener) {
        this.listener = listener;
    }

    /**
     * Changes only the highlight, not the fragment shown.
     */
    public void selectHomeTab(){
        updateTabSelection(homeTab);
    }

    public Member getListener() {
        return listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger.debug("onActivityResult: requestCode = " + requestCode + ", resultCode ="
                + resultCode);

        // Request code 30005 is checked first, so a login result is never forwarded to the
        // fragments. Any other request with result code 1012 goes to the wallet branch, and
        // everything else is passed on.
        if (requestCode == 30005) {//登陆成功后的操作
            if (resultCode == RESULT_OK) {
                Fragment fragment = getCurrentFragment();
                if(fragment instanceof HomeFragment){
                    ((HomeFragment)fragment).showHeadAndReload();
                }
            }
        } else if (resultCode == 1012) {
            if(data!=null && data.hasExtra("BuySuccessfullyDialog")){
                int walletIndex = data.getIntExtra("BuySuccessfullyDialog", 0);
                // This path does not pop the back stack or clear pending removals as showFragment
                // does. commitAllowingStateLoss does not throw if the activity state was already
                // saved when the result arrives, where commit would.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                updateTabSelection(walletTab);
                EWalletFragment eWalletFragment = new EWalletFragment();
                eWalletFragment.setTabIndex(walletIndex);
                transaction.replace(R.id.mainfragment, eWalletFragment);
                transaction.commitAllowingStateLoss();
            }

        }else {
            // 分发给子 Fragment 处理
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Null entries are skipped because the fragment list from the support manager can
                // hold them after removals.
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无toolbar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Set before initComponents, because updateTabSelection and handleLaunchIntent read it.
        context = this;
        initComponents();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止 logback-android 上下文
        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        // Stopping the logback context stops its appenders for every logger in the process,
        // including this activity's own.
        lc.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press at the root sets the flag, schedules the reset after 2000 ms, shows
        // a toast and consumes the key. A second press within that window, or any press while
        // backStackCount is nonzero, goes to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && backStackCount == 0) {
            if (!exitPending) {
                exitPending = true;
                // Created on the UI thread where key events arrive, so the reset runs on the main
                // looper.
                new Handler().postDelayed(resetExitFlagTask, 2000);
                ToastUtil.showToast(context,R.string.activity_main_exit_hini);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
