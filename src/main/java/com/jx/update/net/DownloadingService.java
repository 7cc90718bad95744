/*
 * Bound service that hands every client the same Messenger and runs each download on its own new
 * thread. startDownload puts the parsed params and the reply Messenger into a DownloadTask, so
 * several requests can run side by side and nothing here queues them or holds state between them.
 */
package com.jx.update.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * 下载安装包的服务. DownloadServiceClient绑定后发来MSG_START(数据为DownloadParams的Bundle,
 * replyTo为client的Messenger), 服务在后台线程下载并校验md5, 进度(MSG_PROGRESS, arg1为百分比)和结果
 * (MSG_END, arg1为DownloadCallback.RESULT_*, 数据KEY_FILE为文件路径)发回replyTo.
 */
public class DownloadingService extends Service {
    static final int MSG_START = 1;
    static final int MSG_PROGRESS = 2;
    static final int MSG_END = 3;
    static final String KEY_FILE = "file";

    final Messenger messenger = new Messenger(new DownloadRequestHandler(this));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start requests do no work, and START_NOT_STICKY means the system does not restart the
        // service if it is killed; it lives through binding.
        return START_NOT_STICKY;
    }

    void startDownload(DownloadParams params, Messenger replyTo) {
        new Thread(new DownloadTask(this, params, replyTo)).start();
    }
}
