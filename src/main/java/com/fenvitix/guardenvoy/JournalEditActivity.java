/*
 * Builds a journal form: a spinner of member names, a content field, and a commit action in the
 * custom action bar that posts the journal. The members are copied from
 * EnvoyHomeActivity.bitMemberMap when the activity is constructed, and the spinner's names are
 * filled in the same order. That shared order is what lets the spinner position pick the member
 * whose did is sent.
 */
package com.fenvitix.guardenvoy;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.adapter.MySpinnerAdapter;
import com.fenvitix.guardenvoy.bean.MemberBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Writes a service journal about one of the members and publishes it.
 */
public class JournalEditActivity extends BaseActivity {
	public static final int CMD_ADD_JOURNAL = 81;

	Spinner memberSp;
	EditText contentEdit;
	/**
	 * Copied when the activity is constructed, so members added to the map later do not appear in
	 * the spinner.
	 */
	List<MemberBean> members = new ArrayList<MemberBean>(EnvoyHomeActivity.bitMemberMap.values());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journal_edit_layout);
		View view = initActionbar(R.layout.custom_actionbar_layout);
		((TextView) f(R.id.custom_actionbar_title, view)).setText(R.string.add_journal);
		f(R.id.custom_actionbar_back, view).setOnClickListener(v -> finish());
		TextView commit = f(R.id.custom_actionbar_menu_1, view);
		commit.setText(R.string.commit);
		commit.setVisibility(View.VISIBLE);
		commit.setOnClickListener(v -> publish());
		List<String> names = new ArrayList<String>();
		for (MemberBean mb : members) {
			names.add(mb.getName());
		}
		memberSp = f(R.id.journal_member_sp);
		memberSp.setAdapter(new MySpinnerAdapter(this, names));
		contentEdit = f(R.id.comment_edit);
	}

	private void publish() {
		String content = contentEdit.getText().toString();
		// Nothing is sent without text or without any member, since with no member there is no did
		// to send.
		if (content.length() == 0 || members.isEmpty()) {
			showToast(getString(R.string.please_input) + " " + getString(R.string.journal));
			return;
		}
		try {
			JSONObject json = HealthDayApplication.getBaseJson(CMD_ADD_JOURNAL);
			// For example, with members [A, B] and the spinner on position 1, B's did is sent.
			json.put("body", new JSONObject().put("did", members.get(memberSp.getSelectedItemPosition()).getDid())
					.put("content", content).put("url", ""));
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							showToast(R.string.add_success);
							// The screen closes only after the server reports success. On failure
							// a toast shows and the text stays in place.
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							showToast(R.string.add_fail);
						}
					});
		} catch (Exception e) {
			HealthDayLog.e("JournalEditActivity", "publish", e);
		}
	}
}
