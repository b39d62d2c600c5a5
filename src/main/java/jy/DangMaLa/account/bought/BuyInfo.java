/*
 * A product row, or with id -1 and a classname, a class title row.
 */
package jy.DangMaLa.account.bought;

public class BuyInfo {

	public float price;
	public int id;
	public String classname;
	public int proid;
	public String iconpic;
	public String brandname;
	public String protitle;
	public String proname;
	public int isgood;
}
