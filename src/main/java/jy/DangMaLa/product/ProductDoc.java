/*
 * Gson target for a product list response: each result entry holds a list of Product.
 */
package jy.DangMaLa.product;

import java.util.ArrayList;
import java.util.List;

public class ProductDoc {
	public ProductResult result;

	public static final class ProductResult extends ArrayList<ProductData> {

	}

	public static final class ProductData {
		public List<Product> data;
	}
}
