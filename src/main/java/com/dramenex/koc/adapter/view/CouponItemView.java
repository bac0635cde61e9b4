/*
 * Renders one coupon as a list row and lets the user add it to or remove it from favorites. The
 * adapter calls bind or bindWithOptions for each coupon shown, which stores the coupon and options
 * and fills the texts, favorite icon and image, and it calls clear to blank the row. A tap on the
 * collect icon either checks login and sends the favorite request, or in mode 2 asks for
 * confirmation first. The request runs in a FavoriteTask, and the local favorite flag changes only
 * when the server answers 1.
 */
package com.dramenex.koc.adapter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.CouponActionListener;
import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Coupon;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.CouponApi;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DialogUtil;
import com.dramenex.lib.util.NetworkUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class CouponItemView  extends LinearLayout implements ListItemView{
	private final Logger logger = LoggerProvider.getInstance().getLogger(CouponItemView.class);
	
	// 0: the collect icon toggles the favorite. 2: the collect icon asks before cancelling the favorite.
	private int mode = 0;
	private final Context context;
	private Coupon couponInfo;
	private TextView nameText, infoText, eatPointsText, sellOffText;
	private ImageView collectIcon, infoIcon;
	private BitmapCache loadOption;
	private NewDrameNexImageView imageView;
	private String imageFolder, imageSubFolder;
	private boolean showFullPrice;
	/**
	 * Holds whichever message or login prompt is open. While it is non-null, showMessageDialog and
	 * showLoginDialog open nothing, and every listener that closes it sets it back to null so a
	 * later prompt can appear.
	 */
	private Dialog loginDialog;
	private CouponActionListener callback; 
	private final OnClickListener loginClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("mModeOnSuccess", 2);
				context.startActivity(intent);
			}
		}
	};
	
	private final OnClickListener dismissListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
			}
		}
	};
	
	private final OnClickListener collectClickListener = new OnClickListener() {
		public void onClick(View v) {
			logger.debug("click collect icon");
			if (mode == 0) {
				// checkLoggedIn returns true when it had to show the login prompt, so the request
				// is sent only for a logged-in user. Mode 2 skips this check.
				if(!checkLoggedIn()){
					requestFavorite();
				}
			} else if (mode == 2) {
				showCancelDialog();
			}
		}
	};
	
	private final OnClickListener detailClickListener = new OnClickListener() {
		public void onClick(View v) {
			logger.debug(" click use detail icon");
			if(callback!=null) {
				callback.onCouponClick(couponInfo);
			}else {
				logger.error(" couponsItemViewCallBack is null");
			}
		}
	};
	/**
	 * Confirm button of the cancel-favorite alert. That alert is not stored in loginDialog, so
	 * this only closes a message or login prompt that is still open before sending the request.
	 */
	private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
			}

			requestFavorite();
		}
	};
	private final DialogInterface.OnClickListener cancelListener =new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
			}
		}
	};

	private void showMessageDialog(int message) {
		if (loginDialog == null) {
			loginDialog = DialogUtils.showResDialog(context, message, dismissListener);
		}
	}

	private void showLoginDialog(int message) {
		if (loginDialog == null) {
			loginDialog = DialogUtils.showResDialog(context, message, loginClickListener);
		}
	}

	public CouponItemView(Context context) {
		super(context);
		Context activity=context;
		LayoutInflater.from(activity).inflate(R.layout.item_home_coupon,this);
		this.context = context;
		initViews();
		bindListeners();
	}
	private void initViews() {
		imageView = (NewDrameNexImageView) findViewById(R.id.imgPic_itemHomeHotDeals);
		sellOffText = (TextView) findViewById(R.id.mTvSellOff);
		nameText = (TextView) findViewById(R.id.mTvName);

		infoText = (TextView) findViewById(R.id.mTvInformation);
		eatPointsText = (TextView) findViewById(R.id.mTvEatPoints);

		collectIcon = (ImageView) findViewById(R.id.mIvCollection);
		infoIcon = (ImageView) findViewById(R.id.mIvInfo);
		imageView.setDefaultImage(R.drawable.cantload_coupon);
	}

	private void bindListeners() {
		collectIcon.setOnClickListener(collectClickListener);
		infoIcon.setOnClickListener(detailClickListener);
	}

	private void renderCoupon() {
		logger.debug("Set Coupons Item View");
		// Any exception in the steps below is logged and swallowed. Texts set before the failing
		// step keep their new values, and later ones keep what the recycled row showed before.
		try {
			String nameTxt = couponInfo.getDianName();
			nameText.setText(nameTxt);

			if(showFullPrice){
				// Full-price mode passes 0.0 in place of the coupon's discount to the label
				// formatter.
				String infoTxt = AppUtils.formatCouponLabel(context,couponInfo.getCost(),couponInfo.getDianName(),0.0,couponInfo.getCouponType());
				infoText.setText(infoTxt);
			}else {
				String infoTxt = couponInfo.getCost() + context.getString(R.string.yuan);
				infoText.setText(infoTxt);
			}

			Double discount = couponInfo.getDiscount();
			// The percentage taken off the price. For discount 0.8 this is 100 *
			// 0.19999999999999996 = 19.999999999999996. The two-decimal HALF_UP rounding lifts it
			// to 20.00 before the int cast, so the row shows 20 rather than 19; any fraction left
			// after rounding is truncated.
			double sellOff = 100 * (1 - discount);
			String sellTxt = (int) new BigDecimal(sellOff).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() +  context.getString(R.string.off_);
			sellOffText.setText(sellTxt);

			double price = couponInfo.getCost();
			// The product of discount and cost, rounded to two decimals and then truncated:
			// discount 0.8 on cost 50 gives 40.0, so 40 is formatted.
			int wallet = (int) new BigDecimal(discount*price).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			String formatWallet = AppUtils.formatQuantity(wallet);
			String tText = String.format(context.getResources().getString(R.string.eat_points_num), formatWallet);
			eatPointsText.setText(tText);

			updateCollectState();


			if(couponInfo.getPhoto().isEmpty()){
				Quota size = AppUtils.buildImageSize(context, 0, 0);
				imageView.setImageSize(size.getUsed(), size.getTotal());
				imageView.setDefaultImage(R.drawable.cantload_coupon);
				imageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
				Log.v("CouponsItemView","Test imgage:defaultImage");
			}else{
				// Rows are recycled, so the image view may already hold this coupon's file. It is
				// reloaded only when its status is "1" or "4"; otherwise the shown image is kept.
				if (couponInfo.getPhoto().equals(imageView.getFileName())) {
					if(imageView.getViewStatus().equals("1") || imageView.getViewStatus().equals("4")) {
						AppUtils.setupImageView(context, imageView,
								imageFolder, imageSubFolder, couponInfo.getPhoto(), null, loadOption);
						logger.debug("Free Image or Load failed");
					}
				} else {
					// A different file: the old image is released before the new one is loaded
					// into the same view.
					imageView.release();
					AppUtils.setupImageView(context, imageView,
							imageFolder, imageSubFolder, couponInfo.getPhoto(), null, loadOption);
					Log.v("CouponsItemView","Test imgage: load image");
				}
				imageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} catch (Exception e) {
			logger.error("Function setView() Error:"+e.toString());
		}
	}

	private void updateCollectState() {
		if (couponInfo.isFavorite()){
			collectIcon.setSelected(true);
		}
		else{
			collectIcon.setSelected(false);
		}
	}

	private void showCancelDialog() {
		DialogUtil.showAlertDialog(context,
				R.style.AppTheme, -1, R.string.whether_to_cancel_favorites_membercar, R.string.affirm, R.string.cancel, confirmListener, cancelListener);
	}

	/**
	 * Returns true, after showing the not-logged-in prompt, when login status is 0. The prompt's
	 * button opens LoginActivity.
	 */
	private boolean checkLoggedIn(){
		boolean flag = false;
		if (UserSession.getLoginStatus() == 0) {
			showLoginDialog(R.string.you_have_not_login);
			flag = true;
		}
		return flag;

	}
	private void requestFavorite(){

		String token = UserSession.getToken(context);
		String accountId = UserSession.getUserId(context);
		// 1:立即收藏, 2:取消收藏
		String optionType;
		// Decided from the flag at tap time. The flag itself does not change until the server
		// result arrives.
		if (!couponInfo.isFavorite()) {
			optionType = "1";
		} else {
			optionType = "2";
		}

		// When the network type is 3, no task is started and a message dialog is shown instead.
		if (NetworkUtil.getNetworkType(context) == 3) {
			showMessageDialog(R.string.insure_your_network_have_open);
		} else {

			AsyncTask<String, Void, Integer> AsynFavoriteCoupon = new FavoriteTask();
			// The argument order must match FavoriteTask.requestFavorite, which reads token,
			// account id, coupon id and operation by position.
			AsynFavoriteCoupon.execute(token, accountId, couponInfo.getCouponId(), optionType);
		}
	}
	/**
	 * Runs only after a successful server result. In mode 0 the flag flips and the icon is
	 * refreshed. In mode 2 the coupon is marked not favorite and handed to onCouponAction, which
	 * relies on the callback set by bindWithOptions.
	 */
	private void toggleFavorite(){
		if(mode == 0) {
			if(couponInfo.isFavorite()) {
				couponInfo.setFavorite(false);
			}else {
				couponInfo.setFavorite(true);
			}
			updateCollectState();
		} else if (mode == 2) {
			couponInfo.setFavorite(false);
			callback.onCouponAction(couponInfo);
		}
	}
	/**
	 * Blanks the texts and releases the image so a recycled row shows nothing of its previous
	 * coupon. The coupon and the options are kept.
	 */
	private void clearViews() {
		try{
			Log.d("CouponsItemView", "on Item View DestroyView clear");
			nameText.setText("");
			infoText.setText("");
			eatPointsText.setText("");
			sellOffText.setText("");
			imageView.release();
			collectIcon.destroyDrawingCache();
			infoIcon.destroyDrawingCache();
		}catch (Exception e){
			logger.error("Function clear() Error:"+e.toString());
		}
	}

	@Override
	public void clear() {
		clearViews();
	}

	@Override
	public void bind(Coupon data) {
		// Keeps the folders, cache, listener, mode and showFullPrice from the last options call,
		// or their defaults (mode 0, short price text) if there was none.
		couponInfo = data;
		renderCoupon();
	}

	@Override
	public void bindWithOptions(Coupon data, String imageFolder, String imageSubFolder, BitmapCache loadOption, CouponActionListener callback, int mode) {
		// Always uses the full-price label; setCouponWithOptions is the public route to the short
		// price text.
		setCouponWithOptions(data, imageFolder, imageSubFolder, loadOption, callback, mode,true);
	}
	public void setCouponWithOptions(Coupon data, String imageFolder, String imageSubFolder, BitmapCache loadOption, CouponActionListener callback, int mode,boolean showFullPrice) {
		this.couponInfo = data;
		this.imageFolder = imageFolder;
		this.imageSubFolder = imageSubFolder;
		this.loadOption = loadOption;
		this.callback = callback;
		this.mode = mode;
		this.showFullPrice = showFullPrice;
		renderCoupon();
	}

	@Override
	public Coupon getData() {
		return this.couponInfo;
	}

	/**
	 * Network call for one favorite change. onPreExecute and onPostExecute run on the main thread
	 * and open and close the loading indicator, while doInBackground calls CouponApi off the main
	 * thread.
	 */
	private class FavoriteTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			return requestFavorite(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (CouponItemView.this.couponInfo.isFavorite()) {
				LoadingUtils.show(CouponItemView.this.context, R.string.is_favorites_cancel_now);
			} else
				LoadingUtils.show( CouponItemView.this.context, R.string.is_favorites_now);
		}

		private Integer requestFavorite(String... params) {
			return CouponApi.favoriteCoupon(params[0], params[1], params[2], params[3]);
		}

		private void onResult(Integer result) {
			LoadingUtils.dismiss();
			Log.v("CouponsItemView", "AsynFavoriteCoupon>>" + result);
			// Result 1 applies the change locally and 2 shows a failure toast. Any other value
			// only closes the loading indicator.
			switch (result) {
				case 1:

					toggleFavorite();
					break;
				case 2:
					ToastUtil.showToast(CouponItemView.this.context, R.string.favorites_fail);
					break;
				default:
					break;
			}
		}

	}

}
