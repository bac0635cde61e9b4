/*
 * Renders one membership card row with a usage-detail button. The constructor inflates the layout,
 * caches its children and wires the button. setCard or setCardWithCallback stores a MemberCard and
 * calls renderCard, which fills the merchant name, formatted amount and expiry. renderCard then
 * decides whether to show the placeholder, load the photo or keep the image already displayed. The
 * callback and image settings are assigned only by setCardWithCallback, so a later setCard reuses
 * whatever was stored before. clear blanks the text and releases the picture for reuse.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.HolderListener;
import com.dramenex.koc.model.MemberCard;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.view.NewDrameNexImageView;

import org.slf4j.Logger;

public class MembershipCardView extends LinearLayout {
    private final Logger logger = LoggerProvider.getInstance().getLogger(MembershipCardView.class);

    private final Context context;

    private NewDrameNexImageView pictureView;
    private ImageView detailButton;
    private TextView nameView;
    private TextView priceView;
    private TextView validDayView;
    private MemberCard card;
    /**
     * These four fields stay null until setCardWithCallback runs, and they persist across later
     * setCard calls.
     */
    private HolderListener callback;
    private String imageHost;
    private String imagePath;
    private BitmapCache imageOptions;

    public MembershipCardView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.item_wallet_restaurant_membership_card, this);
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        pictureView = (NewDrameNexImageView) findViewById(R.id.imgPic_itemWalletRestaurantMembershipCard);
        detailButton = (ImageView) findViewById(R.id.btnUsageDetail_itemWalletRestaurantMembershipCard);
        nameView = (TextView) findViewById(R.id.tvRestaurantName_itemWalletRestaurantMembershipCard);
        priceView = (TextView) findViewById(R.id.tvSalePrice_itemWalletRestaurantMembershipCard);
        validDayView = (TextView) findViewById(R.id.tvValidDay_itemWalletRestaurantMembershipCard);
    }

    private void renderCard() {
        logger.debug("Set FavoritedMemberCard Item View");
        try {
            nameView.setText(card.getMerchantName());
            String formattedValue = FormatUtils.formatMoney(card.getAmount());
            priceView.setText(formattedValue);

            // The expiry date is shown only for a positive amount; an amount of zero or less shows
            // the zero string instead.
            if (card.getAmount() > 0) {
                String validDay = DateUtils2.formatDate(card.getExpireDate());
                validDayView.setText(validDay);
            } else {
                validDayView.setText(R.string.zero);
            }

            pictureView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            // With no photo, the size and placeholder are applied only when the view's default
            // image is not already the restaurant placeholder, so rebinding does not redo them
            // each time.
            if (card.getPhoto().isEmpty()) {
                if (pictureView.getDefaultImage() != R.drawable.cantload_restaurant) {
                    Quota quota = AppUtils.buildImageSize(context, 0, 0);
                    pictureView.setImageSize(quota.getUsed(), quota.getTotal());
                    pictureView.setDefaultImage(R.drawable.cantload_restaurant);
                    logger.debug("defaultImage");
                }
            } else {
                // If the same file is already bound, it is reloaded only when the view status is
                // "1" or "4"; any other status keeps the current image. A different file name
                // always triggers a load.
                if (card.getPhoto().equals(pictureView.getFileName())) {
                    String viewStatus = pictureView.getViewStatus();
                    boolean needReload = viewStatus.equals("1") || viewStatus.equals("4");
                    if (needReload) {
                        AppUtils.setupImageView(context, pictureView, imageHost, imagePath,
                                card.getPhoto(), null, imageOptions);
                        logger.debug("Free Image or Load failed");
                    }
                } else {
                    AppUtils.setupImageView(context, pictureView, imageHost, imagePath,
                            card.getPhoto(), null, imageOptions);
                    logger.debug("load image");
                }
            }
        } catch (Exception e) {
            // Any failure while filling the row, such as a null field on the card, is logged here,
            // and the fields set before it stay as they are.
            logger.error("Function setView() Error:" + e.toString());
        }

    }

    private void bindListeners() {
        detailButton.setOnClickListener(usageClickListener);
    }

    private void clearViews() {
        try {
            nameView.setText("");
            nameView.setText("");
            priceView.setText("");
            validDayView.setText("");
            pictureView.release();
        } catch (Exception e) {
            logger.error("Function clear() Error:" + e.toString());
        }
    }

    /**
     * Passes the currently bound card to the callback. Without setCardWithCallback, a click only
     * logs an error.
     */
    private final View.OnClickListener usageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click UsageTime btn");
            if (null != callback) {
                callback.onHolder(card);
            } else {
                logger.error("IWalletLimitCouponsCallBack is null");
            }
        }
    };

    public void clear() {
        clearViews();
    }

    public void setCard(MemberCard pCard) {
        this.card = pCard;
        renderCard();
    }

    public void setCardWithCallback(MemberCard pCard, HolderListener pCallBack,
                                    String pImageHost, String pImagePath,
                                    BitmapCache pConfig){
        this.card = pCard;
        this.callback = pCallBack;
        this.imageHost = pImageHost;
        this.imagePath = pImagePath;
        this.imageOptions = pConfig;
        renderCard();
    }

    public MemberCard getData() {
        return card;
    }
}
