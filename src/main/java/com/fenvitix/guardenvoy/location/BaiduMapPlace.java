package com.fenvitix.guardenvoy.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;

import com.fenvitix.guardenvoy.BaseActivity;
import com.fenvitix.guardenvoy.R;

/**
 * Picks the service address: the typed address at the device's last known position, returned
 * as LocateAddr, LatLng_lat and LatLng_lng. Without a position the result carries no place.
 */
public class BaiduMapPlace extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locate_place_layout);
		final EditText addressEdit = f(R.id.address_edit);
		f(R.id.page_input_wearer_btn).setOnClickListener(v -> {
			Intent data = new Intent();
			Location location = null;
			try {
				location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (SecurityException e) {
				showToast(e.toString());
			}
			if (location != null) {
				data.putExtra("LatLng_lat", location.getLatitude());
				data.putExtra("LatLng_lng", location.getLongitude());
			}
			data.putExtra("LocateAddr", addressEdit.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		});
	}
}
