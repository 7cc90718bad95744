/*
 * Shows the login form, fills in the user name from the stored account and, when that account has
 * auto-login on with both user ID and password stored, starts logging in at once without a tap.
 * Both the automatic path and the login button end in startLogin, which shows a loading dialog and
 * runs a LoginTask whose outcome goes to loginListener. The register link opens RegisterActivity,
 * and the activation-code checkbox decides whether the typed code is sent.
 */
package com.cyvilia.baikexing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilia.baikexing.account.Account;
import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.task.TaskListener;
import com.cyvilia.baikexing.api.LoginTask;
import com.cyvilia.baikexing.utils.AppUtils;

/**
 * 登录
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	EditText usernameInput;
	EditText passwordInput;
	private TextView loginButton;
	CheckBox autoLoginBox;
	private CheckBox activationCodeBox;
	EditText activationCodeInput;

	private Account savedLogin;
	/**
	 * True only when the login was started from the stored account in onCreate, which resets it to
	 * false before checking. Package-private, like the input fields, so other classes in this
	 * package can read it.
	 */
	boolean autoLoggingIn = false;

	private TaskListener loginListener = new LoginResultCallback(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 读取之前登录的用户信息
		savedLogin = AccountStore.loadAccount(this.getApplicationContext());

		usernameInput = (EditText) findViewById(R.id.et_username);
		passwordInput = (EditText) findViewById(R.id.et_password);
		activationCodeInput = (EditText) findViewById(R.id.et_activition_code);
		loginButton = (TextView) findViewById(R.id.btn_login);
		autoLoginBox = (CheckBox) findViewById(R.id.chb_auto_login);
		activationCodeBox = (CheckBox) findViewById(R.id.chb_activition_code);

		TextView versionText = (TextView) findViewById(R.id.tv_version);
		View registerLink = findViewById(R.id.tv_goto_register);

		final Resources res = getResources();
		versionText.setText(res.getString(R.string.version_str, AppUtils.getVersionName(getApplicationContext())));
		
		registerLink.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		activationCodeBox.setOnCheckedChangeListener(new LoginCheckChangeListener(this));

		autoLoggingIn = false;
		if (null != savedLogin) {
			// 自动填充用户名
			usernameInput.setText(savedLogin.userId);
			autoLoginBox.setChecked(savedLogin.autoLogin);
			// All three conditions are needed: a stored account with autoLogin true but an empty
			// password only fills the user name and ticks the box, leaving the user to log in by
			// hand.
			if (savedLogin.autoLogin && !TextUtils.isEmpty(savedLogin.userId) && !TextUtils.isEmpty(savedLogin.password)) {
				// 启动登录
				autoLoggingIn = true;
				// The field shows a mask, not the stored password; the value passed to startLogin
				// comes from savedLogin, and no activation code is sent.
				passwordInput.setText("******");
				startLogin(savedLogin.userId, AppUtils.encodePassword(savedLogin.password), "");
			}
		} else {
			usernameInput.requestFocus();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_goto_register:
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			this.startActivity(intent);
		    break;
		case R.id.btn_login:
			String username = "";
			String password = "";

			// getText may return null, so both values default to empty strings, which then fail
			// the isEmpty checks below.
			Editable inputText = usernameInput.getText();
			if (null != inputText) {
				username = inputText.toString();
			}

			inputText = passwordInput.getText();
			if (null != inputText) {
				password = inputText.toString();
			}

			// The user name is checked first; with both fields empty only the phone-number prompt
			// appears and focus moves to that field.
			if (TextUtils.isEmpty(username)) {
				Toast.makeText(getApplicationContext(), R.string.tips_plz_input_phonenumber, Toast.LENGTH_SHORT).show();
				usernameInput.requestFocus();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(getApplicationContext(), R.string.tips_plz_input_password, Toast.LENGTH_SHORT).show();
				passwordInput.requestFocus();
			} else {
				String encodedPassword = AppUtils.encodePassword(password);
				String activationCode = "";
				inputText = activationCodeInput.getText();
				// Text in the activation-code field is ignored unless the checkbox is ticked; with
				// the box ticked and the field empty, an empty string is sent.
				if (activationCodeBox.isChecked() && null != inputText) {
					activationCode = inputText.toString();
				}
				startLogin(username, encodedPassword, activationCode);
			}
			break;
		}
	}

	// 自动登录失败时清除保存的密码
	final void removeSavedAccount() {
		AccountStore.clearPassword(getApplicationContext());
	}

	/**
	 * 启动登录验证
	 * 
	 * @param userid
	 *            用户ID
	 * @param password
	 *            加密的密码
	 * @param activationCode
	 *            激活码
	 */
	private void startLogin(String userid, String password, String activationCode) {
		com.cyvilia.baikexing.utils.LoadingDialogHelper.showLoading(this, "登录中...");
		
		// A fresh LoginTask is made for every attempt and reports through the shared
		// loginListener.
		LoginTask login = new LoginTask();
        login.setListener(this.loginListener);
        login.execute(userid, password, activationCode);
	}
}
