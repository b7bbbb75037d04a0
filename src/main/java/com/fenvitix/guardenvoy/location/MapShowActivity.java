/*
 * Shows one device's position on a Baidu map, with the map view as the activity's whole content.
 * onCreate reads the coordinates, an optional head-image path and an optional address from the
 * launching intent, and loads the device's WSettings row. It then builds a MapView targeted on the
 * point, zooms to level 16 and adds a single marker. The marker uses a rounded bitmap of the head
 * image when one can be made, otherwise the bundled icon_markf drawable. The pause, resume and
 * destroy callbacks forward to the MapView, which exists only once onCreate gets past its intent
 * check.
 */
package com.fenvitix.guardenvoy.location;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.fenvitix.guardenvoy.BaseActivity;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.WSettings;
import com.fenvitix.guardenvoy.healthdb.HealthControl;

public class MapShowActivity extends BaseActivity {
    static final String TAG = "MainActivity";
    private MapView mMapView = null;
    private BaiduMap mBaiduMap;
    int mDId = 0;
    String mAddress = "";
    String mHeadPath = null;
    WSettings mWSettings = null;
    /**
     * Fallback marker icon, created when the activity object is constructed so it is ready for any
     * marker drawn in onCreate.
     */
    BitmapDescriptor markerIconF = BitmapDescriptorFactory.fromResource(R.drawable.icon_markf);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // The action-bar up arrow just closes this activity; every other item goes to the base
         // class.
         switch (item.getItemId()) {
             case android.R.id.home:
                 this.finish();
                 return true;
         }
         return super.onOptionsItemSelected(item);
     }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActionBar()!=null){
	        getActionBar().setDisplayHomeAsUpEnabled(true);  
	        // getIdentifier returns 0 when the platform has no "up" view id; the default up icon
	        // and home display are then left as they are.
	        int upId = Resources.getSystem().getIdentifier("up", "id", "android"); 
	        if (upId != 0) {
	        	ImageView upView = (ImageView) findViewById(upId); 
	        	upView.setImageResource(R.drawable.icon_btn_back); 
	        	getActionBar().setDisplayShowHomeEnabled(false);
	        }
	        getActionBar().setBackgroundDrawable(new ColorDrawable(0xFF007AFF));
        }
        
        Intent intent = getIntent();
        // Without all three extras there is nothing to show, so the activity finishes before any
        // map view is made; mMapView then stays null, which is why the lifecycle callbacks check
        // it.
        if(!intent.hasExtra("POS_LAT") || !intent.hasExtra("POS_LOC") || !intent.hasExtra("DEVICEID")){
        	this.finish();
        	return;
        }
        
        Bundle b = intent.getExtras();
        double lat = b.getDouble("POS_LAT");
        double lon = b.getDouble("POS_LOC");
        LatLng qPoint = new LatLng(lat, lon);
        
        // The id used for the settings query comes from the "DEV_DID" extra and is 0 when that
        // extra is absent.
        mDId = b.getInt("DEV_DID", 0);
        mHeadPath = b.getString("HEADPATH", null);
        mAddress = b.getString("ADDRESS", "");
        
        Cursor cursor = HealthControl.getInstance().queryWSettingsByDevId(mDId);
		// Only the first row is read; an empty result leaves mWSettings null.
		if(cursor!=null){
			if(cursor.moveToFirst()){
				mWSettings = new WSettings(cursor);
			}
			cursor.close();
		}
        
        BaiduMapOptions bmo = new BaiduMapOptions(); 
        // The map opens already targeted on the point, so the centring animation below starts from
        // it.
        bmo.mapStatus(new MapStatus.Builder().target(qPoint).build());
        mMapView = new MapView(this, bmo);
        setContentView(mMapView);
        
        mBaiduMap = mMapView.getMap();
        
        // Zoom and centre are two separate animated updates, applied in this order.
        MapStatusUpdate zoom = MapStatusUpdateFactory.zoomTo(16); 
 	  	mBaiduMap.animateMapStatus(zoom);
 	  	
 	  	MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(qPoint); 
	  	mBaiduMap.animateMapStatus(center);
	  	
	  	// The bundled icon is used whenever there is no head path or the rounded bitmap comes back
	  	// null.
	  	if(mHeadPath!=null){
		  	Bitmap icon = Util.getRoundedCornerBitmap(mHeadPath);
		  	if(icon!=null){
		  		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(icon);
		  		markItemIcon(qPoint, markerIcon);
		  	}else{
		  		markItemIcon(qPoint, markerIconF);
		  	}
	  	}else{
	  		markItemIcon(qPoint, markerIconF);
	  	}
	  	if(mWSettings!=null){
	  	}
    }
    /**
     * Adds a translucent green circle with a 3-pixel red outline around the point and returns the
     * Overlay, so a caller can keep or remove it.
     */
    public Overlay drawCircle(LatLng mGeoPoint, int radius) {  
        CircleOptions circleOptions = new CircleOptions().fillColor(0x5000FF00)  
             .center(mGeoPoint).stroke(new Stroke(3, Color.RED))  
             .radius(radius);  

        return mBaiduMap.addOverlay(circleOptions);  
    }
    public void markItemIcon(LatLng mGeoPoint, BitmapDescriptor bitmapDesc)
    {
        // The marker is drawn at zIndex 9 and cannot be dragged; its Overlay is not kept, so this
        // class cannot remove it later.
        OverlayOptions itemOptions = new MarkerOptions().position(mGeoPoint)
    			.icon(bitmapDesc)
    			.zIndex(9)
    			.draggable(false);
        mBaiduMap.addOverlay(itemOptions);
    }
    
 
    @Override  
    protected void onPause() {  
        super.onPause();  
        if(mMapView!=null){
            mMapView.onPause();  
        }
    }  
 
    @Override  
    protected void onResume() {  
        super.onResume();  
        if(mMapView!=null){
        	mMapView.onResume();  
        }
    }  
 
    @Override  
    protected void onDestroy() {
        super.onDestroy();
        // Lets the map view release its resources once the activity itself has been torn down.
        if(mMapView!=null){
        	mMapView.onDestroy();
        }
    }
}
