/*
 * Connection listener that waits for the download service to bind, then copies the client's
 * download settings into a DownloadParams. It sends them as the Bundle of a MSG_START message,
 * with the client's Messenger as the reply target. When the connection drops, it forgets the
 * service Messenger.
 */
package com.jx.update.net;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jx.util.Logger;

/**
 * 绑定DownloadingService后把下载参数发给服务, 进度和结果发回client的Messenger.
 */
final class ServiceConnectionCallback implements ServiceConnection {

    final DownloadServiceClient client;

    ServiceConnectionCallback(DownloadServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Kept on the client so that the end-message handler and onServiceDisconnected can both
        // clear it.
        client.serviceMessenger = new Messenger(service);

        DownloadParams params = new DownloadParams(client.cpName, client.title, client.url);
        params.reportUrls = client.reportUrls;
        params.md5 = client.md5;
        params.targetMd5 = client.targetMd5;
        params.silent = client.silent;
        params.wifiOnly = client.wifiOnly;
        params.richNotification = client.richNotification;

        Message msg = Message.obtain(null, DownloadingService.MSG_START);
        msg.setData(params.toBundle());
        // Without replyTo, the service has no Messenger to send progress and the end message back
        // to.
        msg.replyTo = client.clientMessenger;
        try {
            client.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.error(DownloadServiceClient.TAG, "send download request failed: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.serviceMessenger = null;
    }
}
