/*
 * Client-side handler that turns the service's replies into callback calls. Progress percentages
 * are passed straight through. The end message unbinds, clears the service Messenger, and only
 * then reports the result code and file path.
 */
package com.jx.update.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 接收DownloadingService发回的进度和结果, 转给DownloadServiceClient的回调.
 */
final class IncomingMessageHandler extends Handler {

    final DownloadServiceClient client;

    IncomingMessageHandler(DownloadServiceClient client) {
        // Tied to the main looper, so the callbacks always run on the UI thread, whatever thread
        // created this handler.
        super(Looper.getMainLooper());
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DownloadingService.MSG_PROGRESS:
                client.callback.onProgressUpdate(msg.arg1);
                break;
            case DownloadingService.MSG_END:
                // 下载结束后解除绑定, 服务随后自行停止
                client.context.unbindService(client.connection);
                client.serviceMessenger = null;
                client.callback.onEnd(msg.arg1, msg.getData().getString(DownloadingService.KEY_FILE));
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
