/*
 * Drives a chain of asynchronous tasks that collects an item's details and its usable coupons,
 * then dispatches a JSON summary on the message bus. check stores the item URL and must come
 * before start, which runs the session check. Every task reports back through onResult, which
 * reads the result type and retCode and creates the next task. The steps run in this order:
 * session check, optional session refresh, item lookup by URL, the seller's coupon list, then the
 * activity list for items not flagged notInAlimama, and finally one coupon-detail fetch per queued
 * coupon, one at a time. pendingCoupons holds the fetches still to run and couponList gathers the
 * coupons that pass; the item lookup replaces both.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.task.TaskBase;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.model.ItemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublishFlow extends TaskBase {

    /**
     * Drained from the head by fetchNextCoupon. It stays null until the item lookup succeeds, and
     * the later steps rely on that lookup having run.
     */
    protected LinkedList<Coupon> pendingCoupons;
    protected ItemInfo itemInfo;
    protected String itemUrl;
    /**
     * Unexpired coupons gathered from detail fetches; buildSummary sorts this list in place.
     */
    protected List<Coupon> couponList;
    /**
     * The coupon whose detail fetch is in flight; its hidden flag is copied onto the parsed
     * result.
     */
    protected Coupon currentCoupon;

    /**
     * Copied into the summary as it is.
     */
    public boolean forPublish = false;

    /**
     * Only stores the item URL that step 2 is run with; always reports 0.
     */
    @Override
    public final int check(String itemUrl) {
        this.itemUrl = itemUrl;
        return 0;
    }

    @Override
    public final void start() {
        // A run always begins at the session check, type 0.
        currentTask = createTask(0);
        currentTask.execute();
    }

    @Override
    public final void cancel() {
        // Calls start again, launching a fresh session check.
        start();
    }

    @Override
    public final void onResult(JSONObject json) {
        if (json == null) return;

        // Missing keys default to -1, which leads to a step's error branch or, for type, to the
        // default case.
        int retCode = json.optInt("retCode", -1);
        int type = json.optInt("type", -1);

        String msg = null;

        switch (type) {
            case 0:
                // session check: refresh it first when it has expired
                retCode = json.optInt("retCode", -1);
                if (retCode == 0) {
                    long time = System.currentTimeMillis();
                    Session.getInstance();
                    if (Session.getExpireTime() < time) {
                        currentTask = createTask(8);
                        currentTask.execute();
                    } else {
                        currentTask = createTask(2);
                        currentTask.execute(itemUrl);
                    }
                } else if (retCode == 7 || retCode == 8) {
                    JSONObject temp = json.optJSONObject("tba");
                    msg = temp != null ? temp.toString() : "";
                    MessageBus.getInstance().dispatch(281, retCode, 100, msg);
                } else {
                    requestAuthorization(100);
                }
                break;

            case 8:
                if (retCode == 0) {
                    long time = System.currentTimeMillis();
                    Session.getInstance();
                    // The new expiry is now plus Constants.cp02 milliseconds; for example, 3600000
                    // keeps the session for an hour before step 0 sends the flow through the
                    // refresh again.
                    Session.setExpireTime(time + Constants.cp02);
                    currentTask = createTask(2);
                    currentTask.execute(itemUrl);
                } else {
                    if (currentTask != null) {
                        msg = currentTask.getErrorMessage(retCode);
                    }
                    MessageBus.getInstance().dispatch(518, retCode, type, msg);
                }
                break;

            case 2:
                // 102 is accepted like 0. Both lists are replaced here so that results from an
                // earlier item do not mix in.
                if (retCode == 0 || retCode == 102) {
                    pendingCoupons = new LinkedList<Coupon>();
                    couponList = new ArrayList<Coupon>();

                    JSONObject temp = json.optJSONObject("itemInfo");
                    itemInfo = new ItemInfo();
                    itemInfo.fromJson(temp);

                    currentTask = createTask(10);
                    currentTask.execute(itemInfo.sellerId);
                } else {
                    if (currentTask != null) {
                        msg = currentTask.getErrorMessage(retCode);
                    }
                    MessageBus.getInstance().dispatch(518, retCode, type, msg);
                }
                break;

            case 10:
                // A failed coupon list is not an error: the flow goes on with whatever was queued,
                // possibly nothing.
                if (retCode == 0) {
                    JSONArray jsonArray = json.optJSONArray("couponArray");
                    if (jsonArray != null) {
                        for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                            JSONObject coupon = jsonArray.optJSONObject(i);
                            Coupon newCoupon = new Coupon();
                            newCoupon.fromJson(coupon);
                            pendingCoupons.add(newCoupon);
                        }
                    }
                }

                // Items flagged notInAlimama skip the activity lookup; when nothing is queued, the
                // summary goes out at once with code 0 and type 0.
                if (!itemInfo.notInAlimama) {
                    currentTask = createTask(9);
                    currentTask.execute(itemInfo.sellerId, itemInfo.itemId);
                } else {
                    if (pendingCoupons.size() > 0) {
                        fetchNextCoupon();
                    } else {
                        MessageBus.getInstance().dispatch(518, 0, 0, buildSummary());
                    }
                }
                break;

            case 9:
                if (retCode == 0) {
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        int size = array.length();
                        for (int i = 0; i < size; ++i) {
                            JSONObject coupon = array.optJSONObject(i);
                            if (coupon == null) continue;

                            // Example: coupons A and B queued from the list, plus activities B and
                            // C returned here, leave A, B and C queued. C is marked hidden and
                            // holds only its activity ID.
                            String activityId = coupon.optString("activity_id");
                            if (!TextUtils.isEmpty(activityId)) {
                                // add only activities that are not queued yet
                                boolean found = false;
                                Iterator<Coupon> it = pendingCoupons.iterator();
                                while (it.hasNext()) {
                                    if (it.next().activityId.equals(activityId)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    Coupon newCoupon = new Coupon();
                                    newCoupon.hidden = true;
                                    newCoupon.activityId = activityId;
                                    pendingCoupons.add(newCoupon);
                                }
                            }
                        }
                    }

                    // When fetches are queued, the dispatch below is skipped and the summary is
                    // sent later from the detail step.
                    if (pendingCoupons.size() > 0) {
                        fetchNextCoupon();
                        break;
                    }
                    msg = buildSummary();
                } else if (currentTask != null) {
                    msg = currentTask.getErrorMessage(retCode);
                }
                MessageBus.getInstance().dispatch(518, retCode, type, msg);
                break;

            case 3:
                if (retCode == 0) {
                    JSONObject temp = json.optJSONObject("couponInfo");
                    if (temp != null) {
                        Coupon coupon = new Coupon();
                        coupon.fromJson(temp);
                        // Expired coupons are dropped here, which is the only place couponList
                        // grows, so it never holds an expired coupon.
                        coupon.hidden = currentCoupon.hidden;
                        if (!coupon.expired)
                            couponList.add(coupon);
                    }
                }

                // Each detail fetch leads to the next whether or not it succeeded. Only the last
                // fetch's retCode decides whether the final dispatch carries the summary or an
                // error message.
                if (pendingCoupons.size() > 0) {
                    fetchNextCoupon();
                } else {
                    if (retCode != 0) {
                        if (currentTask != null) {
                            msg = currentTask.getErrorMessage(retCode);
                        }
                    } else {
                        msg = buildSummary();
                    }
                    MessageBus.getInstance().dispatch(518, retCode, type, msg);
                }
                break;

            default:
                // Any other result type ends the flow with either its error message or the
                // summary.
                if (retCode != 0) {
                    if (currentTask != null) {
                        msg = currentTask.getErrorMessage(retCode);
                    }
                } else {
                    msg = buildSummary();
                }
                MessageBus.getInstance().dispatch(518, retCode, type, msg);
                break;
        }
    }

    private String buildSummary() {
        JSONObject result = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();

            // couponList holds no expired coupons, so the sort only moves hidden coupons ahead of
            // visible ones. Collections.sort is stable, so each group keeps its fetch order.
            Collections.sort(couponList, new CouponComparator());

            for (Coupon coupon : couponList) {
                jsonArray.put(coupon.toJsonObject());
            }

            result.put("itemInfo", itemInfo.toJsonObject());
            result.put("couponArray", jsonArray);
            result.put("forPublish", forPublish);
        } catch (JSONException ignore) {
        }
        return result.toString();
    }

    /**
     * Does nothing when the queue is empty or not yet created, which is why callers check the size
     * first and send the summary instead.
     */
    private void fetchNextCoupon() {
        if (pendingCoupons != null && pendingCoupons.size() > 0) {
            currentCoupon = pendingCoupons.removeFirst();
            // Builds the shop coupon page address from the item's seller ID and the coupon's
            // activity ID; step 3 loads that page.
            String shopUrl = String.format("http://shop.m.taobao.com/shop/coupon.htm?" +
                    "seller_id=%s&activity_id=%s", itemInfo.sellerId, currentCoupon.activityId);
            currentTask = createTask(3);
            currentTask.execute(shopUrl);
        }
    }
}
