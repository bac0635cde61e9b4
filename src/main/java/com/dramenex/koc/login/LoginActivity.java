/*
 * Hosts the login screen: the activity inflates its layout, then places a LoginFragment in the
 * frameActLogin container, forwarding the success mode, coupon ID and message type from the
 * launching intent as fragment arguments. When the success mode is 1, a back icon is shown that
 * finishes the activity.
 */
package com.dramenex.koc.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dramenex.koc.R;

public class LoginActivity extends FragmentActivity {
    private void setupLoginFragment() {
        //get data from intent
        int mModeOnSuccess = 0;
        String couponId = "";
        String messageType="";
        Intent intent = getIntent();
        if (intent != null) {
            // Absent extras fall back to mode 0 and empty strings, so the fragment always receives
            // all three keys.
            mModeOnSuccess = intent.getIntExtra("mModeOnSuccess", 0);
            if (intent.hasExtra("MessageType"))
                messageType = intent.getStringExtra("MessageType");
            if (intent.hasExtra("CouponID"))
                couponId = intent.getStringExtra("CouponID");
        }
        if (mModeOnSuccess == 1) {
            ImageView imgBack = (ImageView) findViewById(R.id.imgBack_Login);
            imgBack.setVisibility(View.VISIBLE);
            imgBack.setOnClickListener(backClickListener);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        LoginFragment fragment = new LoginFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("FLAG_LOGIN_FRAGMENT_INTENT_ACTION_MODE_ON_SUCCESS", mModeOnSuccess);
        bundle.putString("CouponID", couponId);
        bundle.putString("MessageType", messageType);

        fragment.setArguments(bundle);

        // After a configuration change the fragment manager restores the earlier fragment into the
        // container, so adding only when it is empty avoids a second copy.
        if (fragmentManager.findFragmentById(R.id.frameActLogin) == null) {
            ft.add(R.id.frameActLogin, fragment);
            ft.commit();
        }
    }


    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which in turn must run before setupLoginFragment looks
        // up imgBack_Login and the container.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // setup fragment
        setupLoginFragment();
    }
}
