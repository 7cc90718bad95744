/*
 * A checkable button whose checked state drives a popup list: checking shows the popup below it
 * and unchecking dismisses it. Every dismissal, including outside taps and the back key, comes
 * back through onDismiss to uncheck the button, so open and closed state stay in step. Item taps
 * record the new position, close the menu, then report old and new positions, while
 * setSelectedPosition changes the choice without callbacks.
 */
package com.cyvilia.baikexing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvilia.baikexing.adapter.StringListAdapter;

import java.util.List;

/**
 * 下拉菜单按钮：点击选中时在按钮下方弹出菜单列表，再次点击、点击外部或选择一项后收起。
 * 按钮文字不随选择改变，当前选中项在列表中记为选中；selectedPosition 为 -1 表示没有选中项。
 */
public final class PopMenuToggleButton extends CompoundButton implements
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		PopupWindow.OnDismissListener {
	/**
	 * Single-choice list shown inside the popup, which marks the selected row.
	 */
	private ListView menuList;
	private PopupWindow popupWindow;
	private PopMenuListener listener = null;
	/**
	 * Index into the current menu items, or -1 when nothing is selected.
	 */
	private int selectedPosition = -1;

	public PopMenuToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init must run first because applyDefaults uses menuList, and the checked-change listener
		// is attached last so the setChecked(false) in applyDefaults triggers no dismissal or
		// callback.
		init();
		applyDefaults();
		bindToggle();
	}

	/**
	 * 创建菜单列表和弹出窗口。
	 */
	public final void init() {
		menuList = new ListView(getContext());
		menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		menuList.setOnItemClickListener(this);
		// The focusable popup receives touches and the back key, which dismiss it.
		popupWindow = new PopupWindow(menuList, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 背景取主题的背景色，与列表文字颜色相配；有背景时点击外部才会收起
		TypedArray a = getContext().obtainStyledAttributes(
				new int[] { android.R.attr.colorBackground });
		// White is used when the theme defines no background color.
		popupWindow.setBackgroundDrawable(new ColorDrawable(a.getColor(0, Color.WHITE)));
		a.recycle();
		popupWindow.setOutsideTouchable(true);
		// Routes every dismissal, however it starts, to onDismiss.
		popupWindow.setOnDismissListener(this);
	}

	/**
	 * 未展开、无选中项。
	 */
	public final void applyDefaults() {
		selectedPosition = -1;
		menuList.clearChoices();
		setChecked(false);
	}

	/**
	 * 点击切换选中状态，选中即展开菜单。
	 */
	public final void bindToggle() {
		setClickable(true);
		setOnCheckedChangeListener(this);
	}

	public final void setPopMenuListener(PopMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * 换成新的菜单项，原来的选中项随之清除。
	 */
	public final void setMenuItems(List<String> items) {
		// A new adapter is created each time, and the previous selected position is dropped.
		StringListAdapter adapter = new StringListAdapter(getContext());
		adapter.setItems(items);
		menuList.setAdapter(adapter);
		selectedPosition = -1;
	}

	/**
	 * 只记录并在列表中选中，不通知监听器。
	 */
	public final void setSelectedPosition(int position) {
		selectedPosition = position;
		// position must be valid for the current items for the row to be marked.
		menuList.setItemChecked(position, true);
	}

	public final void closeMenu() {
		// CompoundButton notifies only on a real change, so this closes the popup and calls
		// onPopMenuClosed only when the menu was open.
		setChecked(false);
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			// 按钮太窄时（如列表行里的“更多”）菜单至少取屏幕宽度的三分之一
			popupWindow.setWidth(Math.max(getWidth(),
					getResources().getDisplayMetrics().widthPixels / 3));
			popupWindow.showAsDropDown(this);
			if (listener != null) {
				listener.onPopMenuOpened(this);
			}
		} else {
			// This dismissal calls onDismiss, whose setChecked(false) is then a no-op because the
			// button is already unchecked, so there is no loop.
			popupWindow.dismiss();
			if (listener != null) {
				listener.onPopMenuClosed(this);
			}
		}
	}

	@Override
	public final void onDismiss() {
		// 点击外部或返回键收起时，按钮也回到未选中
		setChecked(false);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The new position is stored before closeMenu, so onPopMenuClosed already sees it, and the
		// close is reported before the selection.
		final int oldPosition = selectedPosition;
		selectedPosition = position;
		closeMenu();
		if (listener != null) {
			listener.onPopMenuSelected(this, oldPosition, position);
		}
	}
}
