/*
 * Gson data holder for one feed item's detail view. Tagged fields map the JSON keys named in
 * SerializedName, and the rest use their own names. Agree entries and product entries arrive as
 * nested arrays held in the two list subclasses below.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeedDetail {
    public FeedDetailAgreelist agreelist;

    public int avatar;

    public String borndate;

    @SerializedName("brandname")
    public String brandName;

    public int buycount;

    @SerializedName("count_comment")
    public int comments;

    @SerializedName("txt")
    public String content;

    public int id;
    public int infotype;

    @SerializedName("count_agree")
    public int likes;

    public String pic;


    public FeedDetailProlist prolist;

    public int reviewcount;


    @SerializedName("count_view")
    public int reviews;

    public String say;

    @SerializedName("itime")
    public String time;
    public long timestamp;

    public int tipcount;
    public String title;
    public String type;

    @SerializedName("userid")
    public int userId;

    @SerializedName("username")
    public String userName;

    /**
     * Subclassing ArrayList with a concrete element type lets Gson read the element type from the
     * superclass, so entries deserialize as FeedDetailAgreelistData.
     */
    public static final class FeedDetailAgreelist extends ArrayList<FeedDetailAgreelistData> {

    }

    public static final class FeedDetailProlist extends ArrayList<FeedDetailProlistData> {

    }
}
