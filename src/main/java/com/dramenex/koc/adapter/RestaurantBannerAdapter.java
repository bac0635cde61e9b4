/*
 * Shows a restaurant's album as a swipeable banner pager, with one full-width image per page, and
 * opens RestaurantDetailDataPhotoActivity at the tapped image. Pages are built in instantiateItem
 * and removed in destroyItem. All pages share one BitmapCache and one lazily computed image size.
 * setBanners must be called before the pager asks for its count, and releaseImageLoader frees the
 * cached bitmaps once the banners are no longer shown.
 */
package com.dramenex.koc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Quota;
import com.dramenex.koc.restaurant.activity.RestaurantDetailDataPhotoActivity;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.util.StorageUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.util.ArrayList;

public class RestaurantBannerAdapter extends PagerAdapter {

  private ArrayList<Album> banners;
  private final Activity activity;
  private final Context context;
  private final BitmapCache imageLoader;
  private final String baseUrl;
  private final String bannerDir;
  /**
   * Filled on first use by createImageSize and reused for every page; the used field carries the
   * width in pixels and total carries the height.
   */
  private Quota imageSize;

  public RestaurantBannerAdapter(final Activity activity, final Context context) {
    this.activity = activity;
    this.context = context;
    imageLoader = new BitmapCache();
    bannerDir = StorageUtil.getCacheDir(this.context) + "Banner/";
    baseUrl = "http://app1.images.example:18287";
  }

  /**
   * On the first call the width is the screen width and the height is 220 dp converted to pixels;
   * later calls return the stored Quota without measuring again.
   */
  private Quota createImageSize() {
    Quota result = null;

    if (imageSize != null) {
      result = imageSize;
    } else {
      // Prepare the image size
      final Quota quota = new Quota();
      quota.setUsed(DisplayUtils.getScreenWidth(context));
      quota.setTotal(DisplayUtils.dpToPx(context, 220f));
      imageSize = quota;
      result = quota;
    }

    return result;
  }

  /**
   * Recycles every bitmap held by the shared loader, so pages still on screen lose their images;
   * call it when the pager is torn down.
   */
  public void releaseImageLoader() {
    if (imageLoader != null) {
      imageLoader.recycleAll();
    }
  }

  public void setBanners(final ArrayList<Album> banners) {
    this.banners = banners;
  }

  @Override
  public void destroyItem(final ViewGroup container, final int position, final Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    // No null check here, so banners must already be set or this throws NullPointerException.
    return banners.size();
  }

  @Override
  public Object instantiateItem(final ViewGroup container, final int position) {

    // Initialize the return value and elements
    Object object = null;

    // The image is wrapped in a LinearLayout, and that wrapper is what gets added to the container
    // and returned as the page key.
    final LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    final NewDrameNexImageView imageView = new NewDrameNexImageView(context);
    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    linearLayout.addView(imageView);

    // Prepare the image size
    final Quota result = createImageSize();

    // An empty file name skips loading and shows the placeholder drawable at the same size; a null
    // file name throws here.
    if (banners.get(position).getFileName().isEmpty()) {
      imageView.setImageSize(result.getUsed(), result.getTotal());
      imageView.showImage(R.drawable.cantload_restaurant);
    } else {
      // Show the image
      imageView.setImageSize(result.getUsed(), result.getTotal());
      // The placeholder is registered before loadImage starts, and loadImage reads through
      // bannerDir, the base URL and the shared imageLoader.
      imageView.setDefaultImage(R.drawable.cantload_restaurant);
      imageView.loadImage(bannerDir, baseUrl, banners.get(position).getFileName(), null, imageLoader);
    }

    // Set the content
    imageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
    // Each page gets its own listener holding that page's position, so a tap reports the index of
    // the tapped image.
    imageView.setOnClickListener(new BannerClickListener(position));
    container.addView(linearLayout);
    object = linearLayout;

    return object;
  }

  @Override
  public boolean isViewFromObject(final View view, final Object object) {
    // An identity check is enough, because instantiateItem returns the exact layout it added to
    // the container.
    return view == object;
  }

  @Override
  public void restoreState(final Parcelable arg0, final ClassLoader arg1) {
  }

  /**
   * No pager state is saved, and restoreState ignores its input, so pages are always rebuilt from
   * the current banners list.
   */
  @Override
  public Parcelable saveState() {
    return null;
  }

  /**
   * A non-static inner class, so onClick reads the adapter's banners list and activity at the
   * moment of the tap.
   */
  class BannerClickListener implements View.OnClickListener {

    private final int position;

    public BannerClickListener(final int position) {
      this.position = position;
    }

    @Override
    public void onClick(final View v) {
      final Intent intent = new Intent(activity, RestaurantDetailDataPhotoActivity.class);
      // The detail activity receives the full album list and the tapped index under these two
      // extra keys.
      intent.putParcelableArrayListExtra("FLAG_RESTAURANT_BANNERS", banners);
      intent.putExtra("FLAG_RESTAURANT_BANNERS_POSITION", position);
      activity.startActivity(intent);
    }

  }

}
