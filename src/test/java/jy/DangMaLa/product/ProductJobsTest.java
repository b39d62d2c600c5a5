/*
 * Drives the product screens under Robolectric against the server that ServerTest provides: the
 * category list, a product's details, the paged review list, the mark-bought form, the product
 * picker with search, and the review form with a photo. Each test builds a screen with start,
 * which replaces mScreen, and view, click and the started checks all read mScreen, so a screen
 * must be started before them. Expected values come from the same server through command, so each
 * assertion compares what a screen shows with what the server answers; logIn switches which demo
 * user the screens act as.
 */
package jy.DangMaLa.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.find.SceneListActivity;
import jy.DangMaLa.news.ComPriceProductActivity;

public class ProductJobsTest extends ServerTest {
    /**
     * The activity built by the latest start call; a second start drops the first, so later checks
     * see only the new screen.
     */
    private Activity mScreen;

    @Test
    public void productList() throws Exception {
        // The list is checked against getProducts for classid 1 ordered by buycount, so its rows
        // must follow that server order.
        start(ProductListActivity.class, new Intent().putExtra("category_id", 1).putExtra("category_name", "奶粉"));
        ListView list = (ListView) view(R.id.product_list_view);
        idleUntil(() -> list.getCount() > 1);
        JSONArray products = command("getProducts", "classid", "1", "order", "buycount").getJSONArray("data");
        assertEquals("暖阳 婴儿配方奶粉1段\n2人用过 口碑90%", text(list.getChildAt(0)));
        // The "no more content" footer follows the last product, so its child index equals the
        // number of products: with 5 products it is child 5.
        assertEquals("没有更多内容了", text(list.getChildAt(products.length())));
        list.performItemClick(null, 1, 0);
        assertEquals(products.getJSONObject(1).getInt("id"),
                started(mScreen, ProductDetailsActivity.class).getIntExtra("product_id", 0));
    }

    @Test
    public void productDetail() throws Exception {
        detail(1);
        ViewGroup container = (ViewGroup) view(R.id.container_view);
        // Related experiences close the page, so waiting for them means every section is filled
        // before the header is checked from the start.
        idleUntil(() -> text(container).endsWith("查看全部点评\n相关经验\n新生儿奶粉怎么选？我的三点经验\n一岁宝宝转奶经验"));
        assertTrue(text(container).startsWith("婴儿配方奶粉1段\n暖阳/Nuanyang\n好评度90%\n适用年龄\n0-6个月\n6-12个月\n"
                + "推荐理由\n配方接近母乳，宝宝不上火\n罐装带勺，冲泡方便\n商品点评\n暖暖妈"));
        ((ViewGroup) view(R.id.age_tags_view)).getChildAt(0).performClick();
        assertEquals(3, started(mScreen, SceneListActivity.class).getIntExtra("tag_id", 0));
        // Sections are found by position: child 4 of the container is the reviews block, whose
        // last child is the see-all link, and child 5 holds the related experiences.
        ViewGroup reviews = (ViewGroup) container.getChildAt(4);
        reviews.getChildAt(reviews.getChildCount() - 1).performClick(); // 查看全部点评
        assertEquals(1, started(mScreen, CommentListActivity.class).getIntExtra("product_id", 0));
        ((ViewGroup) container.getChildAt(5)).getChildAt(2).performClick();
        assertEquals(1, started(mScreen, FeedDetailsActivity.class).getIntExtra("feed_id", 0));
        click(R.id.compare_price);
        assertEquals(1, started(mScreen, ComPriceProductActivity.class).getIntExtra("product_proid", 0));
        // Logged out, both like and mark-bought stop at the "please log in first" toast and open
        // the login screen.
        for (int id : new int[] {R.id.add_list, R.id.mark_bought}) {
            click(id);
            assertEquals("请先登录", toast());
            started(mScreen, LoginActivity.class);
        }
    }

    @Test
    public void likeAndBoughtFollowTheUsersLists() throws Exception {
        command("addLike", "usertoken", "tk-demo-0001", "proid", "1");
        logIn("tk-demo-0001"); // likes 1 and 2, bought 1
        // Product 2 is on the user's liked list, so the button starts at 取消喜欢 (unlike); each tap
        // flips the label once the server answers.
        detail(2);
        TextView like = (TextView) view(R.id.add_list);
        assertEquals("取消喜欢", text(like));
        click(R.id.add_list);
        idleUntil(() -> text(like).equals("喜欢"));
        click(R.id.add_list);
        idleUntil(() -> text(like).equals("取消喜欢"));

        // Product 1 is on the bought list; one tap unmarks it, but a second tap does not mark it
        // again directly, it opens the mark-bought form for that product.
        detail(1);
        assertEquals("取消已买", text(view(R.id.mark_bought)));
        click(R.id.mark_bought);
        idleUntil(() -> text(view(R.id.mark_bought)).equals("标记已买"));
        click(R.id.mark_bought);
        assertEquals("婴儿配方奶粉1段", started(mScreen, ProductAddActivity.class).getStringExtra("product_name"));
    }

