package com.jx.update;

import com.jx.update.net.UpdateResponse;

/**
 * 更新检查结果的回调, 在主线程调用.
 */
public interface JxUpdateListener {
    /** 有新版本 */
    int STATUS_YES = 0;
    /** 已是最新版本 */
    int STATUS_NO = 1;
    /** 检查失败(网络异常或应答无效), response.hasUpdate为false */
    int STATUS_TIMEOUT = 3;

    /**
     * @param statusCode STATUS_YES, STATUS_NO 或 STATUS_TIMEOUT
     * @param response   服务器应答, 不为null
     */
    void onUpdateReturned(int statusCode, UpdateResponse response);
}
