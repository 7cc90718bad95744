/*
 * Base for multi-stage jobs that run ApiTask steps and receive each step's result through
 * onResult. createTask turns a stage number into a new ApiTask that already has this object as its
 * listener. Subclasses keep the running step in currentTask and their progress in state.
 */
package com.cyvilia.baikexing.task;

import com.cyvilia.baikexing.api.AccountFetcher;
import com.cyvilia.baikexing.api.AdzoneGuideFetcher;
import com.cyvilia.baikexing.api.CampaignApplyTask;
import com.cyvilia.baikexing.api.CookieSyncTask;
import com.cyvilia.baikexing.api.CouponFetcher;
import com.cyvilia.baikexing.api.CouponTask;
import com.cyvilia.baikexing.api.DataFetcher;
import com.cyvilia.baikexing.api.ItemDetailFetcher;
import com.cyvilia.baikexing.api.ItemLookupTask;
import com.cyvilia.baikexing.api.PublishTask;
import com.cyvilia.baikexing.api.ShareLinkTask;
import com.cyvilia.baikexing.api.ShareSignTask;

/**
 * 任务基类.
 */
public abstract class TaskBase implements TaskListener {

    /** 当前任务实体. */
    protected ApiTask currentTask = null;
    protected int state = 0;

    public TaskBase() {
        super();
    }

    public abstract void start();

    public abstract void cancel();
    
    /**
     * The default accepts any parameter string; TaskManager only registers and starts a task when
     * this returns 0.
     */
    public int check(String data) {
        return 0;
    }

    /**
     * Stages 3 and 6 both create a CouponFetcher, while 12, 13 and any unlisted stage return null,
     * which callers must check. CampaignApplyTask reports type 4 in its result, matching its
     * stage.
     */
    protected final ApiTask createTask(int stage) {
        ApiTask task = null;
        switch (stage) {
        case 0:
            task = new AccountFetcher();
            break;
        case 1:
            task = new AdzoneGuideFetcher();
            break;
        case 2:
            task = new ItemLookupTask();
            break;
        case 3:
            task = new CouponFetcher();
            break;
        case 4:
            task = new CampaignApplyTask();
            break;
        case 5:
            task = new ShareLinkTask();
            break;
        case 6:
            task = new CouponFetcher();
            break;
        case 7:
            task = new ShareSignTask();
            break;
        case 8:
            task = new CookieSyncTask();
            break;
        case 9:
            task = new DataFetcher();
            break;
        case 10:
            task = new CouponTask();
            break;
        case 11:
            task = new ItemDetailFetcher();
            break;
        case 14:
            task = new PublishTask();
            break;
        default:
            break;
        }

        if (task != null) {
            task.setListener(this);
        }

        return task;
    }

    /**
     * Sends message 256 with the task id as arg1.
     */
    protected static void requestAuthorization(int taskId) {
        MessageBus.getInstance().sendMessage(256, taskId);
    }

}
