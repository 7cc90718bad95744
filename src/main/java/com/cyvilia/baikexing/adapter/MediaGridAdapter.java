/*
 * Backs a grid of checkable images: getView binds each ImageItem to a CheckBoxViewHolder, showing
 * a ready bitmap or a placeholder while the ImageLoader fetches it, and MediaGridImageCallback
 * later pushes the bitmap to the row if it is still visible. Taps go through onCheckChanged to the
 * SelectionModel, which can refuse; the model's notifications come back through
 * onSelectionChanged, which updates selectedItems and the visible row.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.media.DataObserver;
import com.cyvilia.baikexing.media.ImageItem;
import com.cyvilia.baikexing.media.SelectionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of check-box images. Selection lives in the SelectionModel from setSelectionModel, and
 * onSelectionChanged mirrors it into selectedItems.
 */
public final class MediaGridAdapter extends BaseAdapter implements
		ItemMarker, CheckChangeListener, DataSource, DataObserver {
	private SelectionModel selectionModel;
	private List<ImageItem> items = new ArrayList<ImageItem>();
	/**
	 * Filled only by onSelectionChanged, in the order notifications arrive; getSelected returns it
	 * as an array.
	 */
	private List<ImageItem> selectedItems = new ArrayList<ImageItem>();
	private LayoutInflater inflater = null;
	protected LoadListener imageCallback = new MediaGridImageCallback(this);
	private Context appContext;
	private AbsListView listView;
	private Toast toast = null;

	private ImageLoader imageLoader;

	private boolean hideEmpty = false;

	public MediaGridAdapter(Context context, AbsListView listView) {
		super();
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, this);
		imageLoader.setListener(imageCallback);

		this.listView = listView;
		this.appContext = context.getApplicationContext();
	}

	final protected CheckBoxViewHolder findHolder(ImageItem imageItem) {
		// Counts only on-screen children; child index i holds adapter position first visible plus
		// i.
		int count = listView.getLastVisiblePosition()
				- listView.getFirstVisiblePosition() + 1;

		for (int i = 0; i < count; i++) {
			View child = listView.getChildAt(i);
			CheckBoxViewHolder viewHolder = (CheckBoxViewHolder) child
					.getTag();
			// Returns null when the item is scrolled off screen, which callers treat as nothing to
			// update.
			if (viewHolder != null && viewHolder.getItem() != null
					&& viewHolder.getItem().equals(imageItem)) {
				return viewHolder;
			}
		}

		return null;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		CheckBoxViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media_grid_item, parent,
					false);

			viewHolder = new CheckBoxViewHolder(convertView);
			viewHolder.setCheckChangeListener(this);
			viewHolder.setCallback(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CheckBoxViewHolder) convertView.getTag();

		}

		ImageItem model = getImageItem(position);

		// A recycled row still bound to the same item keeps its bitmap and check state, so nothing
		// is reloaded.
		if (!viewHolder.isBoundTo(model)) {
			viewHolder.bind(model);
			
			Bitmap bmp = imageLoader.getBitmap(model);
			if (bmp != null) {
				viewHolder.showBitmap(bmp);
			} else {
				viewHolder.showPlaceholder();
				// Moves this item ahead in the loader's queue; its bitmap arrives later through
				// imageCallback.
				imageLoader.prioritize(model);
			}

			// setSelectionModel must be called before the first getView, or this throws.
			viewHolder.setChecked(selectionModel.isSelected(model));
		}

		return convertView;
	}

	public final synchronized void setItems(List<ImageItem> list) {
		items.clear();
		// Copies the entries, so later changes to the caller's list do not reach the grid.
		items.addAll(list);
		// Invalidated rather than changed, so the list treats the old data as no longer valid.
		notifyDataSetInvalidated();
	}

	/********************************************************** CheckChangeListener **********************************************/
	@Override
	public final void onCheckChanged(CheckBoxViewHolder viewHolder, boolean checked) {
		ImageItem item = viewHolder.getItem();
		
		// Items of type 1 never change selection from a tap.
		if(item.type != 1){

			if (!checked) {
				selectionModel.unselect(item);
			} else {
				// When the model refuses, the box is unchecked again and one reused toast is
				// shown, so repeated taps do not stack toasts.
				if (!selectionModel.select(item)) {
					viewHolder.setChecked(false);

					if (toast == null) {
						toast = Toast.makeText(appContext, "不要太贪心",
								Toast.LENGTH_LONG);
					}

					toast.show();
				}
			}
		}
	}

	@Override
	public final boolean isEmpty() {
		return hideEmpty ? false : super.isEmpty();
	}

	@Override
	public final synchronized ImageItem getImageItem(int position) {
		// Out-of-range positions give null rather than an exception.
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	@Override
	public final synchronized int count() {
		return items == null ? 0 : items.size();
	}

	public final ImageItem[] getSelected() {
		int nbSelected = selectedItems.size();
		if (nbSelected > 0) {
			ImageItem[] selected = new ImageItem[nbSelected];
			return selectedItems.toArray(selected);
		} else {
			// Returns null, not an empty array, when nothing is selected.
			return null;
		}
	}

	/**
	 * 
	 * 设置指定key的项目目为选中或者未选中
	 */
	@Override
	public final void onSelectionChanged(String key, boolean selected) {

		ImageItem targeted = null;

		for (ImageItem element : items) {
			// Only the first type-0 item whose key matches ignoring case is acted on; a key not in
			// items changes nothing.
			if (element != null && element.key.equalsIgnoreCase(key)
					&& element.type == 0) {
				
				targeted = element;
				break;
			}
		}

		if (targeted != null) {
			
			CheckBoxViewHolder holder = findHolder(targeted);

			if (!selected) {
				
				String targetedKey = targeted.key;
				ImageItem deselected = null;

				for (ImageItem element : selectedItems) {
					if (element.type == 0 && targetedKey.equals(element.key)) {
								deselected = element;
								break;
					}
				}

				if (deselected != null) {
					selectedItems.remove(deselected);
				}
				
			} else {
				selectedItems.add(targeted);
			}

			// 找到在ListView中显示的item，并且更新其状态
			if (holder != null) {
				// Only a visible row is updated here. Off-screen rows take their state from
				// selectionModel.isSelected when bound.
				holder.setChecked(selected);
			}
		}
	}

	/**
	 * Ends the image loader's threads once the grid's screen is gone.
	 */
	public final void stopLoading() {
		imageLoader.stop();
	}

	public final void setSelectionModel(SelectionModel model) {
		// Detaches from the previous model so it stops notifying this adapter; passing null throws
		// at addObserver.
		if (selectionModel != null) {
			selectionModel.removeObserver(this);
		}

		selectionModel = model;

		selectionModel.addObserver(this);
	}
}
