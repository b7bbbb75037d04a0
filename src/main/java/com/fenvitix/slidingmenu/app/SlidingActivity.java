package com.fenvitix.slidingmenu.app;

import android.app.Activity;
import android.os.Bundle;

import com.fenvitix.slidingmenu.SlidingMenu;

/**
 * An activity whose content view sits above a SlidingMenu's menu frame.
 */
public class SlidingActivity extends Activity {
	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mSlidingMenu.getAbove(), true);
	}

	public void setBehindContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mSlidingMenu.getBehind(), true);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** False keeps the action bar in place while the menu slides. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		mSlidingActionBar = enabled;
	}
}
