package com.fenvitix.custom.view;

import android.content.Context;
import android.widget.TextView;

import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.bean.DailyReport;

/**
 * One line of a daily report: the name of a data type and the day's value of it.
 */
public class DailyViewItem extends TextView {

	public DailyViewItem(Context context, DailyReport report, int type) {
		super(context);
		String value = report.getValue(type);
		setText(context.getResources().getStringArray(R.array.daily_item_array)[type] + ": "
				+ (value != null ? value : context.getString(R.string.not_set)));
		setPadding(16, 16, 16, 16);
	}
}
