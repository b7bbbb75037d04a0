package com.fenvitix.guardenvoy;

import android.os.Bundle;
import android.widget.ImageView;

import com.fenvitix.guardenvoy.util.ImageUtil;

/**
 * Shows the picture at the "MSG_URL" extra full screen; a tap closes it.
 */
public class ShowPhotoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		ImageUtil.getInstance().loadImage(this, getIntent().getStringExtra("MSG_URL"), imageView);
		imageView.setOnClickListener(v -> finish());
	}
}
