/*
 * Shows a hint dialog announcing a new coupon, with a "got it" button and a "have a look" button.
 * It reuses the call-phone dialog layout: the message view becomes the title, and both buttons get
 * new labels in setViewContent. onCreateView sets the logger and context, then initViews binds the
 * views, fills them and attaches the listeners, in that order. Cancel dismisses the dialog, while
 * confirm only writes a log line. onResume sizes the window to a fixed share of the display and
 * blocks cancelling by touching outside.
 */
package com.dramenex.koc.restaurant.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class NewCouponHintDialogFragment extends DialogFragment {

    /**
     * The host activity, set in onCreateView and needed for the resource strings in
     * setViewContent.
     */
    private Context context;

    private Logger logger;

    private TextView titleView;

    private TextView cancelView;

    private TextView confirmView;

    /**
     * Dismisses through getDialog(), which returns the dialog that is showing while its buttons
     * can be clicked.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("click cancel btn");
            getDialog().dismiss();
        }
    };

    /**
     * Only logs. It neither dismisses the dialog nor navigates anywhere.
     */
    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("click cancel btn");
        }
    };

    /**
     * Only logs; no fragment arguments are read.
     */
    private void getDataFromArguments(){
        logger.debug("get Data from argments");
    }

    /**
     * bindViews must come first, because the next two steps use the bound views.
     */
    private void initViews(View rootView){
        bindViews(rootView);
        getDataFromArguments();
        setViewContent();
        setListeners();
    }

    /**
     * Replaces whatever text the shared layout defines with the coupon strings. A failure, such as
     * a missing view, is logged and the dialog still shows.
     */
    private void setViewContent() {
        try{
            logger.debug("set view");
            titleView.setText(context.getResources().getString(R.string.new_coupon));
            cancelView.setText(context.getResources().getString(R.string.got_it));
            confirmView.setText(context.getResources().getString(R.string.have_a_look));
        }catch (Exception e){
            logger.error("Fuction setView() Error:" + e.toString());
            e.printStackTrace();
        }
    }

    private void bindViews(View rootView) {
        // The shared layout's message view is used as the title, so these IDs must stay present in
        // fragment_dialog_choose_call_phone.
        titleView = (TextView) rootView.findViewById(R.id.TvMessage);
        cancelView = (TextView) rootView.findViewById(R.id.TvCancel);
        confirmView = (TextView) rootView.findViewById(R.id.TvConfirm);
    }

    private void setListeners(){
        logger.debug("set widget listener");
        try{
            cancelView.setOnClickListener(cancelClickListener);
            confirmView.setOnClickListener(confirmClickListener);
        }catch (Exception e){
            // If cancelView is null, neither listener gets attached; if only confirmView is null,
            // cancel still works.
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger = LoggerProvider.getInstance().getLogger(NewCouponHintDialogFragment.class);
        context = getActivity();
        // Inflates the same layout as CallPhoneDialogFragment, so that layout cannot change
        // without checking both fragments.
        View rootView = inflater.inflate(R.layout.fragment_dialog_choose_call_phone, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager windowManager = window.getWindowManager();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);

                // The window is 70% of the display width and 30% of its height; a 1080 x 1920
                // display gives 756 x 576.
                int width = (int) (displayMetrics.widthPixels * 0.7);
                int height = (int) (displayMetrics.heightPixels * 0.3);
                // setLayout fixes both dimensions, unlike the call dialog, which sets only the
                // width.
                window.setLayout(width, height);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
            }
        }
        super.onResume();
    }
}
