/*
 * Plain data holder for one category tile: its id, display name and picture URL.
 */
package jy.DangMaLa.find;

/**
 * A category tile with its picture, as CategoryGridLayout.setupView(ArrayList) shows it.
 */
public class HotCategoryGroup {

	public int id;

	public String name;

	public String picurl;

}
