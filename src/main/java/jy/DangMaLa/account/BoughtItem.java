/*
 * Data fields of one bought item, with its list of liked favorites.
 */
package jy.DangMaLa.account;

import java.util.List;

public class BoughtItem {

	public int id;

	public String name;

	public String pic;

	public String desc;

	public List<Favorite> liked;
}
