/*
 * Callback for the forced update started after login: when the check returns nothing or reports no
 * update, it toasts a prompt to log in again, and in every case it unregisters itself.
 */
package com.cyvilia.baikexing;

import android.widget.Toast;

import com.jx.update.JxUpdateAgent;
import com.jx.update.JxUpdateListener;
import com.jx.update.net.UpdateResponse;

final class LoginUpdateListener implements JxUpdateListener {
	final LoginResponseTask outer;
	
	LoginUpdateListener(LoginResponseTask activity) {
		outer = activity;
	}

    @Override
	public final void onUpdateReturned(int arg0, UpdateResponse response) {
		if(response == null || !response.hasUpdate) {
			Toast.makeText(outer.outer.activity.getApplicationContext(), "更新异常，请重新登录", Toast.LENGTH_SHORT).show();
		}
		// 解除监听器
		JxUpdateAgent.setUpdateListener(null);
	}
}
