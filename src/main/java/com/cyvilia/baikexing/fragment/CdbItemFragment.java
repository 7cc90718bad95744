/*
 * Shows a pull-to-refresh product list fed by two loaders, with sort and category pop menus and a
 * keyword search. Each query change clears loadingMore, shows the spinner, merges new values into
 * the current loader and reloads it. The loader answers through onSynced, which hides the spinner
 * and then replaces or appends adapter items. The helper listener and runnable classes read and
 * write this fragment's package fields, such as currentTab, lastAccessTime, loadingMore and
 * activeMenu.
 */
package com.cyvilia.baikexing.fragment;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.adapter.BaseMerchandiseAdapter;
import com.cyvilia.baikexing.itemlist.CategoryItemLoader;
import com.cyvilia.baikexing.itemlist.HomeItemLoader;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.sync.SyncCallback;
import com.cyvilia.baikexing.sync.SyncRecord;
import com.cyvilia.baikexing.view.PopMenuListener;
import com.cyvilia.baikexing.view.PopMenuToggleButton;
import com.cyvilia.baikexing.view.RefreshDirection;
import com.cyvilia.baikexing.view.RefreshListener;
import com.cyvilia.baikexing.view.SearchBoxListener;
import com.cyvilia.baikexing.view.SearchBoxView;
import com.cyvilia.baikexing.view.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public final class CdbItemFragment extends BaseFragment implements
		SyncCallback, SearchBoxListener {
	/**
	 * Handles swipe gestures and shares lastAccessTime with the init runnable, so both keep the
	 * same 6-second gap between accepted loads.
	 */
	protected RefreshListener refreshListener = new CdbRefreshListener(this);
	SwipyRefreshLayout refreshLayout = null;
	
	private ListView listView = null;
	private SearchBoxView searchBox = null;
	private View settingsButton = null;
	/**
	 * Found and hidden in onCreateView; no listener or items are set on it in this fragment.
	 */
	private PopMenuToggleButton popMenuBtn1;
	/**
	 * Sort menu; package-visible so the pop menu listener can tell which button fired by identity.
	 */
	PopMenuToggleButton popMenuBtn2;
	
	/**
	 * Category menu, also compared by identity in the pop menu listener.
	 */
	PopMenuToggleButton popMenuBtn3;

	private View backButton;

	private BaseMerchandiseAdapter adapter = null;
	/**
	 * Time in ms of the last accepted load; starting at 0 lets the first check pass at once.
	 */
	long lastAccessTime = 0;
	/**
	 * True while a next-page load is pending, so onSynced appends instead of replacing. Every
	 * fresh query sets it back to false before reloading.
	 */
	boolean loadingMore = false;

	private PopMenuListener popMenuListener = new CdbPopMenuListener(this);
	/**
	 * The pop menu currently open, or null; kept so that opening another menu can close it first.
	 */
	PopMenuToggleButton activeMenu = null;

	/**
	 * Index 0 holds a CategoryItemLoader and index 1 a HomeItemLoader, both filled in
	 * onCreateView; currentTab picks which one queries use.
	 */
	SyncRecord[] dataSources = new SyncRecord[2];

	/**
	 * -1 until onCreateView sets 0; an out-of-range value makes the init runnable and the refresh
	 * listener do nothing, while filter and sort reset it to 0.
	 */
	int currentTab = -1;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pageName = "CDB_fragment";
		View contentView = inflater.inflate(
				R.layout.fragment_cloud_itemdb, container, false);
		refreshLayout = (SwipyRefreshLayout) contentView
				.findViewById(R.id.swip_container);
		listView = (ListView) contentView.findViewById(R.id.lv_items);

		searchBox = (SearchBoxView) contentView.findViewById(R.id.search_box);
		settingsButton = contentView.findViewById(R.id.btn_setting);

		popMenuBtn1 = (PopMenuToggleButton) contentView
				.findViewById(R.id.pop_menu_btn_1);
		popMenuBtn2 = (PopMenuToggleButton) contentView
				.findViewById(R.id.pop_menu_btn_2);
		popMenuBtn3 = (PopMenuToggleButton) contentView
				.findViewById(R.id.pop_menu_btn_3);
		backButton = contentView.findViewById(R.id.btn_back);

		// The back button appears only in search mode, and the first pop menu stays hidden,
		// leaving the sort and category menus.
		backButton.setVisibility(View.GONE);
		popMenuBtn1.setVisibility(View.GONE);

		TextView validDayView = (TextView) contentView
				.findViewById(R.id.tv_valid_days);
		// The valid-days label is optional in this layout, so a missing view is skipped.
		if (validDayView != null) {
			validDayView.setText(String.format("可用\n%d天", AccountStore.sCount));
		}

		backButton.setOnClickListener(new CdbBackClickListener(this));
		this.popMenuBtn2.setPopMenuListener(popMenuListener);
		this.popMenuBtn3.setPopMenuListener(popMenuListener);
		this.searchBox.setSearchBoxListener(this);

		adapter = new BaseMerchandiseAdapter(getActivity(), listView);
		Resources resources = getResources();
		// A transparent divider with a set height spaces the rows without drawing a visible line.
		Drawable emptyDivider = resources.getDrawable(android.R.color.transparent);
		listView.setDivider(emptyDivider);
		listView.setDividerHeight((int) resources.getDimension(R.dimen.item_list_divider_height));
		listView.setAdapter(adapter);

		// Both loaders report to onSynced, so replies from either one land in the same adapter.
		dataSources[0] = new CategoryItemLoader();
		dataSources[0].setCallback(this);
		dataSources[1] = new HomeItemLoader();
		dataSources[1].setCallback(this);
		currentTab = 0;

		// init pop menu data
		List<String> popMenuDataSource = new ArrayList<String>(4);
		// A label's position is the order value given to sortByOrder; for example, the third label
		// gives order 2.
		popMenuDataSource.add("最新发布");
		popMenuDataSource.add("优惠最多");
		popMenuDataSource.add("销量最高");
		popMenuDataSource.add("佣金比例最高");
		popMenuDataSource.add("佣金最高");
		this.popMenuBtn2.setMenuItems(popMenuDataSource);
		this.popMenuBtn2
				.setSelectedPosition(0);
		// Positions 0 to 14 become the category value given to filterByCategory; position 0 is the
		// all entry.
		List<String> tabDataList = new ArrayList<String>(15);
		tabDataList.add("全部");
		tabDataList.add("女装");
		tabDataList.add("男装");
		tabDataList.add("内衣");
		tabDataList.add("美妆");
		tabDataList.add("配饰");
		tabDataList.add("鞋品");
		tabDataList.add("箱包");
		tabDataList.add("儿童");
		tabDataList.add("母婴");
		tabDataList.add("居家");
		tabDataList.add("美食");
		tabDataList.add("数码");
		tabDataList.add("家电");
		tabDataList.add("其他");
		this.popMenuBtn3.setMenuItems(tabDataList);
		popMenuBtn3.setSelectedPosition(0);

		settingsButton.setOnClickListener(new CdbSettingsClickListener(this));

		refreshLayout.setDirection(RefreshDirection.BOTH);
		refreshLayout.setOnRefreshListener(refreshListener);

		// Runs the first load later on the UI thread rather than inside onCreateView.
		refreshLayout.post(new CdbInitRunnable(this));
		return contentView;
	}

	@Override
	public final void onDestroyView() {
		// Stops the adapter's loading before the base class tears down the view.
		adapter.stopLoading();
		super.onDestroyView();
	}

	/**
	 * Only tab 0 supports search, so other tabs return without touching the UI. It merges
	 * searchMode 0, restores the sort and category menus and reloads a fresh first page.
	 */
	protected final void resetSearch() {
		if (currentTab != 0)
			return;
		ContentValues updateValues = new ContentValues();
		updateValues.put("searchMode", 0);

		backButton.setVisibility(View.GONE);
		popMenuBtn2.setVisibility(View.VISIBLE);
		popMenuBtn3.setVisibility(View.VISIBLE);

		this.loadingMore = false;
		refreshLayout.setRefreshing(true);
		dataSources[currentTab].mergeValues(updateValues);
		dataSources[currentTab].reload();
	}

	/**
	 * Reloads only when the category actually changes, and a missing stored value counts as a
	 * change. Example: with 3 stored, category 3 does nothing, while category 5 merges 5 and
	 * reloads. Unlike a pull refresh, this does not check or update lastAccessTime.
	 */
	protected final void filterByCategory(int category) {
		if (currentTab < 0 || currentTab > 1)
			currentTab = 0;
		
		SyncRecord dataSource = dataSources[currentTab];
		ContentValues currentValues = dataSource.getValues();
		// getAsInteger gives null when the key is absent; the != test unboxes only after the null
		// check has passed.
		Integer oldCategory = currentValues.getAsInteger("category");
		if (oldCategory == null || oldCategory != category) {
			this.loadingMore = false;
			ContentValues updateValues = new ContentValues();
			updateValues.put("category", category);
			dataSource.mergeValues(updateValues);
			refreshLayout.setRefreshing(true);
			dataSource.reload();
		}
	}

	/**
	 * Same change test as filterByCategory, keyed on order; a repeated order leaves the list and
	 * the spinner as they are.
	 */
	protected final void sortByOrder(int order) {
		if (currentTab < 0 || currentTab > 1)
			currentTab = 0;
		
		SyncRecord dataSource = dataSources[currentTab];
		ContentValues currentValues = dataSource.getValues();
		Integer oldOrder = currentValues.getAsInteger("order");
		if (oldOrder == null || oldOrder != order) {
			this.loadingMore = false;
			ContentValues updateValues = new ContentValues();
			updateValues.put("order", order);
			dataSource.mergeValues(updateValues);
			refreshLayout.setRefreshing(true);
			dataSource.reload();
		}
	}

	/**
	 * Ends the spinner on any reply. On error a toast shows and the list keeps its items.
	 * Otherwise loadingMore, set by whoever started the load, decides between appending a next
	 * page and replacing the list.
	 */
	@Override
	public final void onSynced(int error, List<Product> result) {
		refreshLayout.setRefreshing(false);
		if (error != 0) {
			Toast.makeText(context, "获取商品库信息失败",
					Toast.LENGTH_LONG).show();
		} else {
			if (loadingMore) {
				adapter.appendItems(result);
			} else {
				adapter.setItems(result);
			}
		}
	}

	@Override
	public final void clearSearchText() {
		searchBox.clearText();
	}

	@Override
	public final void onSearchSubmit(String keywords) {
		// Empty or null keywords only show a toast, and nothing reloads.
		if (TextUtils.isEmpty(keywords)) {
			Toast.makeText(context, "请先输入搜索关键字",
					Toast.LENGTH_LONG).show();
		} else {
			// Tab 1's loader has no search mode, so it shows a toast and stops; any tab other than
			// 0 or 1 returns silently.
			if (currentTab == 1) {
				Toast.makeText(context, "好单库目前不支持搜索模式", Toast.LENGTH_LONG).show();
				return;
			}
			if (currentTab != 0)
				return;

			// Hides the sort and category menus while searching; the back button leads to
			// resetSearch, which undoes this.
			backButton.setVisibility(View.VISIBLE);
			popMenuBtn2.setVisibility(View.GONE);
			popMenuBtn3.setVisibility(View.GONE);

			this.loadingMore = false;
			ContentValues updateValues = new ContentValues();
			// searchMode 1 plus sKeywords switch the loader into keyword search until resetSearch
			// merges searchMode 0.
			updateValues.put("searchMode", 1);
			updateValues.put("sKeywords", keywords);
			refreshLayout.setRefreshing(true);
			dataSources[currentTab].mergeValues(updateValues);
			dataSources[currentTab].reload();
		}
	}
}
