/*
 * Shows one restaurant location as a card with name, address, business hours and phone, and hides
 * each optional row whose value is empty. bind or setData stores the record and fills the views.
 * Tapping the address row hands the parsed coordinates to the LocationListener2 callback, and
 * tapping the phone row opens a CallPhoneDialogFragment through the supplied FragmentManager. A
 * ParseException from time formatting is passed up to whoever binds.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.LocationListener2;
import com.dramenex.koc.model.Restaurant;
import com.dramenex.koc.restaurant.activity.CallPhoneDialogFragment;
import com.dramenex.koc.utils.FormatUtils;

import java.text.ParseException;

public class StoreLocationView extends LinearLayout
{
    private LinearLayout addressLayout, timeLayout, phoneLayout;
    private TextView storeNameView, addressView, timeView, phoneView;

    /**
     * Set only through bind or setData and null before that, which the address click handler
     * survives by catching the failure.
     */
    private Restaurant data;
    private final Context context;
    private final FragmentManager fragmentManager;
    private final LocationListener2 callback;

    public StoreLocationView(Context context,
                             LocationListener2 callback,
                             FragmentManager fragmentManager)
    {
        super(context);
        this.context = context;

        // findViewById needs the layout inflated first, and setListeners needs the layouts already
        // found, so this order must hold. The listener fields are already set at this point
        // because instance field initializers run before the constructor body.
        LayoutInflater.from(this.context)
                .inflate(R.layout.itemview_store_location, this);

        this.callback = callback;
        this.fragmentManager = fragmentManager;

        initViews();
        setListeners();
    }

    private void initViews()
    {
        addressLayout = (LinearLayout) findViewById(R.id.mLlAddress);
        timeLayout = (LinearLayout) findViewById(R.id.mLlTime);
        phoneLayout = (LinearLayout) findViewById(R.id.mLlPhone);

        storeNameView = (TextView) findViewById(R.id.mTvStoreLocationName);
        addressView = (TextView) findViewById(R.id.mTvAddress);
        timeView = (TextView) findViewById(R.id.mTvTime);
        phoneView = (TextView) findViewById(R.id.mTvPhone);
    }

    private void setListeners()
    {
        addressLayout.setOnClickListener(addressClickListener);
        phoneLayout.setOnClickListener(phoneClickListener);
    }

    /**
     * The name is always set. The address and phone rows are shown only when their text is
     * non-empty.
     */
    private void bindViews() throws ParseException
    {
        String name = data.getNetworkName();
        storeNameView.setText(name);

        String address = data.getAddress();
        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
            addressLayout.setVisibility(View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.GONE);
        }

        String phone = data.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            phoneView.setText(phone);
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }

        bindTimeText();
    }

    private void bindTimeText() throws ParseException
    {
        // formatTime may throw ParseException, which reaches the caller of bind or setData. Both
        // ends must format to non-empty text, e.g. A and B give "A - B"; otherwise the time text
        // is hidden.
        String start = FormatUtils.formatTime(data.getBusinessTimeStart());
        String end = FormatUtils.formatTime(data.getBusinessTimeEnd());

        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            String timeText = start + " - " + end;
            timeView.setText(timeText);
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the texts and releases the drawing caches of the three rows. Visibility is left for
     * the next bind to set.
     */
    private void clearViews()
    {
        storeNameView.setText("");
        addressView.setText("");
        timeView.setText("");
        phoneView.setText("");

        addressLayout.destroyDrawingCache();
        timeLayout.destroyDrawingCache();
        phoneLayout.destroyDrawingCache();
    }

    private void dialPhone()
    {
        CallPhoneDialogFragment phoneDialog = new CallPhoneDialogFragment();
        phoneDialog.setCancelable(false);
        // Dials the number as displayed, trimmed, rather than reading it again from data.
        phoneDialog.setPhoneNumber(phoneView.getText().toString().trim());
        phoneDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        phoneDialog.show(fragmentManager, CallPhoneDialogFragment.TAG);
    }

    //public
    public void clear()
    {
        clearViews();
    }

    public void bind(Restaurant data) throws ParseException
    {
        this.data = data;
        bindViews();
    }

    //Click Listener
    private final OnClickListener addressClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            try {
                String sLat = data.getLatitude();
                String sLng = data.getLongitude();

                // Both coordinates must be non-empty and parse as numbers, and a zero in either
                // one skips the callback. Parse failures, and a click before any data is bound,
                // are caught and printed.
                if (!(TextUtils.isEmpty(sLat) || TextUtils.isEmpty(sLng))) {
                    double lat = Double.parseDouble(sLat);
                    double lng = Double.parseDouble(sLng);

                    if (lat != 0 && lng != 0) {
                        callback.onLocation(lat, lng);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private final OnClickListener phoneClickListener = new OnClickListener() {

        @Override
        public void onClick(View view)
        {
            dialPhone();
        }

    };

    public Restaurant getData() {
        return data;
    }

    public void setData(Restaurant data) throws ParseException {
        this.data = data;
        bindViews();
    }
}
