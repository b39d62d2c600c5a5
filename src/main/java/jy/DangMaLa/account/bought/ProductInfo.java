/*
 * A class title with the products grouped beneath it.
 */
package jy.DangMaLa.account.bought;

import java.util.List;

public class ProductInfo {

	public String classname;
	public List<BuyInfo> products;
}
