/*
 * Handles the logout task's JSON result for SettingsFragment. On success it clears the stored
 * account and finishes the hosting activity; a null result leaves everything unchanged.
 */
package com.cyvilia.baikexing.fragment;

import org.json.JSONObject;

import com.cyvilia.baikexing.task.TaskListener;
import com.cyvilia.baikexing.utils.AccountUtils;

final class LogoutCallback implements TaskListener {

    final SettingsFragment fragment;

    LogoutCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(JSONObject result) {
        // optInt returns 0 for a missing key, so a result without retCode is treated the same as
        // retCode 0.
        if (result != null && result.optInt("retCode") == 0) {
            AccountUtils.clearAccount(fragment.getContext());
            fragment.getActivity().finish();
        }
    }
}
