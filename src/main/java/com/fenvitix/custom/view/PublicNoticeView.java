/*
 * Shows server-fetched notices one at a time in an auto-flipping ViewFlipper, and opens a notice's
 * link when it is tapped. Construction inflates the bar, starts flipping and posts a JSON request
 * {"type":"ev_top"}. A successful reply goes to handleSync, which refills mNoticeList and then
 * calls bindNotices to rebuild the flipper pages from that list. Only category-1 notices become
 * pages. Tapping a page whose notice url begins with "http" starts HealthInfomationActivity with
 * the url in the "URL" extra.
 */
package com.fenvitix.custom.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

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

/**
 * 公告轮播显示view
 */
public class PublicNoticeView extends LinearLayout implements
        View.OnClickListener {

    private static final String TAG = "PUBLICNOTICEVIEW";
    private ViewFlipper mViewFlipper;

    /**
     * Kept from the constructor and used for inflation, animation loading, the HTTP post and
     * starting the activity.
     */
    private Context mContext;
    private View mScrollTitleView;

    public PublicNoticeView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PublicNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * The layout must be bound before syncing, because a successful response reaches bindNotices,
     * which uses mViewFlipper.
     */
    private void init() {
        bindLinearLayout();
        noticeSync();
    }

    private void bindLinearLayout() {
        // The layout is inflated with a null parent, so the params passed to addView below are
        // what size it.
        mScrollTitleView = LayoutInflater.from(mContext).inflate(
                R.layout.scrollnoticebar, null);

        LinearLayout.LayoutParams params = new LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        addView(mScrollTitleView, params);
        mViewFlipper = (ViewFlipper) mScrollTitleView
                .findViewById(R.id.id_scrollNoticeTitle);
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.slide_in_bottom));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.slide_out_top));
        // Flipping starts while the flipper is still empty; it cycles through whatever pages
        // bindNotices adds later.
        mViewFlipper.startFlipping();
    }

    /**
     * Rebuilds every flipper page from mNoticeList and skips notices whose category is not 1; for
     * example, entries with categories 1, 2, 1 give two pages.
     */
    protected void bindNotices() {
        mViewFlipper.removeAllViews();
        for (int i = 0; i < mNoticeList.size(); i++) {
            Notice tmpNotice = mNoticeList.get(i);
            if (tmpNotice.category == 1) {

                TextView textView = new TextView(mContext);
                textView.setText(tmpNotice.content);

                // The tag carries the Notice so onClick can read its url without another lookup.
                textView.setTag(tmpNotice);
                textView.setOnClickListener(this);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                mViewFlipper.addView(textView, layoutParams);
            }

        }
    }

    /**
     * Written by handleSync and read by bindNotices; the list object is cleared and refilled,
     * never replaced.
     */
    List<Notice> mNoticeList = new ArrayList<Notice>();

    /**
     * Builds the request body and posts it as application/json; if building the body throws, the
     * error is logged and nothing is sent.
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
                            // Only status "1" is acted on; any other status leaves the current
                            // pages as they are.
                            if ("1".equals(status)) {

                                JSONArray data = jsonObject
                                        .getJSONArray("data");

                                handleSync(data);
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks "status" or "data", is logged and
                            // otherwise ignored.
                            HealthDayLog.e(TAG, "========e1===" + e.toString());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] errorResponse, Throwable e) {
                        // A failed request only logs, so any notices already shown stay.
                        HealthDayLog.i(TAG, "=noticeSync=onFailure====");
                    }

                });

    }

    /**
     * The list is cleared first, so a null array leaves it empty without touching the pages.
     * getString throws when any of the five keys is missing, which ends the loop and skips
     * bindNotices: entries parsed so far stay in the list but are not shown.
     */
    public void handleSync(JSONArray jsonArray) {
        mNoticeList.clear();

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

                    // A category such as "2" becomes 2; a non-numeric value skips only this entry
                    // and the loop goes on.
                    try {
                        mCategory = Integer.parseInt(category);
                    } catch (NumberFormatException e) {
                        HealthDayLog.e(TAG, "====e===" + e.toString());
                        continue;
                    }

                    Notice mNotice = new Notice(id, type, mCategory, content, url);

                    mNoticeList.add(mNotice);

                }

                bindNotices();

            } catch (JSONException e1) {
                HealthDayLog.e(TAG, "=====handleSync===e1===" + e1.toString());
            }
        }

    }

    @Override
    public void onClick(View view) {
        Notice notice = (Notice) view.getTag();

        // The prefix test also accepts "https" urls; any other url makes the tap do nothing.
        if (notice != null && notice.url.startsWith("http")) {
            Intent intent = new Intent();
            intent.putExtra("URL", notice.url);
            intent.setClass(mContext, HealthInfomationActivity.class);
            mContext.startActivity(intent);
        }

    }

    /**
     * Holds one parsed entry; category is already an int, as handleSync converted it.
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
