/*
 * Gson data holder for one product entry in a feed detail's prolist.
 */
package jy.DangMaLa.details;

public class FeedDetailProlistData {
    public String brandname;
    public String iconpic;
    public int id;
    public int infocount;
    public String proname;
    public float score;
}
