/*
 * Shows one order's details, taken from the intent extras under "ENVOY_ORDER", and lets the user
 * accept or cancel it. Each time the screen resumes, getDevUserInfo posts a request with the
 * order's did to the app server. When the reply's status is 0, successGetDevUserInfo turns the
 * reply body into a MemberBean and fills the views from both the order and the member. The accept
 * and cancel buttons call handleOrderRequest, which on success updates both the shown status and
 * mEnvoyOrder, so the next fetch on resume keeps that status. The views are bound in onCreate,
 * which must run before any reply arrives.
 */
package com.fenvitix.guardenvoy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.bean.MemberBean;
import com.fenvitix.guardenvoy.model.EnvoyOrder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EarlyOrderDetails extends BaseActivity {

    private static final String TAG = "EarlyOrderDetails";

    /**
     * Extras of the launching intent, or null when it was started without any.
     */
    Bundle mBundle;
    /**
     * Order shared by onResume, both button handlers and the request callbacks. It is null when
     * the extras exist but hold no "ENVOY_ORDER" entry, and every use checks for that.
     */
    EnvoyOrder mEnvoyOrder;

    TextView order_num, order_generation_time, build_order_name,
            order_status, serice_object_name,
            serice_object_age, serice_object_sex, serice_object_weight,
            contact_phone, live_address, serice_name,
            order_type, serice_months, serice_end_time;
    /**
     * Call icons whose click listeners are only attached once member data arrives, so before the
     * first successful fetch they do nothing.
     */
    ImageView call_build_order, call_contact_phone;
    /**
     * Rows that successGetDevUserInfo shows or hides depending on the order type.
     */
    View  ll_serice_months, ll_end_time;
    /**
     * Holds the accept and cancel buttons. It is visible only for status 0 orders and is hidden
     * after either action succeeds.
     */
    LinearLayout order_handle_ll;

    TextView take_order, order_cancel;

    /**
     * Sex labels indexed by MemberBean.getSex(): index 1 for a value of 1, index 0 for any other
     * value.
     */
    String[] sexArray;
    /**
     * Format string for the start date and month count. It is loaded here once so the response
     * callback can use it.
     */
    String serviceStartMonthF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.envoy_order_details);
        serviceStartMonthF = getString(R.string.serice_start_to_months);
        mBundle = getIntent().getExtras();
        // Default order used when the intent has no extras. It stays non-null in that case, so
        // onResume still sends a fetch using its default did.
        mEnvoyOrder = new EnvoyOrder();
        if (mBundle != null) {
            // Bundle.getSerializable returns null when the key is absent, which replaces the
            // default set just above.
            mEnvoyOrder = (EnvoyOrder) mBundle.getSerializable("ENVOY_ORDER");
            HealthDayLog.i(TAG, "==mEnvoyOrder=" + mEnvoyOrder);
        }
        // 初始化自定义actionbar
        View view = initActionbar(R.layout.custom_actionbar_layout);
        TextView textView = (TextView) view.findViewById(R.id.custom_actionbar_title);
        textView.setText(R.string.order_details);
        ImageView btnBack = (ImageView) view.findViewById(R.id.custom_actionbar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                EarlyOrderDetails.this.finish();
            } // end onClick
        });
        sexArray = getResources().getStringArray(R.array.wearer_sex_array);

        order_num = (TextView) findViewById(R.id.order_num);
        order_generation_time = (TextView) findViewById(R.id.order_generation_time);
        build_order_name = (TextView) findViewById(R.id.build_order_name);
        call_build_order = (ImageView) findViewById(R.id.call_build_order);
        // 订单状态
        order_status = (TextView) findViewById(R.id.order_status);
        serice_object_name = (TextView) findViewById(R.id.serice_object_name);
        serice_object_age = (TextView) findViewById(R.id.serice_object_age);
        serice_object_sex = (TextView) findViewById(R.id.serice_object_sex);
        serice_object_weight = (TextView) findViewById(R.id.serice_object_weight);
        contact_phone = (TextView) findViewById(R.id.contact_phone);
        call_contact_phone = (ImageView) findViewById(R.id.call_contact_phone);
        live_address = (TextView) findViewById(R.id.live_address);
        ll_serice_months = findViewById(R.id.ll_serice_months);
        ll_end_time = findViewById(R.id.ll_end_time);
        serice_name = (TextView) findViewById(R.id.serice_name);
        order_type = (TextView) findViewById(R.id.order_type);
        serice_months = (TextView) findViewById(R.id.serice_months);
        serice_end_time = (TextView) findViewById(R.id.serice_end_time);
        // 接单取消
        order_handle_ll = (LinearLayout) findViewById(R.id.order_handle_ll);
        take_order = (TextView) findViewById(R.id.take_order);
        // Both buttons share handleOrderRequest; the second argument selects the action, 1 to
        // accept and 2 to cancel.
        take_order.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEnvoyOrder != null) {
                    handleOrderRequest(mEnvoyOrder.getOrderid(), 1);
                }
            }
        });
        order_cancel = (TextView) findViewById(R.id.order_cancel);
        order_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEnvoyOrder != null) {
                    handleOrderRequest(mEnvoyOrder.getOrderid(), 2);
                }
            }
        });
    }

    protected void onStart() {
        HealthDayLog.d(TAG, "-->onStart");
        super.onStart();
    }

    protected void onResume() {
        HealthDayLog.d(TAG, "-->onResume");
        super.onResume();
        // Fetching on every resume refreshes the screen whenever it returns to the foreground,
        // using the status currently held in mEnvoyOrder.
        if (mEnvoyOrder != null) {
            getDevUserInfo(mEnvoyOrder);
        }
    }

    protected void onPause() {
        HealthDayLog.d(TAG, "-->onPause");
        super.onPause();
    }

    protected void onStop() {
        HealthDayLog.d(TAG, "-->onStop");
        super.onStop();
    }

    protected void onDestroy() {
        HealthDayLog.d(TAG, "-->onDestroy");
        super.onDestroy();
    }

    /**
     * 向服务器请求设备端用户信息
     *
     * @param envoyOrder
     */
    public synchronized void getDevUserInfo(final EnvoyOrder envoyOrder) {
        // Builds the request from the base JSON for code 150 with a body holding only the did,
        // then posts it asynchronously. The synchronized keyword covers only this building and
        // sending, not the reply, which arrives later in the callback. A JSON or encoding error is
        // logged and the method returns without sending anything.
        HealthDayLog.i(TAG, "getDevUserInfo()");
        String jsonData = "";
        try {
            JSONObject requestDataJSON = HealthDayApplication.getBaseJson(150);
            JSONObject bodyJSON = new JSONObject();
            bodyJSON.put("did", envoyOrder.getDid());

            // body
            requestDataJSON.put("body", bodyJSON);
            jsonData = requestDataJSON.toString();
            HealthDayLog.i(TAG, "==getDevUserInfo=jsonData=>" + jsonData);
        } catch (JSONException e) {
            HealthDayLog.e(TAG, e.toString());
            return;
        }
        StringEntity se = null;
        try {
            se = new StringEntity(jsonData);
        } catch (UnsupportedEncodingException e) {
            HealthDayLog.e(TAG, e.toString());
            return;
        }
        HttpUtil.post(this, Util.URI_APP_SERVER, se, "application/json",
                new AsyncHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // An empty reply is ignored without a toast, so the views keep whatever
                        // they showed before.
                        if (responseBody.length > 0) {
                            String resultStr = new String(responseBody);
                            HealthDayLog.i(TAG, "getDevUserInfo==onSuccess====" +
                                    resultStr);
                            try {
                                JSONObject resJson = new JSONObject(new String(responseBody));
                                int status = resJson.getInt("status");
                                if (status == 0) { // get ok
                                    JSONObject body = resJson.getJSONObject("body");
                                    successGetDevUserInfo(envoyOrder, body);
                                } else {
                                    // A non-zero status is shown to the user as the bare number.
                                    showToast("" + status);
                                }//end else
                            } catch (JSONException e1) {
                                HealthDayLog.e(TAG, "========e1===" + e1.toString());
                                showToast(getString(R.string.data_parsing_exception) + e1.toString());
                            } // end catch
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        HealthDayLog.i(TAG, "==" + "onFailure====" + error.toString());
                        // A network failure shows a generic message and leaves the views
                        // unchanged.
                        showToast(R.string.network_connect_error_txt);
                    }
                });
    }

    /**
     * 获取设备端用户信息成功后的处理
     *
     * @param jsonObject
     */
    public void successGetDevUserInfo(EnvoyOrder envoyOrder, JSONObject jsonObject) {
        // A null body does nothing. Any exception while filling the views is caught at the end and
        // shown as a parsing error, so a bad field can leave the screen half filled.
        try {
            if (jsonObject != null) {
                final MemberBean memberBean = JSON.parseObject(jsonObject.toString(),
                        MemberBean.class);

                order_num.setText(envoyOrder.getOrderid());
                // savedate is in seconds and is multiplied by 1000L to get milliseconds. The long
                // literal keeps the product from overflowing int.
                order_generation_time.setText(Util.formatDateTime(
                        envoyOrder.getSavedate() * 1000L, "yyyy-MM-dd HH:mm"));
                build_order_name.setText(envoyOrder.getOrdername());
                // Only status 0 shows the accept and cancel buttons. Any status not matched below
                // hides them and leaves order_status with its previous text.
                if (envoyOrder.getStatus() == 0) {// 0未接家教订单
                    order_status.setText(R.string.un_take_order);
                    order_handle_ll.setVisibility(View.VISIBLE);
                } else {
                    order_handle_ll.setVisibility(View.INVISIBLE);
                    if (envoyOrder.getStatus() == 1) {// 1已接家教订单
                        order_status.setText(R.string.taken_order);
                    } else if (envoyOrder.getStatus() == 2) {// 2 已完成订单
                        order_status.setText(R.string.completed_order);
                    } else if (envoyOrder.getStatus() == -1) {// -1已取消
                        order_status.setText(R.string.order_cancelled);
                    } else if (envoyOrder.getStatus() == -2) {// -2
                        // 终端用户取消订单
                        order_status.setText(R.string.order_terminated);
                    } else if (envoyOrder.getStatus() == 5) {// 5已接按天订单
                        order_status.setText(R.string.taken_order_success);
                    } else if (envoyOrder.getStatus() == 3) {// 3已完成按天订单
                        order_status.setText(R.string.completed_order);
                    } else if (envoyOrder.getStatus() == 6) {// 6订单终止
                        order_status.setText(R.string.order_terminated);
                    } else if (envoyOrder.getStatus() == 4) {// 4已撤销按天订单
                        order_status.setText(R.string.order_cancelled_success);
                    }
                }

                // The listener captures this order, so it dials the order phone of the reply being
                // shown. It only checks the CALL_PHONE permission and shows a toast instead of
                // calling when it is missing; it does not ask for the permission.
                call_build_order.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String phone = envoyOrder.getOrderphone();

                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        if (ActivityCompat.checkSelfPermission(EarlyOrderDetails.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(EarlyOrderDetails.this, "通话权限获取失败", Toast.LENGTH_SHORT).show();
                        } else {
                            startActivity(intent);
                        }

                    }
                });

                serice_object_name.setText(memberBean.getFullname());
                serice_object_age.setText(memberBean.getAge() + "");
                // Any sex value other than 1, including 0 or an unexpected number, shows the label
                // at index 0.
                if (1 == memberBean.getSex()) {
                    serice_object_sex.setText(sexArray[1]);
                } else {
                    serice_object_sex.setText(sexArray[0]);
                }

                serice_object_weight.setText("" + memberBean.getWeight());
                contact_phone.setText(memberBean.getPhone());
                // Dials the member's phone from this reply and uses the same permission check as
                // the order phone icon.
                call_contact_phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phone = memberBean.getPhone();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        if (ActivityCompat.checkSelfPermission(EarlyOrderDetails.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(EarlyOrderDetails.this, "通话权限获取失败", Toast.LENGTH_SHORT).show();
                        } else {
                            startActivity(intent);
                        }
                    }
                });

                live_address.setText(memberBean.getAddress());

                // Setting and then reading the Calendar returns the same millisecond value, so
                // startTime and endTime are simply startdate and enddate times 1000.
                Calendar cal = Calendar.getInstance();
                // 开始时间
                cal.setTimeInMillis(envoyOrder.getStartdate() * 1000L);
                long startTime = cal.getTimeInMillis();
                cal.setTimeInMillis(envoyOrder.getEnddate() * 1000L);
                // 结束时间
                long endTime = cal.getTimeInMillis();
                serice_name.setText(envoyOrder.getSubject());
                // Order type 11 shows a start date and a month count instead of an end time. Any
                // other type shows both the start and end date with time.
                if (11 == envoyOrder.getOrdertype()) {
                    order_type.setText(R.string.basic_service);
                    ll_end_time.setVisibility(View.GONE);
                    // 服务月数 = (结束时间 - 开始时间) 的天数 / 30
                    int months = (int) (((endTime - startTime) / (1000 * 24 * 60 * 60)) / 30);
                    // For type 11, serice_months holds the formatted start date and month count;
                    // for other types it holds the start date and time.
                    String str = Util.formatDateTime(startTime, "yyyy-MM-dd");
                    serice_months.setText(String.format(serviceStartMonthF, str, months));
                } else {
                    order_type.setText(R.string.derive_service);
                    ll_end_time.setVisibility(View.VISIBLE);
                    serice_months.setText(Util.formatDateTime(startTime, "yyyy-MM-dd HH:mm"));
                    serice_end_time.setText(Util.formatDateTime(endTime, "yyyy-MM-dd HH:mm"));
                }
            }
        } catch (Exception e1) {
            showToast(getString(R.string.data_parsing_exception) + e1.toString());
            HealthDayLog.e(TAG, "===successSyncTrainList error===" + e1.toString());
        }
    }

    /**
     * 获取地址详情
     */
    public String getAddressDetail(String addressDetail) {
        // Expects exactly four ";"-separated parts and returns the third and fourth joined by a
        // space, so "a;b;c;d" gives "c d". Null, empty or any other part count gives "".
        // String.split drops trailing empty parts, so "a;b;c;" has only three parts and also gives
        // "".
        String address = "";
        if (addressDetail != null && addressDetail.length() > 0) {
            String[] addr = addressDetail.split(";");
            if (addr.length != 4) {
                return address;
            }
            address = addr[2] + " " + addr[3];
        }
        return address;
    }

    /**
     * 获取地址经纬度
     *
     * @param addressDetail
     * @return
     */
    public String getAddressLatLng(String addressDetail) {
        // Uses the same four-part rule as getAddressDetail but returns the first two parts
        // rejoined with ";", so "a;b;c;d" gives "a;b". Null, empty or malformed input gives "".
        String address = "";
        if (addressDetail != null && addressDetail.length() > 0) {
            String[] addr = addressDetail.split(";");
            if (addr.length != 4) {
                return address;
            }
            address = addr[0] + ";" + addr[1];
        }
        return address;
    }

    /**
     * 订单类型处理
     *
     * @param orderid
     * @param handleStatus 1 接单，2 取消订单
     */
    public synchronized void handleOrderRequest(String orderid, int handleStatus) {
        // Sends the base JSON for code 41 with a body holding orderid and accept, where accept is
        // the handleStatus value, 1 or 2. As in getDevUserInfo, a build error only logs and
        // returns, and the synchronized keyword does not cover the asynchronous reply.
        HealthDayLog.i(TAG, "handleOrderRequest()");
        String jsonData = null;
        try {
            JSONObject requestDataJSON = HealthDayApplication.getBaseJson(41);
            JSONObject bodyJSON = new JSONObject();
            bodyJSON.put("orderid", orderid);
            bodyJSON.put("accept", handleStatus);
            // body
            requestDataJSON.put("body", bodyJSON);
            jsonData = requestDataJSON.toString();
            HealthDayLog.i(TAG, "==handleOrderRequest=jsonData=>" + jsonData);
        } catch (JSONException e) {
            HealthDayLog.e(TAG, "==make json data error==>" + e.toString());
            return;
        }
        StringEntity se = null;
        try {
            se = new StringEntity(jsonData);
        } catch (UnsupportedEncodingException e) {
            HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
            return;
        }
        HealthDayLog.i(TAG, "==handleOrderRequest==post======>");
        HttpUtil.post(this, Util.URI_APP_SERVER, se, "application/json",
                new AsyncHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (responseBody.length > 0) {
                            String resultStr = new String(responseBody);
                            HealthDayLog.i(TAG, "==onSuccess====" + resultStr);
                            try {
                                JSONObject resJson = new JSONObject(new String(
                                        responseBody));
                                int status = resJson.getInt("status");
                                if (status == 0) { // get ok
                                    // Any value other than 1 is treated as a cancel. The screen
                                    // shows cancelled and the stored status becomes -1, which
                                    // successGetDevUserInfo also shows as cancelled.
                                    if (handleStatus == 1) {
                                        order_status.setText(R.string.taken_order);
                                        showToast(R.string.taken_order_success);
                                        mEnvoyOrder.setStatus(1);
                                    } else {
                                        order_status.setText(R.string.order_cancelled);
                                        mEnvoyOrder.setStatus(-1);
                                        showToast(R.string.order_cancelled_success);
                                    }
                                    // The buttons are hidden after both accept and cancel, and the
                                    // stored status keeps them hidden when the details are fetched
                                    // again on resume, so no second request can be made from them.
                                    order_handle_ll.setVisibility(View.INVISIBLE);
                                } else if (status == 101) {
                                    showToast(R.string.order_exprired);
                                } else {
                                    // For any other status, the whole raw reply text is shown as
                                    // the toast.
                                    showToast(resultStr);
                                }
                            } catch (JSONException e1) {
                                showToast(getString(R.string.data_parsing_exception)
                                        + e1.toString());
                                HealthDayLog.e(TAG, "========e1===" + e1.toString());
                            } // end json
                        }
                    } // end onSuccess

                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        HealthDayLog.i(TAG, "==onFailure====" + error.toString());
                        // A network failure leaves the status and buttons unchanged, so the user
                        // can try again.
                        showToast(R.string.network_connect_error_txt);
                    }
                });
    }
}
