/*
 * Collects download settings from the caller through setters, then starts DownloadingService by
 * both binding to it and starting it. Replies come in through clientMessenger, and its handler and
 * the connection callback each receive this client so they can reach its fields and callback.
 */
package com.jx.update.net;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Messenger;

public class DownloadServiceClient {
	
	static final String TAG = DownloadServiceClient.class.getName();

    String	cpName;
    String	title;
    String	url;
    String[] reportUrls;
    String  md5;
    String targetMd5;
    boolean silent;
    boolean wifiOnly;
    boolean richNotification;
    Context context;
    DownloadCallback	callback;
    Messenger			serviceMessenger;
    final Messenger		clientMessenger = new Messenger(new IncomingMessageHandler(this));
    ServiceConnection	connection = new ServiceConnectionCallback(this);

    public DownloadServiceClient(Context context, String cpName, String title, String url, DownloadCallback callback) {
        this.silent = false;
        this.wifiOnly = false;
        this.richNotification = false;
        // The application context is kept so the client does not hold on to the caller's own
        // context, such as an activity.
        this.context 	= context.getApplicationContext();
        this.cpName 	= cpName;
        this.title 		= title;
        this.url 		= url;
        this.callback 	= callback;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if it is not running, and the separate
     * startService call keeps it running even after the binding is dropped.
     */
    public void startDownload() {
        // bind
        context.bindService(new Intent(context, DownloadingService.class), connection, Context.BIND_AUTO_CREATE);

        Intent intent = new Intent(context, DownloadingService.class);
        context.startService(intent);
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public void setTargetMd5(String targetMd5) {
        this.targetMd5 = targetMd5;
    }

    public void setRichNotification(boolean richNotification) {
        this.richNotification = richNotification;
    }
}
