/*
 * Shows the journal from the Journal extra with its comments as "name: content" lines, and posts
 * new comments to the app server. The comments list backs the adapter directly, so after a
 * successful post the new line is appended locally and notifyDataSetChanged shows it without
 * reloading the journal.
 */
package com.fenvitix.guardenvoy;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.model.Journal;
import com.fenvitix.guardenvoy.model.JournalComment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * One journal (the "Journal" extra) with its comments, and a field to comment on it.
 */
public class JournalDetailsActivity extends BaseActivity {
	public static final int CMD_ADD_COMMENT = 82;

	Journal mJournal;
	List<String> comments = new ArrayList<String>();
	ArrayAdapter<String> mAdapter;
	EditText commentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journal_details_layout);
		mJournal = (Journal) getIntent().getSerializableExtra("Journal");
		((TextView) f(R.id.alarm_comment)).setText(mJournal.getContent());
		// A journal without a comment list shows an empty list.
		if (mJournal.getList() != null) {
			for (JournalComment jc : mJournal.getList()) {
				comments.add(jc.getName() + ": " + jc.getContent());
			}
		}
		mAdapter = new ArrayAdapter<String>(this, R.layout.spinner_data_layout, comments);
		((ListView) f(R.id.listview)).setAdapter(mAdapter);
		commentEdit = f(R.id.comment_edit);
		f(R.id.page_input_wearer_btn).setOnClickListener(v -> comment());
	}

	private void comment() {
		final String content = commentEdit.getText().toString();
		// Only empty text is skipped; text of spaces alone is still sent.
		if (content.length() == 0) {
			return;
		}
		try {
			JSONObject json = HealthDayApplication.getBaseJson(CMD_ADD_COMMENT);
			json.put("body", new JSONObject().put("journalid", mJournal.id).put("content", content));
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							// The local line takes the stored userid as its name, and it is added
							// only after the server answers with success.
							comments.add(Util.getPrefKeyValue("userid", "") + ": " + content);
							mAdapter.notifyDataSetChanged();
							// The field is cleared only on success, so the text stays for another
							// try after a failure.
							commentEdit.setText("");
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							showToast(R.string.network_connect_error_txt);
						}
					});
		} catch (Exception e) {
			HealthDayLog.e("JournalDetailsActivity", "comment", e);
		}
	}
}
