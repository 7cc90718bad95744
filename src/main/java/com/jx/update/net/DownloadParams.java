/*
 * Carries the settings for one download and copies them into and out of an Android Bundle, so they
 * can travel inside an Intent or Message; toBundle and fromBundle use the same keys, so a round
 * trip restores every field.
 */
package com.jx.update.net;

import android.os.Bundle;

class DownloadParams {
    public String cpName;
    public String title;
    public String url;
    public String[] reportUrls;
    public String md5;
    public String targetMd5;
    public boolean silent;
    public boolean wifiOnly;
    public boolean richNotification;

    /**
     * Keys missing from the bundle come back as null for strings and false for booleans, the same
     * as the constructor defaults.
     */
    public static DownloadParams fromBundle(Bundle bundle) {
        DownloadParams params = new DownloadParams(
        		bundle.getString("cpName"),
                bundle.getString("title"),
                bundle.getString("url") 
        );
        params.md5 = bundle.getString("md5");
        params.targetMd5 = bundle.getString("targetMd5");
        params.reportUrls = bundle.getStringArray("reportUrls");

        // The boolean keys carry an "is" prefix that the field names lack, and toBundle writes
        // these same keys.
        params.richNotification = bundle.getBoolean("isRichNotification");
        params.silent = bundle.getBoolean("isSilent");
        params.wifiOnly = bundle.getBoolean("isWifiOnly");
        return params;
    }


    /**
     * md5 and targetMd5 are not set here and stay null until assigned.
     */
    public DownloadParams(String cpName, String title, String url) {
        this.cpName = cpName;
        this.title = title;
        this.url = url;
        this.reportUrls = null;
        this.richNotification = false;
        this.silent = false;
        this.wifiOnly = false;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("cpName", cpName);
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putString("md5", md5);
        bundle.putString("targetMd5", targetMd5);

        bundle.putStringArray("reportUrls", reportUrls);
        bundle.putBoolean("isRichNotification", richNotification);
        bundle.putBoolean("isSilent", silent);
        bundle.putBoolean("isWifiOnly", wifiOnly);
        return bundle;
    }
}
