/*
 * Mirrors the response shape: result is a list whose elements each hold a data list of
 * ProductInfo.
 */
package jy.DangMaLa.account.bought;

import java.util.ArrayList;
import java.util.List;

public class BuyDoc {

	public BuyResult result;

	public static final class BuyResult extends ArrayList<BuyData> {

	}

	public static final class BuyData {

		public List<ProductInfo> data;
	}
}
