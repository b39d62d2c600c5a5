/*
 * Holds one reply: who wrote it, whom it answers and its text. SerializedName maps the lowercase
 * JSON keys onto the camel-case fields, while id and txt are read under their own names.
 */
package jy.DangMaLa.details;

import com.google.gson.annotations.SerializedName;

/**
 * 评论下的回复
 */
public class Reply {
    public int id;

    @SerializedName("username")
    public String userName;

    @SerializedName("userid")
    public int userId;

    @SerializedName("tousername")
    public String touserName;

    @SerializedName("touserid")
    public int touserId;

    public String txt;
}
