/*
 * Shows a pull-to-refresh list of envoy service records fetched as JSON for the account saved in
 * preferences. On every resume, autoRefresh starts the refresh indicator, and the view reports
 * that through the refresh listener, which calls trainListSyncRequest to POST the account. The
 * async handler stops the indicator and, when status is "1", passes the data array to
 * successSyncTrainList. That method refills envoyServiceList in place and notifies TaskAdapter,
 * which holds the same list instance, so the new rows appear without swapping adapters.
 */
package com.fenvitix.guardenvoy;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvoyServiceListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private static final String TAG = "EnvoyServiceListActivity";
	private LayoutInflater mFactory;
	PullToRefreshListView mPullToRefreshListView;
	TaskAdapter mTaskAdapter;
    /**
     * Shared by reference with TaskAdapter, so it must be cleared and refilled, never reassigned,
     * or the adapter would keep drawing the old list.
     */
    List<EnvoyService> envoyServiceList;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Row clicks are only logged; nothing opens.
        Log.d(TAG, "onItemClick, id is " + id + "=pos=" + (position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFactory = LayoutInflater.from(this);
        setContentView(R.layout.message_center_list_layout);
        View view = initActionbar(R.layout.custom_actionbar_layout);
        TextView custom_actionbar_title = (TextView)view.findViewById(R.id.custom_actionbar_title);
        custom_actionbar_title.setText(R.string.envoy_service);

        ImageView btnBack = (ImageView) view.findViewById(R.id.custom_actionbar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must exist before the adapter is built, because the adapter keeps this exact instance.
        envoyServiceList = new ArrayList<EnvoyService>();
        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.health_listview);
        mPullToRefreshListView.setVerticalScrollBarEnabled(true);
        mPullToRefreshListView.setOnCreateContextMenuListener(this);

        mTaskAdapter = new TaskAdapter(envoyServiceList);
        mPullToRefreshListView.setAdapter(mTaskAdapter);
        mPullToRefreshListView.setOnItemClickListener(this);
        // Refresh is only by pulling down from the top; there is no load-more from the end.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新数据");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在刷新...");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开刷新数据");
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
        	@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull issues a new request, and the indicator stays until onSuccess or
				// onFailure calls onRefreshComplete.
				trainListSyncRequest();
			}
        });
    }

    public void autoRefresh(){
        // The 100 ms post runs setRefreshing(true) after onResume returns; that shows the
        // indicator and fires the refresh listener, so every return to this screen reloads the
        // list.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 100);
    }

    public void onRefreshComplete(){
    	mPullToRefreshListView.onRefreshComplete();
    }
    
    /**
     * The lock only covers building and sending the request; the post is asynchronous, so
     * overlapping responses are not serialized by it.
     */
    public synchronized void trainListSyncRequest() {
		HealthDayLog.i(TAG, "trainListSyncRequest()");
		String jsonData = null;
		String account = Util.getPrefKeyValue("userid", null);
		try {
			JSONObject reqObj = new JSONObject();
			// If no userid is stored, org.json's put with a null value removes the key, so the
			// body sent is {} rather than carrying an account.
			reqObj.put("account", account);
			jsonData = reqObj.toString();
			HealthDayLog.i(TAG, "==trainListSyncRequest=jsonData=>" + jsonData);
		} catch (JSONException e) {
			HealthDayLog.e(TAG, "==make json data error==>" + e.toString());
			return;
		}
		StringEntity se;
		try {
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
			return;
		}
		HealthDayLog.i(TAG, "==trainListSyncRequest==post======>");
		HttpUtil.post(EnvoyServiceListActivity.this, "http://api.example/apk/e1/envoynursedinfo.php", se,
						"application/json", new AsyncHttpResponseHandler() {

			// 当HTTP响应成功，会调用此方法
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				// The indicator is stopped first, so it ends even when the body is empty or cannot
				// be parsed.
				onRefreshComplete();
				if (responseBody.length > 0) {
					String response = new String(responseBody);
					HealthDayLog.i(TAG, "==onSuccess====" + response);

					JSONObject obj;
					try {
						obj = new JSONObject(new String(responseBody));
						// 取出status
						String status = obj.getString("status");
						// Only status "1" replaces the rows; for example {"status":"0"} or a
						// missing "data" array leaves the previous list on screen.
						if ("1".equals(status)) {
							JSONArray trainArray = obj.getJSONArray("data");
							successSyncTrainList(trainArray);
						}
					} catch (JSONException e1) {
						HealthDayLog.e(TAG, "========e1===" + e1.toString());
					}
				}
			}

			// 当HTTP响应失败，会调用此方法
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				HealthDayLog.i(TAG, "==onFailure====" + error.toString());
				// A failed request only ends the indicator, so the previously loaded rows remain.
				onRefreshComplete();
			}

			
		});
    }
    
    public void successSyncTrainList(JSONArray jsonArray) {
		if (null != jsonArray) {
			// Clearing happens before parsing: if the third of three objects lacks "form",
			// getString throws, the loop stops, and only two rows are shown, since the adapter is
			// still notified below.
			envoyServiceList.clear();
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject appObj = jsonArray.getJSONObject(i);
					String id = appObj.getString("id");
					String envoyid = appObj.getString("envoyid");
					String province = appObj.getString("province");
					String city = appObj.getString("city");
					String area = appObj.getString("area");
					String community = appObj.getString("community");
					String content = appObj.getString("content");
					String time = appObj.getString("time");
					String form = appObj.getString("form");

					EnvoyService es = new EnvoyService(id,envoyid,province,city,area,community,content,time,form);
					envoyServiceList.add(es);
				}
			} catch (JSONException e1) {
				HealthDayLog.e(TAG, "===successSyncTrainList error===" + e1.toString());
			}
			
			// Runs on the thread that created the response handler, here the UI thread, which the
			// adapter update requires.
			mTaskAdapter.notifyDataSetChanged();
		}
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        autoRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds one record parsed from the "data" array.
     */
    class EnvoyService {
    	public String id;
        public String envoyid;
        public String province;
        public String city;
        public String area;
        public String community;
        public String content;
        public String time;
        public String form;

        public EnvoyService(String id,String envoyid,String province,String city,String area,String community,String content,String time,String form) {
            this.id = id;
            this.content = content;
        }
    }

    /**
     * Draws rows straight from the list it was given, so its size and contents follow every refill
     * of envoyServiceList.
     */
    class TaskAdapter extends BaseAdapter {
        List<EnvoyService> envoyServiceList;
        String setOk;
        @SuppressWarnings("static-access")
        public TaskAdapter(List<EnvoyService> envoyServiceList) {
            this.envoyServiceList = envoyServiceList;
            setOk = getResources().getString(R.string.set_success);
        }

        @Override
        public int getCount() {
            return envoyServiceList.size();
        }

        @Override
        public Object getItem(int position) {
        	return envoyServiceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new ones are inflated, but both text views are
            // rebound on every call.
            if (convertView == null) {
                convertView = mFactory.inflate(R.layout.train_listview_item_layout, parent, false);
            }

            EnvoyService envoyService =  envoyServiceList.get(position);
            
            TextView mDateTimeTxt = (TextView)convertView.findViewById(R.id.health_data_item_date_time);
            // The date-time view shows the record id, and the data view shows its content.
            mDateTimeTxt.setText(envoyService.id);
            TextView mDataTxt = (TextView) convertView.findViewById(R.id.health_data_item_data);
            mDataTxt.setText(envoyService.content);
            return convertView;
        }
    }
}
