/*
 * Shows one member's full name, phone, address and head picture in the family circle layout. The
 * first member comes from the shared member map. The member menu calls showMember again to switch
 * the member shown.
 */
package com.fenvitix.guardenvoy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitix.guardenvoy.EnvoyHomeActivity;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.bean.MemberBean;
import com.fenvitix.guardenvoy.util.ImageUtil;

/**
 * The family circle of one member: the member's photo, details and contact. It starts with the
 * member at the activity's "mDid" extra.
 */
public class FamilyCircleFragment extends BaseFragment {
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.family_circle_layout, container, false);
		// A missing extra gives did 0. When no member has that did, the views keep their layout
		// defaults until showMember is called.
		MemberBean mb = EnvoyHomeActivity.bitMemberMap.get(getActivity().getIntent().getIntExtra("mDid", 0));
		if (mb != null) {
			showMember(mb);
		}
		return mView;
	}

	/**
	 * Writes into mView, so it can only be called after onCreateView has run.
	 */
	public void showMember(MemberBean mb) {
		((TextView) mView.findViewById(R.id.mb_name)).setText(mb.getFullname());
		((TextView) mView.findViewById(R.id.contact_phone)).setText(mb.getPhone());
		((TextView) mView.findViewById(R.id.live_address)).setText(mb.getAddress());
		// The head string is handed to the shared image loader to fill order_img.
		ImageUtil.getInstance().loadImage(getActivity(), mb.getHead(), (ImageView) mView.findViewById(R.id.order_img));
	}
}
