/*
 * Receives the result of an update check started from SettingsFragment. It shows a toast when no
 * newer version exists, and then unregisters itself from JxUpdateAgent so that it handles one
 * check only.
 */
package com.cyvilia.baikexing.fragment;

import android.widget.Toast;

import com.jx.update.JxUpdateAgent;
import com.jx.update.JxUpdateListener;
import com.jx.update.net.UpdateResponse;

final class CheckUpdateListener implements JxUpdateListener {

	/* Definitions */

    final SettingsFragment fragment;

    CheckUpdateListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }
	
	@Override
	public void onUpdateReturned(int statusCode, UpdateResponse response) {
        if (!response.hasUpdate) {
            Toast.makeText(fragment.getContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
        }
        // 回调后清除监听器
		JxUpdateAgent.setUpdateListener(null);
	}

}
