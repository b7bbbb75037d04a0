/*
 * Runs the training check. On create it posts CMD_CHECK_LIST, fills mTrainCheckList from body.list
 * and shows the first question. Each page is a TrainCheckView built from the whole list and an
 * index. Answers come back through onAnsChange into the question's result, and the previous and
 * next buttons rebuild the page at mIndex minus or plus one. The commit action posts each
 * question's id with its current result: status 0 shows a pass and closes the screen, and any
 * other status shows body.wrong.
 */
package com.fenvitix.guardenvoy;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The training check: the questions one page each, then the answers sent to be marked.
 */
public class TrainCheckListActivity extends BaseActivity implements TrainCheckView.onAnsChangeListener,
		TrainCheckView.OnPageButtonClickListener {
	public static final int CMD_CHECK_LIST = 151;
	public static final int CMD_CHECK_COMMIT = 152;

	/** One question: type "1" single, "2" multiple choice, else true or false; content holds the answers joined by "|". */
	public static class TrainCheck {
		public int id;
		public String type;
		public String title;
		public String content;
		public String answer;
		/**
		 * Starts as an empty string, so unanswered questions are sent with "" instead of null.
		 */
		public String result = "";
	}

	List<TrainCheck> mTrainCheckList = new ArrayList<TrainCheck>();
	FrameLayout mPage;
	/**
	 * Index of the page on screen; only showPage changes it.
	 */
	int mIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = new FrameLayout(this);
		setContentView(mPage);
		View view = initActionbar(R.layout.custom_actionbar_layout);
		((TextView) f(R.id.custom_actionbar_title, view)).setText(R.string.train_check);
		f(R.id.custom_actionbar_back, view).setOnClickListener(v -> finish());
		TextView commit = f(R.id.custom_actionbar_menu_1, view);
		commit.setText(R.string.commit);
		commit.setVisibility(View.VISIBLE);
		commit.setOnClickListener(v -> request(CMD_CHECK_COMMIT));
		request(CMD_CHECK_LIST);
	}

	private void showPage(int index) {
		mIndex = index;
		TrainCheckView page = new TrainCheckView(this, mTrainCheckList, index);
		page.setAnsChangeListener(this);
		page.setPageButtonClickListener(this);
		// The old page is removed so the frame holds only the current question.
		mPage.removeAllViews();
		mPage.addView(page);
	}

	@Override
	public void onAnsChange(TrainCheck trainCheck, int index) {
		// Copies the result into the list's own entry, which is what the commit sends.
		mTrainCheckList.get(index).result = trainCheck.result;
	}

	@Override
	public void onNextPageButtonClickListener() {
		showPage(mIndex + 1);
	}

	@Override
	public void onPreviousPageButtonClickListener() {
		showPage(mIndex - 1);
	}

	/** The list request loads the questions; the commit sends the answers and shows the mark. */
	private void request(final int cmd) {
		try {
			JSONObject body = new JSONObject();
			JSONArray answers = new JSONArray();
			// Both commands send this array. For the list request made in onCreate the list is
			// still empty, so it goes out as [].
			for (TrainCheck tc : mTrainCheckList) {
				answers.put(new JSONObject().put("id", tc.id).put("result", tc.result));
			}
			body.put("list", answers);
			JSONObject json = HealthDayApplication.getBaseJson(cmd).put("body", body);
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								JSONObject res = new JSONObject(new String(responseBody));
								if (cmd == CMD_CHECK_LIST) {
									// fastjson maps each object in body.list onto TrainCheck by
									// field name, and the results are appended to the list.
									mTrainCheckList.addAll(com.alibaba.fastjson.JSON.parseArray(
											res.getJSONObject("body").getString("list"), TrainCheck.class));
									// With no questions no page is added and the frame stays
									// empty.
									if (!mTrainCheckList.isEmpty()) {
										showPage(0);
									}
								} else if (res.getInt("status") == 0) {
									showToast(R.string.check_passed);
									finish();
								} else {
									// check_failed is formatted with body.wrong, so 3 wrong
									// answers put 3 into the message.
									showToast(getString(R.string.check_failed, res.getJSONObject("body").getInt("wrong")));
								}
							} catch (Exception e) {
								showToast(getString(R.string.data_parsing_exception) + e);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							showToast(R.string.network_connect_error_txt);
						}
					});
		} catch (Exception e) {
			HealthDayLog.e("TrainCheckListActivity", "request", e);
		}
	}
}
