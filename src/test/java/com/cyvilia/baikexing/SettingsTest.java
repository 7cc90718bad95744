/*
 * Drives SettingsActivity under Robolectric and always opens it through MainActivity's settings
 * button. The first test checks that settings are kept per login name. Pausing the screen writes
 * them, encoded, into the user_settings preferences under that name. Another login sees only
 * defaults, and going back to the first login restores its values. It also covers the template
 * reset and the cookie button. The second test checks that logout keeps everything when the server
 * rejects the session, and otherwise ends the session, clears the password and restarts at
 * LoginActivity.
 */
package com.cyvilia.baikexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvilia.baikexing.account.Account;
import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.stubs.AppServerStub;
import com.cyvilia.baikexing.utils.Encoder;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Login name passed to BehindLogin.begin and also the preferences key under which this login's
     * settings are expected.
     */
    static final String NAME = "13800000066";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next intent the main activity started, so the assertion fails if anything else was
     * started first; building from that intent keeps whatever extras the app put on it.
     */
    ActivityController<SettingsActivity> openFrom(MainActivity main) {
        main.findViewById(R.id.btn_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    static String text(SettingsActivity settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowSaveEncodedPerLoginResetTemplateAndClearCookies() throws Exception {
        BehindLogin.begin(NAME);
        Session.setCookies(Collections.singletonMap("cookie2", "c2"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ActivityController<SettingsActivity> controller = openFrom(main);
        SettingsActivity settings = controller.get();
        assertEquals(Constants.DEFAULT_TEMPLATE, text(settings, R.id.et_output_template));

        ((EditText) settings.findViewById(R.id.et_alimama_usr)).setText("tk_user");
        ((EditText) settings.findViewById(R.id.et_alimama_pwd)).setText("tk_secret");
        ((EditText) settings.findViewById(R.id.et_output_template)).setText("{title} {short_url}");
        ((CheckBox) settings.findViewById(R.id.chb_down_image_only_wifi)).setChecked(false);
        // Pausing is the step that writes the fields, so the preferences are read only after it.
        controller.pause();
        String stored = app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString(NAME, "");
        // The stored text is passed as the message so a failure shows it; neither the user name
        // nor the password may appear in it unencoded.
        assertFalse(stored, stored.contains("tk_secret") || stored.contains("tk_user"));
        JSONObject saved = new JSONObject(Encoder.decode(stored));
        assertEquals("tk_secret", saved.getString("tk_pwd"));
        assertEquals("{title} {short_url}", saved.getString("template"));
        assertFalse(saved.getBoolean("dimginwifi"));

        // A second login name must not inherit the first login's values: empty fields, default
        // template, Wi-Fi-only box checked.
        BehindLogin.begin("13800000067");
        ActivityController<SettingsActivity> other = openFrom(main);
        assertEquals("", text(other.get(), R.id.et_alimama_usr));
        assertEquals("", text(other.get(), R.id.et_alimama_pwd));
        assertEquals(Constants.DEFAULT_TEMPLATE, text(other.get(), R.id.et_output_template));
        assertTrue(((CheckBox) other.get().findViewById(R.id.chb_down_image_only_wifi)).isChecked());
        other.pause();
        assertFalse(Encoder.decode(app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("13800000067", "")).contains("tk_user"));

        BehindLogin.begin(NAME);
        // Cookies are set right before reopening, so the clear-cookie button starts enabled with
        // something to clear.
        Session.setCookies(Collections.singletonMap("cookie2", "c2"));
        settings = openFrom(main).get();
        assertEquals("tk_user", text(settings, R.id.et_alimama_usr));
        assertEquals("tk_secret", text(settings, R.id.et_alimama_pwd));
        assertEquals("{title} {short_url}", text(settings, R.id.et_output_template));
        assertFalse(((CheckBox) settings.findViewById(R.id.chb_down_image_only_wifi)).isChecked());

        settings.findViewById(R.id.btn_reset_template).performClick();
        assertEquals(Constants.DEFAULT_TEMPLATE, text(settings, R.id.et_output_template));

        assertTrue(settings.findViewById(R.id.btn_clear_cookie).isEnabled());
        settings.findViewById(R.id.btn_clear_cookie).performClick();
        assertNull(Session.getCookies());
        assertFalse(settings.findViewById(R.id.btn_clear_cookie).isEnabled());
    }

    @Test
    public void logoutEndsTheSessionClearsTheAccountAndClosesEveryScreen() throws Exception {
        AppServerStub server = BehindLogin.begin(NAME);
        AccountStore.saveAccount(app, new Account(NAME, "pw", true));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = openFrom(main.get()).get();

        // The real session id is set aside and replaced by one the server does not know, so this
        // first logout attempt fails.
        String session = Session.getSessionId();
        Session.setSessionId("unknown");
        settings.findViewById(R.id.fragment_settings_logout).performClick();
        // 25 rounds give about 1.25 s of looper time and 0.5 s of real time; the screen must still
        // be open and the password kept.
        for (int i = 0; i < 25; i++) {
            idle(50);
        }
        assertFalse(settings.isFinishing());
        assertEquals("pw", AccountStore.loadAccount(app).password);

        // With the real id back, logout is retried and polled for up to 200 rounds until the
        // screen finishes.
        Session.setSessionId(session);
        settings.findViewById(R.id.fragment_settings_logout).performClick();
        for (int i = 0; i < 200 && !settings.isFinishing(); i++) {
            idle(50);
        }
        assertTrue(settings.isFinishing());
        assertFalse(server.isSession(session));
        assertEquals("", AccountStore.loadAccount(app).password);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After a pause and resume the main screen must be finishing too, so no screen of the old
        // session stays open.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
    }

    /**
     * Advances the main looper's clock by ms, then sleeps 20 ms of real time so work on other
     * threads, which looper time does not move, can go on.
     */
    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(20);
    }
}
