/*
 * Puts a test straight into a logged-in state without the login screen. It resets Constants to the
 * values a login reply would set and takes a session for the name from the server. It also clears
 * cookies, two queued tasks and the previous user's settings. The server is returned so the caller
 * can seed it.
 */
package com.cyvilia.baikexing;

import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.TaskManager;
import com.cyvilia.baikexing.stubs.AppServerStub;

/**
 * Begins a test behind the login: a session granted by the stand-in's own call, and the values a
 * login reply would have set (the stand-in's login always refuses).
 */
public final class BehindLogin {

    public static AppServerStub begin(String loginName) {
        AppServerStub server = AppServerStub.start();
        // Runs before the assignments below, so the reset cannot undo them.
        Constants.reset();
        Constants.PAGE_SIZE = 20;
        Constants.ITEM_URL_PREFIX = "https://item.taobao.com/item.htm?id=";
        Constants.DEFAULT_TEMPLATE = "{title} 券后{qhprice}元 {short_url} {tkpwd}";
        Session.setSessionId(server.grantSession(loginName));
        AccountStore.sEnabled = false;
        // alimama cookies and tasks an earlier test left behind
        Session.setCookies(null);
        TaskManager.getInstance().removeTask(86);
        TaskManager.getInstance().removeTask(100);
        UserSettings.getInstance().load(loginName);
        return server;
    }
}
