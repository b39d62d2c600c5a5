/*
 * Holds only a liker's id, avatar number and user name, with no behaviour.
 */
package jy.DangMaLa.details;

/**
 * Element of FeedDetail.agreelist: a user who liked the post. Field names must equal the JSON keys.
 */
public class FeedDetailAgreelistData {
    public int id;
    public int avatar;
    public String username;
}
