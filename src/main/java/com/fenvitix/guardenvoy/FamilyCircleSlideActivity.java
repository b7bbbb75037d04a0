/*
 * Shows a family-circle screen with a right-side sliding menu: FamilyCircleFragment fills the main
 * content frame and FamilyMembersFragment fills the menu frame, with the SlidingMenu handed to it.
 * The member name from the launching intent is formatted into a custom action bar title, whose
 * menu icon toggles the sliding menu and whose back icon finishes the activity. The activity
 * registers itself with HealthDayApplication in onCreate and is removed from it in onDestroy.
 */
package com.fenvitix.guardenvoy;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.guardenvoy.fragment.FamilyCircleFragment;
import com.fenvitix.guardenvoy.fragment.FamilyMembersFragment;
import com.fenvitix.slidingmenu.SlidingMenu;
import com.fenvitix.slidingmenu.app.SlidingActivity;

public class FamilyCircleSlideActivity extends SlidingActivity implements MenuPreferenceFragment2.SLMenuListOnItemClickListener {


    private static final String TAG = "FamilyCircleSlideActivity";

    private SlidingMenu mSlidingMenu;

    /**
     * Defaults to 0 when the launching intent has no "mDid" extra.
     */
    private int mDid;

    /**
     * Fills the family_circle_who format at the title; a missing extra passes null to
     * String.format.
     */
    private String mMemberName;

    FamilyCircleFragment mFamilyCircleFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        HealthDayApplication.getInstance().addActivity(this);
        // Keeps the action bar in place instead of letting it slide with the content.
        super.setSlidingActionBarEnabled(false); 
        
        Intent intent = getIntent();
        mDid = intent.getIntExtra("mDid", 0);
        mMemberName = intent.getStringExtra("MEMBER_KICKNAME");
        
        String title = getString(R.string.family_circle_who);
        // This title is not displayed, because the display options below show only the custom
        // view.
        setTitle("Home");

        // set the Above View
        setContentView(R.layout.frame_content);

        // set the Behind View
        setBehindContentView(R.layout.frame_menu);

        // customize the SlidingMenu
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        // With margin touch mode, a swipe only opens the menu when it starts near the screen edge.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // The menu opens from the right, matching the menu icon in the action bar.
        mSlidingMenu.setMode(SlidingMenu.RIGHT);

        FragmentTransaction t = this.getFragmentManager().beginTransaction();
        FamilyMembersFragment mFrag = new FamilyMembersFragment();
        mFamilyCircleFragment = new FamilyCircleFragment();
        // Set before the transaction commits, so the fragment already has the menu when it is
        // attached.
        mFrag.setSlidingMenu(mSlidingMenu);
        t.replace(R.id.menu, mFrag);
        t.replace(R.id.content, mFamilyCircleFragment);
        // The commit is asynchronous; both fragments attach after onCreate continues, not at this
        // call.
        t.commit();
        
        // Set the custom view for action bar.
        ActionBar actionBar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.custom_actionbar_layout, null);
        
        TextView custom_actionbar_title = (TextView) customView.findViewById(R.id.custom_actionbar_title);
        custom_actionbar_title.setText(String.format(title, mMemberName));
        ImageView custom_actionbar_img_menu = (ImageView) customView.findViewById(R.id.custom_actionbar_img_menu);
        custom_actionbar_img_menu.setVisibility(View.VISIBLE);
        custom_actionbar_img_menu.setImageResource(R.drawable.family_members);
        custom_actionbar_img_menu.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {

                // toggle show and hide menu.
                mSlidingMenu.toggle();
                
            }
        });

        ImageView custom_actionbar_back = (ImageView) customView.findViewById(R.id.custom_actionbar_back);
        custom_actionbar_back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {

                finish();
            }
        });
        

        actionBar.setCustomView(customView);
        // This second call replaces the first one, giving the custom view full width and height,
        // centered.
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Setting the options to DISPLAY_SHOW_CUSTOM alone clears the title and home flags, so
        // only the custom view is visible.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

    }

    @Override
    public void selectItem(int position, String title) {
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        
        HealthDayLog.i(TAG, "onResume()");
        
    }

    @Override
    protected void onDestroy() {
        HealthDayLog.d(TAG, "-->onDestroy");
        super.onDestroy();
        
        // Runs after super.onDestroy and removes this activity from the application list it joined
        // in onCreate.
        HealthDayApplication.getInstance().finishActivity(this);
    }

}
