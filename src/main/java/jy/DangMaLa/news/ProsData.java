/*
 * One row of the price list: an offer, a seller header or a more row.
 */
package jy.DangMaLa.news;

/**
 * 一条报价. 列表里 id 为 "-1" 的是商家标题行(from 为商家名),
 * id 为 "-2" 的是"更多"行(salecount 为该商家报价总数, index 为商家序号, 从 1 起).
 */
public class ProsData {
	public String id;
	public String from;
	public int salecount;
	public int index;
	public String gourl;
	public String title;
	public String price;
}
