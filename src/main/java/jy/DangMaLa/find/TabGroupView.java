/*
 * Builds a horizontally scrolling row of text tabs from an array of titles and keeps exactly one
 * tab selected. setTitles recreates all tabs and selects the first one. Each tab keeps its index
 * in its view tag, which onClick reads to select that tab and notify the listener. Selection only
 * toggles the views' selected state, which changes the tab's look through the colour state list.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.utils.Utils;

/**
 * A scrollable row of text tabs. The first tab starts selected; a tap selects a tab and tells
 * the listener its index.
 */
public class TabGroupView extends HorizontalScrollView implements View.OnClickListener {

	private LinearLayout mTabContainer;
	private OnTabClickedListener mListener;

	public TabGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With fill viewport the container stretches to the full width when the tabs are narrower
		// than the view, and their weight of 1 shares out the spare space. A row wider than the
		// view scrolls instead.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(getResources().getColor(R.color.white));
		mTabContainer = new LinearLayout(context);
		mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnTabSelectedListener(OnTabClickedListener listener) {
		mListener = listener;
	}

	public void setTitles(String[] titles) {
		Context context = getContext();
		mTabContainer.removeAllViews();
		int paddingH = Utils.dp2px(context, 16);
		int paddingV = Utils.dp2px(context, 10);
		for (int i = 0; i < titles.length; i++) {
			TextView tab = new TextView(context);
			tab.setText(titles[i]);
			tab.setTextSize(15);
			tab.setTextColor(getResources().getColorStateList(R.color.tab_group_text_color));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(paddingH, paddingV, paddingH, paddingV);
			tab.setBackgroundResource(R.drawable.tab_item_bkg);
			// The index is boxed into the tag and cast back to Integer in onClick, so the tag must
			// stay an Integer.
			tab.setTag(i);
			tab.setOnClickListener(this);
			mTabContainer.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		}
		// The first tab is selected without notifying the listener, so the caller is not told
		// about this initial selection.
		selectTab(0);
	}

	private void selectTab(int index) {
		for (int i = 0; i < mTabContainer.getChildCount(); i++) {
			mTabContainer.getChildAt(i).setSelected(i == index);
		}
	}

	@Override
	public void onClick(View v) {
		// Selection changes before the listener runs. The listener is called even when the tapped
		// tab was already selected.
		int index = (Integer) v.getTag();
		selectTab(index);
		if (mListener != null) {
			mListener.onTabSelected(index);
		}
	}

}
