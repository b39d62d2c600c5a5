/*
 * Shows the price-compare landing screen: a search box that opens ComPriceSearchActivity, and a
 * grid of up to 18 favorited or viewed products read from RecordDao. The grid is rebuilt on every
 * onResume, so records added on the product screen appear on return. Each grid cell carries its
 * Product as its view tag, and onClick uses that tag to open ComPriceProductActivity for it.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.product.Product;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

public class ComPriceActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout mLl;
	private LinearLayout mLlcon;
	private TagGridLayout mTagGridLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_com_price);
		setTitle("正品比价");
		findViewById(R.id.searcher).setOnClickListener(this);
		mLl=(LinearLayout)findViewById(R.id.ll);
		mLlcon=(LinearLayout)findViewById(R.id.ll_con);
		mTagGridLayout=new TagGridLayout(this);
	}
	@Override
	public void onResume(){
		super.onResume();
		refreshHeader();
	}
	
	private void refreshHeader(){
		RecordDao dao=new RecordDao(this);
		List<Product> favoriteList=dao.findAllFavorite();
		List<Product> scanList=dao.findAllScan();
		List<Product> lookList=new ArrayList<Product>();
		// Favorites come first. Viewed records are appended only while there are fewer than 18
		// favorites, so with 20 favorites no viewed item is added.
		if(favoriteList!=null&&favoriteList.size()>0){
			lookList.addAll(favoriteList);
			if(lookList.size()<18){
				if(scanList != null && scanList.size()>0){
					lookList.addAll(scanList);
				}
			}
		}else{
			lookList.addAll(scanList);
			
		}
		if(lookList !=null && lookList.size()>0){
			int size;
			// Caps the grid at 18 cells. For example, 7 favorites plus 15 viewed records give 22
			// items, and the first 18 are shown, favorites first.
			if(lookList.size()>=18){
				size=18;
			}else{
				size=lookList.size();
			}
			mTagGridLayout.removeAllViews();
			mTagGridLayout.setColumns(3);
			TagGridLayout.LayoutParams lp=new TagGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			for(int i=0;i<size;i++){
				View view=LayoutInflater.from(this).inflate(R.layout.fragment_news_top_grid, null);
				view.setOnClickListener(this);
				view.setTag(lookList.get(i));
				ImageView ivtag=(ImageView)view.findViewById(R.id.image);
				// An isfavorite value of 1 gets the like badge; any other value gets the history
				// badge.
				if(lookList.get(i).isfavorite==1){
					ivtag.setBackgroundResource(R.drawable.like);
				}else{
					ivtag.setBackgroundResource(R.drawable.history);
				}
				ImageView iv=(ImageView) view.findViewById(R.id.iv_pic);
				if (lookList.get(i).icon != null) {
					NetworkRequest.getInstance().getImageLoader().get(lookList.get(i).icon, ImageLoader.getImageListener(iv, R.drawable.normal, R.drawable.normal));
				}

				TextView tvname = (TextView)view.findViewById(R.id.tv_name);
				tvname.setText(lookList.get(i).name);
				// With fewer than 3 cells the grid has only one partial row, so each cell's
				// horizontal divider is hidden.
				if(size<3){
					view.findViewById(R.id.line_horizontal).setVisibility(View.GONE);
				}
				mTagGridLayout.addView(view, lp);
				mLl.setVisibility(View.GONE);
				findViewById(R.id.product_com).setVisibility(View.VISIBLE);
				
				// A view may have only one parent, so the grid is detached from wherever it sits
				// before it is added to the container again.
				ViewParent viewParent =mTagGridLayout.getParent();
				if(viewParent!=null){
					((ViewGroup)viewParent).removeView(mTagGridLayout);
				}
				mLlcon.addView(mTagGridLayout);
			}
		}else{
			// With no records, the grid is cleared and the empty block is shown instead of the
			// product section.
			mTagGridLayout.removeAllViews();
			mLl.setVisibility(View.VISIBLE);
			findViewById(R.id.product_com).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.searcher:
			Intent intent=new Intent();
			intent.setClass(this, ComPriceSearchActivity.class);
			startActivity(intent);
			break;

		// Every clickable view other than the search box is a grid cell, so its tag is the Product
		// set in refreshHeader. The brand is passed as an empty string.
		default:
			Product product=(Product)view.getTag();
			Intent intentCom=new Intent(this,ComPriceProductActivity.class);
			Bundle args=new Bundle();
			args.putInt(ComPriceProductActivity.PRODUCT_PROID, product.id);
			args.putString(ComPriceProductActivity.PRODUCT_BRANDNAME, "");
			args.putString(ComPriceProductActivity.PRODUCT_NAME,product.name);
			intentCom.putExtras(args);
			startActivity(intentCom);
			break;
		}
	}

}
