/*
 * Keeps a single saved login in the private "local_user_account" preferences and reads it back as
 * an Account. saveAccount writes the id, the password passed through Encoder.encode and the
 * auto-login flag. loadAccount rebuilds the Account, running the stored password back through
 * Encoder.decode. clearPassword blanks only the password, so the id and the flag stay. All three
 * methods share the same three keys, and each write is committed before it returns.
 */
package com.cyvilia.baikexing.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvilia.baikexing.utils.Encoder;

public final class AccountStore {
    public static boolean sEnabled = false;
    public static int sCount = 0;

    public static void saveAccount(Context context, Account account) {
        if (account != null) {
            SharedPreferences sp = context.getSharedPreferences("local_user_account", Context.MODE_PRIVATE);
            // An account with an empty id or password is never written, so an earlier saved login
            // stays in place.
            if (!TextUtils.isEmpty(account.userId) && !TextUtils.isEmpty(account.password) && sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putString("user_id", account.userId);
                    editor.putString("user_pw", Encoder.encode(account.password));
                    editor.putBoolean("auto_login", account.autoLogin);
                    editor.commit();
                }
            }
        }
    }

    public static Account loadAccount(Context context) {
        Account account = null;
        SharedPreferences sp = context.getSharedPreferences("local_user_account", Context.MODE_PRIVATE);
        if (sp != null) {
            String id = sp.getString("user_id", "");
            String pw = sp.getString("user_pw", "");
            boolean autologin = sp.getBoolean("auto_login", false);
            if (!TextUtils.isEmpty(id)) {
                // No stored id means null is returned; an empty password, as left by
                // clearPassword, comes back as "" without being decoded.
                account = !TextUtils.isEmpty(pw) ? new Account(id, Encoder.decode(pw), autologin) : new Account(id, "", autologin);
            }
        }
        return account;
    }

    public static void clearPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences("local_user_account", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("user_pw", "");
                editor.commit();
            }
        }
    }
}
