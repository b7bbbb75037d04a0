/*
 * Base for sliding-menu list fragments. Subclasses build a ListView of titles with createList, and
 * a tap toggles the sliding menu and passes the position and title to the host activity. onAttach
 * casts the host to SLMenuListOnItemClickListener, so an activity that does not implement it fails
 * there with a ClassCastException.
 */
package com.fenvitix.guardenvoy;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvitix.guardenvoy.fragment.BaseFragment;
import com.fenvitix.slidingmenu.SlidingMenu;

import java.util.List;

/**
 * A sliding menu's list: a pick closes the menu and is handed to the activity, which implements
 * SLMenuListOnItemClickListener.
 */
public class MenuPreferenceFragment2 extends BaseFragment implements AdapterView.OnItemClickListener {

	public interface SLMenuListOnItemClickListener {
		void selectItem(int position, String title);
	}

	protected SlidingMenu mSlidingMenu;
	private SLMenuListOnItemClickListener mListener;

	/**
	 * Has to be called before any item is tapped, since onItemClick calls toggle on this menu.
	 */
	public void setSlidingMenu(SlidingMenu slidingMenu) {
		mSlidingMenu = slidingMenu;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (SLMenuListOnItemClickListener) activity;
	}

	protected ListView createList(List<String> titles) {
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_data_layout, titles));
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSlidingMenu.toggle();
		// The title is read back from the adapter, so it is the same string the list shows at that
		// position.
		mListener.selectItem(position, (String) parent.getItemAtPosition(position));
	}
}
