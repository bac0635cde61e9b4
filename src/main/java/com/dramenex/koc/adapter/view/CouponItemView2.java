/*
 * Shows one coupon as a row: the percent off, the cost in eat points, a label line and a
 * usage-time line. showCoupon and setData both store the coupon and call bindData, which fills
 * every text view from that coupon. clear empties only the usage-time text. Any exception while
 * binding, such as a null coupon, is caught and logged, and views not yet reached keep their
 * earlier text.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.lib.log.LoggerProvider;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class CouponItemView2 extends LinearLayout {
    private final Context context;
    private final Logger logger = LoggerProvider.getInstance().getLogger(CouponItemView2.class);
    /**
     * Looked up once in initViews and reused by every bind.
     */
    private TextView sellOffText, infoText, eatPointsText, useTimeText;

    private Coupon coupon;

    public CouponItemView2(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.item_restaurant_detail_coupon, this);
        this.context = context;
        initViews();
    }

    private void initViews() {

        sellOffText = (TextView) findViewById(R.id.mTvSellOff);
        infoText = (TextView) findViewById(R.id.mTvInformation);
        eatPointsText = (TextView) findViewById(R.id.mTvEatPoints);
        useTimeText = (TextView) findViewById(R.id.mTvUseTime);
        TextView originalPrice = (TextView) findViewById(R.id.TvOriginalPrice);
        // The original-price view gets a strike-through but no text here, and it is not kept in a
        // field.
        originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

    }

    private void bindData() {
        logger.debug("Set Coupons Item View");
        try {


            updateInfo();


            // The discount is a price multiplier, so a multiplier of 0.875 gives (1 - 0.875) * 100
            // = 12.5.
            Double discount = (1 - coupon.getDiscount()) * 100;

            BigDecimal bd = new BigDecimal(discount);
            // Rounding to two places happens before the int cast truncates: 12.5 becomes 12.50 and
            // then 12, while 12.996 becomes 13.00 and then 13.
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            int discountInt = (int) bd.doubleValue();

            StringBuilder builder = new StringBuilder();
            builder.append(discountInt).append("% off");
            sellOffText.setText(builder.toString());
            double couponCost = coupon.getCost();
            // The same round-then-truncate applies: cost 100 at multiplier 0.875 gives 87.5, shown
            // as 87 points.
            int eatCost = (int) new BigDecimal(couponCost * coupon.getDiscount())
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            StringBuilder point_builder = new StringBuilder();
            point_builder.append(AppUtils.formatQuantity(eatCost)).append(context.getResources().getString(R.string.eatpoints));
            eatPointsText.setText(point_builder.toString());

            String couponType = coupon.getCouponType();
            // A null or empty type is treated as type "1".
            if (TextUtils.isEmpty(couponType)) {
                couponType = "1";
            }

            if (couponType.equals("1")) {
                StringBuilder timeBuilder = new StringBuilder();
                timeBuilder.append(context.getString(R.string.fragment_buy_use_time_point)).append(DateUtils2.formatDate(coupon
                        .getUsageStartTime(), coupon.getUsageEndTime()));
                useTimeText.setText(timeBuilder.toString());

            } else if (couponType.equals("2") || couponType.equals("3")) {

                // For types "2" and "3" the text is the expire-day count followed by the day and
                // valid-date strings, and insert(0, ...) puts the count first. Any other type
                // leaves useTimeText unchanged.
                StringBuilder timeBuilder = new StringBuilder();
                timeBuilder.append(context.getString(R.string.day)).append(context.getString(R.string.valid_date));
                timeBuilder.insert(0, coupon.getExpireDay());
                useTimeText.setText(timeBuilder.toString());
            }

        } catch (Exception e) {
            logger.error("Function setView() Error:" + e.toString());

        }
    }

    private void updateInfo() {
        // AppUtils builds the label from the cost, the name, the multiplier and the type.
        String info = AppUtils.formatCouponLabel(context, coupon.getCost(), coupon.getDianName(),
                coupon.getDiscount(), coupon.getCouponType());
        infoText.setText(info);
    }


    /**
     * Only the usage-time line is reset, and the other views keep their text until the next bind.
     */
    private void clearView() {
        try {
            useTimeText.setText("");

        } catch (Exception e) {
            logger.error("Function clear() Error:" + e.toString());
        }

    }

    public void clear() {
        clearView();
    }

    public void showCoupon(Coupon mItem) {

        this.coupon = mItem;
        bindData();

    }

    public Coupon getData() {
        return coupon;
    }

    public void setData(Coupon data) {
        this.coupon = data;
        bindData();
    }

}
