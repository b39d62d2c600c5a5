// Stand-in for the app's backend, which can't be reached here: answers the app's commands from
// the in-memory state (seeded from seed.json) and the request, keeps uploaded images and the
// registration codes it sends. Every answer is {"code" (0 = ok), "msg" on failure,
// payload "data" / "list" / "product"}.
package jy.DangMaLa.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jy.DangMaLa.stub.StubData.Banner;
import jy.DangMaLa.stub.StubData.Buy;
import jy.DangMaLa.stub.StubData.Category;
import jy.DangMaLa.stub.StubData.Comment;
import jy.DangMaLa.stub.StubData.Mark;
import jy.DangMaLa.stub.StubData.Offer;
import jy.DangMaLa.stub.StubData.Product;
import jy.DangMaLa.stub.StubData.Reply;
import jy.DangMaLa.stub.StubData.Tag;
import jy.DangMaLa.stub.StubData.Tip;
import jy.DangMaLa.stub.StubData.User;

import static jy.DangMaLa.stub.StubJson.*;

final class ApiCommands {
    static final String IMG = "http://img.example/";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> NEED_LOGIN = Set.of("updateUserInfo", "getMyTips", "manageTip",
            "getToBuyClass", "addComment", "addAgree", "addFavorite", "addBuy", "addReview", "addLike",
            "removeLike", "removeBuy", "addDeviceLog", "getFavoriteList");

    private final StubData mData;
    private final Map<String, byte[]> mImages;
    private final Set<String> mUploadTokens = new HashSet<>();
    private final Map<String, String> mRegCodes = new HashMap<>();
    private final List<Map<String, String>> mDeviceLogs = new ArrayList<>();
    private final Random mRandom = new Random();

    private ApiCommands(StubData data, Map<String, byte[]> images) {
        mData = data;
        mImages = images;
    }

