/*
 * Feeds product rows to a ListView and drives image loading for them. The constructor wires an
 * ImageLoader that reads images back through count and getImageItem, plus a load callback and a
 * scroll listener that both receive this adapter. getView binds text through bindView, then shows
 * a cached bitmap or shows a placeholder and asks the loader to prioritize the image. Later,
 * findHolder finds the visible row for a finished image and refreshVisible reports the on-screen
 * range to the loader. setItems replaces the data and appendItems extends it, each building
 * matching ImageItems.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.sync.IdCache;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.media.ImageItem;
import com.cyvilia.baikexing.media.ImageItemFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for product rows. items and models are parallel lists: models holds one ImageItem per
 * Product at the same index, and getImageItem and the image loader rely on that.
 */
public class BaseMerchandiseAdapter extends BaseAdapter implements ItemMarker, DataSource {

	protected Context context = null;
	protected ListView listView = null;
	protected ImageLoader imageLoader = null;

	protected List<Product> items = new ArrayList<Product>();
	protected List<ImageItem> models = new ArrayList<ImageItem>();
	/**
	 * Field initializers run before the constructor body, so this callback exists by the time the
	 * constructor hands it to the loader.
	 */
	protected LoadListener imageCallback = new MerchandiseImageCallback(this);

	protected AbsListView.OnScrollListener scrollListener = new MerchandiseScrollListener(
			this);

	public BaseMerchandiseAdapter(Context context, ListView listView) {
		super();
		this.context = context;
		this.listView = listView;

		// The loader gets this adapter as its DataSource, so it reads images through count() and
		// getImageItem().
		imageLoader = new ImageLoader(context, this);
		imageLoader.setListener(imageCallback);

		// ListView holds a single scroll listener, so this replaces any listener set on the list
		// before.
		this.listView.setOnScrollListener(scrollListener);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Ids are positions, so an id names a slot rather than a product and points at a different
	 * product after setItems.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (null == convertView) {
			convertView = createItemView(parent);
		}

		// Rows built by createItemView carry a CloudMerchandiseViewHolder tag, which is also a
		// BaseViewHolder.
		BaseViewHolder viewHolder = (BaseViewHolder) convertView.getTag();
		// Text is bound first; the image work below then uses the same position's ImageItem from
		// models.
		bindView(convertView, position);

		ImageHolder holder = viewHolder.imageHolder;
		ImageItem model = getImageItem(position);

		// A recycled row that already shows this model is not rebound, so scrolling back does not
		// reset or reload its image.
		if (!holder.isBoundTo(model)) {
			holder.bind(model);

			Bitmap bmp = imageLoader.getBitmap(model);
			if (bmp != null) {
				holder.showBitmap(bmp);
			} else {
				holder.showPlaceholder();
				// On a cache miss the placeholder stays until the loader callback finds this
				// holder by its item and shows the bitmap.
				imageLoader.prioritize(model);
			}
		}

		return convertView;
	}

	protected void bindView(View convertView, int position) {

		CloudMerchandiseViewHolder viewHolder = (CloudMerchandiseViewHolder) convertView
				.getTag();

		Product product = items.get(position);
		Resources res = context.getResources();

		/**
		 * 商品名称
		 */
		viewHolder.nameView.setText(product.title);

		// The price goes through a string resource and Html.fromHtml, so any markup in the
		// resource is rendered rather than shown as text.
		viewHolder.finalPriceView.setText(Html.fromHtml(res.getString(
				R.string.fmt_final_price, product.getPriceAfterCoupon())));

		// couponValue is divided by 100 without the float suffix used for commission below. The
		// commission keeps cents: 1234 shows as 12.34.
		viewHolder.couponValueView.setText(res.getString(
				R.string.fmt_coupon_value, product.couponValue / 100));

		// One line joins the campaign type name and the rate percent through a single format
		// resource.
		viewHolder.commRateView.setText(res.getString(R.string.fmt_comm_rate,
				product.getCampaignTypeName(), product.getRatePercent()));

		viewHolder.commissionView.setText(Html.fromHtml(res.getString(
				R.string.fmt_commission, product.commission / 100f)));

		// A coupon value of zero or less shows only the footer text. Otherwise the rest and used
		// counts and their divider show. Both branches set all four views because rows are
		// recycled.
		if (product.couponValue <= 0) {
			viewHolder.footerTextView.setVisibility(View.VISIBLE);
			viewHolder.footerRestView.setVisibility(View.GONE);
			viewHolder.footerDividerView.setVisibility(View.GONE);
			viewHolder.footerUsedView.setVisibility(View.GONE);
		} else {
			viewHolder.footerTextView.setVisibility(View.GONE);
			viewHolder.footerRestView.setVisibility(View.VISIBLE);
			viewHolder.footerDividerView.setVisibility(View.VISIBLE);
			viewHolder.footerUsedView.setVisibility(View.VISIBLE);
			viewHolder.footerRestView.setText(res.getString(R.string.fmt_c_rest,
					product.couponRestCount));
			viewHolder.footerUsedView.setText(res.getString(R.string.fmt_c_used,
					product.couponUsedCount));
		}

		// Sales are set outside the coupon branch, so they show the same way with or without a
		// coupon.
		viewHolder.salesView.setText(res.getString(R.string.fmt_sales,
				product.sales));


		// A new listener on each bind captures this position's product. The old one would act on
		// the row's previous product.
		viewHolder.nameView.setOnClickListener(new OpenTaobaoListener(this,product));
		
		// The button is reset both ways on each bind because a recycled row keeps the previous
		// product's state.
		if(!IdCache.getInstance().contains(product.productId)){
			
			viewHolder.promoteButton.setText(R.string.btn_txt_promote);
			viewHolder.promoteButton.setEnabled(true);
			
			// Only an unpromoted product gets a new listener; a promoted row keeps its old
			// listener, but a disabled view does not deliver clicks to it.
			viewHolder.promoteButton.setOnClickListener(new PromoteClickListener(this,product));
		}else{

			viewHolder.promoteButton.setText(R.string.btn_txt_already_promoted);
			viewHolder.promoteButton.setEnabled(false);
		}
		
	}

