/*
 * Runs on the main looper and turns MSG_START requests into DownloadingService.startDownload
 * calls, passing on the bundled parameters and the client's reply Messenger.
 */
package com.jx.update.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * DownloadingService接收client请求的Handler.
 */
final class DownloadRequestHandler extends Handler {

    final DownloadingService service;

    DownloadRequestHandler(DownloadingService service) {
        // The main looper means startDownload always runs on the main thread.
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == DownloadingService.MSG_START) {
            // msg.replyTo is the Messenger DownloadTask later uses for progress and end messages.
            service.startDownload(DownloadParams.fromBundle(msg.getData()), msg.replyTo);
        } else {
            super.handleMessage(msg);
        }
    }
}
