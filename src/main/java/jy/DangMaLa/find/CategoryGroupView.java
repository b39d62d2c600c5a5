/*
 * Renders one CategoryGroup as a vertical block: the group name as a heading and, if the group has
 * categories, a grid of single-line name cells. The grid holds four cells per row, each a quarter
 * of the screen wide. Cells are placed in a RelativeLayout through id-based rules, and tapping one
 * opens CategoryListActivity with that category's id. setCategoryGroup sets the density used by
 * dp2px, so it must run before any dp conversion.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class CategoryGroupView extends LinearLayout implements
		View.OnClickListener {

	/**
	 * Zero until setCategoryGroup sets it, so dp2px returns 0 before that call.
	 */
	private float mDensity;

	private static final int MAX_COLUMN = 4;

	public CategoryGroupView(Context context) {
		super(context);
	}

	public CategoryGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCategoryGroup(CategoryGroup group) {
		mDensity = getResources().getDisplayMetrics().density;

		setOrientation(LinearLayout.VERTICAL);
		Context context = getContext();

		LinearLayout.LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = dp2px(8);

		TextView groupText = Utils.generateTextView(context, group.name,
				Color.RED, 18);
		addView(groupText, lp);

		List<Category> categories = group.categoryList;
		if (categories != null && categories.size() > 0) {
			RelativeLayout categoryView = getCategoryView(categories);
			addView(categoryView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

	}

	private RelativeLayout getCategoryView(List<Category> categories) {
		Context context = getContext();

		final int size = categories.size();
		SparseIntArray idArray = new SparseIntArray(size);
		int column = MAX_COLUMN;
		// Rows are rounded up. 10 categories give 10/4 = 2 with remainder 2, so 3 rows, and
		// lastRowSize = 10 - 2*4 = 2. 8 categories give 2 rows with a full last row of 4.
		int row = size / column;
		if (size % column > 0) {
			row += 1;
		}
		int lastRowSize = size - (row - 1) * column;

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		// Width comes from the whole screen, not from this view's parent; a 1080 px wide screen
		// gives 270 px cells.
		int itemWidth = (int) (screenWidth * 1.0f / column );

		RelativeLayout container = new RelativeLayout(context);

		for (int i = 0; i < row; i++) {
			for (int j = 0; j < (i == row - 1 ? lastRowSize : column); j++) {
				int index = i * column + j;
				Category category = categories.get(index);
				int viewId = Utils.generateViewId();
				idArray.put(index, viewId);
				TextView textView = Utils.generateTextView(context,
						category.name, 0xFF333333, 14);
				textView.setId(viewId);
				textView.setTag(category.id);
				textView.setGravity(Gravity.CENTER);
				textView.setSingleLine(true);
				textView.setPadding(dp2px(4), dp2px(12), dp2px(4), dp2px(12));
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setBackgroundResource(R.drawable.hightlight_bkg);
				textView.setOnClickListener(this);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						itemWidth,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Each cell sits below the first cell of the previous row and right of the
				// previous cell in its own row. Ids go into idArray as cells are created, so both
				// referenced ids already exist.
				if (i > 0) {
					lp.addRule(RelativeLayout.BELOW,
							idArray.get((i - 1) * column));
				}
				if (j > 0) {
					lp.addRule(RelativeLayout.RIGHT_OF, idArray.get(index - 1));
				}

				container.addView(textView, lp);
			}
		}
		return container;
	}

	@Override
	public void onClick(View v) {
		if(v.getTag() != null){
			Context context = getContext();
			Intent intent = new Intent(context, CategoryListActivity.class);
			// The tag is the Integer category id set in getCategoryView.
			intent.putExtra("category_id", (Integer)v.getTag());
			context.startActivity(intent);
		}
	}

	private int dp2px(int d) {
		// Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5 = 8 px.
		return (int) (d * mDensity + 0.5f);
	}

}
