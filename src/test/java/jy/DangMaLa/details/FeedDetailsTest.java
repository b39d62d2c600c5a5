/*
 * Exercises FeedDetailsActivity for tips and reviews, and the screens it opens, against the test
 * server. open() builds the activity from the feed_id, feed_type and feed_title extras and idles
 * until mFeedData is set and, if asked, until a given text is shown. started() then checks which
 * activity a click launched. Expected values are read from the same server commands the screen
 * uses. Share checks read the maps recorded in UMSocialService.sPosted, and assert them by index
 * in the order the shares happen.
 */
package jy.DangMaLa.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.umeng.socialize.controller.UMSocialService;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import jy.DangMaLa.*;
import jy.DangMaLa.account.*;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.product.ProductDetailsActivity;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;

public class FeedDetailsTest extends ServerTest {
    /**
     * A reply on tip 1's comments; once it is shown, the comments have loaded, and its row is the
     * one clicked to reply.
     */
    private static final String REPLY = "小鱼妈妈回复暖暖妈:好的，谢谢！";

    @Test
    public void tipAndReviewShowAuthorCountsContentProductsAgreesAndComments() throws Exception {
        // Birth dates are set relative to today so the labels are fixed: 400 days back shows
        // 宝宝1岁1个月 (one year plus 35 days), and 30 days ahead shows 距预产期30天.
        command("updateUserInfo", "usertoken", "tk-demo-0001", "borndate", LocalDate.now().minusDays(400) + "");
        command("updateUserInfo", "usertoken", "tk-demo-0003", "borndate", LocalDate.now().plusDays(30) + "");
        FeedDetailsActivity tip = open(1, "tip", REPLY);
        JSONObject detail = command("getTipDetail", "id", "1").getJSONObject("data");
        assertEquals("暖暖妈(宝宝1岁1个月)", text(tip.findViewById(R.id.name_text)));
        // The screen shows one view fewer than the server reports after the test's own
        // getTipDetail read; for example, a count_view of 11 is shown as 10浏览.
        assertEquals((detail.getInt("count_view") - 1) + "浏览 2评论", text(tip.findViewById(R.id.reply_review_count_text)));
        assertTrue(html(tip).contains(detail.getString("txt")));
        // the post's own markup is shown, its scripts are not run
        assertFalse(((WebView) tip.findViewById(R.id.feed_web_view)).getSettings().getJavaScriptEnabled());
        ((View) view(tip, "婴儿配方奶粉1段").getParent().getParent()).performClick();
        assertEquals(1, started(tip, ProductDetailsActivity.class).getIntExtra("product_id", 0));
        // Child 2 of the row holding the 3人赞过 label is the group of agree avatars.
        ViewGroup agrees = (ViewGroup) ((ViewGroup) view(tip, "3人赞过").getParent()).getChildAt(2);
        ((ViewGroup) agrees.getChildAt(0)).getChildAt(0).performClick(); // the newest agree's avatar
        // The first agreelist entry is the avatar shown first, and it opens that user's page.
        assertEquals(detail.getJSONArray("agreelist").getJSONObject(0).getInt("id"),
                started(tip, ScanOtherStockActivity.class).getIntExtra("user_id", 0));

        FeedDetailsActivity review = open(4, "review", "豆豆爸:可以的");
        assertEquals("豆豆爸(距预产期30天)", text(review.findViewById(R.id.name_text)));
        // A review's content comes from the server's say field, where a tip's comes from txt.
        assertTrue(html(review).contains(command("getReviewDetail", "id", "4").getJSONObject("data").getString("say")));
    }

