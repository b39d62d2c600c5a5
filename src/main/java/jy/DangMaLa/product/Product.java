/*
 * Holds one product as Gson maps it from the server's JSON.
 */
package jy.DangMaLa.product;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jy.DangMaLa.find.AgeTag;

public class Product {
    @SerializedName("proname")
    public String name;
    @SerializedName("brandname")
    public String brand;
    @SerializedName("brandeng")
    public String brandEN;
    @SerializedName("models")
    public String model;
    @SerializedName("classname")
    public String tagName;
    @SerializedName("classid")
    public int tagId;
    @SerializedName("salecount")
    public int saleCount;
    @SerializedName("buycount")
    public int buyCount;
    @SerializedName("reviewcount")
    public int reviewCount;
    @SerializedName("tipcount")
    public int tipCount;
    public float score;
    public float price;
    /**
     * Kept as the int value the server sends.
     */
    public int isfavorite;
    public int id;
    @SerializedName("iconpic")
    public String icon;

    public List<String> recommends;
    public List<AgeTag> ages;
}
