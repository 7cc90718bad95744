/*
 * A horizontal row of an input field and clear and search buttons, all built in code. Both button
 * clicks and the keyboard search action go through onClick, which forwards to the listener; the
 * view never clears or searches on its own.
 */
package com.cyvilia.baikexing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 搜索框：输入框、清除按钮和搜索按钮，动作都交给 SearchBoxListener 处理。
 */
public final class SearchBoxView extends LinearLayout implements View.OnClickListener,
		TextView.OnEditorActionListener {
	private final EditText inputText;
	private final Button clearButton;
	private final Button searchButton;
	private SearchBoxListener listener = null;

	public SearchBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		inputText = new EditText(context);
		inputText.setHint("输入商品关键字");
		inputText.setSingleLine(true);
		// The keyboard shows a search action, which onEditorAction turns into a search click.
		inputText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		inputText.setOnEditorActionListener(this);
		// Zero width with weight 1 lets the field take all space the two buttons leave.
		addView(inputText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		clearButton = new Button(context, null, android.R.attr.buttonStyleSmall);
		clearButton.setText("清除");
		clearButton.setOnClickListener(this);
		addView(clearButton);

		searchButton = new Button(context, null, android.R.attr.buttonStyleSmall);
		searchButton.setText("搜索");
		searchButton.setOnClickListener(this);
		addView(searchButton);
	}

	public final void setSearchBoxListener(SearchBoxListener listener) {
		this.listener = listener;
	}

	public final void clearText() {
		// The clear button does not call this; the field is emptied only when this method is
		// called.
		inputText.setText("");
	}

	@Override
	public final void onClick(View v) {
		// With no listener both buttons and the keyboard search action do nothing.
		if (listener == null) {
			return;
		}
		if (v == clearButton) {
			listener.clearSearchText();
		} else {
			// The trimmed text may be empty; no check is made here.
			listener.onSearchSubmit(inputText.getText().toString().trim());
		}
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			onClick(searchButton);
			// Returning true consumes the action; other actions return false and get the default
			// handling.
			return true;
		}
		return false;
	}
}
