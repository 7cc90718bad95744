/*
 * Runs the sign-up form: the send-code button checks the mobile number, runs a VerifyCodeTask and
 * puts the button into a countdown state, and the register button checks number, code and password
 * before running a RegisterTask with the encoded password. codeSending and countdownSeconds hold
 * the button state, which updateSendButton renders; stopCountdown and enableSendCode end it. These
 * members are package-private, so other classes in this package can drive them. The login link
 * replaces this screen with LoginActivity.
 */
package com.cyvilia.baikexing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilia.baikexing.task.TaskListener;
import com.cyvilia.baikexing.api.RegisterTask;
import com.cyvilia.baikexing.api.VerifyCodeTask;
import com.cyvilia.baikexing.utils.AppUtils;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private TextView sendCodeButton;
	private EditText mobileInput;
	private EditText codeInput;
	private EditText passwordInput;
	private EditText repeatPasswordInput;
	
	boolean codeSending = false;
	/**
	 * Seconds shown on the send button while codeSending is true; reset to 60 on each send.
	 */
	int countdownSeconds = 60;
	
	private CountDownTimer countdownTimer = new CodeCountdownTimer(this);
	
	private TaskListener sendCodeListener = new SendCodeCallback(this);
    private TaskListener registerListener = new RegisterCallback(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		countdownTimer.start();
		
		mobileInput = (EditText) findViewById(R.id.activity_register_et_mobile);
		codeInput = (EditText) findViewById(R.id.activity_register_et_vertifycode);
		passwordInput = (EditText) findViewById(R.id.activity_register_et_password);
		repeatPasswordInput = (EditText) findViewById(R.id.activity_register_et_password_repeat);
		
		sendCodeButton = (TextView) findViewById(R.id.activity_register_tv_vertifycode_send);
		View registerButton = findViewById(R.id.activity_register_tv_register);
		View loginButton = findViewById(R.id.activity_register_tv_login);
		sendCodeButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	final void updateSendButton() {
		if (null != sendCodeButton) {
			// While a code is being sent, the button shows the remaining seconds on the disabled
			// background, e.g. 60 becomes the label "60s".
			if (codeSending) {
				sendCodeButton.setBackgroundResource(R.drawable.main_button_bg_disabled);
				sendCodeButton.setText(countdownSeconds + "s");
			} else {
				sendCodeButton.setBackgroundResource(R.drawable.main_button_bg_pressed);
				sendCodeButton.setText("获取验证码");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_register_tv_vertifycode_send:
			// Taps while a code send is in progress are ignored.
			if (!this.codeSending) {
				String mobile = null;
				Editable editable = mobileInput.getText();
				if (null != editable) {
					mobile = editable.toString();
				}

				if (isValidPhone(mobile)) {
					// 获取验证码
					VerifyCodeTask verifyCodeTask = new VerifyCodeTask();
					verifyCodeTask.setListener(this.sendCodeListener);
					verifyCodeTask.execute(mobile);
				} else {
					Toast.makeText(this, "请输入合法的手机号", Toast.LENGTH_SHORT).show();
					// An invalid number leaves the switch here, so the countdown state below is
					// not entered.
					break;
				}

				// The button enters its countdown state as soon as the task starts, without
				// waiting for the send result; enableSendCode restores it.
				this.countdownSeconds = 60;
				this.codeSending = true;

				this.updateSendButton();
			}
			break;

		case R.id.activity_register_tv_register:
			String mobile = mobileInput.getText().toString();
			boolean canRegister = true;
			// Number and code failures stop at the first error, but the password checks below
			// collect failures in canRegister, so one tap can queue several toasts.
			if (!isValidPhone(mobile)) {
				Toast.makeText(this, "请输入合法的手机号", Toast.LENGTH_SHORT).show();
				break;
			}

			String checkCode = codeInput.getText().toString();
			if (TextUtils.isEmpty(checkCode)) {
				Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}

			String password = passwordInput.getText().toString();

			if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();

				canRegister = false;
			}

			// For example, "abc12" has five characters and fails here, though it passes the
			// letter-and-digit check.
			if (password.length() < 6 || password.length() > 14) {
				Toast.makeText(this, "密码长度必须在6~14位之间", Toast.LENGTH_SHORT).show();
				canRegister = false;
			}

			boolean containDigit = false;
			boolean containLetter = false;

			// Letters count only as lower- or upper-case characters; anything else, such as an
			// underscore, sets neither flag.
			for (int i = 0; i < password.length(); i++) {
				// 获得字符串中每一个字符
				char ch = password.charAt(i);
				// 判断是否为数字
				if (Character.isDigit(ch)) {
					containDigit = true;
				}
				// 判断是否为小写字母
				else if (Character.isLowerCase(ch)) {
					containLetter = true;
				}
				// 判断是否为大写字母
				else if (Character.isUpperCase(ch)) {
					containLetter = true;
				}
			}
			// The regex also allows only ASCII letters and digits, so "abc123!" fails even with
			// both flags set; an empty password fails too, since + needs at least one character.
			boolean isLegal = containDigit && containLetter && password.matches("^[a-zA-Z0-9]+$");
			if (!isLegal) {
				Toast.makeText(this, "密码必须包含字母和数字", Toast.LENGTH_SHORT).show();
				canRegister = false;
			}

			if (canRegister) {
				// The repeat-password checks run only when every password rule passed.
				String repeat_password = repeatPasswordInput.getText().toString();
				if (TextUtils.isEmpty(repeat_password)) {
					Toast.makeText(this, "验证密码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if (!password.equals(repeat_password)) {
					Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
					break;
				}

                String encodedPassword = AppUtils.encodePassword(password);
				RegisterTask registerTask = new RegisterTask();
                registerTask.setListener(this.registerListener);
                // Arguments go in the order mobile, encoded password, verification code; the
                // outcome goes to registerListener.
                registerTask.execute(mobile, encodedPassword, checkCode);
			}
			break;
		case R.id.activity_register_tv_login:
			Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	// 倒计时结束
	final void stopCountdown() {
		// Only the flag is cleared; the button keeps its countdown look until updateSendButton
		// runs, as it does in enableSendCode.
		codeSending = false;
	}

	// 发送失败, 立即恢复发送按钮
	final void enableSendCode() {
		stopCountdown();
		updateSendButton();
	}

	private static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        // Accepts exactly eleven digits starting with 1, i.e. "1" followed by ten digits; a number
        // starting with 0, or only ten digits long, is rejected.
        return phone.matches("[1]\\d{10}");
    }
	
}
