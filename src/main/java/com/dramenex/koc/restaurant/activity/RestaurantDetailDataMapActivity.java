/*
 * Shows one restaurant's position on a Google map in a screen with no title bar and a back button.
 * onCreate reads the coordinates from the launching intent. It then adds a SupportMapFragment to
 * the layout container and requests the map asynchronously. When onMapReady fires, it turns on the
 * my-location layer and places a marker at the stored position. A GoogleApiClient for the location
 * services API is connected in onResume and disconnected in onPause, but its connection and
 * location callbacks are empty.
 */
package com.dramenex.koc.restaurant.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dramenex.koc.R;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class RestaurantDetailDataMapActivity extends FragmentActivity 
implements 
OnMapReadyCallback,
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
LocationListener
{
	private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantDetailDataMapActivity.class);
	private GoogleApiClient googleApiClient;

	/**
	 * Set once in initData and stays null only when getIntent returns null; in that case
	 * onMapReady adds no marker and leaves the camera where it is.
	 */
	private LatLng restaurantLatLng = null;
	/*--Title View Start--*/
	private ImageView backImage;
	private TextView titleView;
	/*--Title View End--*/
	
	/*----Listeners----*/
	private final View.OnClickListener backClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				logger.debug("mImgTitleDefaultClose click");
				// Finishing the activity is the back image's only action.
				finish();
			}
	};
	
	/**
	 * The client's connection, suspension and location callbacks are all empty, so connecting
	 * never changes the map; the marker comes only from the intent.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnected(Bundle connectionHint) {

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Turns on the map's own my-location layer, which does not depend on googleApiClient.
		googleMap.setMyLocationEnabled(true);
		
		// Both the marker and the camera use the coordinates captured in initData; the camera
		// centres on them at zoom level 14.
		if(restaurantLatLng != null){
			//Add Markers to GoogleMap
			MarkerOptions markerOptions = new MarkerOptions().position(restaurantLatLng);
	        googleMap.addMarker(markerOptions);

	        //Move the Camera on restaurant's location
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(restaurantLatLng, 14));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android does not accept window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_restaurant_detail_data_map);
		initAll();
	}

	private void initAll(){
		// Order matters: the coordinates are read before the map is requested, and initViews looks
		// up the title views before setWidgets and setWidgetListeners use them.
		initData();
		initViews();
		setWidgets();
		setWidgetListeners();
	}
	
	private void initData() {
		logger.debug("init Data");
		Intent tIntet = getIntent();
		if(tIntet != null){
			// A missing extra falls back to 0, so any non-null intent yields a LatLng; an intent
			// without coordinates puts the marker at latitude 0, longitude 0 rather than hiding
			// it.
			double tLatitude = tIntet.getDoubleExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LATITUDE", 0);
			double tLongitude = tIntet.getDoubleExtra("FLAG_RESTAURANT_DETAIL_DATA_MAP_LONGITUDE", 0);
			restaurantLatLng = new LatLng(tLatitude, tLongitude);
		}
	}

	private void initViews(){
		/*--Title View Start--*/
		backImage = (ImageView) findViewById(R.id.imgBack_titleDefault);
		titleView = (TextView) findViewById(R.id.tvTitle_titleDefault);
		/*--Title View End--*/
		
		 // Get a handle to the Map Fragment
        SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
        FragmentManager tFragmentManager = getSupportFragmentManager();
        FragmentTransaction tFragmentTransaction = tFragmentManager.beginTransaction();
        // Places the map fragment in the layout container; getMapAsync then delivers onMapReady to
        // this activity once the map is available.
        tFragmentTransaction.add(R.id.LLActRestaurantDetailDataMap, mMapFragment);
        tFragmentTransaction.commit();
        mMapFragment.getMapAsync(this);
        
        // Built during onCreate, which Android always runs before onResume, so connect in onResume
        // never sees a null client.
        googleApiClient = new GoogleApiClient.Builder(this)
        .addApi(com.google.android.gms.location.LocationServices.API)
        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
        .build();
	}
	
	private void setWidgets(){
		try{
			logger.debug("set Widget");
			/*--Title View Start--*/
			backImage.setVisibility(View.VISIBLE);
			titleView.setText(R.string.fragment_restaurant_detail_map_title);
			/*--Title View End--*/
		}catch(Exception e){
			// Errors from setting up the title are logged and swallowed, so the screen still
			// opens.
			logger.error("Fuction setView() Error:" + e.toString());
			e.printStackTrace();
		}
	}
	
	private void setWidgetListeners(){
		logger.debug("set widget listener");
		//Title View
		backImage.setOnClickListener(backClickListener);
	}
	
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
    public void onPause() {
        super.onPause();
        // Paired with connect in onResume, so the client is connected only while the activity is
        // in the foreground.
        googleApiClient.disconnect();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		googleApiClient.connect();
	}
}
