/*
 * Hosts the main screen: four tab fragments in a ViewPager kept in step with a TabHost by
 * TabPagerAdapter, and a Handler on the main looper registered with MessageBus once the tabs
 * exist. It also drives a task-binding flow: showBindPrompt turns a result code into a
 * confirmation dialog, bindTaobaoUser runs a BindAccountTask reported to bindResultListener, and
 * openTaskWebView opens an authorization page whose result onActivityResult uses to cancel or
 * remove the task in TaskManager. Back must be pressed twice within 2000 ms to exit, and the
 * screen closes on resume whenever AccountStore.sEnabled is set.
 */
package com.cyvilia.baikexing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.adapter.PageScrollListener;
import com.cyvilia.baikexing.adapter.TabPagerAdapter;
import com.cyvilia.baikexing.fragment.BaseFragment;
import com.cyvilia.baikexing.fragment.CdbItemFragment;
import com.cyvilia.baikexing.fragment.CouponQueryFragment;
import com.cyvilia.baikexing.fragment.MdbItemFragment;
import com.cyvilia.baikexing.fragment.TransferFragment;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.MessageBus;
import com.cyvilia.baikexing.task.TaskListener;
import com.cyvilia.baikexing.task.TaskManager;
import com.cyvilia.baikexing.api.BindAccountTask;
import com.cyvilia.baikexing.model.UserInfo;
import com.cyvilia.baikexing.utils.AccountUtils;
import com.cyvilia.baikexing.utils.LoadingDialogHelper;
import com.cyvilia.baikexing.view.ConfirmDialog;
import com.jx.update.JxUpdateAgent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements PageScrollListener {

    private ViewPager viewPager;
    TabHost tabHost;
    private TabPagerAdapter tabPagerAdapter;
    /**
     * Indexed by tab position: slot i holds the fragment added as the i-th tab in onCreate, so
     * switchToTab(i) and tabFragments[i] refer to the same page.
     */
    BaseFragment[] tabFragments = new BaseFragment[4];

    /**
     * Receives the outcome of the BindAccountTask started in bindTaobaoUser.
     */
    protected TaskListener bindResultListener = new MainResultCallback(this);
    
    boolean exitPending = false;
    Handler messageHandler = new MainActivityHandler(this, Looper.getMainLooper());

    // 仅在下标有效时切换tab
    final void switchToTab(int index) {
        // With four tabs, 0 to 3 switch; an index such as 4 or -1 does nothing.
        if (index >= 0 && index < tabFragments.length) {
            tabHost.setCurrentTab(index);
        }
    }

    // 退出等待时间结束
    final void clearExitPending() {
        exitPending = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When no data Intent comes back, taskId stays 0 and that id is still passed on to
        // TaskManager.
        int taskId = 0;
        if (null != data) {
            taskId = data.getIntExtra("task_id", 0);
        }

        // Only an OK result for request code 1049, the code openTaskWebView uses, cancels the
        // task; every other case, such as RESULT_CANCELED for that same request, goes to
        // removeTaskAndNotify with true.
        if (requestCode == 1049 && resultCode == RESULT_OK) {
            // 授权
            TaskManager.getInstance().cancelTask(taskId);
        } else {
            // 处理其他结果
            TaskManager.getInstance().removeTaskAndNotify(taskId, true);
        }
    }

    protected final void openTaskWebView(final int taskId) {
        // The page gets the authorization URL and the task id; onActivityResult reads the id back
        // from the same task_id key.
        final Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra("url", Constants.authUrl);
        intent.putExtra("task_id", taskId);
        this.startActivityForResult(intent, 1049);
    }

    protected final void showBindPrompt(int code, int taskId, String cacheData) {
        // Codes other than 7 and 8 show nothing.
        switch (code) {
            // Code 8 asks the user to use the account named in Constants.bindTbUser; the yes and
            // no listeners each carry taskId.
            case 8:
                final ConfirmDialog ensureDialog = new ConfirmDialog(this);
                ensureDialog.setMessage(Html.fromHtml(getResources().getString(R.string.tips_plz_use_bind_tb_user, Constants.bindTbUser)));
                ensureDialog.setPositiveButton(R.string.btn_txt_yes, true, new MainOptionClickListener(this, taskId));
                ensureDialog.setNegativeButton(R.string.btn_txt_no, new MainDismissClickListener(this, taskId));
                ensureDialog.show();

                break;
            case 7:
                // An empty cacheData, or text that is not a JSON object, leaves obj null, so no
                // dialog appears and nothing further happens here.
                if (!TextUtils.isEmpty(cacheData)) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(cacheData);
                    } catch (JSONException e) {
                        // 忽略
                    }
                    if (null != obj) {
                        final UserInfo userInfo = new UserInfo();
                        // The parsed UserInfo supplies the nick shown in the prompt and is handed
                        // to the yes-button listener for the later bind.
                        userInfo.fromJson(obj);

                        final ConfirmDialog dialog = new ConfirmDialog(this);
                        dialog.setMessage(Html.fromHtml(getResources().getString(R.string.tips_confirm_bind_tb_user, userInfo.nick)));
                        dialog.setPositiveButton(R.string.btn_txt_yes, true, new MainRetryClickListener(this, taskId, userInfo));
                        dialog.setNegativeButton(R.string.btn_txt_no, new MainCancelClickListener(this, taskId));
                        dialog.show();
                    }
                }
                break;
        }
    }

    protected final void bindTaobaoUser(final int taskId, final UserInfo userInfo) {
        LoadingDialogHelper.showLoading(this, "正在绑定...");
        final ApiTask bindTask = new BindAccountTask();
        bindTask.setListener(this.bindResultListener);
        // Arguments go in the order task id as text, user id, nick.
        bindTask.execute(String.valueOf(taskId), userInfo.userId, userInfo.nick);
    }

    protected final void toastAndFinish(String text) {
        // The toast uses the application context so it can stay on screen after finish on the next
        // line.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();

        this.finish();
        // After closing the screen, the shared constants are reset and the user is logged out
        // through AccountUtils.
        Constants.reset();
        AccountUtils.logout(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Updates are limited to Wi-Fi before the silent update check starts.
        JxUpdateAgent.setUpdateOnlyWifi(true);
        JxUpdateAgent.silentUpdate(getBaseContext());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 4 with four pages keeps every tab's fragment alive instead of letting the
        // pager destroy pages away from the current one.
        viewPager.setOffscreenPageLimit(4);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // tab布局
        this.tabFragments[0] = new CdbItemFragment();
        // Slots are filled out of order, but tabs are added below in index order 0 to 3, so array
        // index equals tab position.
        this.tabFragments[3] = new MdbItemFragment();
        this.tabFragments[1] = new TransferFragment();
        this.tabFragments[2] = new CouponQueryFragment();

        FragmentManager fm = this.getSupportFragmentManager();
        // setup must run before any tab is added, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();
        tabPagerAdapter = new TabPagerAdapter(this, fm, tabHost, viewPager);
        tabPagerAdapter.setPageListener(this);

        View view = createTabIndicator(R.string.tab_title_cloud_mitems, R.drawable.icon_cloud_mitems);
        tabPagerAdapter.addTab(tabHost.newTabSpec("cloudmitems").setIndicator(view), tabFragments[0]);

        view = createTabIndicator(R.string.tab_title_transfer_url, R.drawable.icon_transfer_url);
        tabPagerAdapter.addTab(tabHost.newTabSpec("transurl").setIndicator(view), tabFragments[1]);

        // 查优惠
        view = createTabIndicator(R.string.tab_title_query_coupon, R.drawable.icon_query_coupon);
        tabPagerAdapter.addTab(tabHost.newTabSpec("querycoupon").setIndicator(view), tabFragments[2]);

        view = createTabIndicator(R.string.tab_title_my_mitems, R.drawable.icon_my_mitems);
        tabPagerAdapter.addTab(tabHost.newTabSpec("mymitems").setIndicator(view), tabFragments[3]);
        
        // Registered only once the tabs exist; MessageBus messages go to messageHandler on the main
        // looper.
        MessageBus.getInstance().setHandler(this.messageHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Checked on every resume, so the screen also closes when the user returns to it after the
        // flag was set elsewhere.
        if (AccountStore.sEnabled) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume so analytics session timing stays
        // balanced.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // The first press only warns and sets exitPending; back exits only while it is still set.
        // ClearExitPendingTask is posted to run 2000 ms later.
        if (!exitPending) {
            Toast.makeText(this, R.string.tips_ensure_exit, Toast.LENGTH_SHORT).show();

            exitPending = true;

            tabHost.postDelayed(new ClearExitPendingTask(this), 2000);
        } else {
            super.onBackPressed();
        }
    }

    private View createTabIndicator(int textResourceId, int iconResourceId) {
        // Inflated without a parent; the TabHost attaches it when it is set as the indicator.
        View v = this.getLayoutInflater().inflate(R.layout.tab_indicator, null);

        final TextView labelView = (TextView) v.findViewById(R.id.label);
        final ImageView iconView = (ImageView) v.findViewById(R.id.icon);
        
        // Label and icon are optional in the layout; a missing view is skipped instead of failing.
        if (null != labelView) {
            labelView.setText(textResourceId);
        }

        if (null != iconView) {
            iconView.setBackgroundResource(iconResourceId);
        }

        return v;
    }
}
