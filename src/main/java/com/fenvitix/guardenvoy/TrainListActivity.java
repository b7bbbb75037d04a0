/*
 * Lists training material fetched page by page from the app server, and opens an item's page in a
 * web view activity when the item has a URL. onCreate sets up the action bar, a pull-from-bottom
 * list and its adapter, then autoRefresh fires the refresh listener, which sends
 * trainListSyncRequest. Each successful response is parsed by successSyncTrainList and appended to
 * trainContentList, the same list the adapter reads, so later pulls continue from the last loaded
 * id. The Next menu item leads to TrainCheckListActivity unless the stored user status is 1.
 */
package com.fenvitix.guardenvoy;

import android.content.Intent;
import android.graphics.Color;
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

public class TrainListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final static String TAG = "TrainListActivity";
    private final Handler mHandler = new Handler();
    
    PullToRefreshListView mPullToRefreshListView;
    private LayoutInflater mFactory;
    TaskAdapter mTaskAdapter;
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // List positions are taken as one ahead of trainContentList indexes, so row position 1
        // reads element 0. Items without a URL do nothing apart from the log line.
        TrainContent trainContent = trainContentList.get(pos-1);
        if (trainContent.url != null) {
            Intent intent = new Intent(this,HealthInfomationActivity.class);
            intent.putExtra("URL", trainContent.url);
            startActivity(intent);
        }
        Log.d(TAG,"onItemClick, id is " + id + "=pos=" + pos);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFactory = LayoutInflater.from(this);
        setContentView(R.layout.message_center_list_layout);
        View view = initActionbar(R.layout.custom_actionbar_layout);
        TextView title = (TextView)view.findViewById(R.id.custom_actionbar_title);
        title.setText(R.string.reading_training_material);
        ImageView btnBack = (ImageView)view.findViewById(R.id.custom_actionbar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();                
            }
            
        });
        
        // Next opens TrainCheckListActivity. It is made invisible, still keeping its space, when
        // the userStatus pref is 1; a missing pref reads as 2, which leaves it visible.
        TextView menuNext = (TextView)view.findViewById(R.id.custom_actionbar_menu_1);
        menuNext.setText(R.string.next_txt);
        menuNext.setVisibility(View.VISIBLE);
        menuNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(TrainListActivity.this, TrainCheckListActivity.class);
                startActivity(intent);
            }
            
        });
        
        int mCurStatus = Util.getPrefKeyValue("userStatus", 2);
        if (mCurStatus == 1) {
            menuNext.setVisibility(View.INVISIBLE);
        }
        
        // Must exist before the adapter is built, because the adapter keeps this same list object
        // and sees every later append.
        trainContentList = new ArrayList<TrainContent>();
        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.health_listview);
        mPullToRefreshListView.setVerticalScrollBarEnabled(true);
        mPullToRefreshListView.setOnCreateContextMenuListener(this);
        mTaskAdapter = new TaskAdapter(trainContentList);
        mPullToRefreshListView.setAdapter(mTaskAdapter);
        mPullToRefreshListView.setOnItemClickListener(this);
        // Only pulling up from the end triggers a refresh, which loads the next page and appends
        // it instead of replacing the list.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Footer labels for the pull, refreshing and release states.
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开获取数据");
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                trainListSyncRequest();
            }
            
        });
        autoRefresh();
    }
    
    public void autoRefresh() {
        // setRefreshing(true) shows the loading indicator and fires the refresh listener, which
        // makes the first request; posting with a 100 ms delay runs it after onCreate has
        // returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 100);
    }

    public void onRefreshComplete() {
        // Must be called after every request, successful or not, or the list stays in its loading
        // state.
        mPullToRefreshListView.onRefreshComplete();
    }
    
    /**
     * Adapter over the activity's shared trainContentList; appended entries show only after
     * notifyDataSetChanged.
     */
    class TaskAdapter extends BaseAdapter{
        List<TrainContent> trainContentList ;
        String setOk;
        public TaskAdapter(List<TrainContent> trainContentList) {
            this.trainContentList = trainContentList;
            setOk = getString(R.string.set_success);
        }

        @Override
        public int getCount() {
            return trainContentList.size();
        }

        @Override
        public Object getItem(int position) {
            return trainContentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when none is offered, and both text
            // fields are reset on every call.
            if (convertView == null) {
                convertView = mFactory.inflate(R.layout.train_listview_item_layout, parent, false);
            }
            TrainContent trainContent = trainContentList.get(position);
            TextView mDataTxt  = (TextView)convertView.findViewById(R.id.health_data_item_data);
            mDataTxt.setText(trainContent.title);
            mDataTxt.setTextColor(Color.BLUE);
            
            TextView mContentText = (TextView)convertView.findViewById(R.id.health_data_item_content);
            // Two leading tabs indent the body text.
            mContentText.setText("\t\t"+trainContent.content);
            return convertView;
        }
        
    }
    
    /**
     * One training entry as sent by the server; url is null when the server omits it.
     */
    class TrainContent {
        public int id;
        public String content;
        public String title;
        public String url;
        
        public TrainContent(int id,String content,String title,String url) {
            this.id = id;
            this.content = content;
            this.title = title;
            this.url = url;
        }
    }
    
    List<TrainContent> trainContentList;
    /**
     * Builds the paged request: sid is the id of the last loaded entry, or 0 on the first load,
     * and eid is always 50. For example, after entries ending with id 120 the body is
     * {"sid":120,"eid":50}, placed under "body" in the base envelope.
     */
    public synchronized void trainListSyncRequest() {
        HealthDayLog.i(TAG, "trainListSyncRequest()");
        mTaskAdapter.notifyDataSetChanged();
        int listCount = trainContentList.size();
        String jsonData;
        try { 
            JSONObject baseObject = HealthDayApplication.getBaseJson(149);
            JSONObject jsonObject = new JSONObject(); 
            if (listCount > 0) {
                jsonObject.put("sid",trainContentList.get(listCount-1).id);
                jsonObject.put("eid",50);
            } else {
                jsonObject.put("sid",0);
                jsonObject.put("eid",50);
            }
            baseObject.put("body", jsonObject);
            jsonData = baseObject.toString();
            HealthDayLog.i(TAG, "==trainListSyncRequest=jsonData=>"+jsonData);
        } catch (JSONException e) {
            HealthDayLog.e(TAG, e.toString());
            return;
        }
        StringEntity se;
        try {
            se = new StringEntity(jsonData);
        } catch (UnsupportedEncodingException e1) {
            HealthDayLog.e(TAG, e1.toString());
            return;
        }
        // The response arrives asynchronously; on both success and failure onRefreshComplete runs
        // first, before any parsing.
        HttpUtil.post(this, Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onRefreshComplete();
                if (responseBody.length > 0) {
                    String response = new String( responseBody);
                    HealthDayLog.i(TAG, "==onSuccess===="+response);
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        int status = jsonObject.getInt("status");
                        // Only status 0 with a non-null body.list is used; any other status, an
                        // empty response or a parse error leaves the list unchanged.
                        if (status == 0) {
                            JSONObject body = jsonObject.getJSONObject("body");
                            if (body.has("list") && !body.isNull("list")) {
                                JSONArray list = body.getJSONArray("list");
                                successSyncTrainList(list);
                            }
                        }
                    } catch (JSONException e1) {
                        HealthDayLog.e(TAG, "========e1==="+e1.toString());
                    }
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                HealthDayLog.i(TAG, "==onFailure===="+error.toString());
                onRefreshComplete();
            }
            
        });
    }
    
    /**
     * Appends entries in server order without checking for duplicates. If an entry lacks id,
     * content or title, parsing stops there, entries already added stay, and the finally block
     * still refreshes the adapter.
     */
    public void successSyncTrainList(JSONArray jsonArray) {
        if (jsonArray != null) {
            try {
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int id = jsonObject.getInt("id");
                    String content = jsonObject.getString("content");
                    String title = jsonObject.getString("title");
                    String url = jsonObject.optString("url", null);
                    TrainContent tc = new TrainContent(id, content, title, url);
                    trainContentList.add(tc);
                }
            } catch (JSONException e1) {
                HealthDayLog.e(TAG, "===successSyncTrainList error==="+e1.toString());
            } finally {
                mTaskAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
