// Stand-in for the app's backend, which can't be reached here: the records it keeps in memory.
// Gson fills them from stubs/server/seed.json at every start; fields the seed leaves out keep the
// values below. Times are "yyyy-MM-dd HH:mm:ss" strings, pictures are image keys.
package jy.DangMaLa.stub;

import java.util.ArrayList;
import java.util.List;

final class StubData {

    static final class Tag {
        int id;
        String name;
        String color;
    }

    static final class Category {
        int id;
        String classname;
        String intro;
        String pic;
        List<Category> childclasses = new ArrayList<>();
    }

    static final class User {
        int id;
        String mobile;
        String password;
        String usertoken;
        String username;
        String avatarImg;
        int babystate;
        String borndate;
        int babysex;
        int changestate;
        List<Integer> liked = new ArrayList<>();
    }

    static final class Product {
        int id;
        int classid;
        String proname;
        String brandname;
        String brandeng;
        String models;
        String iconpic;
        List<String> recommends = new ArrayList<>();
        List<Integer> ages = new ArrayList<>();
    }

    /** One shop's offer of a product. */
    static final class Offer {
        int id;
        int proid;
        String model;
        String company;
        float price;
        int salecount;
    }

    /** An experience post; isshow 0 is a draft only its author sees. */
    static final class Tip {
        int id;
        int userid;
        String title;
        String txt;
        int tagid;
        int ageid;
        int infotype = 1;
        int srcid;
        int isshow = 1;
        int views;
        String itime;
        List<Integer> proids = new ArrayList<>();
    }

    /** A bought record; with isgood > 0 it is also a review (same id), shown in the feed. */
    static final class Buy {
        int id;
        int userid;
        int proid;
        String protitle;
        float totalprice;
        int num = 1;
        String buyfrom;
        int isgood;
        String say;
        String reviewtime;
        int views;
    }

    /** A comment on a tip or review (type "tip" / "review", postid). */
    static final class Comment {
        int id;
        String type;
        int postid;
        int userid;
        String txt;
        String itime;
        List<Reply> replies = new ArrayList<>();
    }

    static final class Reply {
        int id;
        int userid;
        int touserid;
        String txt;
    }

    /** An agree or a favorite of a user on a post (type tip, review or comment), oldest first. */
    static final class Mark {
        String type;
        int postid;
        int userid;
    }

    static final class Banner {
        String pic;
        String type;
        String data;
        String title;
    }

    List<Tag> ageTags = new ArrayList<>();
    List<Tag> sceneTags = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    List<Offer> offers = new ArrayList<>();
    List<Tip> tips = new ArrayList<>();
    List<Buy> buys = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Mark> agrees = new ArrayList<>();
    List<Mark> favorites = new ArrayList<>();
    List<Banner> banners = new ArrayList<>();
}
