/*
 * Keeps at most one running job per tag: tag 86 for ItemPromotionTask and tag 100 for PublishFlow.
 * The start methods claim a tag, and the remove methods free it. removeTaskAndNotify also tells
 * the UI through the MessageBus, and getErrorMessage supplies display text for result codes.
 */
package com.cyvilia.baikexing.task;

import android.util.SparseArray;
import android.widget.Toast;

import com.cyvilia.baikexing.ApplicationImpl;
import com.cyvilia.baikexing.api.ItemPromotionTask;
import com.cyvilia.baikexing.api.PublishFlow;

/**
 * 管理后台运行的{@link com.cyvilia.baikexing.task.TaskBase}.
 * 
 */
public final class TaskManager {

    /**
     * 单实例化.
     */
    private static TaskManager INSTANCE = new TaskManager();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    private TaskManager() {

    }

    /**
     * A tag present here means that job is running; only the start methods add entries.
     */
    SparseArray<TaskBase> tasks = new SparseArray<TaskBase>();

    /**
     * 创建并运行一个新建的{@link TaskBase}, 如果已有同类任务在运行, 就返回-2.
     * 
     * @return 0-如果正常, 非0-如果异常
     */
    public final synchronized int startCampaignTask(String param) {

        {
            // 已经存在就不再创建.
            TaskBase t = tasks.get(86);
            if (t != null) {
                return -2;
            }
        }

        TaskBase task = new ItemPromotionTask();
        // A non-zero check result is returned unchanged, and nothing is registered or started.
        int res = task.check(param);
        if (res == 0) {
            // Registered before start, so the tag stays held for the task's whole run.
            this.tasks.put(86, task);
            task.start();
        }
        return res;
    }

    /**
     * Only asks the task to cancel; the entry stays until a remove method deletes it.
     */
    public final void cancelTask(int tag) {
        TaskBase task = tasks.get(tag);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The toast is shown only when a task was registered, but the message is always sent: 516 for
     * tag 86, 519 for tag 100 and 0 for any other tag.
     */
    public final void removeTaskAndNotify(int tag, boolean toastNotify) {
        TaskBase task = tasks.get(tag);
        if (task != null && toastNotify) {
            Toast.makeText(ApplicationImpl.getAppContext(), "任务取消", Toast.LENGTH_SHORT).show();
        }

        tasks.delete(tag);

        int type = 0;
        switch (tag) {
        case 86:
            type = 516;
            break;
        case 100:
            type = 519;
            break;
        default:
            break;
        }

        MessageBus.getInstance().sendMessage(type, 0);
    }

    public final void removeTask(int tag) {
        TaskBase task = tasks.get(tag);
        if (task != null) {
            tasks.delete(tag);
        }
    }

    /**
     * 创建并运行一个新建的{@link com.cyvilia.baikexing.task.TaskBase}, 如果已有同类任务在运行, 就返回-2.
     * 
     * @return 0-如果正常, 非0-如果异常
     */
    public final synchronized int startBindTask(String param, boolean forPublish) {

        {
            // 已经存在就不再创建.
            TaskBase t = tasks.get(100);
            if (t != null) {
                return -2;
            }
        }

        PublishFlow task = new PublishFlow();
        // Set before check and start, so it is already in place when they run.
        task.forPublish = forPublish;
        int res = task.check(param);
        if (res == 0) {
            this.tasks.put(100, task);
            task.start();
        }
        return res;
    }

    public final boolean hasCampaignTask() {
        return tasks.get(86) != null;
    }

    /**
     * 根据errCode获取ErrorMessage.
     * 
     */
    public static String getErrorMessage(int errCode) {
        // Codes without a case, such as 4, 512 or 533, return this empty string.
        String msg = "";
        switch (errCode) {
        case 0:
            msg = "成功!";
            break;
        case 3:
            msg = "网络异常，请确认网络连接正常后重试";
            break;
        case 257:
            msg = "解析商品id失败";
            break;
        case -1:
            msg = "发生未知错误，请稍后重试";
            break;
        case 1:
            msg = "参数非法";
            break;
        case -2:
            msg = "任务正忙，请等待当前任务完成后重试";
            break;
        case 768:
            msg = "优惠券查询服务繁忙，请稍后重试";
            break;
        }
        return msg;
    }
}
