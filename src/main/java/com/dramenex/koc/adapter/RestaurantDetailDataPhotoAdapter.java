/*
 * Shows album photos in a pager, each centred and scaled to the screen width with the height kept
 * in the photo's own aspect ratio. createImageSize does the scaling for every page and falls back
 * to a 320 by 180 dp shape when a size is missing. Images load through one BitmapCache into the
 * same "Banner/" cache folder that RestaurantBannerAdapter uses, and releaseImageLoader frees
 * them.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.model.Quota;
import com.dramenex.lib.util.BitmapCache;
import com.dramenex.lib.util.DisplayUtils;
import com.dramenex.lib.util.StorageUtil;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.util.List;

public class RestaurantDetailDataPhotoAdapter extends PagerAdapter {

    private List<Album> photos;
    private final Context context;
    private final BitmapCache imageLoader;
    private final String imageDir;
    private final String baseUrl;

    public RestaurantDetailDataPhotoAdapter(final Context context) {
        this.context = context;
        imageLoader = new BitmapCache();
        imageDir = StorageUtil.getCacheDir(this.context) + "Banner/";
        baseUrl = "http://app1.images.example:18287";
    }

    /**
     * The width becomes the screen width, and the height is scaled by originalHeight /
     * originalWidth. Multiplying before dividing means integer division drops less than one pixel.
     * Example: an 800 x 600 photo on a 1080-pixel-wide screen gives 1080 * 600 / 800 = 810.
     */
    private Quota createImageSize(final int originalWidth, final int originalHeight) {
        Quota result = new Quota();
        int width = originalWidth;
        int height = originalHeight;

        // A zero in either dimension would give a useless ratio or divide by zero, so both are
        // replaced by the 320 x 180 dp fallback, a 16:9 shape.
        if (originalWidth == 0 || originalHeight == 0) {
            width = DisplayUtils.dpToPx(context, 320f);
            height = DisplayUtils.dpToPx(context, 180f);
        }

        final int screenWidth = DisplayUtils.getScreenWidth(context);

        result.setUsed(screenWidth);
        result.setTotal(screenWidth * height / width);

        return result;
    }

    /**
     * Recycles all bitmaps held by this adapter's loader; call it once the pages are no longer
     * displayed.
     */
    public void releaseImageLoader() {
        if (imageLoader != null) {
            imageLoader.recycleAll();
        }
    }

    public void setPhotos(final List<Album> photos) {
        this.photos = photos;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Null photos counts as empty, so the pager shows nothing until setPhotos is called.
        return photos != null ? photos.size() : 0;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Object object = null;

        // Create the item layout
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final NewDrameNexImageView imageView = new NewDrameNexImageView(context);
        linearLayout.addView(imageView);
        // Centres the image inside its wrapper layout, which is the view added to the container
        // and returned as the page key.
        linearLayout.setGravity(Gravity.CENTER);
        // An empty file name skips loading and shows the placeholder at the fallback 16:9 size; a
        // null file name throws here.
        if (photos.get(position).getFileName().isEmpty()) {
            final Quota result = createImageSize(0, 0);
            imageView.setImageSize(result.getUsed(), result.getTotal());
            imageView.showImage(R.drawable.cantload_restaurant);
        } else {
            final Quota result = createImageSize(photos.get(position).getWidth(), photos.get(position).getHeight());
            imageView.setImageSize(result.getUsed(), result.getTotal());
            final String fileUrl = photos.get(position).getFileName();
            imageView.loadImage(imageDir, baseUrl, fileUrl, null, imageLoader);
            imageView.setDefaultImage(R.drawable.cantload_restaurant);
            // FIT_XY stretches the bitmap to the computed size, which matches the photo's ratio
            // when its stored width and height are accurate.
            imageView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        }

        container.addView(linearLayout);
        object = linearLayout;

        return object;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // An identity check is enough, because instantiateItem returns the exact layout it added.
        return view == object;
    }

}
