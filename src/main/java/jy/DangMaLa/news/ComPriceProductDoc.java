/*
 * Response shape for price comparison. result holds data with the product info and per-model price
 * groups. Each group lists per-seller entries whose pros are the rows shown in the list.
 */
package jy.DangMaLa.news;

import java.util.ArrayList;
import java.util.List;

/**
 * getPrice 的返回: 产品信息和按型号分组、每组按商家分组的报价
 */
public class ComPriceProductDoc {

	public ComPriceProductResult result;

	public static final class ComPriceProductResult extends ArrayList<ComPriceProduct> {

	}

	public static final class ComPriceProduct {

		public ComPriceProductData data;

		public static final class ComPriceProductData {

			public ProInfo proInfo;
			public List<PriceData> priceData;

			/**
			 * 一个型号(一个 tab)的报价
			 */
			public static final class PriceData {

				public String model;
				public DataResult data;

				public static final class DataResult extends ArrayList<Data> {

				}

				/**
				 * 一个商家的报价
				 */
				public static final class Data {
					public String company;
					public List<ProsData> pros;
				}
			}
		}
	}
}