    @Test
    public void linksInTheContentOpenTipsReviewsNewTipAndPrices() throws Exception {
        // A null text means open() only waits for the details to load.
        FeedDetailsActivity a = open(5, "tip", null);
        WebView web = (WebView) a.findViewById(R.id.feed_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links are fed straight to the WebViewClient; the URL-encoded title query is decoded into
        // feed_title.
        client.shouldOverrideUrlLoading(web, "http://babyapp.example/tip/3?title=%E6%8E%A8%E8%BD%A6");
        assertEquals("推车", started(a, FeedDetailsActivity.class).getStringExtra("feed_title"));
        // A /say/ path opens the details screen as a review.
        client.shouldOverrideUrlLoading(web, "http://babyapp.example/say/2");
        assertEquals("review", started(a, FeedDetailsActivity.class).getStringExtra("feed_type"));
        // With a title query the price screen gets product_name, and without one it still gets the
        // id as product_proid.
        client.shouldOverrideUrlLoading(web, "http://babyapp.example/price/4?title=云朵柔薄纸尿裤");
        assertEquals("云朵柔薄纸尿裤", started(a, ComPriceProductActivity.class).getStringExtra("product_name"));
        client.shouldOverrideUrlLoading(web, "http://babyapp.example/price/4");
        assertEquals(4, started(a, ComPriceProductActivity.class).getIntExtra("product_proid", 0));
        // newTip leads to login while no token is stored, and to MyPostEditActivity once one is
        // saved.
        client.shouldOverrideUrlLoading(web, "http://babyapp.example/newTip");
        started(a, LoginActivity.class);
        Config.saveToken(a, "tk-demo-0001");
        client.shouldOverrideUrlLoading(web, "http://babyapp.example/newTip");
        started(a, MyPostEditActivity.class);
    }

    @Test
    public void agreeFavoriteCommentReplyAndCommentLike() throws Exception {
        FeedDetailsActivity a = open(1, "tip", REPLY);
        // While logged out, favorite only shows a toast, whereas agree and comment both open
        // LoginActivity.
        a.findViewById(R.id.btn_favorite).performClick();
        assertEquals("请先登录", getTextOfLatestToast());
        view(a, "点赞").performClick();
        started(a, LoginActivity.class);
        a.findViewById(R.id.btn_comment).performClick();
        started(a, LoginActivity.class);

        Config.saveToken(a, "tk-demo-0001");
        // Agreeing twice gives success and then the server's already-agreed message; each request
        // is asynchronous, so the test waits for each toast in turn.
        for (String toast : new String[] {"点赞成功", "您已经赞过了"}) {
            view(a, "点赞").performClick();
            idleUntil(() -> toast.equals(getTextOfLatestToast()));
        }
        a.findViewById(R.id.btn_favorite).performClick();
        idleUntil(() -> "收藏成功".equals(getTextOfLatestToast()));
        a.findViewById(R.id.btn_comment).performClick();
        Intent intent = started(a, CommentActivity.class);
        // Empty text keeps CommentActivity open with a toast; real text finishes it.
        assertFalse(comment(intent, "").isFinishing());
        assertEquals("请输入评论内容", getTextOfLatestToast());
        assertTrue(comment(intent, "睡前喝奶有用吗").isFinishing());
        // The newest comment comes first in the server's list.
        assertEquals("睡前喝奶有用吗", comments().getJSONObject(0).getString("txt"));

        ((View) view(a, REPLY).getParent()).performClick();
        comment(started(a, CommentActivity.class), "同问");
        JSONObject reply = comments().getJSONObject(2).getJSONArray("replies").getJSONObject(2);
        assertEquals("同问", reply.getString("txt"));
        assertEquals(2, reply.getInt("touserid"));
        // liked by user 4 only
        ((View) view(a, "冲泡水温").getParent()).findViewById(R.id.iv_like).performClick();
        // The like is appended after the existing liker, giving "4,1". The opt calls return empty
        // values instead of throwing while the data is still missing.
        idleUntil(() -> comments().optJSONObject(1).optString("agreeids").equals("4,1"));
    }

    @Test
    public void shareFromAFeedAndFromAPriceScreenOnEveryPlatform() throws Exception {
        // Cleared so that indexes 0 to 6 refer to this test's shares only.
        UMSocialService.sPosted.clear();
        Activity feed = open(2, "tip", null);
        String pic = command("getTipDetail", "id", "2").getJSONObject("data").getString("pic");
        // The platform names and buttons pair up by index.
        String[] platforms = {"sina", "weixin_circle", "weixin", "qzone"};
        int[] buttons = {R.id.sina, R.id.wechat_circle, R.id.wechat, R.id.qzone};
        for (int i = 0; i < 4; i++) {
            share(feed, buttons[i]);
            // Tips are shared as the author name plus 的经验分享, with the feed_title extra "t" from
            // open() as the text and the tip's /tip/ link as the url.
            assertEquals(Map.of("platform", platforms[i], "title", "小鱼妈妈的经验分享", "text", "t",
                    "url", "http://babyapp.example/tip/2", "pic", pic), UMSocialService.sPosted.get(i));
        }
        Activity review = open(4, "review", null);
        share(review, R.id.wechat);
        assertEquals("豆豆爸的点评分享", UMSocialService.sPosted.get(4).get("title"));
        assertEquals("http://babyapp.example/say/4", UMSocialService.sPosted.get(4).get("url"));
        // The price screen shares the brand name joined to the product name as its text, and a
        // shop.example price link built from the id.
        Activity price = Robolectric.buildActivity(ComPriceProductActivity.class, new Intent().putExtra("product_proid", 4)
                .putExtra("product_name", "柔薄纸尿裤").putExtra("product_brandname", "云朵")).setup().get();
        pic = command("getPrice", "proid", "4").getJSONObject("data").getJSONObject("proInfo").getString("iconpic");
        share(price, R.id.wechat);
        assertEquals(Map.of("platform", "weixin", "title", "母婴囤货一键比价", "text", "云朵柔薄纸尿裤",
                "url", "http://shop.example/price/4", "pic", pic), UMSocialService.sPosted.get(5));
        // a price search shares the product it found
        Activity search = Robolectric.buildActivity(ComPriceProductActivity.class,
                new Intent().putExtra(ComPriceProductActivity.SEARCH_KEY, "纸尿裤")).setup().get();
        JSONObject found = command("getPrice", "searchkey", "纸尿裤").getJSONObject("data").getJSONObject("proInfo");
        share(search, R.id.wechat);
        assertEquals(found.getString("brandname") + found.getString("proname"), UMSocialService.sPosted.get(6).get("text"));
        assertEquals("http://shop.example/price/" + found.getInt("id"), UMSocialService.sPosted.get(6).get("url"));
    }

    @Test
    public void authorAvatarOpensTheirPageWithNameAvatarAndBoughtList() throws Exception {
        FeedDetailsActivity feed = open(6, "tip", null);
        feed.findViewById(R.id.avatar_view).performClick();
        Activity other = Robolectric.buildActivity(ScanOtherStockActivity.class,
                started(feed, ScanOtherStockActivity.class)).setup().get();
        ListView list = (ListView) other.findViewById(R.id.class_list);
        ImageView avatar = (ImageView) other.findViewById(R.id.avatar_view);
        // the image loader delivers after 100 ms; the server's picture is 96 px wide
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // More than one child means the class header row and at least one product row are
            // present.
            return list.getChildCount() > 1 && avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96;
        });
        assertEquals("豆豆爸", text(other.findViewById(R.id.name_text)));
        JSONObject group = command("getBuyList", "userid", "3").getJSONArray("data").getJSONObject(0);
        JSONObject first = group.getJSONArray("products").getJSONObject(0);
        // Row 0 is the class title, and row 1 is the first product as brand and name joined by a
        // space.
        assertEquals(group.getString("classname"), text(list.getChildAt(0).findViewById(R.id.class_title)));
        assertEquals(first.getString("brandname") + " " + first.getString("proname"),
                text(list.getChildAt(1).findViewById(R.id.product_name)));
    }

    /**
     * Waits until the share button is shown, which happens only after loading, then opens the
     * share dialog and taps the chosen platform.
     */
    private static void share(Activity activity, int button) throws Exception {
        idleUntil(() -> activity.findViewById(R.id.right_view).isShown());
        activity.findViewById(R.id.right_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * Wraps checked exceptions so the call can be used inside idleUntil lambdas.
     */
    private JSONArray comments() {
        try {
            return command("getComments", "id", "1", "type", "tip").getJSONArray("list");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private CommentActivity comment(Intent intent, String text) throws Exception {
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ((EditText) comment.findViewById(R.id.edit_text)).setText(text);
        // Notes the toast count before committing and waits for a new toast, which covers both the
        // local empty-text check and the server's answer.
        int toasts = ShadowToast.shownToastCount();
        comment.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        return comment;
    }

    /** Opens a feed; waits for its details and for the text given. */
    private FeedDetailsActivity open(int id, String type, String shown) throws Exception {
        // The feed_title extra "t" is what shares later use as their text.
        Intent intent = new Intent().putExtra("feed_id", id).putExtra("feed_type", type).putExtra("feed_title", "t");
        FeedDetailsActivity a = Robolectric.buildActivity(FeedDetailsActivity.class, intent).setup().get();
        idleUntil(() -> a.mFeedData != null && (shown == null || view(a, shown) != null));
        return a;
    }

    private static String html(Activity activity) {
        // The content is read from the last loadDataWithBaseURL call, which is how the screen
        // fills the WebView.
        return shadowOf((WebView) activity.findViewById(R.id.feed_web_view)).getLastLoadDataWithBaseURL().data;
    }
}