    @Test
    public void allReviewsPageBy20() throws Exception {
        // Twenty purchases of product 1 by one user, each reviewed once: addBuy's data is the
        // record id that addReview takes as id.
        for (int i = 0; i < 20; i++) {
            command("addReview", "usertoken", "tk-demo-0004", "isgood", "3", "say", "点评" + i, "id", command("addBuy",
                    "usertoken", "tk-demo-0004", "proid", "1", "totalprice", "1", "num", "1").getString("data"));
        }
        start(CommentListActivity.class, new Intent().putExtra("product_id", 1));
        ListView list = (ListView) view(R.id.comment_list_view);
        CommentListAdapter comments = (CommentListAdapter) adapter(list);
        // The first page holds 20 reviews; the 2 left over arrive on page 2, so 22 in all.
        idleUntil(() -> comments.getCount() == 20);
        online(false);
        scrollToEnd(list);
        idleUntilAnswered(); // page 2 failed: the next scroll asks for it again
        online(true);
        scrollToEnd(list);
        idleUntil(() -> comments.getCount() == 22);
        ViewGroup pictures = (ViewGroup) comments.getView(20, null, list).findViewById(R.id.picture_layout);
        // Row 20 is the first of page 2 and must show one picture; a hidden picture layout counts
        // as none, so leftover child views in it do not pass.
        assertEquals(1, pictures.getVisibility() == View.VISIBLE ? pictures.getChildCount() : 0);

        ((CommentListActivity) mScreen).onRefresh();
        // A page-2 load set off by this scroll must not add to the refreshed list, which must end
        // back at 20 rows.
        list.scrollListBy(list.getHeight()); // moved before the answer has come
        idleUntil(() -> comments.getCount() == 20);
        list.performItemClick(null, 2, 0);
        Intent intent = started(mScreen, FeedDetailsActivity.class);
        assertEquals(comments.getItem(2).id, intent.getIntExtra("feed_id", 0));
        assertEquals("review", intent.getStringExtra("feed_type"));
    }

