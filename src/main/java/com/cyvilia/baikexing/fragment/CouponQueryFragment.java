/*
 * Screen that looks up coupons for a product URL. A query starts in queryItem, called by
 * ClipboardPasteListener or by message 272; it disables the query button and asks TaskManager to
 * start a bind task. The result returns as message 518. handleMessage parses its JSON into
 * ItemInfo and Coupon objects, feeds the commission summary and the coupon adapter, removes task
 * 100 and re-enables the button. The button's enabled state is the busy marker shared with the
 * listener: it stays off from queryItem until 518 or 519 arrives or the task fails to start.
 */
package com.cyvilia.baikexing.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.adapter.CouponAdapter;
import com.cyvilia.baikexing.task.TaskManager;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.model.ItemInfo;
import com.cyvilia.baikexing.view.CommissionsRateBriefView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [InputItemUrl]
 */
public final class CouponQueryFragment extends BaseFragment {

    /* View */
    EditText urlInput = null;
    /**
     * Package-private so that ClipboardPasteListener can trigger queries from it and re-enable it
     * on bad input.
     */
    Button queryButton = null;
    private CommissionsRateBriefView commissionBrief = null;
    private TextView notInAlimamaTip = null;
    private ListView couponList = null;

    /* Model */
    private CouponAdapter couponAdapter;

    /* Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "QC_fragment";
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_query_item_coupon, container, false);

        urlInput = (EditText) view.findViewById(R.id.et_item_url);
        queryButton = (Button) view.findViewById(R.id.btn_query);
        commissionBrief = (CommissionsRateBriefView) view.findViewById(R.id.table_commission_brief);
        notInAlimamaTip = (TextView) view.findViewById(R.id.tv_tips_not_in_alimama);
        couponList = (ListView) view.findViewById(R.id.lv_coupons);
        // context is already set at this point, because onCreate runs before onCreateView.
        couponAdapter = new CouponAdapter(context);
        couponList.setAdapter(couponAdapter);

        /* Bind Events */

        queryButton.setOnClickListener(new ClipboardPasteListener(this));

        return view;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message 272 carries an item URL or id String in obj. Message 518 is a result: arg1 0
        // means success with JSON text in obj, and any other value is an error code. Message 519
        // only re-enables the button.
        switch (msg.what) {
            // 收到商品链接，开始查询
            case 272:
                // Only String payloads start a query, and a non-zero arg1 turns into forPublish
                // true.
                if (msg.obj != null && msg.obj instanceof String) {
                    String itemUrl = String.valueOf(msg.obj);
                    queryItem(itemUrl, msg.arg1 != 0);
                }
                break;
            // 查询结果
            case 518:
                if (msg.arg1 != 0) {
                    StringBuilder errMsg = new StringBuilder();
                    // For arg1 7, arg2 3 and obj "x" the toast reads 查询失败:7:3:x; when obj is not a
                    // String the last part is left out.
                    errMsg.append("查询失败:").append(msg.arg1).append(":").append(msg.arg2);
                    if (msg.obj != null && msg.obj instanceof String) {
                        errMsg.append(":").append(String.valueOf(msg.obj));
                    }
                    Toast.makeText(context, errMsg.toString(), Toast.LENGTH_LONG).show();
                    // Code 102 also shows the not-in-alimama tip; every other code only shows the
                    // toast.
                    if (msg.arg1 == 102) {
                        notInAlimamaTip.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A success with a null obj changes nothing here, but still reaches the task
                    // removal and button re-enable below.
                    if (msg.obj != null) {
                        String jsonTxt = String.valueOf(msg.obj);
                        try {
                            // Malformed JSON throws here and the catch below ignores it, so the
                            // adapter stays as queryItem left it.
                            JSONObject jsonObject = new JSONObject(jsonTxt);
                            JSONObject itemInfoJsonObject = jsonObject.optJSONObject("itemInfo");
                            JSONArray couponArray = jsonObject.optJSONArray("couponArray");
                            boolean forPublish = jsonObject.optBoolean("forPublish", false);
                            couponAdapter.setPromoteMode(forPublish);

                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.fromJson(itemInfoJsonObject);
                            couponAdapter.setItemInfo(itemInfo);
                            if (itemInfo.notInAlimama) {
                                notInAlimamaTip.setVisibility(View.VISIBLE);
                            }

                            // Takes the largest crate, floored at 0: crates {5, 12, 8} give 12,
                            // and a null, empty or all-negative array gives 0.
                            int maxCrate = 0;
                            if (itemInfo.crates != null) {
                                for (int crate : itemInfo.crates) {
                                    maxCrate = (crate > maxCrate ? crate : maxCrate);
                                }
                            }
                            commissionBrief.setRates(itemInfo.tkRate, itemInfo.eventRate, maxCrate);

                            // A missing couponArray counts as zero coupons, so the adapter
                            // receives an empty list and the no-coupon toast appears.
                            int couponCount = couponArray == null ? 0 : couponArray.length();
                            List<Coupon> coupons = new ArrayList<>();
                            for (int i = 0; i < couponCount; ++i) {
                                final Coupon coupon = new Coupon();
                                coupon.fromJson(couponArray.optJSONObject(i));
                                coupons.add(coupon);
                            }

                            if (couponAdapter != null) {
                                couponAdapter.setCoupons(coupons);
                            }

                            if (coupons.size() <= 0) {
                                Toast.makeText(context, "未查询到优惠券信息", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
                // Runs after both failure and success, releasing task 100 in TaskManager and
                // ending the busy state begun in queryItem.
                TaskManager.getInstance().removeTask(100);
                queryButton.setEnabled(true);
                break;
            case 519:
                queryButton.setEnabled(true);
                break;
        }
    }

    /**
     * 按商品链接查询优惠券
     *
     * @param itemUrl 商品链接
     */
    void queryItem(String itemUrl, boolean forPublish) {
        // Disabling the button marks a query as in flight until 518, 519 or a failed start
        // re-enables it.
        queryButton.setEnabled(false);
        // Hides the tip left over from an earlier query; only error 102 or notInAlimama shows it
        // again.
        notInAlimamaTip.setVisibility(View.GONE);
        MobclickAgent.onEvent(context, "q_h_c");

        couponAdapter.clear();
        // A non-zero status means the task did not start, so the button is re-enabled at once;
        // TaskManager supplies the message, and an empty message shows no toast.
        int taskStatus = TaskManager.getInstance().startBindTask(itemUrl, forPublish);
        if (taskStatus != 0) {
            queryButton.setEnabled(true);
            String errMsg = TaskManager.getErrorMessage(taskStatus);
            if (!TextUtils.isEmpty(errMsg)) {
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
