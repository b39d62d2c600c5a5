/*
 * Product details shown at the top of a price comparison page.
 */
package jy.DangMaLa.news;

/**
 * 比价页顶部的产品信息
 */
public class ProInfo {
	public int id;
	public String iconpic;
	public String brandname;
	public String proname;
	public int buycount; // 买过的人数
	public int score; // 口碑分(百分比)
}
