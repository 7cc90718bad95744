/*
 * Shows the login screen's activation-code input and moves focus to it when the checkbox becomes
 * checked, and hides it with GONE, so it takes no layout space, when unchecked.
 */
package com.cyvilia.baikexing;

import android.view.View;
import android.widget.CompoundButton;

final class LoginCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final LoginActivity activity;
	
	LoginCheckChangeListener(LoginActivity loginActivity) {
		activity = loginActivity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean newValue) {
		if(newValue) {
			activity.activationCodeInput.setVisibility(View.VISIBLE);
			activity.activationCodeInput.requestFocus();
		} else {
			activity.activationCodeInput.setVisibility(View.GONE);
		}
	}
}
