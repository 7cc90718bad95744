/*
 * Robolectric tests for registration, login and the end of a session, run against an
 * AppServerStub. Screens are driven by typing into their fields and clicking views. Results are
 * read from the latest toast, the server's recorded state, the saved account and the next started
 * activity. Replies arrive from other threads, so waitFor alternately advances the main looper and
 * sleeps until a condition holds.
 */
package com.cyvilia.baikexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilia.baikexing.account.Account;
import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.stubs.AppServerStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AppServerStub server;

    @Before
    public void setUp() {
        server = AppServerStub.start();
        AccountStore.sEnabled = false;
        // The toast record is static; it is cleared so that one test's toasts cannot satisfy the
        // next test's checks.
        ShadowToast.reset();
    }

    /**
     * Up to 600 rounds, each running 10 ms of main-looper time and sleeping 10 ms of real time, so
     * a condition gets at least six seconds before the assertion fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that became true on the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Only the most recent toast counts, so an older toast with the same text does not end a wait.
     */
    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * A fresh RegisterActivity every time, with the four fields filled in screen order: phone,
     * code, password, repeated password.
     */
    private RegisterActivity fillRegister(String phone, String code, String password, String repeat) {
        RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
        type(reg, R.id.activity_register_et_mobile, phone);
        type(reg, R.id.activity_register_et_vertifycode, code);
        type(reg, R.id.activity_register_et_password, password);
        type(reg, R.id.activity_register_et_password_repeat, repeat);
        return reg;
    }

    @Test
    public void registerWithTheSentCode() throws Exception {
        RegisterActivity reg = fillRegister("13900000001", "", "abc123", "abc123");
        TextView send = reg.findViewById(R.id.activity_register_tv_vertifycode_send);
        send.performClick();
        assertEquals("60s", send.getText().toString());
        waitFor(() -> toasted("验证码已发送,请耐心等待"));
        // The code comes from the server's record of what it sent to this number, so the test does
        // not depend on how codes are made.
        type(reg, R.id.activity_register_et_vertifycode, server.codeFor("13900000001"));
        reg.findViewById(R.id.activity_register_tv_register).performClick();
        waitFor(() -> toasted("注册成功"));
        assertTrue(reg.isFinishing());
        assertTrue(server.hasAccount("13900000001"));
    }

    /**
     * Idling 30 s leaves the label still counting in seconds; a further 32 s, 62 s in total,
     * brings back the default label. The number is then registered, so a second send is refused
     * and the label must come back at once instead of counting down.
     */
    @Test
    public void sendCodeCountsDownAndAFailedSendComesBackAtOnce() throws Exception {
        RegisterActivity reg = fillRegister("13900000002", "", "", "");
        TextView send = reg.findViewById(R.id.activity_register_tv_vertifycode_send);
        send.performClick();
        waitFor(() -> server.codeFor("13900000002") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(send.getText().toString().endsWith("s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals("获取验证码", send.getText().toString());

        // 已注册的号码: 服务器拒绝, 按钮立即恢复并显示服务器的消息
        type(reg, R.id.activity_register_et_vertifycode, server.codeFor("13900000002"));
        type(reg, R.id.activity_register_et_password, "abc123");
        type(reg, R.id.activity_register_et_password_repeat, "abc123");
        reg.findViewById(R.id.activity_register_tv_register).performClick();
        // Waiting for the account on the server makes sure the refusal comes from the number
        // already being registered.
        waitFor(() -> server.hasAccount("13900000002"));
        send.performClick();
        waitFor(() -> toasted("该手机号已注册"));
        assertEquals("获取验证码", send.getText().toString());
    }

    @Test
    public void registerRulesEachHaveTheirToast() throws Exception {
        // Each row is phone, code, password, repeat and expected toast, and fails exactly one rule
        // after passing the earlier ones, so the rows also fix the order of the checks. 1390000000
        // has ten digits, one short. abcdefg passes the length rule but has no digit, and abc 123
        // shows that a space also breaks the letters-and-digits rule.
        String[][] cases = {
            {"1390000000", "1", "abc123", "abc123", "请输入合法的手机号"},
            {"13900000003", "", "abc123", "abc123", "验证码不能为空"},
            {"13900000003", "1", "ab12", "ab12", "密码长度必须在6~14位之间"},
            {"13900000003", "1", "abcdefg", "abcdefg", "密码必须包含字母和数字"},
            {"13900000003", "1", "abc 123", "abc 123", "密码必须包含字母和数字"},
            {"13900000003", "1", "abc123", "", "验证密码不能为空"},
            {"13900000003", "1", "abc123", "abc124", "密码不一致"},
        };
        for (String[] c : cases) {
            RegisterActivity reg = fillRegister(c[0], c[1], c[2], c[3]);
            reg.findViewById(R.id.activity_register_tv_register).performClick();
            // These checks are local: the toast is read right after the click, with no waiting.
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // 手机号不合法: 不发送验证码, 按钮不进入倒计时
        RegisterActivity bad = fillRegister("1390000000", "", "", "");
        TextView send = bad.findViewById(R.id.activity_register_tv_vertifycode_send);
        send.performClick();
        assertEquals("请输入合法的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(send.getText().toString().endsWith("s"));
        // 验证码不对: 显示服务器的消息
        RegisterActivity reg = fillRegister("13900000003", "000000x", "abc123", "abc123");
        reg.findViewById(R.id.activity_register_tv_register).performClick();
        waitFor(() -> toasted("验证码错误"));
        assertFalse(reg.isFinishing());
        reg.findViewById(R.id.activity_register_tv_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An empty username is reported first, then an empty password. With both filled, the server
     * refuses the licence and the password field is cleared. Because the activation checkbox was
     * off, the request carried an empty activeCode even though a code had been typed. Ticking the
     * box makes the typed code go out.
     */
    @Test
    public void loginIsRefusedByTheLicenceCheck() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.tips_plz_input_phonenumber), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_username, "13900000009");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.tips_plz_input_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_password, "abc123");
        type(login, R.id.et_activition_code, "CODE-1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> toasted("激活码无效或已过期"));
        assertEquals("", login.passwordInput.getText().toString());
        assertEquals("", server.lastLogin.getString("activeCode"));

        ((android.widget.CheckBox) login.findViewById(R.id.chb_activition_code)).setChecked(true);
        type(login, R.id.et_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "CODE-1".equals(server.lastLogin.optString("activeCode")));
        // The password reaches the server in the form asserted here, not as typed.
        assertEquals("e9a5b934db6905019371cfe0d9a9ede8", server.lastLogin.getString("password"));
    }

    /**
     * A saved account with auto-login set makes LoginActivity sign in on its own when created.
     * After the refusal, the account stays saved with its user id but an empty password, and the
     * username field is prefilled.
     */
    @Test
    public void refusedAutoLoginRemovesTheSavedPassword() throws Exception {
        AccountStore.saveAccount(RuntimeEnvironment.getApplication(), new Account("13900000010", "abc123", true));
        // Cleared so the wait below can only pass on a login sent by this new activity.
        server.lastLogin = null;
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        waitFor(() -> server.lastLogin != null && toasted("激活码无效或已过期"));
        assertEquals("13900000010", server.lastLogin.getString("loginName"));
        Account saved = AccountStore.loadAccount(RuntimeEnvironment.getApplication());
        assertEquals("13900000010", saved.userId);
        assertEquals("", saved.password);
        assertEquals("13900000010", login.usernameInput.getText().toString());
    }

    /**
     * The success reply is fed to LoginResultCallback directly, because the server's login always
     * refuses. Settings are switched to another user beforehand. Seeing T-11 afterwards therefore
     * shows that the reply loads the settings saved for 13900000011. The reply's days value, 30,
     * ends up in AccountStore.sCount.
     */
    @Test
    public void successReplySavesTheAccountAndOpensMain() throws Exception {
        UserSettings settings = UserSettings.getInstance();
        settings.load("13900000011");
        settings.setTemplate("T-11");
        settings.save();
        settings.load("13900000012");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_username, "13900000011");
        type(login, R.id.et_password, "abc123");
        login.autoLoginBox.setChecked(true);
        new LoginResultCallback(login).onResult(new JSONObject()
                .put("retCode", 0).put("loginName", "13900000011").put("versionCode", 0).put("days", 30));
        Account saved = AccountStore.loadAccount(RuntimeEnvironment.getApplication());
        assertEquals("abc123", saved.password);
        assertTrue(saved.autoLogin);
        assertEquals(30, AccountStore.sCount);
        assertEquals("T-11", settings.getTemplate());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * SettingsActivity is left stopped in the background, then MainActivity opens with a session
     * id the server rejects. Main finishes and toasts, PAGE_SIZE drops to 0, the session id is
     * cleared and LoginActivity is started. The stopped settings screen finishes as soon as it
     * returns to the front.
     */
    @Test
    public void sessionEndedByTheServerClosesEveryScreen() throws Exception {
        BehindLogin.begin("13900000030");
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
        com.cyvilia.baikexing.net.Session.setSessionId("ended-by-server");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(main::isFinishing);
        assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
        assertEquals(0, com.cyvilia.baikexing.account.Constants.PAGE_SIZE);
        assertEquals("", com.cyvilia.baikexing.net.Session.getSessionId());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        settings.restart().resume();
        assertTrue(settings.get().isFinishing());
    }
}
