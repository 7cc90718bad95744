/*
 * Drives a chain of background tasks that turns one shared item into a promotion. check() parses
 * the input into an item URL, a click URL, or ready item and coupon data, and it has to run before
 * start() so that those fields are set. start() launches the account check. Each task's reply
 * arrives in onResult(), which stores the parsed part and launches the next task, skipping any
 * lookup whose data is already held. The state field records the waiting point that cancel()
 * resumes from, and results and errors go out through MessageBus dispatches.
 */
package com.cyvilia.baikexing.api;

import android.text.TextUtils;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.task.TaskBase;
import com.cyvilia.baikexing.model.CampaignInfo;
import com.cyvilia.baikexing.model.Commission;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.model.ItemExtra;
import com.cyvilia.baikexing.model.ItemInfo;
import com.cyvilia.baikexing.model.ShareInfo;
import com.cyvilia.baikexing.utils.CouponUtils;
import com.cyvilia.baikexing.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemPromotionTask extends TaskBase {
    /**
     * Copied from the input's publish flag in check() and passed on unchanged to the submit task
     * and to the final 515 dispatch.
     */
    private int publish = 0;
    /**
     * The account ids start empty, so the first account check fetches them through task 1. Once
     * all three are set, a later start() goes straight to the item lookup.
     */
    private String memberId = "";
    private String siteId = "";
    private String adzoneId = "";
    /**
     * Set by check(). itemUrl feeds the item lookup (task 2) and clickUrl feeds the coupon lookup
     * (task 3); a null or empty clickUrl skips the coupon step entirely.
     */
    private String itemUrl = null;
    private String clickUrl = null;
    /**
     * Parsed parts of the promotion, filled in step by step by onResult(). toJsonString() writes
     * only the parts that are non-null.
     */
    private List<CampaignInfo> campaigns = null;
    private ItemInfo itemInfo = null;
    private Coupon coupon = null;
    private ItemExtra itemExtra = null;
    private Commission commission = null;
    private ShareInfo shareInfo = null;

    /**
     * Input types: 1 = text containing URLs, 2 = item and coupon JSON, 3 = link JSON.
     * Returns 0 when the input could be used, 1 otherwise.
     */
    @Override
    public final int check(String input) {
        try {
            // A malformed input throws JSONException, which is caught below and gives 1.
            final JSONObject root = new JSONObject(input);
            // publish is stored before the type is known, so it is kept even when the input is
            // then rejected.
            this.publish = root.optInt("publish");
            final int type = root.optInt("type");
            final String content = root.optString("content", "");
            switch (type) {
                // Item and coupon are supplied directly, so requestItemInfo() and requestCoupon()
                // will later skip their lookups.
                case 2:
                    if (TextUtils.isEmpty(content)) {
                        return 1;
                    }
                    return parseCouponInfo(content);
                case 3:
                    if (TextUtils.isEmpty(content)) {
                        return 1;
                    }
                    return parseLinkInfo(content);
                case 1:
                    if (TextUtils.isEmpty(content)) {
                        return 1;
                    }
                    // Matches an http or https scheme regardless of case and takes every non-space
                    // character after it, so punctuation stuck to the end of a link stays part of
                    // the URL.
                    final Pattern ex = Pattern.compile("((http|https)://\\S*)",
                            Pattern.CASE_INSENSITIVE);
                    final Matcher matcher = ex.matcher(content);
                    // Only the first two URLs are kept; any further ones are ignored.
                    final String[] urls = new String[2];
                    if (matcher.find()) {
                        urls[0] = matcher.group();
                        // find(int) resets the matcher and searches from the end of the first
                        // match. It fills urls[1] with the second URL or leaves it null.
                        if (matcher.find(matcher.end())) {
                            urls[1] = matcher.group();
                        }
                    }
                    if (!TextUtils.isEmpty(urls[0])) {
                        // Whichever of the two URLs matches the click-link pattern becomes
                        // clickUrl, and the other becomes the item URL. For example, text holding
                        // only a click link gives itemUrl null and returns 1. If neither URL
                        // matches, the first is the item URL and the second is dropped.
                        if (UrlUtils.match(Constants.CLICK_URL_PATTERN, urls[0]) != null) {
                            clickUrl = urls[0];
                            itemUrl = urls[1];
                        } else if (UrlUtils.match(Constants.CLICK_URL_PATTERN, urls[1]) != null) {
                            clickUrl = urls[1];
                            itemUrl = urls[0];
                        } else {
                            itemUrl = urls[0];
                            clickUrl = null;
                        }
                        return TextUtils.isEmpty(itemUrl) ? 1 : 0;
                    }
                    // No URL found: control falls out of the switch and returns 1, as it does for
                    // an unknown type.
                    break;
            }
        } catch (JSONException ignored) {
        }
        return 1;
    }

    /**
     * Both objects must be present; otherwise nothing is stored and 1 is returned.
     */
    private int parseCouponInfo(String info) {
        try {
            final JSONObject root = new JSONObject(info);
            JSONObject jsonItem = root.optJSONObject("itemInfo");
            JSONObject jsonCoupon = root.optJSONObject("couponInfo");
            if (jsonItem != null && jsonCoupon != null) {
                this.itemInfo = new ItemInfo();
                this.itemInfo.fromJson(jsonItem);
                this.coupon = new Coupon();
                this.coupon.fromJson(jsonCoupon);
                return 0;
            }
        } catch (JSONException ignored) {
        }
        return 1;
    }

    /**
     * Returns 0 whenever the JSON parses, because optString turns missing keys into empty strings
     * rather than a failure.
     */
    private int parseLinkInfo(String info) {
        try {
            final JSONObject root = new JSONObject(info);
            this.clickUrl = root.optString("curl");
            this.itemUrl = root.optString("itemUrl");
            return 0;
        } catch (JSONException ignored) {
        }
        return 1;
    }

    @Override
    public final synchronized void onResult(JSONObject result) {
        if (result != null) {
            // retCode defaults to -1, so a reply without it counts as a failure.
            int status = result.optInt("retCode", -1);
            final int type = result.optInt("type", -1);
            switch (type) {
                case 0: {
                    status = result.optInt("retCode", -1);
                    switch (status) {
                        case 0:
                            // The ids are already known from an earlier run, so the account lookup
                            // is skipped.
                            if (!TextUtils.isEmpty(this.memberId)
                                    && !TextUtils.isEmpty(this.siteId)
                                    && !TextUtils.isEmpty(this.adzoneId)) {
                                requestItemInfo();
                                return;
                            }
                            // The ids are unknown, so they are fetched with task 1, whose reply is
                            // handled by case 1.
                            currentTask = createTask(1);
                            state = 5;
                            currentTask.execute(new String[0]);
                            return;
                        // Codes 7 and 8 pass the tba object, as a string or empty, to message 281
                        // and park in state 4. cancel() in that state restarts from start().
                        case 7:
                        case 8:
                            final JSONObject tba = result.optJSONObject("tba");
                            final String tbaContent = tba == null ? "" : tba.toString();
                            state = 4;
                            MessageBus.getInstance().dispatch(281,
                                    status, 86, tbaContent);
                            return;
                        // Any other code asks for authorization and parks in state 3, which
                        // cancel() also restarts from.
                        default:
                            state = 3;
                            requestAuthorization(86);
                            return;
                    }
                }
                case 1:
                    if (status == 0) {
                        final JSONObject account = result.optJSONObject("data");
                        if (account != null) {
                            this.memberId = account.optString("memberID");
                            this.siteId = account.optString("siteid");
                            this.adzoneId = account.optString("adzoneid");
                            if (!TextUtils.isEmpty(this.memberId)
                                    && !TextUtils.isEmpty(this.siteId)
                                    && !TextUtils.isEmpty(this.adzoneId)) {
                                requestItemInfo();
                                return;
                            }
                        }
                        // The reply succeeded but lacked one of the ids, so its status becomes 144
                        // and goes out through the shared error dispatch.
                        status = 144;
                    }
                    break;
                case 2:
                    if (status == 0) {
                        itemInfo = new ItemInfo();
                        itemInfo.fromJson(result.optJSONObject("itemInfo"));
                        // requestCoupon() skips the coupon lookup when a coupon is already held or
                        // no click URL is set.
                        requestCoupon();
                        return;
                    }
                    break;
                case 3:
                    if (status == 0) {
                        coupon = new Coupon();
                        coupon.fromJson(result.optJSONObject("couponInfo"));
                        // An expired coupon halts the chain with message 517, which carries the
                        // item id, and sets state 8. cancel() then resumes at the item-extra step
                        // with that coupon still held.
                        if (coupon == null || coupon.expired) {
                            MessageBus
                                    .getInstance()
                                    .dispatch(517, 0, 0,
                                            itemInfo.itemId);
                            state = 8;
                        } else {
                            requestItemExtra();
                        }
                        return;
                    }
                    break;
                case 4:
                    if (status == 0) {
                        final String itemId = itemInfo.itemId;
                        final String pvid = itemInfo.pvid;
                        commission = new Commission();
                        commission.fromJson(result.optJSONObject("commInfo"));
                        // The campaign list is optional; when the array is absent, campaigns keeps
                        // its earlier value.
                        final JSONArray camps = result.optJSONArray("campaignInfo");
                        if (camps != null) {
                            final int count = camps.length();
                            this.campaigns = new ArrayList<CampaignInfo>(count);
                            for (int i = 0; i < count; i++) {
                                final CampaignInfo camp = new CampaignInfo();
                                camp.fromJson(camps.optJSONObject(i));
                                this.campaigns.add(camp);
                            }
                        }
                        // Commission type 3 sends "3" and "tk_qqhd" as the last two promotion
                        // arguments; every other type sends "1" and an empty string.
                        final boolean qh = commission.type == 3;
                        currentTask = createTask(5);
                        state = 11;
                        currentTask.execute(new String[] { itemId, pvid, adzoneId,
                                siteId, qh ? "3" : "1", qh ? "tk_qqhd" : "" });
                        return;
                    }
                    break;
                case 5:
                    if (status == 0) {
                        // With a coupon, task 7 builds the share link from the coupon's activity
                        // id. Without one, the share info in this reply is used directly.
                        if (coupon != null) {
                            final String aid = coupon.activityId;
                            // For example, memberId 12, siteId 34 and adzoneId 56 give
                            // "mm_12_34_56".
                            final String te = "mm_" + memberId + "_" + siteId + "_"
                                    + adzoneId;
                            final String itemId = itemInfo.itemId;
                            final String title = itemInfo.title;
                            // ncpt is "0" for commission type 3 and "1" otherwise, the reverse of
                            // the flag sent in case 4.
                            final String ncpt = commission.type == 3 ? "0"
                                    : "1";
                            final String sourceId = itemInfo.sellerId;
                            final String itemPic = itemInfo.picUrl;

                            currentTask = createTask(7);
                            state = 12;
                            currentTask.execute(new String[] { aid, te, itemId,
                                    title, ncpt, sourceId, itemPic });
                            return;
                        } else {
                            final JSONObject infoShare = result
                                    .optJSONObject("shareInfo");
                            shareInfo = new ShareInfo();
                            shareInfo.fromJson(infoShare);

                            submitItemData();
                            return;
                        }
                    }
                    break;
                case 7:
                    if (status == 0) {
                        final JSONObject infoShare = result.optJSONObject("shareInfo");
                        shareInfo = new ShareInfo();
                        shareInfo.fromJson(infoShare);
                        submitItemData();
                        return;
                    }
                    break;
                // A failed item-extra lookup does not stop the chain: it goes on to the promotion
                // step without itemExtra.
                case 11:
                    if (status == 0) {
                        itemExtra = new ItemExtra();
                        itemExtra.fromJson(result.optJSONObject("itemExInfo"));
                    }
                    requestPromotion();
                    return;
                // Any failure of the submit is reported as 521, and this case never reaches the
                // shared error dispatch below. The result goes out only when share info exists,
                // with publish and the combined JSON.
                case 14:
                    if (status != 0) {
                        status = 521;
                    }
                    if (shareInfo != null) {
                        MessageBus.getInstance().dispatch(515, status,
                                publish, toJsonString());
                    }
                    return;
                default:
                    break;
            }

            // Shared failure path: the current task turns the status into a message, and the reply
            // type goes out as the third argument so the receiver can tell which step failed.
            final String message = currentTask == null ? null
                    : currentTask.getErrorMessage(status);
            MessageBus.getInstance().dispatch(515, status,
                    type, message);
        }
    }

    /**
     * The keys match those read from the replies in onResult(). A JSONException part-way through
     * is swallowed, so the string holds whatever parts were added before it.
     */
    private String toJsonString() {
        final JSONObject root = new JSONObject();
        try {
            if (itemInfo != null)
                root.put("itemInfo", itemInfo.toJsonObject());
            if (itemExtra != null)
                root.put("itemExInfo", itemExtra.toJsonObject());
            if (coupon != null)
                root.put("couponInfo", coupon.toJsonObject());
            if (shareInfo != null)
                root.put("shareInfo", shareInfo.toJsonObject());
            if (commission != null)
                root.put("commInfo", commission.toJsonObject());
            if (campaigns != null) {
                final JSONArray tmp = new JSONArray();
                for (CampaignInfo camp : campaigns)
                    tmp.put(camp.toJsonObject());
                root.put("campaignInfo", tmp);
            }
        } catch (JSONException e) {
        }
        return root.toString();
    }

    /**
     * Sends the item, commission, coupon (null when none), share info and publish as strings to
     * task 14, leaving state unchanged. itemInfo, commission and shareInfo must be set, which the
     * path through case 4 and then case 5 or 7 ensures.
     */
    private void submitItemData() {
        currentTask = createTask(14);
        currentTask.execute(new String[] { itemInfo.toJsonObject().toString(),
                commission.toJsonObject().toString(),
                coupon == null ? null : coupon.toJsonObject().toString(),
                shareInfo.toJsonObject().toString(), String.valueOf(publish) });
    }

    private void requestCoupon() {
        if (coupon == null && !TextUtils.isEmpty(clickUrl)) {
            currentTask = createTask(3);
            state = 7;
            currentTask.execute(new String[] { this.clickUrl });
        } else {
            requestItemExtra();
        }
    }

    /**
     * When a coupon is held, the two values from CouponUtils.getPrices are sent after the item id
     * as decimal strings; otherwise only the id is sent.
     */
    private void requestItemExtra() {
        if (itemExtra == null) {
            currentTask = createTask(11);
            state = 9;
            if (coupon != null) {
                final int[] prices = CouponUtils.getPrices(coupon);
                currentTask.execute(new String[] { itemInfo.itemId,
                        prices[0] + "", prices[1] + "" });
            } else {
                currentTask.execute(new String[] { itemInfo.itemId });
            }
        } else {
            requestPromotion();
        }
    }

    /**
     * Reads only itemInfo, so it can follow straight on from requestItemExtra() when itemExtra is
     * already held. The two rates are sent as decimal strings.
     */
    private void requestPromotion() {
        final String itemId = itemInfo.itemId;
        final String pvid = itemInfo.pvid;
        final int tkRate = itemInfo.tkRate;
        final int eventRate = itemInfo.eventRate;
        final String sellerWw = itemInfo.sellerWw;

        currentTask = createTask(4);
        state = 10;
        currentTask.execute(new String[] { itemId, pvid, tkRate + "", eventRate + "",
                sellerWw });
    }

    /**
     * Skips the item lookup when check() already supplied itemInfo, and goes on to the coupon
     * step.
     */
    private void requestItemInfo() {
        if (itemInfo == null) {
            currentTask = createTask(2);
            state = 6;
            currentTask.execute(new String[] { this.itemUrl });
        } else {
            requestCoupon();
        }
    }

    @Override
    public final void start() {
        // Begins with the account check (task 0) in state 1, whatever was parsed before; the
        // stored ids and item data are kept.
        currentTask = createTask(0);
        state = 1;
        currentTask.execute(new String[0]);
    }

    @Override
    public final void cancel() {
        // Only the waiting states 3, 4 and 8 resume anything; in any other state cancel() does
        // nothing.
        switch (state) {
            case 3:
            case 4:
                start();
                break;
            case 8:
                requestItemExtra();
                break;
            default:
                break;
        }
    }
}
