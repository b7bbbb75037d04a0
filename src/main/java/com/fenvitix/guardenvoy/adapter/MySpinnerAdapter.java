/*
 * Adapts a list of strings for a spinner, inflating one layout per row and reusing recycled views.
 */
package com.fenvitix.guardenvoy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvitix.guardenvoy.R;

import java.util.List;

/**
 * Spinner rows of plain text; item ids are positions.
 */
public class MySpinnerAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<String> mList;

	public MySpinnerAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		// The list is held by reference, so later changes to it show after notifyDataSetChanged.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast straight to TextView, so spinner_data_layout must have a
		// TextView as its root.
		TextView textView = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.spinner_data_layout, parent, false));
		textView.setText(mList.get(position));
		return textView;
	}
}
