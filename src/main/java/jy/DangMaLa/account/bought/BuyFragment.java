/*
 * Lists the user's bought or liked products, grouped under class titles, depending on the buy type
 * passed in the fragment arguments. Once the activity is created it shows a loading view and posts
 * getBuyList or getLikeList with the user token. onResponse flattens each class into a title row
 * plus its product rows for BuyListAdapter, and either reply path hides the loading view. A row
 * tap depends on the type: liked rows open product details, and bought rows open either the review
 * feed or the comment screen, decided by isgood.
 */
package jy.DangMaLa.account.bought;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.product.ProductCommentActivity;
import jy.DangMaLa.product.ProductDetailsActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class BuyFragment extends BaseFragment 
	implements Response.Listener<BuyDoc>, 
	Response.ErrorListener,
	AdapterView.OnItemClickListener {
	
	/**
	 * Argument key holding TYPE_BOUGHT or TYPE_LIKE. The value chooses both the request command
	 * and where a row tap leads.
	 */
	public static final String KEY_BUY_TYPE = "buy_type";
	public static final int TYPE_BOUGHT = 233;
	public static final int TYPE_LIKE = 234;
	
	private BuyListAdapter mListAdapter;
	private int mType;

	public BuyFragment() {
		// Only a default until onCreate, which always overwrites it from the arguments.
		mType = TYPE_BOUGHT;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
		mListAdapter = new BuyListAdapter(getActivity());
		
		// The arguments must be set and should carry KEY_BUY_TYPE, because getInt returns 0 for a
		// missing key.
		mType = getArguments().getInt(KEY_BUY_TYPE);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_bought_class;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView listView = (ListView) mContentView.findViewById(R.id.class_list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Title rows are the id -1 entries from onResponse and open nothing.
		if (mListAdapter.getItemViewType(position) == BuyListAdapter.ITEM_TYPE_TITLE) {
			return;
		}
		
		BuyInfo buyInfo = mListAdapter.getItem(position);
		
		Context context = getActivity();
		Bundle args = new Bundle();
		// In like mode the row id is used as the product id. In bought mode id identifies the
		// purchase record and proid the product.
		if (mType == TYPE_LIKE) {
	        args.putInt("product_id", buyInfo.id);
	        args.putString("product_name", buyInfo.protitle);
	        
	        Intent intent = new Intent(context, ProductDetailsActivity.class);
	        intent.putExtras(args);
	        startActivity(intent);
		} else {
			// A positive isgood, which is also the rating the row displays, opens the record's
			// review feed. Otherwise the comment screen opens with the product fields and the
			// record id as a string.
			if (buyInfo.isgood > 0) {
				Bundle extras = new Bundle();
                extras.putInt("feed_id", buyInfo.id);
                extras.putString("feed_title", "点评详情");
                extras.putString("feed_type", "review");
                extras.putString("feed_username", "null");
                extras.putInt("feed_avatar", 1);
                extras.putInt("feed_userid", 123);
                extras.putString("feed_itime", "fsfsf");
                extras.putInt("feed_comments", 2);
                extras.putInt("feed_reviews", 3);
                extras.putInt("hide_info", -1);
        		Intent intent = new Intent(context, FeedDetailsActivity.class);
        		intent.putExtras(extras);
                startActivity(intent);
			} else {
				args.putInt("product_id", buyInfo.proid);
				args.putString("product_image", buyInfo.iconpic);
				args.putString("product_brand", buyInfo.brandname);
				args.putString("product_name", buyInfo.protitle);
				args.putString("record_id", String.valueOf(buyInfo.id));
				Intent intent = new Intent(context, ProductCommentActivity.class);
				intent.putExtras(args);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		// Any type other than TYPE_BOUGHT sends getLikeList.
		Command cmd = new Command(mType == TYPE_BOUGHT ? "getBuyList" : "getLikeList", params);
		NetworkRequest.post("https://backend.example/NewApi",
				Utils.getParams(cmd),
				BuyDoc.class, 
				this, 
				this);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onResponse(BuyDoc response) {
		// Only the first result entry is read, and a null or empty result leaves the current rows.
		if (response != null && response.result != null && response.result.size() > 0) {
			BuyDoc.BuyData data = response.result.get(0);
			if (data != null) {
				List<BuyInfo> buyInfoList = new ArrayList<BuyInfo>();
				List<ProductInfo> productInfoList = data.data;
				// Each ProductInfo becomes a title row holding only classname and id -1, followed
				// by its products in order. For example, two classes with 3 and 1 products give 6
				// rows.
				for (ProductInfo productInfo : productInfoList) {
					// an item with id -1 is shown as a class title row
					BuyInfo parentBuyInfo = new BuyInfo();
					parentBuyInfo.id = -1;
					parentBuyInfo.classname = productInfo.classname;
					buyInfoList.add(parentBuyInfo);
					for (BuyInfo buyInfo : productInfo.products) {
						buyInfoList.add(buyInfo);
					}
				}
				
				// An empty flattened list is dropped, so the earlier rows stay.
				if (buyInfoList.size() > 0) {
					mListAdapter.addData(buyInfoList);
				}
			}
		}
		hideLoadingView();
	}
	
	/**
	 * Rows with id -1 are drawn as class titles and all other rows as product rows, each type with
	 * its own layout and recycle pool.
	 */
	public static class BuyListAdapter extends BaseAdapter {
		private static final int ITEM_TYPE_TITLE = 0;
		private static final int ITEM_TYPE_NORMAL = 1;
		private static final int MAX_TYPE_COUNT = 2;
		
		private ArrayList<BuyInfo> mDataList = new ArrayList<BuyInfo>();
		private LayoutInflater mInflater;
		private Context mContext;
		
		private ImageLoader mImageLoader;
		
		public BuyListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = NetworkRequest.getImageLoader();
		}
		
		/**
		 * Clears before copying, so each response replaces the rows.
		 */
		public void addData(List<BuyInfo> dataList) {
			mDataList.clear();
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			return mDataList.get(position).id == -1 ? 
					ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL ;
		}
		
		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}

		@Override
		public BuyInfo getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// Holders are filled per type. ListView recycles views only within a type, so a reused
			// holder has the fields this row needs.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
					holder.titleText = (TextView)convertView.findViewById(R.id.class_title);
				} else {
					convertView = mInflater.inflate(R.layout.buy_item_layout, parent, false);
					holder.imageView = (CircleImageView)convertView.findViewById(R.id.product_icon);
					holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
					holder.priceText = (TextView) convertView.findViewById(R.id.product_price);
					holder.ratingLayout = (RelativeLayout) convertView.findViewById(R.id.rating_layout);
					holder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			BuyInfo buyInfo = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(buyInfo.classname);
			} else {
				// A present brand is put in front with a space, so brand Acme and name Tea show as
				// Acme Tea.
				String productName = buyInfo.proname;
				String brandName = buyInfo.brandname;
				if (!TextUtils.isEmpty(brandName)) {
					productName = brandName + " " +productName;
				}
				if (!TextUtils.isEmpty(productName)) {
					holder.nameText.setText(productName);
				}

				// The float goes through String.valueOf before it is formatted into buy_price, so
				// 12.5 shows as 12.5 and 12 as 12.0.
				holder.priceText.setText(
						mContext.getString(R.string.buy_price, 
								String.valueOf(buyInfo.price)));
				
				// Shows the placeholder while loading, on error, and when there is no URL, so
				// recycled rows drop old icons.
				if (!TextUtils.isEmpty(buyInfo.iconpic)) {
					mImageLoader.get(buyInfo.iconpic, 
							ImageLoader.getImageListener(
									holder.imageView,
									R.drawable.ic_placeholder, 
									R.drawable.ic_placeholder));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				}
				
				// The rating block is shown only when isgood is above zero, with isgood as its
				// value. Otherwise it is hidden so a recycled row loses an earlier rating.
				if (buyInfo.isgood > 0) {
					holder.ratingView.setRating(buyInfo.isgood);
					holder.ratingLayout.setVisibility(View.VISIBLE);
				} else {
					holder.ratingLayout.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches one row's child views; title rows fill only titleText.
	 */
	private static class ViewHolder{
		public TextView titleText;
		public CircleImageView imageView;
		public TextView nameText;
		public TextView priceText;
		public RatingView ratingView;
		public RelativeLayout ratingLayout;
	}
}
