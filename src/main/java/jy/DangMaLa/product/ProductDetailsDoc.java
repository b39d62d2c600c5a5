/*
 * Mirrors a response shape: result is an ArrayList subclass of entries, and each entry holds a
 * single product field.
 */
package jy.DangMaLa.product;

import java.util.ArrayList;

/**
 * getProDetail 的返回
 */
public class ProductDetailsDoc {
    public ProductDetailsResult result;

    public static final class ProductDetailsResult extends ArrayList<ProductDetailsData> {

    }

    public static final class ProductDetailsData {
        public Product product;
    }
}
