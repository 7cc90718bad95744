/*
 * Builds a fixed two-row table in the constructor, titles above and empty rate cells below;
 * setRates later fills the three cells through CommissionsRateView.formatRate.
 */
package com.cyvilia.baikexing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * 两行三列的佣金概要：表头“通用 / 鹊桥 / 定向最高”，下一行是对应比例。
 */
public final class CommissionsRateBriefView extends TableLayout {
	/**
	 * Indexes 0, 1 and 2 follow the order of the titles and of the setRates arguments.
	 */
	private final TextView[] rateViews = new TextView[3];

	public CommissionsRateBriefView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretching every column shares the full width among the three cells.
		setStretchAllColumns(true);
		final String[] titles = { "通用", "鹊桥", "定向最高" };
		TableRow titleRow = new TableRow(context);
		TableRow rateRow = new TableRow(context);
		for (int i = 0; i < titles.length; i++) {
			TextView titleView = new TextView(context);
			titleView.setText(titles[i]);
			titleView.setGravity(Gravity.CENTER);
			titleRow.addView(titleView);
			// Rate cells stay empty until setRates is called.
			rateViews[i] = new TextView(context);
			rateViews[i].setGravity(Gravity.CENTER);
			rateRow.addView(rateViews[i]);
		}
		addView(titleRow);
		addView(rateRow);
	}

	/**
	 * Rates are in ten-thousandths, e.g. 1550 is shown as 15.50%.
	 */
	public final void setRates(int tkRate, int eventRate, int maxCrate) {
		rateViews[0].setText(CommissionsRateView.formatRate(tkRate));
		rateViews[1].setText(CommissionsRateView.formatRate(eventRate));
		rateViews[2].setText(CommissionsRateView.formatRate(maxCrate));
	}
}
