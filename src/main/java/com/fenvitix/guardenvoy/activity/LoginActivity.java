/*
 * Reads the account and password fields, posts them as a login command to the app server and, on a
 * status 0 reply, saves the returned account data before moving on. The account field is prefilled
 * from the last saved userid. A progress dialog covers the request, and both response paths
 * dismiss it. A non-zero status, an unparsable reply or a network failure each end in a toast and
 * leave the user on this screen.
 */
package com.fenvitix.guardenvoy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.BaseActivity;
import com.fenvitix.guardenvoy.EnvoyHomeActivity;
import com.fenvitix.guardenvoy.FirstTimeBind;
import com.fenvitix.guardenvoy.HealthDayApplication;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Signs in with the account (the phone number) and password, stores what the splash screen
 * reads, then goes home for status 1 and to binding for any other status.
 */
public class LoginActivity extends BaseActivity {
	private static final String TAG = "LoginActivity";
	/**
	 * Command code passed to getBaseJson for the login request.
	 */
	public static final int CMD_LOGIN = 1;

	EditText accountEdit;
	EditText passwordEdit;
	Button loginBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		accountEdit = f(R.id.account_edit);
		passwordEdit = f(R.id.password_edit);
		loginBtn = f(R.id.login_btn);
		accountEdit.setText(Util.getPrefKeyValue("userid", ""));
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// Only the account is trimmed; the password is sent exactly as typed, spaces included.
		final String account = accountEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (account.length() == 0 || password.length() == 0) {
			// The toast names the first empty field, so with both empty it asks for the account.
			showToast(getString(R.string.please_input) + " "
					+ getString(account.length() == 0 ? R.string.account : R.string.password));
			return;
		}
		try {
			JSONObject json = HealthDayApplication.getBaseJson(CMD_LOGIN);
			JSONObject body = new JSONObject();
			body.put("account", account);
			body.put("password", password);
			json.put("body", body);
			showProgressDialog();
			// The request is the base JSON plus a body object holding account and password, sent
			// as UTF-8 JSON.
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							dismissDialog();
							try {
								JSONObject res = new JSONObject(new String(responseBody));
								// The top-level status decides success; the body's own status,
								// read below, is a separate value that picks the next screen.
								if (res.getInt("status") != 0) {
									showToast(R.string.login_fail);
									return;
								}
								JSONObject body = res.getJSONObject("body");
								// The preferences are written before goOn, so they are in place
								// when the next screen starts. A missing body key throws partway
								// through, and the keys already written stay saved.
								Util.setPrefKeyValue("userid", account);
								Util.setPrefKeyValue("providerType", body.getString("type"));
								Util.setPrefKeyValue("userStatus", body.getInt("status"));
								Util.setPrefKeyValue("use_uid", body.getInt("uid"));
								Util.setPrefKeyValue("use_token", body.getString("token"));
								goOn(body.getInt("status"));
							} catch (Exception e) {
								HealthDayLog.e(TAG, "login", e);
								showToast(getString(R.string.data_parsing_exception) + e);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							dismissDialog();
							showToast(R.string.network_connect_error_txt);
						}
					});
		} catch (Exception e) {
			HealthDayLog.e(TAG, "login", e);
		}
	}

	private void goOn(int status) {
		Intent intent = new Intent();
		// Any status other than 1, 0 included, goes to FirstTimeBind; NET_SYNC is the string
		// "true", not a boolean.
		if (status == 1) {
			intent.putExtra("NET_SYNC", "true");
			intent.setClass(this, EnvoyHomeActivity.class);
		} else {
			intent.setClass(this, FirstTimeBind.class);
		}
		startActivity(intent);
		// finish removes the login screen, so Back does not return to it.
		finish();
	}
}
