/*
 * Ends the session and sends the user back to the login screen, optionally first dropping the
 * saved password so the next login is not automatic.
 */
package com.cyvilia.baikexing.utils;

import android.content.Context;
import android.content.Intent;

import com.cyvilia.baikexing.LoginActivity;

import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.net.Session;

public final class AccountUtils {

    private AccountUtils() {
    }

    /**
     * 会话结束: 丢掉会话 id, 并置 AccountStore.sEnabled, 之后每个打开的界面在 onResume 时自行关闭;
     * 重新登录成功后才清除这个标志; 然后回到登录界面.
     */
    public static void logout(Context context) {
        // Only the session id is cleared here; the cookies in Session and the values in Constants
        // are left as they are.
        Session.setSessionId("");
        AccountStore.sEnabled = true;
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the
        // task's existing activities so LoginActivity is alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 用户主动退出后: 清掉保存的密码 (不再自动登录, 账号仍会填入登录框), 再结束会话.
     */
    public static void clearAccount(Context context) {
        AccountStore.clearPassword(context);
        logout(context);
    }
}
