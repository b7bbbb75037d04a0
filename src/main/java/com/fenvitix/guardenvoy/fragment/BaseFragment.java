package com.fenvitix.guardenvoy.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

import com.fenvitix.guardenvoy.AlarmCommentActivity;

/**
 * Base for the app's fragments: toasts and the progress dialog handler of the settings requests.
 */
public class BaseFragment extends Fragment {

	/** 1 shows the progress dialog, 2 dismisses it, 3 shows the message of its MSG_CONTENT. */
	protected MyHandler mHandler;

	public void showToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	public static class MyHandler extends AlarmCommentActivity.MyHandler {
		public MyHandler(Activity activity) {
			super(activity);
		}
	}
}