    /** Reads dir/seed.json and every picture in dir/img (key = file name). */
    static ApiCommands load(Path dir) throws IOException {
        StubData data = GSON.fromJson(Files.readString(dir.resolve("seed.json")), StubData.class);
        Map<String, byte[]> images = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("img"))) {
            for (Path file : files) {
                images.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        return new ApiCommands(data, images);
    }

    synchronized JsonObject run(JsonArray commands) {
        JsonArray result = new JsonArray();
        for (JsonElement element : commands) {
            JsonObject command = element.getAsJsonObject();
            String name = command.get("commond").getAsString();
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : command.getAsJsonObject("params").entrySet()) {
                params.put(e.getKey(), e.getValue().getAsString());
            }
            JsonObject body;
            try {
                body = command(name, params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                body = fail(500, "服务器错误");
            }
            result.add(body);
        }
        return obj("result", result);
    }

    private JsonObject command(String name, Map<String, String> p) {
        User me = find(mData.users, u -> u.usertoken != null && u.usertoken.equals(p.get("usertoken")));
        if (me == null && NEED_LOGIN.contains(name)) {
            return fail(10, "请先登录");
        }
        return switch (name) {
            case "getIndexTimeLine" -> ok(olderThan(timeline(), str(p, "itime"), 10));
            case "getBanners" -> ok(banners());
            case "getTipList" -> getTipList(p);
            case "getProTips" -> ok(page(newestFirst(feeds(tipsOf(num(p, 0, "proid")))), p, 10));
            case "getMyTips" -> ok(page(newestFirst(feeds(filter(mData.tips, t -> t.userid == me.id))), p, 20));
            case "getFavoriteList" -> ok(page(favoriteFeeds(me), p, 20));
            case "getTipDetail" -> tipDetail(num(p, 0, "id"));
            case "getReviewDetail" -> reviewDetail(num(p, 0, "id"));
            case "getComments" -> getComments(p);
            case "addComment" -> addComment(me, p);
            case "addAgree" -> addMark(mData.agrees, me, p, "您已经赞过了");
            case "addFavorite" -> addMark(mData.favorites, me, p, "您已经收藏过了");
            case "manageTip" -> manageTip(me, p);
            case "getUserInfo" -> getUserInfo(me, p);
            case "updateUserInfo" -> updateUserInfo(me, p);
            case "login" -> login(p);
            case "sendRegCode" -> sendRegCode(p);
            case "reg" -> reg(p);
            case "getQiniuToken" -> ok(uploadToken());
            case "addDeviceLog" -> addDeviceLog(me, p);
            case "getProducts" -> getProducts(me, p);
            case "getProDetail" -> getProDetail(me, p);
            case "getReviews" -> ok("list", page(reviewItems(num(p, 0, "proid")), p, 20));
            case "getPrice" -> getPrice(p);
            case "getToBuyClass" -> getToBuyClass(me);
            case "getBuyList" -> buyOrLikeList(me, p, true);
            case "getLikeList" -> buyOrLikeList(me, p, false);
            case "addBuy" -> addBuy(me, p);
            case "addReview" -> addReview(me, p);
            case "addLike" -> addLike(me, p);
            case "removeLike" -> removeLike(me, p);
            case "removeBuy" -> removeBuy(me, p);
            default -> fail(404, "未知命令：" + name);
        };
    }

    // ---- feeds: tips and reviews ----

    /** Published tips and reviews, newest first. */
    private List<JsonObject> timeline() {
        List<JsonObject> feeds = feeds(filter(mData.tips, t -> t.isshow == 1));
        for (Buy b : mData.buys) {
            if (b.isgood > 0) {
                feeds.add(reviewFeed(b));
            }
        }
        return newestFirst(feeds);
    }

    private JsonObject getTipList(Map<String, String> p) {
        int scene = num(p, -1, "tagid");
        int age = num(p, -1, "ageid");
        List<Tip> tips = filter(mData.tips, t -> t.isshow == 1
                && (scene <= 0 || t.tagid == scene) && (age <= 0 || t.ageid == age));
        return ok(page(newestFirst(feeds(tips)), p, 10));
    }

    private List<JsonObject> favoriteFeeds(User me) {
        List<JsonObject> feeds = new ArrayList<>();
        for (int i = mData.favorites.size() - 1; i >= 0; i--) {
            Mark m = mData.favorites.get(i);
            JsonObject feed = m.userid == me.id ? feedOf(m.type, m.postid) : null;
            if (feed != null) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private JsonObject feedOf(String type, int id) {
        Tip t = "tip".equals(type) ? tip(id) : null;
        Buy b = "review".equals(type) ? buy(id) : null;
        return t != null ? tipFeed(t) : b != null && b.isgood > 0 ? reviewFeed(b) : null;
    }

    private List<JsonObject> feeds(List<Tip> tips) {
        List<JsonObject> feeds = new ArrayList<>();
        for (Tip t : tips) {
            feeds.add(tipFeed(t));
        }
        return feeds;
    }

    private JsonObject tipFeed(Tip t) {
        User u = user(t.userid);
        Tag scene = find(mData.sceneTags, s -> s.id == t.tagid);
        List<String> pics = pics(t.txt);
        return obj("id", t.id, "type", "tip", "userid", t.userid, "username", name(u), "avatar", avatar(u),
                "title", t.title, "say", summary(t.txt), "srctxt", t.txt,
                "pic", pics.isEmpty() ? "" : pics.get(0),
                "tag", scene == null ? "" : scene.name, "tagcolor", scene == null ? "" : scene.color,
                "infotype", t.infotype, "srcid", t.srcid, "isshow", t.isshow,
                "itime", t.itime, "timestamp", stamp(t.itime), "count_view", t.views,
                "count_agree", count(mData.agrees, "tip", t.id), "count_comment", comments("tip", t.id).size());
    }

    private JsonObject reviewFeed(Buy b) {
        User u = user(b.userid);
        Product pr = product(b.proid);
        Category c = pr == null ? null : category(pr.classid);
        List<String> pics = pics(b.say);
        return obj("id", b.id, "type", "review", "userid", b.userid, "username", name(u), "avatar", avatar(u),
                "title", proName(b), "say", summary(b.say), "srctxt", b.say,
                "pic", pics.isEmpty() ? icon(pr) : pics.get(0), "tag", c == null ? "" : c.classname,
                "proname", proName(b), "brandname", pr == null ? "" : pr.brandname, "isgood", b.isgood,
                "infotype", 0, "isshow", 1, "itime", b.reviewtime, "timestamp", stamp(b.reviewtime),
                "count_view", b.views, "count_agree", count(mData.agrees, "review", b.id),
                "count_comment", comments("review", b.id).size());
    }

    private JsonObject tipDetail(int id) {
        Tip t = tip(id);
        if (t == null) {
            return fail(1, "经验不存在");
        }
        t.views++;
        JsonObject d = tipFeed(t);
        d.addProperty("txt", t.txt);
        d.add("prolist", prolist(t.proids));
        return ok(withAuthor(d, user(t.userid), "tip", t.id));
    }

    private JsonObject reviewDetail(int id) {
        Buy b = buy(id);
        if (b == null || b.isgood == 0) {
            return fail(1, "点评不存在");
        }
        b.views++;
        JsonObject d = reviewFeed(b);
        d.addProperty("say", b.say);
        d.addProperty("txt", b.say);
        d.add("prolist", prolist(b.proid > 0 ? List.of(b.proid) : List.of()));
        return ok(withAuthor(d, user(b.userid), "review", b.id));
    }

    /** Adds what a detail page shows of the author and who agreed. */
    private JsonObject withAuthor(JsonObject d, User u, String type, int id) {
        d.addProperty("borndate", u.borndate);
        addCounts(d, u);
        JsonArray agrees = new JsonArray();
        for (int i = mData.agrees.size() - 1; i >= 0; i--) {
            Mark m = mData.agrees.get(i);
            User a = m.type.equals(type) && m.postid == id ? user(m.userid) : null;
            if (a != null) {
                agrees.add(obj("id", a.id, "avatar", avatar(a), "username", a.username));
            }
        }
        d.add("agreelist", agrees);
        return d;
    }

    private JsonArray prolist(List<Integer> ids) {
        JsonArray list = new JsonArray();
        for (int id : ids) {
            Product pr = product(id);
            if (pr != null) {
                list.add(obj("id", pr.id, "proname", pr.proname, "brandname", pr.brandname, "iconpic", icon(pr),
                        "infocount", buyers(pr.id), "score", score(pr.id)));
            }
        }
        return list;
    }

    private JsonObject manageTip(User me, Map<String, String> p) {
        String title = str(p, "title");
        String txt = str(p, "txt");
        if (title.isEmpty()) {
            return fail(1, "标题不能为空");
        }
        if (txt.isEmpty()) {
            return fail(1, "内容不能为空");
        }
        int id = num(p, 0, "id");
        Tip t = tip(id);
        if (id > 0 && (t == null || t.userid != me.id)) {
            return fail(1, "只能修改自己的经验");
        }
        if (t == null) {
            t = new Tip();
            t.id = nextId(mData.tips, x -> x.id);
            t.userid = me.id;
            mData.tips.add(t);
        }
        t.title = title;
        t.txt = txt;
        t.tagid = num(p, 0, "tagid");
        t.ageid = num(p, 0, "ageid");
        t.infotype = Math.max(1, num(p, 1, "type"));
        t.srcid = num(p, 0, "srcid");
        t.proids = ids(str(p, "proids"));
        t.isshow = "save".equals(str(p, "action")) ? 0 : 1;
        t.itime = now();
        return ok(t.id);
    }

    // ---- comments, agrees, favorites ----

    private List<Comment> comments(String type, int postid) {
        return filter(mData.comments, c -> c.type.equals(type) && c.postid == postid);
    }

    private JsonObject getComments(Map<String, String> p) {
        List<Comment> comments = comments(str(p, "type"), num(p, 0, "id"));
        List<JsonObject> list = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            list.add(commentJson(comments.get(i)));
        }
        return ok("list", page(list, p, 20));
    }

    private JsonObject commentJson(Comment c) {
        User u = user(c.userid);
        JsonArray replies = new JsonArray();
        for (Reply r : c.replies) {
            User from = user(r.userid);
            User to = user(r.touserid);
            replies.add(obj("id", r.id, "userid", r.userid, "username", name(from), "touserid", r.touserid,
                    "tousername", to == null ? null : to.username, "txt", r.txt));
        }
        return obj("id", c.id, "userid", c.userid, "username", name(u), "avatar", avatar(u), "txt", c.txt,
                "itime", c.itime, "count_agree", count(mData.agrees, "comment", c.id),
                "agreeids", agreeIds("comment", c.id), "count_comment", c.replies.size(), "replies", replies);
    }

    private JsonObject addComment(User me, Map<String, String> p) {
        String type = str(p, "type");
        int postid = num(p, 0, "postid");
        String txt = str(p, "txt");
        if (feedOf(type, postid) == null) {
            return fail(1, "内容不存在");
        }
        if (txt.isEmpty()) {
            return fail(1, "评论内容不能为空");
        }
        int commentId = num(p, 0, "commentid");
        if (commentId > 0) {
            Comment c = find(mData.comments, x -> x.id == commentId);
            if (c == null) {
                return fail(1, "评论不存在");
            }
            int replyId = num(p, 0, "replyid");
            Reply to = find(c.replies, x -> x.id == replyId);
            Reply r = new Reply();
            r.id = 1;
            for (Comment x : mData.comments) {
                r.id = Math.max(r.id, nextId(x.replies, y -> y.id));
            }
            r.userid = me.id;
            r.touserid = to == null ? 0 : to.userid;
            r.txt = txt;
            c.replies.add(r);
            return ok(r.id);
        }
        Comment c = new Comment();
        c.id = nextId(mData.comments, x -> x.id);
        c.type = type;
        c.postid = postid;
        c.userid = me.id;
        c.txt = txt;
        c.itime = now();
        mData.comments.add(c);
        return ok(c.id);
    }

    /** addAgree (tip, review, comment) and addFavorite (tip, review): once per user and post. */
    private JsonObject addMark(List<Mark> marks, User me, Map<String, String> p, String twice) {
        String type = str(p, "type");
        int postid = num(p, 0, "postid");
        boolean isAgree = marks == mData.agrees;
        boolean exists = "comment".equals(type) && isAgree
                ? find(mData.comments, c -> c.id == postid) != null : feedOf(type, postid) != null;
        if (!exists) {
            return fail(1, "内容不存在");
        }
        if (find(marks, m -> m.type.equals(type) && m.postid == postid && m.userid == me.id) != null) {
            return fail(1, twice);
        }
        Mark m = new Mark();
        m.type = type;
        m.postid = postid;
        m.userid = me.id;
        marks.add(m);
        return ok(count(marks, type, postid));
    }

    private int count(List<Mark> marks, String type, int postid) {
        return filter(marks, m -> m.type.equals(type) && m.postid == postid).size();
    }

    private String agreeIds(String type, int postid) {
        List<Integer> ids = new ArrayList<>();
        for (Mark m : filter(mData.agrees, m -> m.type.equals(type) && m.postid == postid)) {
            ids.add(m.userid);
        }
        return join(ids);
    }

    private List<JsonObject> banners() {
        List<JsonObject> list = new ArrayList<>();
        for (Banner b : mData.banners) {
            list.add(obj("pic", img(b.pic), "type", b.type, "data", b.data, "title", b.title));
        }
        return list;
    }

    // ---- users ----

    private JsonObject userJson(User u, boolean own) {
        List<Integer> bought = new ArrayList<>();
        for (Buy b : mData.buys) {
            if (b.userid == u.id && b.proid > 0 && !bought.contains(b.proid)) {
                bought.add(b.proid);
            }
        }
        JsonObject o = obj("id", u.id, "username", u.username, "avatar", avatar(u),
                "babystate", u.babystate, "borndate", u.borndate, "babysex", u.babysex,
                "changestate", u.changestate, "liked", join(u.liked), "bought", join(bought));
        if (own) {
            o.addProperty("usertoken", u.usertoken);
        }
        return o;
    }

    /** How many buys, reviews and published tips the user has. */
    private void addCounts(JsonObject o, User u) {
        o.addProperty("buycount", filter(mData.buys, b -> b.userid == u.id).size());
        o.addProperty("reviewcount", filter(mData.buys, b -> b.userid == u.id && b.isgood > 0).size());
        o.addProperty("tipcount", filter(mData.tips, t -> t.userid == u.id && t.isshow == 1).size());
    }

    private JsonObject getUserInfo(User me, Map<String, String> p) {
        int userId = num(p, 0, "userid");
        if (userId > 0) {
            User u = user(userId);
            return u == null ? fail(1, "用户不存在") : ok(userJson(u, u == me));
        }
        return me == null ? fail(10, "请先登录") : ok(userJson(me, true));
    }

    private JsonObject updateUserInfo(User me, Map<String, String> p) {
        String name = str(p, "username");
        if (!name.isEmpty()) {
            me.username = name;
        }
        String borndate = str(p, "borndate");
        if (!borndate.isEmpty()) {
            me.borndate = borndate;
        }
        me.babystate = num(p, me.babystate, "babystate");
        me.babysex = num(p, me.babysex, "babysex");
        me.changestate = num(p, me.changestate, "changestate");
        return ok(userJson(me, true));
    }

    private JsonObject login(Map<String, String> p) {
        String name = str(p, "username");
        User u = name.isEmpty() ? null : find(mData.users, x -> name.equals(x.mobile));
        if (u == null) {
            return fail(1, "该账号尚未注册");
        }
        if (!str(p, "password").equals(u.password)) {
            return fail(2, "密码错误");
        }
        return ok(userJson(u, true));
    }

    private JsonObject sendRegCode(Map<String, String> p) {
        String mobile = str(p, "mobile");
        if (!mobile.matches("1\\d{10}")) {
            return fail(1, "请输入正确的手机号");
        }
        if (find(mData.users, u -> mobile.equals(u.mobile)) != null) {
            return fail(2, "该手机号已注册");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mRegCodes.put(mobile, code);
        System.out.println("sendRegCode " + mobile + " " + code);
        return ok("验证码已发送");
    }

    private JsonObject reg(Map<String, String> p) {
        String mobile = str(p, "mobile");
        String password = str(p, "password");
        if (find(mData.users, u -> mobile.equals(u.mobile)) != null) {
            return fail(2, "该手机号已注册");
        }
        if (mobile.isEmpty() || !str(p, "regcode").equals(mRegCodes.get(mobile))) {
            return fail(1, "验证码错误");
        }
        if (password.length() < 6) {
            return fail(1, "密码至少6位");
        }
        mRegCodes.remove(mobile);
        User u = newUser("妈妈" + mobile.substring(mobile.length() - 4));
        u.mobile = mobile;
        u.password = password;
        return ok(userJson(u, true));
    }

    private User newUser(String name) {
        User u = new User();
        u.id = nextId(mData.users, x -> x.id);
        u.username = name;
        u.usertoken = String.format("tk%016x", mRandom.nextLong());
        mData.users.add(u);
        return u;
    }

    private JsonObject addDeviceLog(User me, Map<String, String> p) {
        Map<String, String> log = new HashMap<>(p);
        log.put("userid", String.valueOf(me.id));
        log.put("itime", TIME.format(LocalDateTime.now()));
        mDeviceLogs.add(log);
        return ok(mDeviceLogs.size());
    }

    synchronized String getRegCode(String mobile) {
        return mRegCodes.get(mobile);
    }

    // ---- images ----

    private String uploadToken() {
        String token = String.format("up%016x", mRandom.nextLong());
        mUploadTokens.add(token);
        return token;
    }

    /** Keeps an uploaded picture; null when the token was never handed out. */
    synchronized String upload(String token, byte[] bytes) {
        if (token == null || !mUploadTokens.contains(token) || bytes == null || bytes.length == 0) {
            return null;
        }
        String key = String.format("u%d%08x", mImages.size(), mRandom.nextInt());
        mImages.put(key, bytes);
        return key;
    }

    /** The picture of a key; null when unknown. */
    synchronized byte[] image(String key) {
        return mImages.get(key);
    }

    synchronized byte[] avatar(int userId) {
        User u = user(userId);
        return u == null || u.avatarImg == null ? null : mImages.get(u.avatarImg);
    }

    // ---- products, prices ----

    private JsonObject productJson(Product pr, User me) {
        Category c = category(pr.classid);
        JsonArray ages = new JsonArray();
        for (int id : pr.ages) {
            Tag t = find(mData.ageTags, a -> a.id == id);
            if (t != null) {
                ages.add(obj("id", t.id, "name", t.name));
            }
        }
        int sales = 0;
        for (Offer o : offersOf(List.of(pr))) {
            sales += o.salecount;
        }
        return obj("id", pr.id, "proname", pr.proname, "brandname", pr.brandname, "brandeng", pr.brandeng,
                "models", pr.models, "classid", pr.classid, "classname", c == null ? "" : c.classname,
                "iconpic", icon(pr), "price", price(pr), "salecount", sales, "buycount", buyers(pr.id),
                "reviewcount", reviews(pr.id).size(), "tipcount", tipsOf(pr.id).size(), "score", score(pr.id),
                "isfavorite", me != null && me.liked.contains(pr.id) ? 1 : 0,
                "recommends", pr.recommends, "ages", ages);
    }

    private JsonObject getProducts(User me, Map<String, String> p) {
        int classid = num(p, 0, "classid");
        String key = str(p, "searchkey");
        List<Product> list = filter(mData.products, pr -> (classid <= 0 || pr.classid == classid
                || parentOf(pr.classid) == classid) && matches(pr, key));
        if ("buycount".equals(str(p, "order"))) {
            list.sort(Comparator.comparingInt(pr -> -buyers(pr.id)));
        }
        List<JsonObject> out = new ArrayList<>();
        for (Product pr : page(list, p, 10)) {
            out.add(productJson(pr, me));
        }
        return ok(out);
    }

    private JsonObject getProDetail(User me, Map<String, String> p) {
        Product pr = product(num(p, 0, "id"));
        return pr == null ? fail(1, "商品不存在") : ok("product", productJson(pr, me));
    }

    /** A product's reviews as the review lists read them, newest first. */
    private List<JsonObject> reviewItems(int proid) {
        List<JsonObject> list = new ArrayList<>();
        for (Buy b : reviews(proid)) {
            JsonObject o = reviewFeed(b);
            o.addProperty("say", b.say);
            o.addProperty("txt", summary(b.say));
            o.add("pics", GSON.toJsonTree(pics(b.say)));
            o.addProperty("agreeids", agreeIds("review", b.id));
            o.add("replies", new JsonArray());
            list.add(o);
        }
        return list;
    }

    /** Offers of one product (proid) or of the products matching searchkey: a tab per model. */
    private JsonObject getPrice(Map<String, String> p) {
        String key = str(p, "searchkey");
        List<Product> products = filter(mData.products, pr -> matches(pr, key));
        if (key.isEmpty()) {
            Product pr = product(num(p, 0, "proid"));
            if (pr == null) {
                return fail(1, "商品不存在");
            }
            products = List.of(pr);
        }
        List<Offer> offers = offersOf(products);
        offers.sort(Comparator.comparingDouble(o -> o.price));
        JsonArray priceData = new JsonArray();
        priceData.add(obj("model", "全部", "data", byCompany(offers)));
        List<String> models = new ArrayList<>();
        for (Offer o : offers) {
            if (!models.contains(o.model)) {
                models.add(o.model);
            }
        }
        if (models.size() > 1 && !models.contains(null)) {
            for (String model : models) {
                priceData.add(obj("model", model, "data", byCompany(filter(offers, o -> model.equals(o.model)))));
            }
        }
        JsonObject data = obj("priceData", priceData);
        if (!products.isEmpty()) {
            Product pr = products.get(0);
            data.add("proInfo", obj("id", pr.id, "iconpic", icon(pr), "brandname", pr.brandname,
                    "proname", pr.proname, "buycount", buyers(pr.id), "score", score(pr.id)));
        }
        return ok(data);
    }

    private JsonArray byCompany(List<Offer> offers) {
        Map<String, JsonArray> byCompany = new LinkedHashMap<>();
        for (Offer o : offers) {
            byCompany.computeIfAbsent(o.company, c -> new JsonArray()).add(obj("id", String.valueOf(o.id),
                    "from", o.company, "title", offerTitle(o), "price", String.format(Locale.ROOT, "%.2f", o.price),
                    "salecount", o.salecount, "index", 0, "gourl", "http://shop.example/item/" + o.id));
        }
        JsonArray out = new JsonArray();
        byCompany.forEach((company, pros) -> out.add(obj("company", company, "pros", pros)));
        return out;
    }

    private String offerTitle(Offer o) {
        Product pr = product(o.proid);
        return pr.brandname + pr.proname + (o.model == null ? "" : " " + o.model);
    }

    // ---- bought, to buy, liked ----

    private JsonObject getToBuyClass(User me) {
        JsonArray out = new JsonArray();
        for (Category group : mData.categories) {
            JsonArray subclass = new JsonArray();
            for (Category c : group.childclasses) {
                JsonArray liked = new JsonArray();
                for (int id : me.liked) {
                    Product pr = product(id);
                    if (pr != null && pr.classid == c.id) {
                        liked.add(obj("id", pr.id, "iconpic", icon(pr)));
                    }
                }
                int bought = filter(mData.buys, b -> b.userid == me.id && product(b.proid) != null
                        && product(b.proid).classid == c.id).size();
                subclass.add(obj("id", c.id, "name", c.classname, "pic", img(c.pic),
                        "desc", bought > 0 ? "已买" + bought + "件" : c.intro, "liked", liked));
            }
            out.add(obj("classname", group.classname, "subclass", subclass));
        }
        return ok(out);
    }

    /** getBuyList / getLikeList of the user of userid, else of the token: items grouped by class. */
    private JsonObject buyOrLikeList(User me, Map<String, String> p, boolean bought) {
        int userId = num(p, 0, "userid");
        User u = userId > 0 ? user(userId) : me;
        if (u == null) {
            return userId > 0 ? fail(1, "用户不存在") : fail(10, "请先登录");
        }
        List<JsonObject> items = new ArrayList<>();
        if (bought) {
            for (int i = mData.buys.size() - 1; i >= 0; i--) {
                Buy b = mData.buys.get(i);
                if (b.userid == u.id) {
                    Product pr = product(b.proid);
                    items.add(obj("id", b.id, "proid", b.proid, "classid", pr == null ? 0 : pr.classid,
                            "iconpic", icon(pr), "brandname", pr == null ? "" : pr.brandname,
                            "protitle", proName(b), "proname", proName(b), "price", b.totalprice, "num", b.num,
                            "buyfrom", b.buyfrom, "isgood", b.isgood));
                }
            }
        } else {
            for (int id : u.liked) {
                Product pr = product(id);
                if (pr != null) {
                    items.add(obj("id", pr.id, "proid", pr.id, "classid", pr.classid, "iconpic", icon(pr),
                            "brandname", pr.brandname, "protitle", pr.proname, "proname", pr.proname,
                            "price", price(pr), "isgood", 0));
                }
            }
        }
        JsonArray out = new JsonArray();
        List<Category> classes = new ArrayList<>();
        for (Category group : mData.categories) {
            classes.addAll(group.childclasses);
        }
        Category other = new Category();
        other.classname = "其他";
        classes.add(other);
        for (Category c : classes) {
            JsonArray products = new JsonArray();
            for (JsonObject item : items) {
                int classId = item.get("classid").getAsInt();
                if (classId == c.id || (c == other && category(classId) == null)) {
                    item.addProperty("classname", c.classname);
                    products.add(item);
                }
            }
            if (products.size() > 0) {
                out.add(obj("classname", c.classname, "products", products));
            }
        }
        return ok(out);
    }

    private JsonObject addBuy(User me, Map<String, String> p) {
        Product pr = product(num(p, 0, "proid"));
        String title = str(p, "protitle");
        if (pr == null && title.isEmpty()) {
            return fail(1, "请填写商品名称");
        }
        float price;
        try {
            price = Float.parseFloat(str(p, "totalprice"));
        } catch (NumberFormatException e) {
            return fail(1, "请填写正确的价格");
        }
        int num = num(p, 0, "num");
        if (num <= 0 || price < 0) {
            return fail(1, num <= 0 ? "请填写正确的数量" : "请填写正确的价格");
        }
        Buy b = new Buy();
        b.id = nextId(mData.buys, x -> x.id);
        b.userid = me.id;
        b.proid = pr == null ? 0 : pr.id;
        b.protitle = title.isEmpty() ? pr.proname : title;
        b.totalprice = price;
        b.num = num;
        b.buyfrom = str(p, "buyfrom");
        mData.buys.add(b);
        me.liked.remove(Integer.valueOf(b.proid));
        return ok(b.id);
    }

    private JsonObject addReview(User me, Map<String, String> p) {
        Buy b = buy(num(p, 0, "id"));
        if (b == null || b.userid != me.id) {
            return fail(1, "购买记录不存在");
        }
        int isgood = num(p, 0, "isgood");
        if (isgood < 1 || isgood > 5) {
            return fail(1, "请给商品打分");
        }
        String say = str(p, "say");
        if (say.isEmpty()) {
            return fail(1, "请填写点评内容");
        }
        b.isgood = isgood;
        b.say = say;
        b.reviewtime = now();
        return ok(b.id);
    }

    private JsonObject addLike(User me, Map<String, String> p) {
        Product pr = product(num(p, 0, "proid"));
        if (pr == null) {
            return fail(1, "商品不存在");
        }
        if (me.liked.contains(pr.id)) {
            return fail(1, "已经喜欢过了");
        }
        me.liked.add(pr.id);
        return ok(join(me.liked));
    }

    private JsonObject removeLike(User me, Map<String, String> p) {
        if (!me.liked.remove(Integer.valueOf(num(p, 0, "proid")))) {
            return fail(1, "还没有喜欢这个商品");
        }
        return ok(join(me.liked));
    }

    private JsonObject removeBuy(User me, Map<String, String> p) {
        int proid = num(p, 0, "proid");
        int before = mData.buys.size();
        mData.buys.removeIf(b -> b.userid == me.id && b.proid == proid && proid > 0);
        if (before == mData.buys.size()) {
            return fail(1, "还没有标记已买");
        }
        return ok(before - mData.buys.size());
    }

    // ---- lookups and figures ----

    private User user(int id) {
        return find(mData.users, u -> u.id == id);
    }

    private Tip tip(int id) {
        return find(mData.tips, t -> t.id == id);
    }

    private Buy buy(int id) {
        return find(mData.buys, b -> b.id == id);
    }

    private Product product(int id) {
        return find(mData.products, pr -> pr.id == id);
    }

    private Category category(int id) {
        for (Category group : mData.categories) {
            Category c = find(group.childclasses, x -> x.id == id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private int parentOf(int classId) {
        Category group = find(mData.categories, g -> find(g.childclasses, c -> c.id == classId) != null);
        return group == null ? 0 : group.id;
    }

    private List<Tip> tipsOf(int proid) {
        return filter(mData.tips, t -> t.isshow == 1 && t.proids.contains(proid));
    }

    private List<Buy> reviews(int proid) {
        List<Buy> list = filter(mData.buys, b -> b.proid == proid && b.isgood > 0);
        list.sort(Comparator.comparing((Buy b) -> b.reviewtime).reversed());
        return list;
    }

    private List<Offer> offersOf(List<Product> products) {
        return filter(mData.offers, o -> products.stream().anyMatch(pr -> pr.id == o.proid));
    }

    private int buyers(int proid) {
        return filter(mData.buys, b -> b.proid == proid).size();
    }

    /** Praise rate in percent: the mean review rating of 5. */
    private int score(int proid) {
        List<Buy> reviews = reviews(proid);
        int sum = 0;
        for (Buy b : reviews) {
            sum += b.isgood;
        }
        return reviews.isEmpty() ? 0 : Math.round(sum * 20f / reviews.size());
    }

    private float price(Product pr) {
        float min = 0;
        for (Offer o : offersOf(List.of(pr))) {
            min = min > 0 ? Math.min(min, o.price) : o.price;
        }
        return min;
    }

    private boolean matches(Product pr, String key) {
        String text = (pr.brandname + " " + pr.proname + " " + pr.brandeng + " " + pr.models).toLowerCase();
        for (String word : key.toLowerCase().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private String proName(Buy b) {
        Product pr = product(b.proid);
        return pr != null ? pr.proname : b.protitle;
    }

    private String icon(Product pr) {
        return pr == null ? "" : img(pr.iconpic);
    }

    private static String img(String key) {
        return key == null || key.isEmpty() ? "" : key.startsWith("http") ? key : IMG + key;
    }

    private static String name(User u) {
        return u == null ? "" : u.username;
    }

    private static int avatar(User u) {
        return u == null || u.avatarImg == null ? 0 : 1;
    }

    private static long stamp(String time) {
        return time == null ? 0 : LocalDateTime.parse(time, TIME).toEpochSecond(ZoneOffset.ofHours(8));
    }

    /** Now, but always later than every time already kept, so paging by itime never ties. */
    private String now() {
        LocalDateTime latest = LocalDateTime.now().withNano(0);
        List<String> times = new ArrayList<>();
        mData.tips.forEach(t -> times.add(t.itime));
        mData.buys.forEach(b -> times.add(b.reviewtime));
        mData.comments.forEach(c -> times.add(c.itime));
        for (String t : times) {
            if (t != null && !LocalDateTime.parse(t, TIME).isBefore(latest)) {
                latest = LocalDateTime.parse(t, TIME).plusSeconds(1);
            }
        }
        return TIME.format(latest);
    }

    private static List<JsonObject> newestFirst(List<JsonObject> feeds) {
        feeds.sort(Comparator.comparing((JsonObject f) -> f.get("itime").getAsString())
                .thenComparingInt(f -> f.get("id").getAsInt()).reversed());
        return feeds;
    }

    /** The first size feeds older than itime (all when itime is empty). */
    private static List<JsonObject> olderThan(List<JsonObject> feeds, String itime, int size) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : feeds) {
            if (out.size() < size && (itime.isEmpty() || f.get("itime").getAsString().compareTo(itime) < 0)) {
                out.add(f);
            }
        }
        return out;
    }
}
