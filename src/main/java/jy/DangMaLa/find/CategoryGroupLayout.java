/*
 * Turns a list of CategoryGroup into tab titles for TabGroupView, taking each group's name in list
 * order. A tab's index therefore equals its group's index in that list.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import jy.DangMaLa.home.OnTabClickedListener;

/**
 * The row of category group tabs over the category grid; a tap tells the listener the index
 * of the group in the list it was given.
 */
public class CategoryGroupLayout extends TabGroupView {

	public CategoryGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCategoryGroupList(List<CategoryGroup> groupList) {
		// An empty list leaves no tabs at all, since setTitles then removes every tab and has
		// nothing to select.
		String[] titles = new String[groupList.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = groupList.get(i).name;
		}
		setTitles(titles);
	}

	/**
	 * Only renames the listener setter; TabGroupView holds the listener and calls it.
	 */
	public void setOnTabClickListener(OnTabClickedListener listener) {
		setOnTabSelectedListener(listener);
	}

}
