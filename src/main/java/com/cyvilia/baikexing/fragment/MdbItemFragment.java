/*
 * Shows the user's managed product list from one filtered loader, with sort, category and
 * shelf-status pop menus, a keyword search and per-item actions. Each query change clears
 * loadingMore, shows the spinner, merges values into dataSource and reloads, and replies arrive in
 * onSynced. Item actions go from the adapter to onItemOptionSelected, which either asks for
 * confirmation or runs an ItemStatusTask. The task's JSON reply comes back to onResult, which
 * updates adapter rows in place instead of reloading.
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
import com.cyvilia.baikexing.adapter.ItemOptionListener;
import com.cyvilia.baikexing.adapter.MerchandiseAdapter;
import com.cyvilia.baikexing.api.ItemStatusTask;
import com.cyvilia.baikexing.itemlist.FilteredItemLoader;
import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.sync.SyncCallback;
import com.cyvilia.baikexing.sync.SyncRecord;
import com.cyvilia.baikexing.task.TaskListener;
import com.cyvilia.baikexing.view.ConfirmDialog;
import com.cyvilia.baikexing.view.PopMenuListener;
import com.cyvilia.baikexing.view.PopMenuToggleButton;
import com.cyvilia.baikexing.view.RefreshDirection;
import com.cyvilia.baikexing.view.RefreshListener;
import com.cyvilia.baikexing.view.SearchBoxListener;
import com.cyvilia.baikexing.view.SearchBoxView;
import com.cyvilia.baikexing.view.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MdbItemFragment extends BaseFragment implements
		ItemOptionListener, SyncCallback, TaskListener, SearchBoxListener {
	private ListView listView = null;
	private MerchandiseAdapter adapter = null;
	private SearchBoxView searchBox = null;
	SwipyRefreshLayout refreshLayout = null;
	private View settingsButton = null;
	/**
	 * Shares lastAccessTime with the init runnable, keeping the 6-second gap between accepted
	 * loads.
	 */
	protected RefreshListener refreshListener = new MdbRefreshListener(this);
	/**
	 * Time in ms of the last accepted load; 0 lets the first one through.
	 */
	long lastAccessTime = 0;

	/**
	 * The open pop menu, or null, so that opening another menu closes it first.
	 */
	PopMenuToggleButton activeMenu = null;
	/**
	 * Button 1 sorts, button 2 filters by category and button 3 filters by shelf status; the pop
	 * menu listener tells them apart by identity.
	 */
	PopMenuToggleButton popMenuBtn1;
	PopMenuToggleButton popMenuBtn2;
	PopMenuToggleButton popMenuBtn3;
	private PopMenuListener popMenuListener = new MdbPopMenuListener(this);

	/**
	 * The single loader. Every filter, sort or search change merges into its values and calls
	 * reload().
	 */
	SyncRecord dataSource = null;

	private View backButton;

	/**
	 * True while a next-page load is pending, so onSynced appends; each query change sets it to
	 * false.
	 */
	boolean loadingMore = false;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pageName = "MDB_fragment";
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

		// All three menus share one listener, which keeps only one of them open.
		popMenuBtn1.setPopMenuListener(popMenuListener);
		popMenuBtn2.setPopMenuListener(popMenuListener);
		popMenuBtn3.setPopMenuListener(popMenuListener);

		backButton = contentView.findViewById(R.id.btn_back);
		backButton.setVisibility(View.GONE);

		TextView validDayView = (TextView) contentView
				.findViewById(R.id.tv_valid_days);
		// The valid-days label is optional in this layout, so a missing view is skipped.
		if (validDayView != null) {
			validDayView.setText(String.format("可用\n%d天", AccountStore.sCount));
		}

		backButton.setOnClickListener(new MdbBackClickListener(this));

		// The init runnable posted at the end reloads this loader, so it is created before that
		// post; its replies go to onSynced.
		dataSource = new FilteredItemLoader();
		dataSource.setCallback(this);
		this.searchBox.setSearchBoxListener(this);

		adapter = new MerchandiseAdapter(getActivity(), listView);
		// Option taps on list items come back to onItemOptionSelected.
		adapter.setListener(this);
		Resources resources = getResources();
		Drawable emptyDivider = resources.getDrawable(android.R.color.transparent);
		listView.setDivider(emptyDivider);
		listView.setDividerHeight((int) resources.getDimension(R.dimen.item_list_divider_height));
		listView.setAdapter(adapter);

		// init pop menu data
		List<String> popMenuDataSource1 = new ArrayList<String>(4);
		// A label's position is the order value; for example, the third label gives
		// sortByOrder(2).
		popMenuDataSource1.add("最新发布");
		popMenuDataSource1.add("优惠最多");
		popMenuDataSource1.add("销量最高");
		popMenuDataSource1.add("佣金比例最高");
		popMenuDataSource1.add("佣金最高");
		this.popMenuBtn1.setMenuItems(popMenuDataSource1);
		this.popMenuBtn1.setSelectedPosition(0);
		
		List<String> popMenuDataSource2 = new ArrayList<String>(15);
		// Positions 0 to 14 become the category value; position 0 is the all entry.
		popMenuDataSource2.add("全部");
		popMenuDataSource2.add("女装");
		popMenuDataSource2.add("男装");
		popMenuDataSource2.add("内衣");
		popMenuDataSource2.add("美妆");
		popMenuDataSource2.add("配饰");
		popMenuDataSource2.add("鞋品");
		popMenuDataSource2.add("箱包");
		popMenuDataSource2.add("儿童");
		popMenuDataSource2.add("母婴");
		popMenuDataSource2.add("居家");
		popMenuDataSource2.add("美食");
		popMenuDataSource2.add("数码");
		popMenuDataSource2.add("家电");
		popMenuDataSource2.add("其他");
		this.popMenuBtn2.setMenuItems(popMenuDataSource2);
		this.popMenuBtn2
				.setSelectedPosition(0);
		
		List<String> popMenuDataSource3 = new ArrayList<String>(3);
		// Positions 0 to 2 become the status value given to filterByStatus.
		popMenuDataSource3.add("全部");
		popMenuDataSource3.add("已上架");
		popMenuDataSource3.add("已下架");
		this.popMenuBtn3.setMenuItems(popMenuDataSource3);
		this.popMenuBtn3.setSelectedPosition(0);
		
		settingsButton.setOnClickListener(new MdbSettingsClickListener(this));

		refreshLayout.setDirection(RefreshDirection.BOTH);
		refreshLayout.setOnRefreshListener(refreshListener);

		// Runs the first load later on the UI thread rather than inside onCreateView.
		refreshLayout.post(new MdbInitRunnable(this));
		return contentView;
	}

	@Override
	public final void onDestroyView() {
		// Stops the adapter's loading before the base class tears down the view.
		adapter.stopLoading();
		super.onDestroyView();
	}

	/**
	 * Merges searchMode 0, shows all three menus again and reloads the first page, so the search
	 * results are replaced.
	 */
	protected final void resetSearch() {
		ContentValues updateValues = new ContentValues();
		updateValues.put("searchMode", 0);

		backButton.setVisibility(View.GONE);
		popMenuBtn3.setVisibility(View.VISIBLE);
		popMenuBtn1.setVisibility(View.VISIBLE);
		popMenuBtn2.setVisibility(View.VISIBLE);

		this.loadingMore = false;
		refreshLayout.setRefreshing(true);
		dataSource.mergeValues(updateValues);
		dataSource.reload();
	}

	@Override
	public final void onSynced(int error, List<Product> result) {
		// Ends the spinner on any reply. On error a toast shows and the rows stay. Otherwise
		// loadingMore decides between appending a next page and replacing the list.
		refreshLayout.setRefreshing(false);

		if (error != 0) {
			Toast.makeText(context, "获取已选商品库信息失败",
					Toast.LENGTH_LONG).show();
		} else {
			if (loadingMore) {
				adapter.appendItems(result);
			} else {
				adapter.setItems(result);
			}
		}
	}

	/**
	 * A missing stored category counts as a change, and an equal one returns without reloading or
	 * touching the spinner. Example: with 2 stored, picking 2 does nothing, while picking 4 merges
	 * 4 and reloads.
	 */
	protected final void filterByCategory(int category) {
		ContentValues currentValues = dataSource.getValues();
		Integer oldCategory = currentValues.getAsInteger("category");
		if (oldCategory == null || oldCategory != category) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("category", category);
			dataSource.mergeValues(updateValues);

			// Reset before reload so the reply replaces the list instead of being appended.
			this.loadingMore = false;
			refreshLayout.setRefreshing(true);
			dataSource.reload();
		}
	}

	/**
	 * Same change test as filterByCategory, keyed on order.
	 */
	protected final void sortByOrder(int order) {
		ContentValues currentValues = dataSource.getValues();
		Integer oldOrder = currentValues.getAsInteger("order");
		if (oldOrder == null || oldOrder != order) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("order", order);
			dataSource.mergeValues(updateValues);

			this.loadingMore = false;
			refreshLayout.setRefreshing(true);
			dataSource.reload();
		}
	}

	/**
	 * Same change test keyed on status; for example, picking the second status entry sends status
	 * 1 unless 1 is already stored.
	 */
	protected final void filterByStatus(int status) {
		ContentValues currentValues = dataSource.getValues();
		Integer oldStatus = currentValues.getAsInteger("status");
		if (oldStatus == null || oldStatus != status) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("status", status);
			dataSource.mergeValues(updateValues);

			this.loadingMore = false;
			refreshLayout.setRefreshing(true);
			dataSource.reload();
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
			// Search mode hides all three menus; the back button restores them through
			// resetSearch.
			backButton.setVisibility(View.VISIBLE);
			popMenuBtn3.setVisibility(View.GONE);
			popMenuBtn1.setVisibility(View.GONE);
			popMenuBtn2.setVisibility(View.GONE);

			this.loadingMore = false;
			ContentValues updateValues = new ContentValues();
			// searchMode 1 and sKeywords switch the loader to keyword search until resetSearch
			// merges searchMode 0.
			updateValues.put("searchMode", 1);
			updateValues.put("sKeywords", keywords);
			refreshLayout.setRefreshing(true);
			dataSource.mergeValues(updateValues);
			dataSource.reload();
		}
	}

	/**
	 * Option 1 toggles top, option 2 toggles shelf and option 3 deletes; any other index is
	 * ignored.
	 */
	@Override
	public final void onItemOptionSelected(ManagedItem item, int optionIndex) {
		if (optionIndex <= 0 || optionIndex > 3) {
			return;
		}

		// 1:top, 2：shelf, 3:delete
		int newStatus = 1;
		// For options 1 and 2 the new status is the opposite of the current flag, so isOnline 1
		// gives 0. Option 3 keeps the default of 1.
		switch (optionIndex) {
		case 1:
			newStatus = (item.isTop == 1 ? 0 : 1);
			break;
		case 2:
			newStatus = (item.isOnline == 1 ? 0 : 1);
			break;
		}

		final String itemId = item.productId;
		// 无效券
		if (optionIndex == 2 && newStatus == 1) {
			// Putting an expired item back on the shelf asks first. Confirming hands the item id
			// to MdbCouponExpiredListener, which dispatches it on the MessageBus, and no
			// ItemStatusTask runs on this path.
			if (item.isExpired == 1) {
				ConfirmDialog enableConfirmDialog = new ConfirmDialog(
						getActivity());
				enableConfirmDialog.setMessage(R.string.tips_item_coupon_expired);
				enableConfirmDialog.setPositiveButton(R.string.btn_txt_yes,
						true, new MdbCouponExpiredListener(
								itemId));
				enableConfirmDialog.setNegativeButton(R.string.btn_txt_no, null);
				enableConfirmDialog.show();
				return;
			}

		}

		// delete confirm
		if (optionIndex == 3) {
			ConfirmDialog deleteConfirmDialog = new ConfirmDialog(
					getActivity());
			deleteConfirmDialog.setMessage(R.string.tips_confirm_delete_item);
			// The delete runs only from the dialog's positive button, through
			// MdbDeleteConfirmListener.
			deleteConfirmDialog.setPositiveButton(R.string.btn_txt_yes, false,
					new MdbDeleteConfirmListener(this, itemId));
			deleteConfirmDialog.setNegativeButton(R.string.btn_txt_no, null);
			deleteConfirmDialog.show();
			return;
		}

		// A toggle goes straight to the task with product id, new status and option index. For
		// example, un-pinning a top item sends id, 0, 1, and the reply comes to onResult.
		ItemStatusTask statusTask = new ItemStatusTask();
		statusTask.setListener(this);
		statusTask.execute(new String[] { item.productId, newStatus + "",
				optionIndex + "" });
	}

	@Override
	public final void onResult(JSONObject taskResult) {
		// A null result, or one the server refused, leaves the list unchanged.
		if (taskResult != null && taskResult.optInt("retCode") == 0) {
			// Fields are read with defaults, so a missing op or status gives -1 and a missing mIds
			// gives an empty string, and in each case the update is skipped.
			int opType = taskResult.optInt("op", -1);
			int newStatus = taskResult.optInt("status", -1);
			String itemIdStr = taskResult.optString("mIds", "");
			if (!TextUtils.isEmpty(itemIdStr) && opType != -1
					&& newStatus != -1) {
				// mIds is a comma list, so 12,34 splits into two ids; a value made only of commas
				// splits to an empty array and returns.
				String[] idArray = itemIdStr.split(",");
				if (idArray == null || idArray.length == 0)
					return;

				// Op codes match the option indexes sent from onItemOptionSelected; op 3 removes
				// rows only when status is 1, the value the delete listener sends.
				switch (opType) {
				case 1: {
					adapter.setTopStatus(idArray, newStatus);
					break;
				}
				case 2: {
					adapter.setShelfStatus(idArray, newStatus);
					break;
				}
				case 3: {
					if (newStatus == 1) {
						adapter.removeByIds(idArray);
					}
					break;
				}
				}
			}
		}
	}
}
