/*
 * Arranges children in a fixed number of equal columns, filling each row left to right and
 * starting a new row when it is full. onMeasure forces every child to its column width less its
 * margins and adds up the row heights. onLayout repeats the same walk with the measured sizes, so
 * both passes must skip the same children and wrap at the same column. GONE children take no cell.
 * Every child needs margin LayoutParams, which the checkLayoutParams and generateLayoutParams
 * overrides ensure.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of equal columns (4 unless setColumns says otherwise). Every
 * child is as wide as its column less its margins; a row is as high as its highest child.
 */
public class TagGridLayout extends ViewGroup {

	private int mColumns = 4;

	public TagGridLayout(Context context) {
		super(context);
	}

	public TagGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColumns(int columns) {
		// A zero or negative count falls back to one column, which also keeps the width divisions
		// away from zero.
		mColumns = columns > 0 ? columns : 1;
		requestLayout();
	}

	private int getColumnWidth() {
		// Uses the measured width, so it is valid only once measuring has run, as in onLayout.
		return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / mColumns;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Under an UNSPECIFIED width, as inside a horizontal scroller, the given size is 0, so the
		// screen width is used instead.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		// Uses integer division: with a width of 1081, no padding and 4 columns, each column is
		// 270px and the one leftover pixel stays unused at the right.
		int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / mColumns;

		int height = getPaddingTop() + getPaddingBottom();
		int rowHeight = 0;
		int column = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Margins come out of the column and the width never goes below 0. For example, a
			// 270px column with 4px margins on each side leaves a 262px child.
			int childWidth = Math.max(0, columnWidth - lp.leftMargin - lp.rightMargin);
			// A fixed height is used exactly; WRAP_CONTENT and MATCH_PARENT, both negative, let
			// the child choose its own height.
			int childHeightSpec = lp.height >= 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), childHeightSpec);
			// The row height includes each child's vertical margins, so the tallest child with its
			// margins sets the row.
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
			column++;
			// The row closes after mColumns cells. For example, 5 children in 4 columns give one
			// full row and a second row holding one child.
			if (column == mColumns) {
				height += rowHeight;
				rowHeight = 0;
				column = 0;
			}
		}
		// Adds the last, partly filled row. When the children filled whole rows, rowHeight is 0
		// here and nothing is added.
		height += rowHeight;

		// resolveSize caps the summed height at an AT_MOST limit, or replaces it with an EXACTLY
		// size.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int columnWidth = getColumnWidth();
		int top = getPaddingTop();
		int rowHeight = 0;
		int column = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Columns start after the left padding. The child sits after its left margin inside
			// its column and keeps the width set in onMeasure.
			int left = getPaddingLeft() + column * columnWidth + lp.leftMargin;
			int childTop = top + lp.topMargin;
			child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
			column++;
			if (column == mColumns) {
				top += rowHeight;
				rowHeight = 0;
				column = 0;
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Children added with any other params fail this check and get converted through
		// generateLayoutParams, so the casts in both passes hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Used for children inflated from XML, so their layout_margin attributes are read.
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			// The source is typed as plain ViewGroup.LayoutParams, so only its width and height
			// are copied; margins from a margin-params source are not carried over.
			super(source);
		}
	}

}
