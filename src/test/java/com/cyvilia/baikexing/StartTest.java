/*
 * Robolectric smoke tests of the entry screens: LoginActivity shows its fields, login button and a
 * version text containing 1.0; MainActivity has four tabs whose fragments get a view once switched
 * to; back warns first and exits only on a second press within two seconds.
 */
package com.cyvilia.baikexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginScreenShowsItsFields() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(login.findViewById(R.id.et_username) instanceof EditText);
        assertTrue(login.findViewById(R.id.et_password) instanceof EditText);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertTrue(((TextView) login.findViewById(R.id.tv_version)).getText().toString().contains("1.0"));
    }

    @Test
    public void mainOpensWithFourTabsAndTheirPages() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Tags are listed in tab order, so tags[i] belongs to tab i.
        String[] tags = {"cloudmitems", "transurl", "querycoupon", "mymitems"};
        for (int i = 0; i < 4; i++) {
            assertNotNull(shadowOf(main.tabHost).getSpecByTag(tags[i]));
            main.switchToTab(i);
            // Idling runs the work the switch posted before the fragment's view is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, main.tabHost.getCurrentTab());
            assertNotNull(main.tabFragments[i].getView());
        }
    }

    @Test
    public void backWarnsOnceThenExitsWithinTwoSeconds() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onBackPressed();
        assertEquals(main.getString(R.string.tips_ensure_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms passes the two-second window, so the next press counts as a first press again;
        // resetting toasts makes the next assertion see a new warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.tips_ensure_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
