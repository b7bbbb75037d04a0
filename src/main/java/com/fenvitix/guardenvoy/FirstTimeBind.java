package com.fenvitix.guardenvoy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Binding a new envoy to the service: the application form first (status 0); once applied
 * (status 2), the training and its check, and the examination the application form asks for
 * when it opens again. Once examined (status 1) it goes home.
 */
public class FirstTimeBind extends BaseActivity implements View.OnClickListener {

	TextView stepTxt;
	Button applyBtn;
	Button trainBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_time_bind);
		stepTxt = f(R.id.bind_step_txt);
		applyBtn = f(R.id.bind_apply_btn);
		trainBtn = f(R.id.bind_train_btn);
		applyBtn.setOnClickListener(this);
		trainBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int status = Util.getPrefKeyValue("userStatus", 0);
		if (status == 1) {
			Intent intent = new Intent(this, EnvoyHomeActivity.class);
			intent.putExtra("NET_SYNC", "true");
			startActivity(intent);
			finish();
			return;
		}
		stepTxt.setText(status == 2 ? R.string.bind_step_examine : R.string.bind_step_apply);
		trainBtn.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == trainBtn) {
			startActivity(new Intent(this, TrainListActivity.class));
		} else {
			Intent intent = new Intent(this, InputApplyDetailsActivity.class);
			intent.putExtra("STATUS", Util.getPrefKeyValue("userStatus", 0) == 2 ? 2 : 0);
			startActivity(intent);
		}
	}
}
