/*
 * Plain data holder for one comment, filled by Gson. Fields tagged with SerializedName read the
 * JSON key named in the tag, and untagged fields read a key equal to the field name.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 评论
 */
public class Comment {
    public String agreeids;

    @SerializedName("count_agree")
    public int agrees;

    public int avatar;

    @SerializedName("brandname")
    public String brandName;

    @SerializedName("count_comment")
    public int comments;

    @SerializedName("txt")
    public String content;

    public int id;
    public int isgood;

    public List<String> pics;

    @SerializedName("proname")
    public String productName;

    /**
     * Nested replies, left null by Gson when the key is absent.
     */
    public List<Reply> replies;

    @SerializedName("count_view")
    public int reviews;

    public String say;
    @SerializedName("itime")
    public String time;
    @SerializedName("userid")
    public int userId;
    public String username;
}
