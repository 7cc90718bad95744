/*
 * Callback for update downloads; RESULT_OK and RESULT_FAIL are the only values passed to onEnd.
 */
package com.jx.update.net;

/**
 * 下载进度和结果, 在主线程调用.
 */
public interface DownloadCallback {
    /**
     * InstallCallback treats every value other than RESULT_OK as failure.
     */
    int RESULT_FAIL = 0;
    int RESULT_OK = 1;

    /**
     * @param progress 已下载的百分比, 0-100
     */
    void onProgressUpdate(int progress);

    /**
     * @param result RESULT_OK (已下载且md5一致) 或 RESULT_FAIL
     * @param file   下载文件的路径, 失败时文件已删除
     */
    void onEnd(int result, String file);
}