    @Test
    public void markBoughtAsksCountPriceSourceInOrder() throws Exception {
        logIn("tk-demo-0003");
        start(ProductAddActivity.class, new Intent().putExtra("product_id", 2).putExtra("product_brand", "暖阳")
                .putExtra("product_name", "幼儿配方奶粉3段"));
        // Commit checks count, then total price, then source, one toast per missing field in that
        // order, so each field is filled only after its toast is seen.
        click(R.id.btn_commit);
        assertEquals("请输入购买数量", toast());
        ((EditText) view(R.id.edit_count)).setText("2");
        click(R.id.btn_commit);
        assertEquals("请输入购买总价", toast());
        ((EditText) view(R.id.edit_price)).setText("476");
        click(R.id.btn_commit);
        assertEquals("请选择购买渠道", toast());
        click(R.id.bought_from_text);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 2, 0);
        assertEquals("京东", text(view(R.id.bought_from_text)));
        click(R.id.btn_commit);
        idleUntil(() -> view(R.id.add_comment_layout).isShown());
        assertEquals("标记成功", toast());
        assertEquals("幼儿配方奶粉3段 已加入已买清单", text(view(R.id.product_name_tip)));
        click(R.id.btn_comment);
        Intent review = started(mScreen, ProductCommentActivity.class);
        // The buy list must hold the record handed to the review screen, with proid 2, num 2 and
        // buyfrom 京东; [^}]* keeps the match inside one record.
        assertTrue(command("getBuyList", "usertoken", "tk-demo-0003").toString().matches(".*\"id\":"
                + review.getStringExtra("record_id") + ",\"proid\":2,[^}]*\"num\":2,\"buyfrom\":\"京东\".*"));
        // 2201 is the code the review screen returns on success (see
        // reviewWithRatingTextAndPhoto), and receiving it closes this form.
        shadowOf(mScreen).receiveResult(review, 2201, null);
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void pickAProductOrAddOneByName() throws Exception {
        logIn("tk-demo-0003");
        start(ProductAddToBuyActivity.class, new Intent().putExtra("category_id", "0"));
        ListView list = (ListView) view(R.id.product_list_view);
        // Pages hold 10 products: 14 in all means a full first page and 4 on the second.
        idleUntil(() -> adapter(list).getCount() == 10);
        scrollToEnd(list);
        // Scrolling again while page 2 loads, and once more after the last page, must not ask
        // again, so exactly two getProducts requests are queued.
        scrollToEnd(list); // while page 2 is coming
        idleUntil(() -> adapter(list).getCount() == 14);
        scrollToEnd(list); // after the last page
        assertEquals(2, queued("getProducts"));
        EditText keyword = (EditText) view(R.id.et_keyword);
        // a search made while another's answer is still coming shows its own results only
        for (String key : new String[] {"奶粉", "云朵"}) {
            keyword.setText(key);
            keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        // The later search's two results plus the manual-add row make 3 children; the earlier
        // search's late answer must not replace them, which is checked again after every answer.
        idleUntil(() -> adapter(list).getCount() == 2 && list.getChildCount() == 3);
        idleUntilAnswered();
        assertEquals(2, adapter(list).getCount());
        list.performItemClick(null, 1, 0);
        assertEquals(5, started(mScreen, ProductAddActivity.class).getIntExtra("product_id", 0));
        assertEquals("找不到? 点这里手动添加", text(list.getChildAt(2)));
        list.getChildAt(2).performClick();

        // The intent the manual-add row started is replayed into a fresh ProductAddActivity; with
        // no name typed, commit stops at the name toast, and comment_later closes the form.
        start(ProductAddActivity.class, started(mScreen, ProductAddActivity.class));
        click(R.id.btn_commit);
        assertEquals("请输入商品名称", toast());
        click(R.id.comment_later);
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void reviewWithRatingTextAndPhoto() throws Exception {
        logIn("tk-demo-0003");
        String record = command("addBuy", "usertoken", "tk-demo-0003", "proid", "7", "totalprice", "9", "num", "1")
                .getString("data");
        start(ProductCommentActivity.class, new Intent().putExtra("record_id", record));
        click(R.id.btn_commit);
        assertEquals("请输入评论内容", toast());
        ((RatingBar) view(R.id.rating_bar)).setRating(4);
        assertEquals("推荐", text(view(R.id.rating_text)));
        ((EditText) view(R.id.edit_comment)).setText("好用");
        ((EditText) view(R.id.edit_photo_text)).setText("图一");
        click(R.id.btn_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        // The gallery pick is answered by hand with RESULT_OK and a file URI to a picture in the
        // test server's folder.
        shadowOf(mScreen).receiveResult(shadowOf(mScreen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/server/img/tip2.png").getAbsoluteFile())));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // uploaded
        click(R.id.btn_commit);
        idleUntil(mScreen::isFinishing);
        assertEquals(2201, shadowOf(mScreen).getResultCode());
        JSONObject review = command("getReviews", "proid", "7").getJSONArray("list").getJSONObject(0);
        assertEquals(4, review.getInt("isgood"));
        // The saved text is HTML: the comment, a <split /><br> break, an img tag with the uploaded
        // URL and class postimg, then the photo caption and another break.
        assertTrue(review.getString("say").matches("好用<split /><br><img src=\"http://img.example/u[^\"]*\" class=\"postimg\" />图一<split /><br>"));
        assertTrue(review.getJSONArray("pics").getString(0).startsWith("http://img.example/u"));
    }

    /**
     * Text of the most recent toast; a step that shows none leaves the earlier text in place.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits until the name view holds more than one character, taken as the sign that the details
     * have arrived.
     */
    private void detail(int productId) throws Exception {
        start(ProductDetailsActivity.class, new Intent().putExtra("product_id", productId));
        idleUntil(() -> text(view(R.id.product_name)).length() > 1);
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible before it
     * replaces mScreen.
     */
    private void start(Class<? extends Activity> screen, Intent intent) {
        mScreen = Robolectric.buildActivity(screen, intent).setup().get();
    }

    private View view(int id) {
        return mScreen.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * These lists carry header or footer rows, so getAdapter gives a HeaderViewListAdapter; the
     * wrapped adapter counts only data rows.
     */
    private static ListAdapter adapter(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void scrollToEnd(ListView list) {
        // Scrolls a screen height at a time, at most 20 times, until the last position shows, then
        // calls the list's own scroll listener with SCROLL_STATE_IDLE so code that pages when
        // scrolling stops runs.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
        }
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The texts a view shows, one a line. */}
