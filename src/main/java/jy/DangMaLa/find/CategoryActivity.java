/*
 * Shows category groups as tabs and the selected group's categories as a three-column tile grid.
 * Tapping a tile opens a product list or a web page. onCreate loads the groups from Config and
 * gathers every category with ishot == 1 into an extra group with id -1, placed first. It hands
 * the full list to CategoryGroupLayout and fills the grid with the first group. The first fill and
 * every tab selection go through categoryChanged, which rebuilds the grid from getItemView tiles;
 * each tile carries its Category as its tag, which onClick reads to choose the target screen.
 */
package jy.DangMaLa.find;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.product.ProductListActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

public class CategoryActivity extends BaseActivity implements
		OnTabClickedListener, View.OnClickListener {

	private TagGridLayout mTagGridLayout;
	private ArrayList<Category> mHotList = new ArrayList<Category>();
	/**
	 * Groups in tab order; after onCreate, index 0 is the hot group, so tab indexes map straight
	 * onto positions in this list.
	 */
	private ArrayList<CategoryGroup> mCategoryGroupList;

	private final ImageLoader mImageLoader = NetworkRequest.getInstance()
			.getImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		setTitle(R.string.categories);

		mCategoryGroupList = Config.getCategoryList(this);

		// With no groups the method returns before the grid and tab layout are set up, so the
		// screen shows only its inflated layout.
		if (mCategoryGroupList == null || mCategoryGroupList.size() == 0) {
			return;
		}

		// Scans every group; each category with ishot == 1 is the same object in both its own
		// group and the hot group.
		for (CategoryGroup categoryGroup : mCategoryGroupList) {
			for (Category category : categoryGroup.categoryList) {
				if (category.ishot == 1) {
					mHotList.add(category);
				}
			}
		}

		// Synthetic "hot" group shown as the first tab
		CategoryGroup categoryGroup = new CategoryGroup();
		categoryGroup.categoryList = mHotList;
		categoryGroup.id = -1;
		categoryGroup.name = "热门分类";
		// Inserted at index 0 so it becomes the first tab and the grid opens on it.
		mCategoryGroupList.add(0, categoryGroup);

		mTagGridLayout = (TagGridLayout) findViewById(R.id.tag_grid_layout);
		mTagGridLayout.setColumns(3);

		CategoryGroupLayout groupLayout = (CategoryGroupLayout) findViewById(R.id.category_group_layout);
		groupLayout.setCategoryGroupList(mCategoryGroupList);
		groupLayout.setOnTabClickListener(this);
		categoryChanged(mCategoryGroupList.get(0).categoryList,
				mCategoryGroupList.get(0).id);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends a screen view on every resume, not only after creation.
		mTracker.setScreenName("全部分类");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onTabSelected(int index) {
		// index is a tab position from the layout built on this same list, so it addresses the
		// matching group, hot group included.
		List<Category> categoryList = mCategoryGroupList.get(index).categoryList;
		categoryChanged(categoryList, mCategoryGroupList.get(index).id);
	}

	private void categoryChanged(List<Category> categoryList, int id) {
		// Clears the previous group's tiles first; without this, switching tabs would append to
		// the old grid. One LayoutParams instance is shared by all tiles.
		mTagGridLayout.removeAllViews();
		TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		for (Category category : categoryList) {
			RelativeLayout itemView = getItemView(category, id);
			mTagGridLayout.addView(itemView, lp);
		}
	}

	private RelativeLayout getItemView(Category category, int id) {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setPadding(0, dp2px(12), 0, dp2px(12));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				dp2px(60), dp2px(60));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// A generated id is needed because the name text is positioned BELOW the image by that id.
		int imageViewId = Utils.generateViewId();
		CircleImageView imageView = new CircleImageView(this);
		imageView.setId(imageViewId);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The placeholder stays until the loader delivers the picture; tiles with an empty pic
		// keep it.
		imageView.setImageResource(R.drawable.ic_placeholder);
		imageView.setBackgroundResource(R.drawable.circle_backgrond);
		if (!TextUtils.isEmpty(category.pic)) {
			mImageLoader.get(
					category.pic,
					ImageLoader.getImageListener(imageView,
							R.drawable.ic_placeholder,
							R.drawable.ic_placeholder));
		}
		layout.addView(imageView, lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.addRule(RelativeLayout.BELOW, imageViewId);
		TextView textView = Utils.generateTextView(this, category.name,
				getResources().getColor(R.color.main_text_color), 14);

		layout.addView(textView, lp1);

		// id -1 marks the hot group, where every tile is hot, so the hot label is only added in
		// regular groups.
		if (id != -1 && category.ishot == 1) {
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.rightMargin = dp2px(5);
			TextView label = Utils
					.generateTextView(this, R.string.is_hot, -1, 12);
			label.setBackgroundResource(R.drawable.toast_background);
			((GradientDrawable) label.getBackground().mutate()).setColor(0xFFF45B6B);
			label.setPadding(dp2px(3), dp2px(1), dp2px(3), dp2px(1));
			layout.addView(label, lp3);
		}

		// Both labels align to the parent's right edge with the same 5 dp margin.
		if (category.istaobao == 1) {
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.rightMargin = dp2px(5);

			TextView label = Utils.generateTextView(this, R.string.is_guang,
					-1, 12);
			label.setBackgroundResource(R.drawable.toast_background);
			((GradientDrawable) label.getBackground().mutate()).setColor(0xFF1F7900);
			label.setPadding(dp2px(3), dp2px(1), dp2px(3), dp2px(1));
			layout.addView(label, lp3);
		}

		layout.setBackgroundResource(R.drawable.hightlight_bkg);
		// The tag is the link to onClick, which casts it back to Category.
		layout.setTag(category);
		layout.setOnClickListener(this);
		return layout;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() == null) {
			return;
		}

		Category category = (Category) v.getTag();

		// istaobao == 1 opens MyWebActivity on a search URL ending with the category name, with
		// that name as title. Other categories open ProductListActivity with the category_id and
		// category_name extras.
		if (category.istaobao == 1) {
			Intent intent = new Intent();
			intent.setClass(this, MyWebActivity.class);
			intent.putExtra("url", "http://r.m.taobao.com/s?p=YOUR_TAOBAO_PID&q=" + category.name);
			intent.putExtra("title", category.name);
			startActivity(intent);
		} else {
			Bundle args = new Bundle();
			args.putInt("category_id", category.id);
			args.putString("category_name", category.name);
			Intent intent = new Intent(this, ProductListActivity.class);
			intent.putExtras(args);
			startActivity(intent);
		}
	}

}
