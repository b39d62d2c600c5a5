/*
 * Shows price offers for one product, chosen either by proid or by a free-text SEARCH_KEY in the
 * launching intent, and lets the user favorite and share it. request sends getPrice keyed by
 * whichever of the two was given. onResponse fills the header through initTop, builds one tab per
 * price group and shows tab 0. Offers are flattened into company, offer and "more" rows, and
 * loadMore expands one company within the tab held in mode. initTop stores proInfo for onClick and
 * postShare, and records the product as viewed unless it is already a favorite.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.DataResult;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.product.Product;
import jy.DangMaLa.share.ShareDialog;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class ComPriceProductActivity extends BaseActivity implements
		OnTabClickedListener, AdapterView.OnItemClickListener,Response.Listener<ComPriceProductDoc>, Response.ErrorListener, View.OnClickListener {

	public static final String PRODUCT_PROID = "product_proid";
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_BRANDNAME = "product_brandname"; //产品品牌
	public static final String PRODUCT_ICON = "product_icon"; // 产品图片
	public static final String SEARCH_KEY = "search_key";

	private TabGroupView mTabGroupView;
	private TextView mFavorite;

	private ImageLoader mImageLoader;
	private ComPriceProductListAdapter mListAdapter;

	private int proid;
	private String mProductName;
	private String mProductBrandName;
	private String searchString;
	
	/**
	 * Favorite state of the shown product. initTop sets it from RecordDao and the favorite button
	 * flips it.
	 */
	private Boolean isFavorite=false;
	
	/**
	 * Null until a response with product info arrives. onClick checks it before use.
	 */
	private ProInfo proInfo;
	
    private int mode;
    private List<DataResult> dataList;
    private RecordDao dao;
	private ShareDialog dialog;
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comprice_product);
		setTitle("单品比价");

		mImageLoader = NetworkRequest.getInstance().getImageLoader();

		Bundle args = getIntent().getExtras();
		// A missing PRODUCT_PROID leaves proid at 0, as on the search path.
		proid = args.getInt(PRODUCT_PROID);
		mProductName = args.getString(PRODUCT_NAME);
		
		mProductBrandName = args.getString(PRODUCT_BRANDNAME);
		// When this is non-null the screen runs in search mode: the request, tracking, header and
		// share text use the key instead of proid.
		searchString = args.getString(SEARCH_KEY);

		dao = new RecordDao(this);
		
		mTabGroupView = (TabGroupView) findViewById(R.id.tab_group_view);
		mTabGroupView.setOnTabSelectedListener(this);

		mFavorite = (TextView) findViewById(R.id.favorite_text);
		mFavorite.setOnClickListener(this);

		// List
		mListAdapter = new ComPriceProductListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.product_list_view);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

		showLoadingView();
		request();
	}

	@Override
    public void onResume() {
		super.onResume();
		mTracker.setScreenName("比价详情");
		// Custom dimension 2 gets "Price_0_" plus the key in search mode. Otherwise it gets proid,
		// then brand and name joined together. For example, proid 12, an empty brand and name "X"
		// give "Price_12_X".
		if(searchString!=null){
			mTracker.send(new HitBuilders.ScreenViewBuilder()
	        .setCustomDimension(2, "Price_0_"+searchString).build());
		}else{
			mTracker.send(new HitBuilders.ScreenViewBuilder()
	        .setCustomDimension(2, "Price_"+proid+"_"+mProductBrandName+mProductName).build());
		}
		
    }
	
	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		// The server gets either searchkey or proid, never both.
		if(searchString!=null){
			params.put("searchkey", searchString);
		}else{
			params.put("proid",proid+"");
		}
		
		Command cmd = new Command("getPrice", params);
		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("https://shop.example/NewApi", requestParams, ComPriceProductDoc.class, this, this);
		
	}

	@Override
	public void onResponse(ComPriceProductDoc response) {
		if(response != null && response.result != null && response.result.size()>0) {
			ComPriceProductData data = response.result.get(0).data;
			if(data != null) {
				ProInfo info = data.proInfo;
				if(info != null) {
					// Runs only when the response carries product info, so proInfo and the share
					// icon both depend on it.
					initTop(info);
				}
				List<PriceData> priceDatas = data.priceData;
				
				if(priceDatas != null) {
					List<String> tabTitles = new ArrayList<String>();
					dataList = new ArrayList<DataResult>();
					for (PriceData priceData : priceDatas) {
						tabTitles.add(priceData.model);
						dataList.add(priceData.data);
						
					}
					// 当只有一个 tabitem，名字为 "全部" 时，隐藏 tabgroup.
					if (tabTitles.size() == 1 && tabTitles.get(0).equalsIgnoreCase("全部")) {
						mTabGroupView.setVisibility(View.GONE);
					} else {
						String []array=new String[tabTitles.size()];
						tabTitles.toArray(array);
						mTabGroupView.setTitles(array);
					}
					
					setCurrentItem(0);
				}
			}
		}
		hideLoadingView();
	}

	private void initTop(ProInfo info) {
		
		// Puts the share icon in the title bar; taps on it reach onRightViewClicked.
		setRightViewIcon(R.drawable.share);
		
		proInfo=info;
		LinearLayout mLlSearch=(LinearLayout) findViewById(R.id.ll_search);
		LinearLayout mLlProduct=(LinearLayout) findViewById(R.id.ll_product);
		if(searchString!=null){
			mLlSearch.setVisibility(View.VISIBLE);
			mLlProduct.setVisibility(View.GONE);
			TextView tvName = (TextView) findViewById(R.id.name_search_text);
			tvName.setText(searchString);
		}else{
			mLlSearch.setVisibility(View.GONE);
			mLlProduct.setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView)findViewById(R.id.avatar_view);
			if(!TextUtils.isEmpty(info.iconpic)) {
				mImageLoader.get(info.iconpic, ImageLoader.getImageListener(imageView, android.R.color.transparent, android.R.color.transparent));
			}
			TextView tvName = (TextView) findViewById(R.id.name_text);
			tvName.setText(info.brandname+" "+info.proname);
			
			TextView tvCount  = (TextView) findViewById(R.id.personal_info_text);
			// info_text is filled with the buy count and with the score followed by a percent
			// sign.
			tvCount.setText(String.format(getString(R.string.info_text), info.buycount, String.valueOf(info.score)+"%"));
			
			// Scans every stored favorite for this product's id. A match sets isFavorite;
			// otherwise isFavorite keeps its current value.
			List<Product> list=dao.findAllFavorite();
			if(list!=null&&list.size()>0){
				for(Product product:list){
					if(product.id==info.id){
						isFavorite=true;
						break;
					}
				}
			}
			if(isFavorite){
				mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeon, 0, 0);
			}else{
				mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeoff, 0, 0);
				// 记为看过的产品, 替换它旧的记录
				dao.deleteScan(info.id);
				// The fourth argument is 0 here and 1 when onClick adds a favorite. The current
				// time is stored with the record.
				dao.add(info.id, info.brandname + " " + info.proname, info.iconpic, 0, System.currentTimeMillis());
			}
		}

		
	}

	/**
	 * Uses the same row layout as the search screen. Each company gets a header row (id "-1") and
	 * its first offer. When the company has two or more offers, a "more" row follows, with
	 * salecount set to the offer count and index set to the 1-based company position.
	 */
	private void setCurrentItem(int index) {
		mode=index;
		List<ProsData> list=new ArrayList<ProsData>();
		
		int j=0;
		for(Data data : dataList.get(index))
		{
			j++;
			int i=0;
			ProsData header=new ProsData();
			header.id = "-1";
			header.from = data.company;
			list.add(header);
    		for(ProsData offer : data.pros)
    		{
    			if(i==0)
    				list.add(offer);
    			i++;
    		}
    		if(i>1){
    			ProsData moreRow=new ProsData();
    			moreRow.id = "-2";
    			moreRow.salecount = i;
    			moreRow.index = j;
    			list.add(moreRow);
    		}
		}
		// no_text is shown when the chosen tab has no companies.
		if(list.size()==0){
			findViewById(R.id.no_text).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.no_text).setVisibility(View.GONE);
		}
		mListAdapter.addData(list);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onTabSelected(int index) {
		setCurrentItem(index);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mListAdapter.getItemViewType(position) != ComPriceProductListAdapter.TYPE_COMPANY) {
			if(mListAdapter.getItemViewType(position) == ComPriceProductListAdapter.TYPE_MORE) {
				loadMore(position);
			}else{
				ProsData p = mListAdapter.getItem(position);
				Intent i = new Intent();
				i.setClass(this, MyWebActivity.class);
				i.putExtra("url", p.gourl);
				i.putExtra("title", "商品详情");
				startActivity(i);
				
				// After the offer page opens, the tap is reported in custom dimension 2 with the
				// offer's id and link.
				mTracker.setScreenName("比价点出");
				mTracker.send(new HitBuilders.ScreenViewBuilder()
		        .setCustomDimension(2, "OutPrice_"+p.id+"_"+p.gourl).build());
			}
		}
	}
	
	/**
	 * Rebuilds the current tab's rows with every offer of the company at the tapped row's index,
	 * and with no "more" row for that company; other companies stay collapsed. Example: for A with
	 * 3 offers and B with 2, tapping B's "more" row (index 2) gives A's header, A's first offer,
	 * A's "more" row, B's header and both of B's offers.
	 */
	private void loadMore(int position){
		ProsData p = mListAdapter.getItem(position);
		if(p.index != 0) {
			List<ProsData> list=new ArrayList<ProsData>();
			
			int j=0;
			for(Data data : dataList.get(mode))
			{
				j++;
				int i=0;
				ProsData header=new ProsData();
				header.id = "-1";
				header.from = data.company;
				list.add(header);
	    		for(ProsData offer : data.pros)
	    		{
	    			
	    			if(j==p.index){
	    				 list.add(offer);
		    		}else{
	    				if(i==0)
		    				list.add(offer);
	    			}
	    			i++;
	    		}
	    		if(j!=p.index){
	    			if(i>1){
		    			ProsData moreRow=new ProsData();
		    			moreRow.id = "-2";
		    			moreRow.salecount = i;
		    			moreRow.index = j;
		    			list.add(moreRow);
		    		}
	    		}
	    		
			}
			mListAdapter.addData(list);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite_text:
			if (proInfo == null) { // not arrived yet
				break;
			}
			// Unfavoriting deletes the favorite record by proid. Favoriting removes any viewed
			// record and adds one with flag 1, keyed by proInfo.id.
			if(isFavorite == true){
				mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeoff, 0, 0);
				isFavorite=false;
				dao.deleteFavorite(proid);
			}else{
				mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeon, 0, 0);
				isFavorite=true;
				dao.deleteScan(proid);
				dao.add(proInfo.id, proInfo.brandname + " " + proInfo.proname, proInfo.iconpic,1,System.currentTimeMillis());
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
    public void onRightViewClicked(View v) {
        // Opens the share dialog first, then sends the share-menu event.
        super.onRightViewClicked(v);
        postShare();
        mTracker.send(new HitBuilders.EventBuilder()
        .setCategory("当妈啦")
        .setAction("点击分享菜单").build());
    }
	
	private void postShare(){
		// An existing dialog is reused only while it is hidden. Otherwise a new dialog is built
		// with the current brand, name, proid and icon; a search shares the product it found.
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		} else {
			dialog = new ShareDialog(this, "母婴囤货一键比价",
					searchString != null ? proInfo.brandname + proInfo.proname : mProductBrandName + mProductName,
					"http://shop.example/price/", searchString != null ? proInfo.id : proid, proInfo.iconpic);
			dialog.show();
		}
	}
	

}
