/*
 * Exercises the JxUpdateAgent update flow against UpdateServerStub under Robolectric. setUp starts
 * the stub, begins a login and binds DownloadingService by hand. Each test publishes a version
 * with server.publish, whose second and third arguments appear in the update dialog, and then
 * starts the screen that triggers a check. It waits for the install intent through waitFor and
 * installIntent and compares that intent's file byte for byte with the published one. Publishing
 * 1, "1.0" counts as the current version, and tearDown leaves it published.
 */
package com.cyvilia.baikexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyvilia.baikexing.stubs.UpdateServerStub;
import com.jx.update.JxUpdateAgent;
import com.jx.update.JxUpdateListener;
import com.jx.update.net.DownloadingService;
import com.jx.update.net.UpdateResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The app's update library: the check, the download through DownloadingService and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * MIME type an install intent must carry to be picked up by installIntent.
     */
    static final String APK = "application/vnd.android.package-archive";

    Application app;
    UpdateServerStub server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = UpdateServerStub.start();
        BehindLogin.begin("13800000006");
        // Robolectric binds no service by itself: hand it the real service's binder.
        Intent bind = new Intent(app, DownloadingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadingService.class),
                Robolectric.buildService(DownloadingService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        // The listener is set through a static call, so a Recorder from one test could otherwise
        // still receive the next test's results.
        JxUpdateAgent.setUpdateListener(null);
        // later tests start MainActivity on Wi-Fi: nothing newer is left published for them
        server.publish(1, "1.0", "", apk("current"));
    }

    /**
     * Published files are plain text bytes; the tests only compare bytes, so any content works.
     */
    static byte[] apk(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Makes the active network a connected one of this type; the silent check behaves differently
     * on Wi-Fi and mobile.
     */
    void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls up to 200 times, each round advancing the looper 50 ms and sleeping 20 ms for
     * background work, then returns the last result so callers decide whether a timeout fails.
     */
    static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (cond.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return cond.call();
    }

    /** The next install intent the app started, or null after a bounded wait. */
    Intent installIntent() throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started activities until an install intent turns up, dropping other
            // activities started before it; the one-element array lets the lambda hand back the
            // result.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction()) && APK.equals(i.getType())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The file behind the install intent's file uri, in the external files' "update" folder. */
    File installed(Intent intent) {
        assertEquals("file", intent.getData().getScheme());
        File file = new File(intent.getData().getPath());
        assertEquals(app.getExternalFilesDir("update"), file.getParentFile());
        return file;
    }

    @Test
    public void mainStartDownloadsNewerVersionSilentlyOnWifiAndOpensInstaller() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        byte[] file = apk("silent 1.1");
        server.publish(2, "1.1", "修复问题", file);
        Robolectric.setupActivity(MainActivity.class);
        Intent install = installIntent();
        assertNotNull(install);
        assertArrayEquals(file, Files.readAllBytes(installed(install).toPath()));
        // Besides the installer, the download must have gone through a started DownloadingService.
        assertEquals(new ComponentName(app, DownloadingService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    /**
     * status stays null until onUpdateReturned runs, which tells no answer apart from any status
     * code.
     */
    static final class Recorder implements JxUpdateListener {
        Integer status;

        @Override
        public void onUpdateReturned(int statusCode, UpdateResponse response) {
            status = statusCode;
        }
    }

    @Test
    public void silentCheckAsksNothingWithoutWifiAndDownloadsNothingWhenCurrent() throws Exception {
        Recorder recorder = new Recorder();
        JxUpdateAgent.setUpdateListener(recorder);
        server.publish(2, "1.1", "", apk("newer"));
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.setupActivity(MainActivity.class);
        // On mobile data the silent check gets no answer at all within a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(recorder.status);

        // On Wi-Fi with the current version published, the listener gets STATUS_NO and nothing is
        // installed.
        server.publish(1, "1.0", "", apk("same"));
        network(ConnectivityManager.TYPE_WIFI);
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(waitFor(() -> recorder.status != null));
        assertEquals(JxUpdateListener.STATUS_NO, (int) recorder.status);
        assertNull(installIntent());
    }

    /**
     * Clicks the check button, then waits for a toast or a dialog other than the one remembered
     * before; it returns the new dialog, or null when only a toast came or the wait ran out. The
     * identity comparison is needed because getLatestAlertDialog keeps returning an earlier
     * check's dialog.
     */
    AlertDialog checkFromSettings(SettingsActivity settings) throws Exception {
        ShadowToast.reset();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.fragment_settings_check_update).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog() != before ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    @Test
    public void settingsCheckSaysCurrentOrOffersTheUpdateAndInstallsIt() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        server.publish(1, "1.0", "", apk("same"));
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertNull(checkFromSettings(settings));
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        byte[] file = apk("manual 1.2");
        server.publish(3, "1.2", "新增设置", file);
        AlertDialog dialog = checkFromSettings(settings);
        assertNotNull(dialog);
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("1.2") && message.contains("新增设置"));
        // checkFromSettings reset the toasts, so null means the dialog came with no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = installIntent();
        assertNotNull(install);
        assertArrayEquals(file, Files.readAllBytes(installed(install).toPath()));
    }

    @Test
    public void fileChangedAfterTheCheckFailsTheMd5AndIsDeleted() throws Exception {
        server.publish(4, "1.3", "", apk("checked"));
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        AlertDialog dialog = checkFromSettings(settings);
        // Republishing the same version with other bytes after the check makes the download differ
        // from what the check reported; the expected result is the failure toast, no install and
        // no apk left behind.
        server.publish(4, "1.3", "", apk("replaced"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "新版本下载失败".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(installIntent());
        assertFalse(new File(app.getExternalFilesDir("update"), app.getPackageName() + ".apk").exists());
    }

    @Test
    public void loginReplyWithOtherVersionForcesTheUpdate() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.usernameInput.setText("13800000006");
        login.passwordInput.setText("secret");
        server.publish(1, "1.0", "", apk("same"));
        // A successful login reply naming versionCode 5 while only version 1 is published ends in
        // the update-error toast, and the login screen stays open.
        new LoginResultCallback(login).onResult(new JSONObject().put("retCode", 0).put("versionCode", 5));
        assertTrue(waitFor(() -> "更新异常，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());

        byte[] file = apk("forced 1.4");
        server.publish(5, "1.4", "", file);
        // With version 5 published, the same reply downloads it and opens the installer, and the
        // login screen still stays open.
        new LoginResultCallback(login).onResult(new JSONObject().put("retCode", 0).put("versionCode", 5));
        Intent install = installIntent();
        assertNotNull(install);
        assertArrayEquals(file, Files.readAllBytes(installed(install).toPath()));
        assertFalse(login.isFinishing());
    }
}
