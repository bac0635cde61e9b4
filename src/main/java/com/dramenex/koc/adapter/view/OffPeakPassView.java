/*
 * Renders one off-peak pass row in a wallet list with a buy button. setImageInfo stores the image
 * host, path and cache used to load the photo. setPass or setPassWithCallback then stores an
 * OffPeakPass and calls renderItem, which fills the name, price, usage window, status text and
 * photo. Image settings must therefore be stored before those calls to affect the load. The buy
 * button passes the bound pass to an ItemListener that only setPassWithCallback assigns. clear
 * blanks the name, price and validity fields for reuse.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.ItemListener;
import com.dramenex.koc.model.OffPeakPass;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.view.NewDrameNexImageView;

import org.slf4j.Logger;

public class OffPeakPassView extends LinearLayout {
    private final Logger logger = LoggerProvider.getInstance().getLogger(OffPeakPassView.class);

    private final Context context;

    private NewDrameNexImageView pictureView;
    private TextView nameView;
    private TextView priceView;
    private TextView validDayView;
    private TextView statusView;
    private ImageView buyButton;
    private OffPeakPass data;
    /**
     * Assigned only by setPassWithCallback; setPass keeps whatever listener was stored before.
     */
    private ItemListener callback;
    private String imageHost;
    private String imagePath;
    private BitmapCache imageOptions;


    public OffPeakPassView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.item_wallet_off_peak_pass, this);
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        pictureView = (NewDrameNexImageView) findViewById(R.id.imgPic_itemWalletLimitedPromotions);
        nameView = (TextView) findViewById(R.id.tvRestaurantName_itemWalletLimitedPromotions);
        priceView = (TextView) findViewById(R.id.tvSalePrice_itemWalletLimitedPromotions);
        validDayView = (TextView) findViewById(R.id.tvValidDay_itemWalletLimitedPromotions);
        statusView = (TextView) findViewById(R.id.tvCouponStatus_itemWalletLimitedPromotions);
        buyButton = (ImageView) findViewById(R.id.btnBuy_itemWalletLimitedPromotions);
    }

    /**
     * Stores the values without redrawing; they take effect only on the next setPass or
     * setPassWithCallback.
     */
    public void setImageInfo(String pImageHost, String pImagePath, BitmapCache pConfig) {
        this.imageHost = pImageHost;
        this.imagePath = pImagePath;
        this.imageOptions = pConfig;
    }

    public void setPass(OffPeakPass pData) {
        this.data = pData;
        renderItem();
    }

    private void renderItem() {
        logger.debug("Set view");
        try {
            // 网络名称
            nameView.setText(data.getNetworkName());
            //价格
            priceView.setText(FormatUtils.formatMoney(data.getAmount()));
            //有效期
            validDayView.setText(DateUtils2.formatDate(data.getUsageStartTime(),
                    data.getUsageEndTime()));
            //状态
            String status = FormatUtils.getOffPeakPassStatus(context, data.getStatus());
            // The status code is turned into display text by FormatUtils.getOffPeakPassStatus
            // using this context.
            statusView.setText(status);

            // Set before the placeholder-or-load decision so every branch shows the image
            // center-cropped.
            pictureView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            if (data.getPhoto().isEmpty()) {
                // The placeholder and its size from buildImageSize(context, 0, 0) are applied only
                // when the default image is not already the restaurant placeholder, so repeat
                // renders skip them.
                if (pictureView.getDefaultImage() != R.drawable.cantload_restaurant) {
                    Quota quota = AppUtils.buildImageSize(context, 0, 0);
                    pictureView.setImageSize(quota.getUsed(), quota.getTotal());
                    pictureView.setDefaultImage(R.drawable.cantload_restaurant);
                    logger.debug("defaultImage");
                }
            } else {
                // A photo already bound is reloaded only when the view status is "1" or "4"; a
                // different file name always loads.
                if (data.getPhoto().equals(pictureView.getFileName())) {
                    String viewStatus = pictureView.getViewStatus();
                    boolean needReload = viewStatus.equals("1") || viewStatus.equals("4");
                    if (needReload) {
                        AppUtils.setupImageView(context, pictureView, imageHost, imagePath,
                                data.getPhoto(), null, imageOptions);
                        logger.debug("Free Image or Load failed");
                    }
                } else {
                    AppUtils.setupImageView(context, pictureView, this.imageHost, this.imagePath,
                            data.getPhoto(), null, imageOptions);
                    logger.debug("load image");
                }
            }
        } catch (Exception e) {
            logger.error("Function setView() Error:" + e.toString());
        }
    }

    private void bindListeners() {
        buyButton.setOnClickListener(buyClickListener);
    }

    /**
     * Only the name, price and validity text are blanked; the status text stays until the next
     * render, and destroyDrawingCache drops the picture's drawing cache.
     */
    private void clearViews() {
        try {
            nameView.setText("");
            priceView.setText("");
            validDayView.setText("");
            pictureView.destroyDrawingCache();
        } catch (Exception e) {
            logger.error("Function clear() Error:" + e.toString());
        }
    }

    public OffPeakPass getData() {
        return data;
    }

    /**
     * Passes the currently bound pass to the listener; without setPassWithCallback, a click only
     * logs an error.
     */
    private final View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click UsageTime btn");
            if (null != callback) {
                callback.onItem(data);
            } else {
                logger.error("IWalletOffPeakPassCallBack is null");
            }
        }
    };

    public void clear() {
        clearViews();
    }

    /**
     * Sets the pass and the listener together and then redraws; the image settings still come from
     * the last setImageInfo.
     */
    public void setPassWithCallback(OffPeakPass pData, ItemListener pCallback) {
        this.data = pData;
        this.callback = pCallback;
        renderItem();
    }

}
