/*
 * Turns product data into promotional text by running a campaign task. Messages 264 and 265 wrap
 * their payload in a typed JSON envelope and pass it to transferUrl. transferUrl starts the task
 * in TaskManager; when no campaign task is already running, it first clears the cached model
 * fields and output views. The result arrives as message 515: its JSON sections refresh the model
 * fields and the commission table, and the user's output template is filled from them. Message 515
 * also enables copy and share, removes task 86 and re-enables the transfer button. Message 517
 * opens a confirmation dialog about an invalid coupon.
 */
package com.cyvilia.baikexing.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.task.TaskManager;
import com.cyvilia.baikexing.model.CampaignInfo;
import com.cyvilia.baikexing.model.Commission;
import com.cyvilia.baikexing.model.Coupon;
import com.cyvilia.baikexing.model.ItemExtra;
import com.cyvilia.baikexing.model.ItemInfo;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.model.ShareInfo;
import com.cyvilia.baikexing.utils.CouponUtils;
import com.cyvilia.baikexing.utils.PriceFormatter;
import com.cyvilia.baikexing.view.CommissionsRateView;
import com.cyvilia.baikexing.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Input text or item url]
 */
public final class TransferFragment extends BaseFragment {
    /* Model */

    ItemInfo itemInfo = null;
    ItemExtra itemExInfo = null;
    private Coupon couponInfo = null;
    private ShareInfo shareInfo = null;
    private Commission commInfo = null;
    /**
     * Together with the fields above, this holds a section of the latest 515 result. Each field is
     * replaced only when its section is present, and transferUrl sets it to null when no campaign
     * task is running.
     */
    private List<CampaignInfo> campaignList = null;

    /* View */

    EditText originInput;
    /**
     * Shows the filled template; CopyOutputListener copies this field's text.
     */
    EditText resultText;
    private Button transferButton;
    private Button shareButton;
    private Button copyButton;
    private CommissionsRateView commissionsView;
    /**
     * Its state sets the publish flag of type 2 envelopes; a 264 message with non-zero arg1 and
     * every non-empty 265 payload tick it.
     */
    CheckBox publishCheck;

