/*
 * Static device and app helpers: the app's version name, a hex MD5 of a password, whether a
 * package is installed, and the active network's state through ConnectivityManager.
 */
package com.cyvilia.baikexing.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvilia.baikexing.ApplicationImpl;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * 本应用的版本名, 取不到时为空串.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 登录与注册时发给服务器的密码: UTF-8 字节的 MD5, 32 位小写十六进制.
     */
    public static String encodePassword(String password) {
        try {
            // A 16-byte MD5 digest becomes 32 hex characters, two per byte.
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints "ff"
                // instead of "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * 指定包名的应用是否已安装.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Looking up the package info is the test; a missing package throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 当前网络是否为 Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Needs a connected network whose type is Wi-Fi; an idle or absent network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否有可用的网络连接.
     */
    public static boolean isNetworkAvailable() {
        // Uses the application context, so it can be called without a Context argument.
        NetworkInfo info = getActiveNetwork(ApplicationImpl.getAppContext());
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which both callers
        // treat as not connected.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
