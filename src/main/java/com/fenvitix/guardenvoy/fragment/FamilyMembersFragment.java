/*
 * Lists the members' short names as a menu. On a pick, it tells the FamilyCircleFragment in the
 * content container to show that member, then lets the base class handle the click.
 */
package com.fenvitix.guardenvoy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenvitix.guardenvoy.EnvoyHomeActivity;
import com.fenvitix.guardenvoy.MenuPreferenceFragment2;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.bean.MemberBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The family circle's member menu: picking a member shows that member's circle.
 */
public class FamilyMembersFragment extends MenuPreferenceFragment2 {
	/**
	 * Copied from the shared map once, when the fragment object is built, so menu positions stay
	 * aligned with this list; members added to the map later do not appear.
	 */
	private final List<MemberBean> members = new ArrayList<MemberBean>(EnvoyHomeActivity.bitMemberMap.values());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		List<String> names = new ArrayList<String>();
		for (MemberBean mb : members) {
			names.add(mb.getName());
		}
		return createList(names);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((FamilyCircleFragment) getFragmentManager().findFragmentById(R.id.content)).showMember(members.get(position));
		super.onItemClick(parent, view, position, id);
	}
}
