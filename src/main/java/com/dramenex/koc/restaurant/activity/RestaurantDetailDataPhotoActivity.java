/*
 * Shows the photos of a list of Album objects passed in the launching intent, one page at a time,
 * starting at a given position. attachContext builds the adapter and reads the list and starting
 * index. initData looks up the views, initView binds the adapter and fills a "current / total"
 * counter, and initListener wires close, previous, next and a page-change listener. The buttons
 * and the swipe listener share currentIndex, which drives both the pager position and the counter
 * text. onDestroy releases images held by the pager's child views and the adapter's image loader.
 */
package com.dramenex.koc.restaurant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.RestaurantDetailDataPhotoAdapter;
import com.dramenex.koc.model.Album;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.view.NewDrameNexImageView;

import java.util.ArrayList;

public class RestaurantDetailDataPhotoActivity extends BaseActivity {
	/*--Widgets--*/
	private ImageView closeImage;
	private ViewPager viewPager;
	
	private ImageView prevImage;
	private ImageView nextImage;
	private TextView prevText;
	private TextView nextText;
	
	/**
	 * Zero-based index of the shown photo. prevText shows it plus one, so index 2 of 5 photos
	 * reads "3" next to nextText's "5".
	 */
	private int currentIndex = 0;
	/**
	 * Taken from the list size in attachContext; the next button keeps currentIndex at or below
	 * photoCount - 1.
	 */
	private int photoCount;
	
	private ArrayList<Album> banners;
	private RestaurantDetailDataPhotoAdapter photoAdapter;
	
	/*----Listener----*/
	private final View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			finish();
		}
	};
	
	private final View.OnClickListener prevListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			currentIndex--;
			
			// Already at the first photo: the index returns to 0, and the pager and counter are
			// left unchanged.
			if(currentIndex < 0){
				currentIndex= 0;
			}else{
				viewPager.setCurrentItem(currentIndex);
				prevText.setText(currentIndex + 1 + "");
			}
		}
	};
	
	private final View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			currentIndex++;
			
			// Past the last photo: with 5 photos, pressing next at index 4 gives 5, which resets
			// to 4 and leaves the pager where it is.
			if(currentIndex >= photoCount){
				currentIndex = photoCount - 1;
			}else{
				viewPager.setCurrentItem(currentIndex);
				prevText.setText(currentIndex + 1 + "");
			}
		}
	};
	
	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
		@Override
		public void onPageScrolled(int pPosition, float positionOffset, int positionOffsetPixels) {
			// Keeps the index and counter in step with swipes, so the buttons continue from
			// whatever page the user dragged to. It runs on every scroll callback, not only when a
			// page settles.
			currentIndex = pPosition;
			prevText.setText(currentIndex + 1 + "");
		}
		
		@Override
		public void onPageSelected(int position) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_detail_data_photo);
		initAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(viewPager != null){
			// Visits only the child views the pager currently holds; each one that is a
			// NewDrameNexImageView has release called.
			int tCount = viewPager.getChildCount();
			for(int i = 0 ; i < tCount; i++){
				View tView = viewPager.getChildAt(i);
				if(tView != null && tView instanceof NewDrameNexImageView){
					((NewDrameNexImageView) tView).release();
				}
			}
		}
		
		photoAdapter.releaseImageLoader();
	}
	
	private void initAll(){
		// Order matters: the adapter, list and count are set first, then the views are looked up,
		// and only then bound and wired.
		attachContext();
		initData();
		initView();
		initListener();
	}

	@Override
	protected void attachContext() {
		super.attachContext();
		
		photoAdapter = new RestaurantDetailDataPhotoAdapter(context);
		
		Intent tIntent = getIntent();
		if(tIntent != null){
			//Banner
			banners = tIntent.getParcelableArrayListExtra("FLAG_RESTAURANT_BANNERS");
			
			//要秀的第幾張照片
			currentIndex = tIntent.getIntExtra("FLAG_RESTAURANT_BANNERS_POSITION", 0);
		}
		
		// The adapter receives the same list whose size becomes photoCount, so the counter total
		// matches the pages.
		photoAdapter.setPhotos(banners);

		//photo counts
		photoCount = banners.size();
	}

	@Override
	protected void initData(){
		super.initData();
	
		closeImage = (ImageView) findViewById(R.id.ImgActRestauActrantDetailDataPhotoClosed);
		viewPager = (ViewPager) findViewById(R.id.VpActRestauActrantDetailDataPhoto);
		
		prevImage = (ImageView) findViewById(R.id.ImgActRestauActrantDetailDataPhotoPrev);
		nextImage = (ImageView) findViewById(R.id.ImgActRestauActrantDetailDataPhotoNext);
		prevText = (TextView) findViewById(R.id.TvActRestauActrantDetailDataPhotoPrev);
		nextText = (TextView) findViewById(R.id.TvActRestauActrantDetailDataPhotoNext);
	}
	
	@Override
	protected void initView(){
		super.initView();
		
		viewPager.setAdapter(photoAdapter);
		
		// The counter is filled before the jump so it shows the starting photo even if no scroll
		// callback follows.
		prevText.setText(currentIndex + 1 + "");
		nextText.setText(photoCount + "");
		
		//跳到目標照片
		viewPager.setCurrentItem(currentIndex);
	}
	
	@Override
	protected void initListener(){
		super.initListener();
		
		closeImage.setOnClickListener(closeListener);
		viewPager.addOnPageChangeListener(pageListener);
		
		prevImage.setOnClickListener(prevListener);
		nextImage.setOnClickListener(nextListener);
	}
}
