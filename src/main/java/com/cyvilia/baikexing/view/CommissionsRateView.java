/*
 * Builds a two-column table of label and value rows on each setData call, rates formatted from
 * ten-thousandths into percent text, ending with the commission actually used.
 */
package com.cyvilia.baikexing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvilia.baikexing.model.CampaignInfo;
import com.cyvilia.baikexing.model.Commission;
import com.cyvilia.baikexing.model.ItemInfo;

import java.util.List;

/**
 * 转链结果的佣金表：通用、鹊桥、各定向计划的比例，最后一行是本次使用的佣金。
 */
public final class CommissionsRateView extends TableLayout {

	public CommissionsRateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the label column stretches, which pushes the values to the right edge.
		setColumnStretchable(0, true);
	}

	public final void setData(ItemInfo item, List<CampaignInfo> campaigns, Commission commission) {
		// Clears old rows first so repeated calls replace the table instead of appending to it.
		removeAllViews();
		addRow("通用", formatRate(item.tkRate));
		addRow("鹊桥", formatRate(item.eventRate));
		// With null campaigns only the fixed rows are shown; item and commission must not be null.
		if (campaigns != null) {
			for (CampaignInfo campaign : campaigns) {
				addRow("定向 " + campaign.campaignName, formatRate(campaign.commissionRate));
			}
		}
		// The commission's own toString is shown unformatted.
		addRow("本次使用", commission.toString());
	}

	public final void reset() {
		removeAllViews();
	}

	private void addRow(CharSequence label, CharSequence value) {
		TableRow row = new TableRow(getContext());
		TextView labelView = new TextView(getContext());
		labelView.setText(label);
		row.addView(labelView);
		TextView valueView = new TextView(getContext());
		valueView.setText(value);
		valueView.setGravity(Gravity.END);
		row.addView(valueView);
		addView(row);
	}

	/**
	 * 比例以万分之一为单位：800 显示为 8.00%。
	 */
	static String formatRate(int rate) {
		// Dividing by 100 gives the percent value, e.g. 1234 gives "12.34%"; the default locale
		// decides the decimal separator.
		return String.format("%.2f%%", rate / 100.0f);
	}
}
