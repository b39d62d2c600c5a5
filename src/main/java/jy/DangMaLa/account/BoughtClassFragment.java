/*
 * Shows the signed-in user's purchase classes as a sectioned list. Once the activity is created it
 * shows a loading view and posts a getToBuyClass command with the user token. The parsed BoughtDoc
 * arrives at onResponse, or a failure at onErrorResponse, and both paths hide the loading view.
 * onResponse flattens each class into a title row followed by its subclass rows and hands that
 * list to BoughtListAdapter, which picks each row's layout from the item id. Tapping a subclass
 * row opens the product list for that category, and tapping an image in a row's liked grid opens
 * that product's details.
 */
package jy.DangMaLa.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.product.ProductDetailsActivity;
import jy.DangMaLa.product.ProductListActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class BoughtClassFragment extends BaseFragment 
	implements Response.Listener<BoughtDoc>, 
		Response.ErrorListener,
		AdapterView.OnItemClickListener {

	/**
	 * Created once in onCreate and reused for every response, so a later load replaces the rows in
	 * place.
	 */
	private BoughtListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
		Context context = getActivity();
		mListAdapter = new BoughtListAdapter(context);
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The loading view stays up until onResponse or onErrorResponse hides it.
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		// The reply is parsed into BoughtDoc, and this fragment is passed as both the success
		// listener and the error listener.
		Command cmd = new Command("getToBuyClass", params);
		NetworkRequest.post("https://backend.example/NewApi",
				Utils.getParams(cmd),
				BoughtDoc.class, 
				this, 
				this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Title rows are the synthetic id -1 entries built in onResponse and carry no category, so
		// taps on them do nothing.
		if (mListAdapter.getItemViewType(position) == BoughtListAdapter.ITEM_TYPE_TITLE) {
			return;
		}
		
		BoughtItem boughtItem = mListAdapter.getItem(position);
		Bundle args = new Bundle();
		args.putInt("category_id", boughtItem.id);
        args.putString("category_name", boughtItem.name);
        	        
        Intent intent = new Intent(getActivity(), ProductListActivity.class);
        intent.putExtras(args);
        startActivity(intent);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// On failure the list keeps whatever rows it already had.
		hideLoadingView();
	}

	@Override
	public void onResponse(BoughtDoc response) {
		// Only the first element of result is read, and a null or empty result leaves the adapter
		// unchanged.
		if (response != null && response.result != null && response.result.size() > 0) {
			BoughtDoc.BoughtData boughtData = response.result.get(0);
			if (boughtData != null) {
				List<BoughtItem> boughtItemList = new ArrayList<BoughtItem>();
				List<Bought> boughtList = boughtData.data;
				// Example: class A with subclasses a1 and a2, and class B with b1, give the rows
				// [A, a1, a2, B, b1], where A and B are id -1 title items.
				for (Bought bought : boughtList) {
					// an item with id -1 is shown as a class title row
					BoughtItem parentItem = new BoughtItem();
					parentItem.id = -1;
					parentItem.name = bought.classname;
					boughtItemList.add(parentItem);
					for (BoughtItem boughtItem : bought.subclass) {
						boughtItemList.add(boughtItem);
					}
				}
				
				// An empty flat list is not passed on, so the rows already shown stay.
				if (boughtItemList.size() > 0) {
					mListAdapter.addData(boughtItemList);
				}
			}
		}
		hideLoadingView();
	}
	
	/**
	 * Adapter over one flat list that mixes title rows and subclass rows. The view type comes from
	 * the row's id, so real items must never have id -1.
	 */
	static final class BoughtListAdapter extends BaseAdapter {
		private static final int ITEM_TYPE_TITLE = 0;
		private static final int ITEM_TYPE_NORMAL = 1;
		/**
		 * ListView keeps a separate recycle pool for each type, so a recycled view always matches
		 * the type of the row being bound.
		 */
		private static final int MAX_TYPE_COUNT = 2;
		
		private ArrayList<BoughtItem> mDataList = new ArrayList<BoughtItem>();
		private LayoutInflater mInflater;
		Context mContext;
		
		private ImageLoader mImageLoader;
		private float mDensity;
		/**
		 * Shared by the cells of the liked grid. A view without a tag is ignored. A tagged view
		 * must hold an Integer product id, and it passes the liked string as the product name.
		 */
		private final View.OnClickListener mOnImageClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					int productId = (Integer) v.getTag();
					Bundle args = new Bundle();
					args.putInt("product_id", productId);
		            args.putString("product_name", mContext.getString(R.string.liked));
		            Intent intent = new Intent(mContext, ProductDetailsActivity.class);
		            intent.putExtras(args);
		            mContext.startActivity(intent);
				}
			}
		};
		
		public BoughtListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = NetworkRequest.getImageLoader();
			mDensity = mContext.getResources().getDisplayMetrics().density;
		}
		
		/**
		 * Replaces rather than appends: the old rows are cleared before the new list is copied in.
		 */
		public void addData(List<BoughtItem> dataList) {
			mDataList.clear();
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}
		
		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mDataList.get(position).id == -1 ? 
					ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL ;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public BoughtItem getItem(int position) {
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
			// Which holder fields get filled depends on the type: a title holder has only
			// titleText, and a normal holder has the other four.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
					holder.titleText = (TextView)convertView.findViewById(R.id.class_title);
				} else {
					convertView = mInflater.inflate(R.layout.item_layout_bought, parent, false);
					holder.imageView = (CircleImageView)convertView.findViewById(R.id.class_icon);
					holder.nameText = (TextView) convertView.findViewById(R.id.class_name);
					holder.descText = (TextView) convertView.findViewById(R.id.class_desc);
					holder.mTagGridLayout = (TagGridLayout) convertView.findViewById(R.id.tag_grid_layout);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			BoughtItem boughtItem = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(boughtItem.name);
			} else {
				// Volley's image listener shows the placeholder while loading and on error. An
				// empty URL sets the placeholder directly so a recycled row drops its old image.
				if (!TextUtils.isEmpty(boughtItem.pic)) {
					mImageLoader.get(boughtItem.pic, 
							ImageLoader.getImageListener(
									holder.imageView, 
									R.drawable.ic_placeholder, 
									R.drawable.ic_placeholder));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				}
				String name = boughtItem.name;
				// An empty name or description is written as an empty string rather than skipped,
				// so a recycled row never keeps the previous item's text.
				if (!TextUtils.isEmpty(name)) {
					holder.nameText.setText(name);
				} else {
					holder.nameText.setText("");
				}
				String desc = boughtItem.desc;
				if (!TextUtils.isEmpty(desc)) {
					holder.descText.setText(desc);
				} else {
					holder.descText.setText("");
				}
				
				List<Favorite> favoriteList = boughtItem.liked;
				if (favoriteList != null && favoriteList.size() > 0) {
					// The grid is rebuilt on every bind. The old cells are removed, then a count
					// cell and one image cell per liked entry are added.
					holder.mTagGridLayout.removeAllViews();
					holder.mTagGridLayout.setColumns(4);
					// Converts dp to pixels. At density 2.0 the padding is 16 px and the cell
					// height below is 120 px.
					int padding = (int)(8 * mDensity);

			        // Every cell shares this one params object: content width, 60 dp tall, with
			        // the padding as its right margin.
			        TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(
			        		TagGridLayout.LayoutParams.WRAP_CONTENT,
			        		(int)(60 * mDensity));
			        lp.rightMargin = padding;

			        LinearLayout ll = new LinearLayout(mContext);
			        LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(
			        		LinearLayout.LayoutParams.MATCH_PARENT,
			        		LinearLayout.LayoutParams.MATCH_PARENT);
			        lpll.bottomMargin = padding;
			        
			        TextView textView = Utils.generateTextView(mContext,
			        		mContext.getString(
			        				R.string.people_liked, 
			        				favoriteList.size()),
			        				mContext.getResources().getColor(R.color.light_text_color),
			        				12f);
			        textView.setGravity(Gravity.CENTER);
			        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_liked);
			        textView.setBackgroundResource(R.drawable.frame_rect_bkg);
			        textView.setPadding(0, padding, 0, padding);
			        textView.setOnClickListener(mOnImageClickListener);
			        ll.addView(textView, lpll);
			        
					holder.mTagGridLayout.addView(ll, lp);

					// Each liked entry gets a new ImageView tagged with its id, which the shared
					// click listener turns into the product id.
					for (Favorite favorite : favoriteList) {
				        LinearLayout lls = new LinearLayout(mContext);
				        LinearLayout.LayoutParams lplls = new LinearLayout.LayoutParams(
				        		LinearLayout.LayoutParams.WRAP_CONTENT,
				        		LinearLayout.LayoutParams.WRAP_CONTENT);
				        lplls.bottomMargin = padding;
				        
		                ImageView imageView = new ImageView(mContext);
		                imageView.setTag(favorite.id);
		                if (!TextUtils.isEmpty(favorite.iconpic)) {
		                	mImageLoader.get(favorite.iconpic, 
		                			ImageLoader.getImageListener(
		                					imageView,
		                					R.drawable.ic_placeholder,
		                					R.drawable.ic_placeholder));
		                }
		                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		                imageView.setOnClickListener(mOnImageClickListener);
		                lls.addView(imageView, lplls);
				        
						holder.mTagGridLayout.addView(lls, lp);
					}
					holder.mTagGridLayout.setVisibility(View.VISIBLE);
				} else {
					// Hiding the grid without clearing it is enough, because it is emptied and
					// refilled before it is shown again.
					holder.mTagGridLayout.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
	}
	
	private static final class ViewHolder{
		public TextView titleText;
		public CircleImageView imageView;
		public TextView nameText;
		public TextView descText;
		private TagGridLayout mTagGridLayout;
	}
}