    /* Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the first onResume, so page tracking uses this name.
        pageName = "TIU_fragment";
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transfer_item_url, container, false);
        originInput = (EditText) view.findViewById(R.id.et_orign_info);
        resultText = (EditText) view.findViewById(R.id.et_result);
        transferButton = (Button) view.findViewById(R.id.btn_transfer);
        shareButton = (Button) view.findViewById(R.id.btn_share);
        copyButton = (Button) view.findViewById(R.id.btn_copy_output);
        commissionsView = (CommissionsRateView) view.findViewById(R.id.table_commissions);
        publishCheck = (CheckBox) view.findViewById(R.id.chb_publish_after_transfer);

        // clear output controls
        resetResults();

        // bind events
        copyButton.setOnClickListener(new CopyOutputListener(this));
        // CopyOutputListener reads resultText through the fragment reference it receives here.
        transferButton.setOnClickListener(new TransferClickListener(this));
        shareButton.setOnClickListener(new ShareClickListener(this));

        return view;
    }

    @Override
    public void handleMessage(Message msg) {
        // 264 carries item and coupon JSON, 265 carries product JSON, 515 is a transfer result, 516
        // only re-enables transfer, and 517 asks the user to confirm an invalid coupon.
        switch (msg.what) {
            case 264:
                if (msg.arg1 != 0) {
                    // A non-zero arg1 forces publishing on; zero keeps the user's last choice
                    // instead of clearing the box.
                    publishCheck.setChecked(true);
                }

                if (msg.obj != null && msg.obj instanceof String) {
                    String itemCouponJson = String.valueOf(msg.obj);
                    JSONObject transInfo = new JSONObject();
                    try {
                        // Builds e.g. {"type":2,"content":"{\"itemInfo\":…}","publish":1}, with
                        // publish taken from the checkbox.
                        transInfo.put("type", 2);
                        transInfo.put("content", itemCouponJson);
                        transInfo.put("publish", publishCheck.isChecked() ? 1 : 0);
                    } catch (JSONException ignored) {

                    }
                    // The item and coupon JSON is forwarded as an unparsed string, and the empty
                    // originInfo clears the source input once the task starts.
                    transferUrl(transInfo.toString(), "");
                }
                break;
            case 265:
                if (msg.obj != null && msg.obj instanceof String) {
                    String payload = String.valueOf(msg.obj);
                    if (!TextUtils.isEmpty(payload)) {
                        // Product payloads publish regardless of the user's earlier choice: both
                        // the checkbox and the envelope flag are set.
                        publishCheck.setChecked(true);
                        Product product = new Product();
                        try {
                            // Unlike 264, this payload is parsed first, and malformed JSON skips
                            // the transfer silently through the catch below.
                            product.fromJson(new JSONObject(payload));
                            JSONObject transInfo = new JSONObject();
                            transInfo.put("type", 3);
                            transInfo.put("publish", 1);
                            JSONObject content = new JSONObject();
                            content.put("curl", product.couponUrl);
                            content.put("itemUrl", product.getItemUrl());
                            // content is a nested JSON string, e.g.
                            // {"type":3,"publish":1,"content":"{\"curl\":…,\"itemUrl\":…}"}.
                            transInfo.put("content", content.toString());
                            transferUrl(transInfo.toString(), "");
                        } catch (JSONException ignored) {

                        }
                    }
                }
                break;
            
            // 转链结果
            case 515:
                // Code 521 counts as success: the result is still rendered, and with arg2 1 an
                // extra toast says the transfer worked but publishing failed.
                if (msg.arg1 != 0 && msg.arg1 != 521) {
                    StringBuilder errMsg = new StringBuilder();
                    // For arg1 7, arg2 2 and obj "busy" the toast reads 转链失败:7:2:busy; when obj is
                    // not a String the last part is left out.
                    errMsg.append("转链失败:").append(msg.arg1).append(":").append(msg.arg2);
                    if (msg.obj != null && msg.obj instanceof String) {
                        errMsg.append(":").append(String.valueOf(msg.obj));
                    }
                    Toast.makeText(context, errMsg.toString(), Toast.LENGTH_LONG).show();
                } else {
                    // A null obj becomes "" and gets the retry toast, and the output area is left
                    // as it was.
                    String jsonTxt = msg.obj == null ? "" : String.valueOf(msg.obj);
                    if (TextUtils.isEmpty(jsonTxt)) {
                        Toast.makeText(context, "转链结果异常，请重试", Toast.LENGTH_LONG).show();
                    } else {
                        
                        if(msg.arg1 == 521 && msg.arg2 == 1) {
                            Toast.makeText(context, "转链成功，发布失败", Toast.LENGTH_LONG).show();
                        }
                        
                        // If the response is not a JSON object, output keeps the raw response
                        // text, and that text is shown as the result.
                        String output = jsonTxt;
                        try {
                            JSONObject jsonObject = new JSONObject(jsonTxt);

                            // item Info
                            JSONObject itemInfoJsonObject = jsonObject.optJSONObject("itemInfo");
                            // Each section replaces its cached field only when present, so a
                            // response without a section keeps the value from an earlier response
                            // unless transferUrl cleared it.
                            if (itemInfoJsonObject != null) {
                                itemInfo = new ItemInfo();
                                itemInfo.fromJson(itemInfoJsonObject);
                            }

                            // item ext info
                            JSONObject itemExInfoJsonObject = jsonObject.optJSONObject("itemExInfo");
                            if (itemExInfoJsonObject != null) {
                                itemExInfo = new ItemExtra();
                                itemExInfo.fromJson(itemExInfoJsonObject);
                            }

                            // Coupon
                            JSONObject couponJsonObject = jsonObject.optJSONObject("couponInfo");
                            if (couponJsonObject != null) {
                                couponInfo = new Coupon();
                                couponInfo.fromJson(couponJsonObject);
                            }

                            // share Info
                            JSONObject shareJsonObject = jsonObject.optJSONObject("shareInfo");
                            if (shareJsonObject != null) {
                                shareInfo = new ShareInfo();
                                shareInfo.fromJson(shareJsonObject);
                            }

                            // Comm Info
                            JSONObject commJsonObject = jsonObject.optJSONObject("commInfo");
                            if (commJsonObject != null) {
                                commInfo = new Commission();
                                commInfo.fromJson(commJsonObject);
                            }

                            // Campaigns Info
                            JSONArray campaignArray = jsonObject.optJSONArray("campaignInfo");
                            if (campaignArray != null) {
                                // A present campaignInfo array replaces the whole list; a
                                // non-object entry reaches CampaignInfo.fromJson as null.
                                campaignList = new ArrayList<>(campaignArray.length());
                                for (int i = 0; i < campaignArray.length(); ++i) {
                                    CampaignInfo ci = new CampaignInfo();
                                    ci.fromJson(campaignArray.optJSONObject(i));
                                    campaignList.add(ci);
                                }
                            }

                            // Refreshes only when both item and commission data are cached,
                            // possibly from earlier responses; otherwise the table keeps what it
                            // showed.
                            if (itemInfo != null && commInfo != null) {
                                commissionsView.setData(itemInfo, campaignList, commInfo);
                            }

                            // 按输出模板替换占位符
                            output = UserSettings.getInstance().getTemplate()
                                    .replaceAll("\\{(?i)title\\}",
                                            itemInfo == null ? "" : Matcher.quoteReplacement(itemInfo.title));
                            // Each placeholder matches case-insensitively through (?i), so {Title}
                            // also matches, and quoteReplacement keeps $ and \ in values literal.
                            // A price of 0 or less fills its placeholder with "" rather than a
                            // formatted zero.
                            if (itemExInfo != null) {
                                output = output.replaceAll("\\{(?i)subtitle\\}",
                                                itemExInfo.subtitle == null ? "" : Matcher.quoteReplacement(itemExInfo.subtitle))
                                        .replaceAll("\\{(?i)price\\}",
                                                itemExInfo.price > 0 ? PriceFormatter.format(itemExInfo.price) : "")
                                        .replaceAll("\\{(?i)qhprice\\}",
                                                itemExInfo.priceQh > 0 ? PriceFormatter.format(itemExInfo.priceQh) : "");
                            } else {
                                output = output.replaceAll("\\{(?i)subtitle\\}", "")
                                        .replaceAll("\\{(?i)price\\}", "")
                                        .replaceAll("\\{(?i)qhprice\\}", "");
                            }
                            // Only the first value from CouponUtils.getPrices fills {cvalue}.
                            if (couponInfo != null) {
                                output = output.replaceAll("\\{(?i)cvalue\\}",
                                        PriceFormatter.format(CouponUtils.getPrices(couponInfo)[0]));
                            } else {
                                output = output.replaceAll("\\{(?i)cvalue\\}", "");
                            }
                            // {short_url} and {tkpwd} come from shareInfo and are blanked without
                            // it. For example, template "{title} {short_url}" with title "Mug" and
                            // url "u1" gives "Mug u1".
                            output = output.replaceAll("\\{(?i)short_url\\}",
                                            shareInfo == null ? "" : Matcher.quoteReplacement(shareInfo.url))
                                    .replaceAll("\\{(?i)tkpwd\\}",
                                            shareInfo == null ? "" : Matcher.quoteReplacement(shareInfo.password))
                                    .replaceAll("\\{(?i)site\\}", Matcher.quoteReplacement(Constants.SITE));
                        } catch (JSONException ignored) {
                        }

                        // Reached for parsed and unparsed responses alike, so any non-empty
                        // response enables copy and share.
                        resultText.setText(output);
                        copyButton.setEnabled(true);
                        shareButton.setEnabled(true);
                    }
                }
                // Runs after failed, empty and rendered results alike, releasing task 86 and
                // ending the transfer button's busy state.
                TaskManager.getInstance().removeTask(86);
                transferButton.setEnabled(true);
                break;
            // Only ends the busy state; there is no result to show.
            case 516:
                transferButton.setEnabled(true);
                break;
            case 517:
                // The String in obj only gates the dialog and is not passed on; each message
                // creates new yes and no listeners.
                if (msg.obj != null && msg.obj instanceof String) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.setMessage(R.string.user_confirm_coupon_invalid);
                    dialog.setPositiveButton(R.string.btn_txt_yes, true, new CouponInvalidConfirmListener());
                    dialog.setNegativeButton(R.string.btn_txt_no, new CouponInvalidCancelListener());
                    dialog.show();
                }
        }
    }

    /**
     * Starts a campaign task for the JSON envelope info and returns TaskManager's status, where 0
     * means the task started.
     */
    int transferUrl(String info, String originInfo) {
        int taskStatus;
        final TaskManager taskManager = TaskManager.getInstance();
        // Cached results and the output views are cleared only when no campaign task is running;
        // while one runs, the previous result stays on screen.
        if(!taskManager.hasCampaignTask()) {
            itemInfo = null;
            itemExInfo = null;
            couponInfo = null;
            shareInfo = null;
            commInfo = null;
            campaignList = null;
            resetResults();
        }
        taskStatus = taskManager.startCampaignTask(info);
        if (taskStatus != 0) {
            // On a failed start, the TaskManager message is shown when it is non-empty, and the
            // source input keeps its text; on success, originInfo replaces that text, with null
            // becoming "".
            String errMsg = TaskManager.getErrorMessage(taskStatus);
            if (!TextUtils.isEmpty(errMsg)) {
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            originInput.setText(originInfo == null ? "" : originInfo);
        }
        return taskStatus;
    }

    /**
     * Empties the result field and the commission table and disables share and copy; handleMessage
     * enables them again once a 515 response with content is rendered.
     */
    private void resetResults() {
        resultText.setText("");
        commissionsView.reset();
        shareButton.setEnabled(false);
        copyButton.setEnabled(false);
    }

}
