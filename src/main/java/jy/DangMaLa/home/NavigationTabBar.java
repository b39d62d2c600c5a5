/*
 * Builds a row of equal-width text tabs with icons above their labels and reports taps. Each tab
 * stores its index as a tag; onClick reads the tag back, marks only that tab selected and then
 * calls the listener.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * The bottom bar with the tabs 首页 and 我的. The first tab starts selected; a tap selects a
 * tab and tells the listener its index.
 */
public class NavigationTabBar extends LinearLayout implements View.OnClickListener {

    /**
     * TITLES and ICONS are read with the same index, so the two arrays must have the same length.
     */
    private static final String[] TITLES = {"首页", "我的"};
    private static final int[] ICONS = {R.drawable.tab_home, R.drawable.tab_user};

    private OnTabClickedListener mListener;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.navigator_bkg);
        // Each tab gets 4 dp of vertical padding, and half of that, 2 dp, between the icon and the
        // label.
        int padding = Utils.dp2px(context, 4);
        for (int i = 0; i < TITLES.length; i++) {
            TextView tab = new TextView(context);
            tab.setText(TITLES[i]);
            tab.setTextSize(12);
            tab.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
            tab.setGravity(Gravity.CENTER);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[i], 0, 0);
            tab.setCompoundDrawablePadding(padding / 2);
            tab.setPadding(0, padding, 0, padding);
            tab.setTag(i);
            tab.setOnClickListener(this);
            // Zero width with weight 1 gives each tab an equal share of the bar.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // The first tab is selected here without calling the listener, which cannot be set yet.
        selectTab(0);
    }

    public void setOnTabSelectListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    private void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        selectTab(index);
        // Tapping the tab that is already selected still reports it.
        if (mListener != null) {
            mListener.onTabSelected(index);
        }
    }
}
