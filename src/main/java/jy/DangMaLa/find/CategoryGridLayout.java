/*
 * Fills a TagGridLayout with clickable category tiles, built in one of two ways. From a list of
 * HotCategoryGroup entries, each tile shows an image loaded from picurl above the name. From
 * string and int resource arrays, each tile shows a bundled icon above the name. Each tile is
 * tagged with the string "<id>_<name>", which onClick splits: id 0 opens CategoryActivity, and any
 * other id opens ProductListActivity for that id and name. Both setupView variants first remove
 * all existing children, so calling one again replaces the grid instead of adding to it.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.product.ProductListActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

public class CategoryGridLayout extends TagGridLayout implements View.OnClickListener{

	public CategoryGridLayout(Context context) {
		super(context);
	}

	public CategoryGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoryGridLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setupView(ArrayList<HotCategoryGroup> hotCategoryTagList){
		Context context = getContext();
		removeAllViews();

		Resources res = getResources();
		List<String> titleList = new ArrayList<String>();
		// Three passes build parallel lists in the input's order, so index i in each list refers
		// to the same group.
		for (HotCategoryGroup hotCategoryGroup : hotCategoryTagList) {
			titleList.add(hotCategoryGroup.name);
		}
		List<Integer> idList = new ArrayList<Integer>();
		for (HotCategoryGroup hotCategoryGroup : hotCategoryTagList) {
			idList.add(hotCategoryGroup.id);
		}
		List<String> imgurlList = new ArrayList<String>();
		for (HotCategoryGroup hotCategoryGroup : hotCategoryTagList) {
			imgurlList.add(hotCategoryGroup.picurl);
		}
		int size = titleList.size();
		int padding = Utils.dp2px(context, 8);
		
		TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < size; i++) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundResource(R.drawable.hightlight_bkg);
			// This is the format onClick parses; a group with id 12 named "A" gives "12_A".
			ll.setTag(idList.get(i) + "_" + titleList.get(i));
			ll.setOnClickListener(this);
			
			// The image is a 66 dp square, centered horizontally above the full-width title.
			int imageSize = Utils.dp2px(context, 66);
			LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lpll.height = imageSize;
			lpll.width = imageSize;
			ImageView imageView = new ImageView(context);
			lpll.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(lpll);
			// Loads picurl asynchronously; R.drawable.normal is shown while loading and on error.
			NetworkRequest
			.getInstance()
			.getImageLoader()
			.get(imgurlList.get(i),
					ImageLoader.getImageListener(imageView, R.drawable.normal,
							R.drawable.normal));
			imageView.setPadding(0, padding, 0, padding);
			LinearLayout.LayoutParams lplls = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView textView = Utils.generateTextView(context, titleList.get(i),
					res.getColor(R.color.text_light), 14);
			textView.setGravity(Gravity.CENTER);
			ll.addView(imageView, lpll);
			ll.addView(textView, lplls);
			
			addView(ll, lp);
		}

		requestLayout();
	}
	
	/**
	 * Builds one tile tagged "-1_" plus its label, with the drawable named sub_cate_8. Because -1
	 * is not 0, onClick sends it to ProductListActivity with id -1.
	 */
	private void setMoreView(Context context, int padding,
			TagGridLayout.LayoutParams lp) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.hightlight_bkg);
		ll.setTag("-1_更多");
		ll.setOnClickListener(this);
		
		LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView imageView = new ImageView(context);
		int iconId = getResources().getIdentifier(
				String.format("sub_cate_%d", 8), "drawable",
				context.getPackageName());
		imageView.setImageResource(iconId);
		imageView.setPadding(padding, padding, padding, padding);
		
		TextView textView = Utils.generateTextView(context, "更多",
				getResources().getColor(R.color.light_text_color), 14);
		textView.setGravity(Gravity.CENTER);
		ll.addView(imageView, lpll);
		ll.addView(textView, lpll);
		
		addView(ll, lp);
	}

	public void setupView() {
		Context context = getContext();
		removeAllViews();

		Resources res = getResources();
		// titles and categoryId are read by the same index, so the id array must be at least as
		// long as the name array.
		String[] titles = res.getStringArray(R.array.category_name);
		int[] categoryId = res.getIntArray(R.array.category_id);

		int size = titles.length;
		int padding = Utils.dp2px(context, 8);

		TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < size; i++) {
			// Icons are looked up by name: sub_cate_1 for the first title, sub_cate_2 for the
			// second, and so on. getIdentifier returns 0 when no such drawable exists, which
			// leaves the text without a top icon.
			int iconId = res.getIdentifier(
					String.format("sub_cate_%d", i + 1), "drawable",
					context.getPackageName());
			TextView textView = Utils.generateTextView(context, titles[i],
					res.getColor(R.color.light_text_color), 14);

			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundResource(R.drawable.hightlight_bkg);
			// Half the vertical padding separates the icon from the text.
			textView.setCompoundDrawablePadding(padding / 2);
			textView.setTag(categoryId[i] + "_" + titles[i]);
			textView.setPadding(0, padding, 0, padding);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
			textView.setOnClickListener(this);
			addView(textView, lp);
		}

		requestLayout();
	}

	@Override
	public void onClick(View v) {
		if(v.getTag() == null){
			return ;
		}
		// Tag format: "<id>_<name>"
		String[] arr = ((String) v.getTag()).split("_");
		Context context = getContext();
		Intent intent = new Intent();

		int tagId = Integer.parseInt(arr[0]);

		// Id 0 leads to the full CategoryActivity instead of a product list.
		if (tagId == 0) {
			intent.setClass(context, CategoryActivity.class);
			context.startActivity(intent);
		} else {
			Bundle args = new Bundle();
			args.putInt("category_id", tagId);
			args.putString("category_name", arr[1]);
			intent.setClass(context, ProductListActivity.class);
			intent.putExtras(args);
			context.startActivity(intent);
		}

	}

}
