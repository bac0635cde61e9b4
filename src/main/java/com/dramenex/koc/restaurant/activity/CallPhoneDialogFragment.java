/*
 * Shows a confirmation dialog asking whether to call a phone number, and on confirm dials it
 * straight away with ACTION_CALL. onCreateView first captures the logger and the host activity as
 * context. It then runs initViews, which binds the three text views, builds the message from a
 * string resource plus the number, and attaches the two click listeners. Confirm goes through
 * checkPermissionAndCall; when permissions must be requested, onRequestPermissionsResult picks the
 * flow up again. callPhone checks the number and the SIM state, then dismisses the dialog
 * whichever branch ran. setPhoneNumber has to be called before the view is created, because the
 * message text is built only once.
 */
package com.dramenex.koc.restaurant.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.ToastUtil;

import org.slf4j.Logger;

public class CallPhoneDialogFragment extends DialogFragment {

    public static final String TAG = CallPhoneDialogFragment.class.getName();

    /**
     * The host activity, set in onCreateView. It is null before then, so the message text, the
     * permission checks and the toasts all rely on the view having been created.
     */
    private Context context;

    /**
     * Assigned in onCreateView. The click listeners use it, and they can only fire after that
     * point.
     */
    private Logger logger;

    private TextView messageView;

    private TextView cancelView;

    private TextView confirmView;

    /**
     * Set only through setPhoneNumber. It is read when the message is built and again when
     * dialing. A null or empty value makes callPhone show an error toast instead of placing a
     * call.
     */
    private String phoneNumber;

    /**
     * Closes the dialog without calling and without touching permissions.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("click cancel btn");
            getDialog().dismiss();
        }
    };

    /**
     * Starts the permission-checked call flow. The dialog stays open until callPhone or the
     * permission result dismisses it.
     */
    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("click cancel btn");
            checkPermissionAndCall();
        }
    };

    /**
     * Only logs: nothing is read from the fragment arguments, so the number comes from
     * setPhoneNumber alone.
     */
    private void getDataFromArguments(){
        logger.debug("get Data from argments");
    }

    /**
     * bindViews must run first, because setViewContent and setListeners both dereference the bound
     * views.
     */
    private void initViews(View rootView){
        bindViews(rootView);
        getDataFromArguments();
        setViewContent();
        setListeners();
    }

    private void setViewContent() {
        // Any failure here, such as messageView missing from the layout, is logged and swallowed.
        // The dialog still shows, with the message left as the layout had it.
        try{
            logger.debug("set view");
            String content = context.getResources().getString(R.string.if_call_num) + phoneNumber;
            messageView.setText(content);
        }catch (Exception e){
            logger.error("Fuction setView() Error:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only stores the value. Calling this after the view exists changes the number that gets
     * dialed, but not the text already shown.
     */
    public void setPhoneNumber(String value){
        phoneNumber = value;
    }

    /**
     * The IDs must exist in the inflated layout. A missing one leaves its field null, and later
     * calls on it fail inside the try blocks.
     */
    private void bindViews(View rootView) {
        messageView = (TextView) rootView.findViewById(R.id.TvMessage);
        cancelView = (TextView) rootView.findViewById(R.id.TvCancel);
        confirmView = (TextView) rootView.findViewById(R.id.TvConfirm);
    }

    private void setListeners(){
        logger.debug("set widget listener");
        // A null button caught here leaves both buttons without listeners if cancelView was the
        // null one, or only confirm if confirmView was.
        try{
            cancelView.setOnClickListener(cancelClickListener);
            confirmView.setOnClickListener(confirmClickListener);
        }catch (Exception e){
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    /**
     * From Android M onward both permissions are checked at runtime. If either is missing, both
     * are requested together and the call waits for the result.
     */
    private void checkPermissionAndCall(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int CallPermission = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CALL_PHONE);
            int ReadPhonePermission = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_PHONE_STATE);
            // CALL_PHONE is needed for ACTION_CALL and READ_PHONE_STATE for the SIM check in
            // hasSimCard.
            if ((CallPermission == PackageManager.PERMISSION_GRANTED) && (ReadPhonePermission == PackageManager.PERMISSION_GRANTED)){
                callPhone();
            } else {
                // Request code 120 is what onRequestPermissionsResult matches on. The order of
                // this array fixes grantResults index 0 as CALL_PHONE and index 1 as
                // READ_PHONE_STATE.
                requestPermissions(
                        new String[]{
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.READ_PHONE_STATE},120);
            }
        }else{
            // Before Android M, permissions are granted at install time, so the call goes ahead
            // without a runtime check.
            callPhone();
        }
    }

    /**
     * Three outcomes: an empty or null number gives a system-error toast, a SIM that is not ready
     * gives a SIM toast, and otherwise ACTION_CALL with a "tel:" URI starts the call without the
     * dialer asking again.
     */
    private void callPhone() {
        if (!TextUtils.isEmpty(phoneNumber)){
            if (hasSimCard()){
                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }else{
                ToastUtil.showToast(context,getString(R.string.please_check_your_sim_card));
            }
        }else {
            ToastUtil.showToast(context,R.string.system_error_try_again);
        }
        // Runs after every branch. Allowing state loss keeps the dismissal from throwing if the
        // host's state has already been saved.
        this.dismissAllowingStateLoss();
    }

    /**
     * A ready SIM counts as a SIM being present.
     */
    private boolean hasSimCard(){
        TelephonyManager telephonyManager = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY passes. Absent, PIN-locked or unknown states all return false and
        // lead to the SIM toast.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logger and context are set before initViews, because every helper it calls uses one
        // or both of them.
        logger = LoggerProvider.getInstance().getLogger(CallPhoneDialogFragment.class);
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_dialog_choose_call_phone, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 120 is handled. An empty grantResults, as when the request is interrupted,
        // does nothing, and the dialog stays open for another try.
        switch (requestCode) {
            case 120: {
                if (grantResults.length > 0) {
                    // A denial of CALL_PHONE is reported before READ_PHONE_STATE is looked at.
                    // Either denial shows its own toast and closes the dialog, and only two grants
                    // lead to callPhone.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                        ToastUtil.showToast(context, R.string.Access_Call_Phone_Fail);
                        this.dismissAllowingStateLoss();
                    }else{
                        if (grantResults[1] != PackageManager.PERMISSION_GRANTED){
                            ToastUtil.showToast(context, R.string.Access_Read_Phone_State_Fail);
                            this.dismissAllowingStateLoss();
                        }else{
                            callPhone();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager windowManager = window.getWindowManager();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // The width is 70% of the display width; for example, a 1080 px wide display gives
                // 756 px. The height stays as the layout asks.
                int width = (int) (displayMetrics.widthPixels * 0.7);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = width;
                window.setAttributes(layoutParams);
                // The transparent window background lets the layout's own background show. Turning
                // off cancel-on-touch-outside means stray taps beside the dialog do not close it.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
            }
        }
    }

}
