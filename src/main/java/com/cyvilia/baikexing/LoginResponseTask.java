/*
 * Handles a login reply on the UI thread after LoginResultCallback posts it there. A retCode of 0
 * records the days value in AccountStore and saves the typed credentials for a manual login. It
 * then opens MainActivity, or forces an update when the server reports a different version code;
 * LoginUpdateListener reports the update outcome. Any other code clears the password, drops a
 * saved account whose auto-login failed, and toasts the server message or a default failure text.
 */
package com.cyvilia.baikexing;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvilia.baikexing.account.Account;
import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.utils.LoadingDialogHelper;
import com.jx.update.JxUpdateAgent;

import org.json.JSONObject;

final class LoginResponseTask implements Runnable {
	final LoginResultCallback outer;
	final JSONObject response;
	
	LoginResponseTask(LoginResultCallback callback, JSONObject json) {
		outer = callback;
		response = json;
	}

    /**
     * 处理登录结果
     */
	@Override
    public final void run() {
        // A null reply is ignored entirely, and the dismiss below runs only for a non-null reply.
        if (response != null) {
            // A missing retCode defaults to -1, which takes the failure branch.
            int code = response.optInt("retCode", -1);
            LoadingDialogHelper.dismiss();

            if (code == 0) {
            	AccountStore.sEnabled = false;
            	// An absent days value is stored as 0.
            	AccountStore.sCount = response.optInt("days");

                // Auto-login already used stored credentials, so only a manual login writes the
                // typed username, password and the auto-login checkbox state.
                if(!outer.activity.autoLoggingIn) {
                    boolean saved = outer.activity.autoLoginBox.isChecked();
                    String username = outer.activity.usernameInput.getText().toString();
                    String password = outer.activity.passwordInput.getText().toString();


                    Account account = new Account(username, password, saved);

                    AccountStore.saveAccount(outer.activity.getApplicationContext(), account);
                }

                // Stays -1 if the package lookup throws, so any nonzero server versionCode then
                // forces the update.
                int versionCode = -1;
                try {
                    String packageName = outer.activity.getPackageName();
                    versionCode = outer.activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                } catch (Exception e) {
                }

                int latestVersionCode = response.optInt("versionCode");
                // A versionCode of 0 or absent skips the check; for example, server 12 with
                // installed 12 proceeds, while server 13 with installed 12 forces the update.
                if (latestVersionCode == 0 || latestVersionCode == versionCode) {
                    UserSettings.getInstance().load(response.optString("loginName", ""));

                    Intent intent = new Intent(outer.activity, MainActivity.class);
                    outer.activity.startActivity(intent);
                    outer.activity.finish();
                } else {
                    // 版本不一致时强制更新
                    JxUpdateAgent.setUpdateOnlyWifi(false);
                    JxUpdateAgent.setUpdateListener(new LoginUpdateListener(this));
                    JxUpdateAgent.forceUpdate(outer.activity.getApplicationContext());
                }
            } else {
                outer.activity.passwordInput.setText("");
                String msg = "";
                // Clearing autoLoggingIn makes the next successful login save the typed
                // credentials again.
                if(outer.activity.autoLoggingIn) {
                    outer.activity.removeSavedAccount();
                    outer.activity.autoLoggingIn = false;
                }
                // An absent msg yields empty text, which selects the string-resource fallback
                // below.
                msg = response.optString("msg", "");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(outer.activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(outer.activity.getApplicationContext(), R.string.tips_login_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
	}
}
