/*
 * Adapter for a flat price-comparison list that mixes seller headers, offer rows and more rows in
 * one ProsData list. getItemViewType picks the kind of row from the item's id string, and getView
 * builds or reuses the matching view for that kind.
 */
package jy.DangMaLa.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * 比价列表: 商家标题行(id "-1", 类型 0), 报价行(类型 1), "更多"行(id "-2", 类型 2).
 */
public class ComPriceProductListAdapter extends BaseAdapter {

	public static final int TYPE_COMPANY = 0;
	public static final int TYPE_OFFER = 1;
	public static final int TYPE_MORE = 2;

	private List<ProsData> mList = new ArrayList<ProsData>();
	private Context mContext;
	private LayoutInflater mInflater;

	public ComPriceProductListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 调用方每次传入当前 tab 的完整列表, 所以这里替换原有数据.
	 */
	public void addData(List<ProsData> list) {
		// Clearing first means a tab switch never leaves the previous tab's rows behind.
		mList.clear();
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ProsData getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// This must match the three type constants 0 to 2, because ListView recycles views only
		// among rows of the same type.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Any other id, including null, is an offer row.
		String id = getItem(position).id;
		if ("-1".equals(id)) {
			return TYPE_COMPANY;
		} else if ("-2".equals(id)) {
			return TYPE_MORE;
		}
		return TYPE_OFFER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProsData data = getItem(position);
		int type = getItemViewType(position);

		if (type == TYPE_COMPANY) {
			// A recycled view here was made for a seller row, so it is a plain TextView and can be
			// cast directly.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = Utils.generateTextView(mContext, "", mContext.getResources().getColor(R.color.main_text_color), 15);
				int padding = Utils.dp2px(mContext, 10);
				textView.setPadding(padding, padding, padding, padding / 2);
				textView.setBackgroundColor(mContext.getResources().getColor(R.color.background));
			}
			textView.setText(data.from);
			return textView;
		}

		// A more row formats salecount, the seller's total offer count, into the item_more string.
		if (type == TYPE_MORE) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_layout_more, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_title))
					.setText(mContext.getString(R.string.item_more, data.salecount));
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comprice_product_item_layout, parent, false);
			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.product_title);
			holder.priceText = (TextView) convertView.findViewById(R.id.product_price);
			holder.fromText = (TextView) convertView.findViewById(R.id.from_site);
			holder.salesText = (TextView) convertView.findViewById(R.id.sales_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleText.setText(data.title);
		// A null price shows nothing rather than a bare currency sign; otherwise a price of 12.5
		// shows as ¥12.5.
		holder.priceText.setText(data.price == null ? "" : "¥" + data.price);
		holder.fromText.setText(data.from);
		holder.salesText.setText("销量 " + data.salecount);
		return convertView;
	}

	/**
	 * Keeps the row's text views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView titleText;
		TextView priceText;
		TextView fromText;
		TextView salesText;
	}
}
