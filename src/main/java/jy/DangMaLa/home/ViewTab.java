/*
 * Holds a tab indicator as its first child and slides it sideways so it sits under the chosen tab.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The thin row along the tab bar holding the indicator MainActivity adds (one tab wide, by
 * weight). setSelectedTab moves the indicator under the given tab.
 */
public class ViewTab extends LinearLayout {

    public ViewTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The indicator fills the row's height, whatever height it was added with.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every addView overload ends here, so any added child is forced to the row's full height.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        super.addView(child, index, params);
    }

    public void setSelectedTab(int index) {
        if (getChildCount() > 0) {
            View indicator = getChildAt(0);
            // The shift is the index times the indicator's own width: at 270 px wide, tab 1 moves
            // it 270 px. Before layout the width is 0, so nothing moves.
            indicator.setTranslationX(index * indicator.getWidth());
        }
    }
}