	/**
	 * Inflates a row and finds every child view once, keeping them in the holder stored as the
	 * view's tag.
	 */
	protected View createItemView(ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View convertView = inflater.inflate(R.layout.cloud_merchandise_item,
				parent, false);

		CloudMerchandiseViewHolder viewHolder = new CloudMerchandiseViewHolder();
		viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
		viewHolder.finalPriceView = (TextView) convertView
				.findViewById(R.id.tv_final_price);

		viewHolder.couponValueView = (TextView) convertView
				.findViewById(R.id.tv_coupon_value);
		viewHolder.commRateView = (TextView) convertView
				.findViewById(R.id.tv_comm_rate);
		viewHolder.commissionView = (TextView) convertView
				.findViewById(R.id.tv_commission_value);
		viewHolder.promoteButton = (TextView) convertView
				.findViewById(R.id.btn_promote);
		
		viewHolder.footerTextView = (TextView) convertView
				.findViewById(R.id.tv_foot_0);
		viewHolder.footerDividerView = convertView
				.findViewById(R.id.footer_divider_1);
		viewHolder.footerRestView = (TextView) convertView
				.findViewById(R.id.tv_foot_1);
		viewHolder.footerUsedView = (TextView) convertView
				.findViewById(R.id.tv_foot_2);
		viewHolder.salesView = (TextView) convertView
				.findViewById(R.id.tv_foot_3);

		viewHolder.imageHolder = new ImageHolder(convertView);
		// The adapter acts as the image holder's ItemMarker callback.
		viewHolder.imageHolder.setCallback(this);

		// Storing the holder as the tag is what lets getView, bindView and findHolder cast getTag
		// back instead of searching the row again.
		convertView.setTag(viewHolder);

		return convertView;

	}

	/**
	 * Keeps the caller's list without copying it, so later appendItems calls add into that list.
	 * notifyDataSetInvalidated makes the list drop its current rows.
	 */
	public final synchronized void setItems(List<Product> itemList) {
		// Presized to the input; one ImageItem per product in the same order, so 20 products give
		// 20 models and index 7 pairs with index 7.
		List<ImageItem> modelList = new ArrayList<ImageItem>(itemList.size());

		for (Product item : itemList) {
			modelList.add(ImageItemFactory.create(item.productId, item.imageUrl));
		}

		this.items = itemList;
		this.models = modelList;
		// Unlike appendItems, which calls notifyDataSetChanged, every old row belongs to data that
		// no longer exists.
		notifyDataSetInvalidated();
	}

	/**
	 * Appends to both lists in the same order so that index i still pairs a product with its
	 * image.
	 */
	public final void appendItems(List<Product> itemList) {
		// An empty list adds nothing to either list but still notifies the ListView.
		List<ImageItem> modelList = new ArrayList<ImageItem>(itemList.size());

		for (Product item : itemList) {
			modelList.add(ImageItemFactory.create(item.productId, item.imageUrl));
		}
		this.items.addAll(itemList);
		this.models.addAll(modelList);
		notifyDataSetChanged();
	}

	/**
	 * Ends the image loader's threads once the list's screen is gone.
	 */
	public final void stopLoading() {
		imageLoader.stop();
	}

	@Override
	public final ImageItem getImageItem(int position) {
		// Returns null for any index outside models instead of throwing.
		if (models == null || position < 0 || position >= models.size()) {
			return null;
		} else {
			return models.get(position);
		}
	}

	@Override
	public final synchronized int count() {
		return models == null ? 0 : models.size();
	}

	/**
	 * Before layout the list reports -1 for these positions, so the loader is not updated then.
	 */
	protected final void refreshVisible() {
		// For example, rows 10 to 14 on screen give setVisibleRange(10, 14).
		int first = listView.getFirstVisiblePosition(), last = listView
				.getLastVisiblePosition();

		if (first < 0 || last < 0) {
			return;
		}

		imageLoader.setVisibleRange(first, last);
	}

	/**
	 * Scans only attached children, where child i shows position first + i. Returns null once the
	 * item has scrolled off.
	 */
	protected final ImageHolder findHolder(ImageItem imageItem) {
		if (listView == null) {
			return null;
		}

		// Rows 10 to 14 visible give count 14 - 10 + 1 = 5, so children 0 to 4 are checked.
		int count = listView.getLastVisiblePosition()
				- listView.getFirstVisiblePosition() + 1;

		for (int i = 0; i < count; i++) {
			View child = listView.getChildAt(i);
			BaseViewHolder viewHolder = (BaseViewHolder) child.getTag();
			if (viewHolder != null) {
				ImageHolder holder = viewHolder.imageHolder;
				// Matching uses ImageItem.equals, which compares ids hashed from the image URL, so
				// two visible products with the same image URL both match and the first attached
				// row wins.
				if (holder != null && holder.getItem() != null
						&& holder.getItem().equals(imageItem)) {
					return holder;
				}
			}
		}

		return null;
	}

}
