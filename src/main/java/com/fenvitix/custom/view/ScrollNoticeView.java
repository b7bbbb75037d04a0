/*
 * Shows a ListView window of up to NOTICES_COUNT notices taken from a list fetched when the view
 * is built. handleSync parses every entry into mAllNoticeList, and bindNotices copies the first
 * four into mNoticeList, which the adapter renders directly. After startScroll, a Handler message
 * every 2000 ms appends the next notice at the bottom and drops the top one, wrapping to the start
 * after the last. stopScroll ends the cycle. Tapping a row whose notice url starts with "http"
 * opens HealthInfomationActivity with that url.
 */
package com.fenvitix.custom.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jzhk.envoy.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HealthInfomationActivity;
import com.fenvitix.guardenvoy.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollNoticeView extends LinearLayout {
    private static final String TAG = "ScrollNoticeView";

    private Context mContext;

    ListView mListView;
    /**
     * The adapter holds the same list object as mNoticeList, so edits to that list appear after
     * notifyDataSetChanged.
     */
    TaskAdapter mTaskAdapter;

    /**
     * The number of rows visible at once; scrolling happens only when more notices than this were
     * received.
     */
    private static final int NOTICES_COUNT = 4;

    /**
     * The visible window. It is cleared and refilled in place, because the adapter keeps this
     * exact instance.
     */
    List<Notice> mNoticeList = new ArrayList<Notice>();

    List<Notice> mAllNoticeList = new ArrayList<Notice>();
    /**
     * Index in mAllNoticeList of the next notice to append at the bottom of the window.
     */
    private int mCount = 0;

    private static final int MSG_SCROLL_START = 1;

    public ScrollNoticeView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ScrollNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        bindLinearLayout();
        noticeSync();
    }

    /**
     * Checked by the handler, so a message already being handled after stopScroll does not
     * schedule another one.
     */
    boolean isStop = false;

    /**
     * The first step runs 2000 ms later. A step that finds four or fewer notices does not
     * reschedule, so startScroll must be called again once enough data has arrived.
     */
    public void startScroll() {
        isStop = false;
        mHandler.sendEmptyMessageDelayed(MSG_SCROLL_START, 2000);
    }

    public void stopScroll() {
        isStop = true;
        mHandler.removeMessages(MSG_SCROLL_START);
    }

    private final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Each step appends one notice and removes one, keeping the window size. Tracing six
            // notices: the window starts as 0..3 with mCount 4, then becomes 1..4 (mCount 5), then
            // 2..5 (mCount 6). Next mCount is reset to 0, and the step after that gives 3,4,5,0.
            case MSG_SCROLL_START:

                Log.e(TAG, "=====MSG_SCROLL_START======");

                // 追加下一条公告并移除最前一条，到末尾后从头开始
                if (!isStop && mAllNoticeList.size() > NOTICES_COUNT) {
                    if (mCount < mAllNoticeList.size()) {
                        mNoticeList.add(mAllNoticeList.get(mCount));
                        mCount++;
                        mTaskAdapter.notifyDataSetChanged();
                        // The list jumps to the newly appended last row while five rows exist;
                        // only then is the top row removed.
                        mListView.setSelection(mNoticeList.size() - 1);
                        mNoticeList.remove(0);
                        mTaskAdapter.notifyDataSetChanged();
                        mHandler.sendEmptyMessageDelayed(MSG_SCROLL_START, 2000);
                    } else {

                        mCount = 0;
                        // A zero delay makes the wrap to the start cost no extra 2000 ms pause.
                        mHandler.sendEmptyMessageDelayed(MSG_SCROLL_START, 0);
                    }
                }

                break;
            }
        }
    };

    private void bindLinearLayout() {
        // The layout is inflated with a null parent, so its size comes from the params given to
        // addView.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.scrollnotice_layout, null);

        LinearLayout.LayoutParams params = new LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        mListView = (ListView) view.findViewById(R.id.listview);
        mTaskAdapter = new TaskAdapter(mNoticeList);
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {

                // The Notice comes from the row tag that getView sets, not from the position.
                Notice notice = (Notice) view.getTag();
                if (notice != null && notice.url.startsWith("http")) {
                    Intent intent = new Intent();
                    intent.putExtra("URL", notice.url);
                    intent.setClass(mContext, HealthInfomationActivity.class);
                    mContext.startActivity(intent);
                }
            }
        });

        addView(view, params);
    }

    /**
     * Copies at most the first four notices and sets mCount past them, so scrolling continues with
     * the fifth. With three notices, the window holds three and mCount is 3, so the handler never
     * scrolls.
     */
    protected void bindNotices() {
        mNoticeList.clear();
        for (int i = 0; i < mAllNoticeList.size()
                && i < NOTICES_COUNT; i++) {
            mNoticeList.add(mAllNoticeList.get(i));
        }
        mTaskAdapter.notifyDataSetChanged();
        mCount = mNoticeList.size();
    }

    /**
     * Posts {"type":"ev_top"} as application/json; if building the body throws, the error is
     * logged and no request is sent.
     */
    private void noticeSync() {
        StringEntity se = null;
        String jsonData = null;
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "ev_top");
            jsonData = jsonObject.toString();
        } catch (JSONException e) {
            HealthDayLog.e(TAG, "noticeSync=" + e.toString());
            return;
        }
        try {
            se = new StringEntity(jsonData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            HealthDayLog.e(TAG, "noticeSync=" + e.toString());
            return;
        }
        HttpUtil.post(mContext,
                "http://manage.noticeboard.example/apk/e1.1/notice.php", se,
                "application/json", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] response) {
                        HealthDayLog.i(TAG,
                                "=noticeSync=onSuccess====" + new String(response));

                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(new String(response));
                            String status = jsonObject.getString("status");
                            // Any status other than "1" leaves both lists unchanged.
                            if ("1".equals(status)) {

                                JSONArray data = jsonObject
                                        .getJSONArray("data");

                                handleSync(data);
                            }
                        } catch (JSONException e) {
                            HealthDayLog.e(TAG, "========e1===" + e.toString());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] errorResponse, Throwable e) {
                        // A failed request only logs, so the rows already shown stay.
                        HealthDayLog.i(TAG, "=noticeSync=onFailure====");
                    }

                });

    }

    /**
     * Every entry is kept whatever its category. A null array empties mAllNoticeList but leaves
     * the window alone, since bindNotices is not called. A missing key makes getString throw,
     * which ends the loop and skips bindNotices.
     */
    public void handleSync(JSONArray jsonArray) {
        mAllNoticeList.clear();

        if (jsonArray != null) {
            try {

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String id = jsonObject.getString("id");
                    String type = jsonObject.getString("type");
                    String category = jsonObject.getString("category");

                    String content = jsonObject.getString("content");
                    String url = jsonObject.getString("url");

                    int mCategory;

                    try {
                        // A category that is not numeric drops only this entry.
                        mCategory = Integer.parseInt(category);
                    } catch (NumberFormatException e) {
                        HealthDayLog.e(TAG, "====e===" + e.toString());
                        continue;
                    }

                    Notice mNotice = new Notice(id, type, mCategory, content, url);

                    mAllNoticeList.add(mNotice);

                }

                bindNotices();

            } catch (JSONException e1) {
                HealthDayLog.e(TAG, "=====handleSync===e1===" + e1.toString());
            }
        }

    }

    /**
     * Reads the list it was given directly, so getCount always matches the current window size.
     */
    class TaskAdapter extends BaseAdapter {
        List<Notice> noticesList;

        public TaskAdapter(List<Notice> list) {
            noticesList = list;
        }

        @Override
        public int getCount() {
            return noticesList.size();
        }

        @Override
        public Object getItem(int position) {
            return noticesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when there is no recycled row; recycled rows are refilled below.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.notice_item_layout, parent, false);
            }

            Notice notice = noticesList.get(position);

            RelativeLayout layout = (RelativeLayout) view
                    .findViewById(R.id.health_data_rl);

            TextView mDataTxt = (TextView) view
                    .findViewById(R.id.health_data_item_data);

            mDataTxt.setText(notice.content);

            // 动画
            AnimationSet animationSet = new AnimationSet(false);
            Animation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0);

            animationSet.addAnimation(translateAnimation);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);

            animationSet.addAnimation(alphaAnimation);

            animationSet.setDuration(800);
            animationSet.setFillAfter(true);

            view.setAnimation(animationSet);

            // The item click listener reads this tag to find the notice's url.
            view.setTag(notice);

            return view;
        }
    }

    /**
     * Holds one parsed entry with its category already converted to an int.
     */
    class Notice {
        String id;
        String type;
        int category;
        String content;

        String url;

        public Notice(String id, String type, int category, String content,
                String url) {
            this.id = id;
            this.type = type;
            this.category = category;
            this.content = content;

            this.url = url;
        }
    }
}
