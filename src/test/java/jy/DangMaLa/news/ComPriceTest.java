/*
 * Covers the price comparison screens: the hub ComPriceActivity, the search box
 * ComPriceSearchActivity, its results ComPriceProducSearchtActivity and the product page
 * ComPriceProductActivity. RecordDao stores seen records (flag 0) and favorites (flag 1); the hub
 * reloads them on resume, so tests change the store and then call pause().resume(). Offer lists
 * are compared through rows(), grids through cells(), and drawables through the resource they were
 * made from.
 */
package jy.DangMaLa.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.share.ShareDialog;

public class ComPriceTest extends ServerTest {

    @Test
    public void hubShowsRecordsFavoritesFirstAndOpensThemAndTheSearch() throws Exception {
        ActivityController<ComPriceActivity> hub = Robolectric.buildActivity(ComPriceActivity.class).setup();
        ComPriceActivity activity = hub.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll).getVisibility());
        // With nothing stored, the hub shows ll and hides product_com.
        assertEquals(View.GONE, activity.findViewById(R.id.product_com).getVisibility());

        RecordDao dao = new RecordDao(activity);
        dao.add(4, "云朵 柔薄纸尿裤", "", 0, 300);
        dao.add(1, "暖阳 婴儿配方奶粉1段", "", 1, 100);
        dao.add(2, "暖阳 幼儿配方奶粉3段", "", 1, 200);
        hub.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.ll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.product_com).getVisibility());
        // Favorites come first, each group ordered by the last add argument from highest to
        // lowest: 2 (favorite, 200), then 1 (favorite, 100), then 4 (seen, 300).
        assertEquals("暖阳 幼儿配方奶粉3段|暖阳 婴儿配方奶粉1段|云朵 柔薄纸尿裤", cells(activity));
        ViewGroup grid = grid(activity);
        // Favorite cells get the like background and history cells the history background.
        assertEquals(R.drawable.like, resId(grid.getChildAt(0).findViewById(R.id.image).getBackground()));
        assertEquals(R.drawable.history, resId(grid.getChildAt(2).findViewById(R.id.image).getBackground()));

        grid.getChildAt(1).performClick();
        Intent intent = started(activity, ComPriceProductActivity.class);
        assertEquals(1, intent.getIntExtra(ComPriceProductActivity.PRODUCT_PROID, 0));
        assertEquals("暖阳 婴儿配方奶粉1段", intent.getStringExtra(ComPriceProductActivity.PRODUCT_NAME));

        activity.findViewById(R.id.searcher).performClick();
        started(activity, ComPriceSearchActivity.class);
    }

    @Test
    public void hubShowsAtMost18AndHistoryOnlyBelow18FavoritesAndEmptiesWhenRecordsGo() {
        ActivityController<ComPriceActivity> hub = Robolectric.buildActivity(ComPriceActivity.class).setup();
        RecordDao dao = new RecordDao(hub.get());
        // One seen record plus 17 favorites fill 18 cells, and the seen one sits last because
        // favorites come first.
        dao.add(100, "看过", "", 0, 1000);
        for (int i = 1; i <= 17; i++) {
            dao.add(i, "收藏" + i, "", 1, i);
        }
        hub.pause().resume();
        assertEquals(18, grid(hub.get()).getChildCount());
        assertTrue(cells(hub.get()).endsWith("收藏1|看过"));

        dao.add(18, "收藏18", "", 1, 18);
        hub.pause().resume();
        // An 18th favorite fills the limit, and the seen record is the one dropped.
        assertEquals(18, grid(hub.get()).getChildCount());
        assertTrue(cells(hub.get()).endsWith("收藏1"));

        // a product unfavorited elsewhere leaves no cell behind once nothing is stored
        for (int i = 1; i <= 18; i++) {
            dao.deleteFavorite(i);
        }
        dao.deleteScan(100);
        hub.pause().resume();
        // Once the store is empty the hub shows ll again, with no cells left in the grid.
        assertEquals(View.VISIBLE, hub.get().findViewById(R.id.ll).getVisibility());
        assertEquals(0, grid(hub.get()).getChildCount());
    }

    @Test
    public void searchShowsModelTabsAndCompaniesExpandsOneAndOpensAnOffer() throws Exception {
        ComPriceProducSearchtActivity activity = search("1段");
        ListView list = (ListView) activity.findViewById(R.id.product_list_view);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals("1段", ((TextView) activity.findViewById(R.id.name_text)).getText().toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_group_view)).getChildAt(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_group_view).getVisibility());
        assertEquals("全部\n1段 400g\n1段 900g", text(tabs));
        // Each company row is followed by its lowest offer, and by a 查看全部N条报价 row when it has more
        // offers.
        assertEquals("京东|¥128.00|查看全部2条报价|天猫|¥132.00|查看全部3条报价|苏宁易购|¥262.00", rows(list));

        list.performItemClick(null, 2, 0);
        // Position 2 is 京东's "more" row, and clicking it replaces that row with the remaining
        // offer, ¥249.00.
        assertEquals("京东|¥128.00|¥249.00|天猫|¥132.00|查看全部3条报价|苏宁易购|¥262.00", rows(list));
        list.performItemClick(null, 5, 0);
        // Position 5 is 天猫's "more" row; expanding 天猫 collapses 京东 again, so only one company is
        // open at a time.
        assertEquals("京东|¥128.00|查看全部2条报价|天猫|¥132.00|¥255.00|¥258.00|苏宁易购|¥262.00", rows(list));

        tabs.getChildAt(2).performClick();
        // Tab 2 (1段 900g) keeps only that model's offers, so each company's first price and count
        // change.
        assertEquals("京东|¥249.00|天猫|¥255.00|查看全部2条报价|苏宁易购|¥262.00", rows(list));
        list.performItemClick(null, 3, 0);
        Intent intent = started(activity, MyWebActivity.class);
        // Position 3 is 天猫's ¥255.00 offer, and clicking it opens its link in MyWebActivity.
        assertEquals("http://shop.example/item/6", intent.getStringExtra("url"));
    }

    @Test
    public void searchHidesTheOnly全部TabShowsNoOffersAndNeedsAKey() throws Exception {
        ComPriceProducSearchtActivity several = search("奶粉");
        ListView list = (ListView) several.findViewById(R.id.product_list_view);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        // With only the 全部 tab, the tab group is hidden.
        assertEquals(View.GONE, several.findViewById(R.id.tab_group_view).getVisibility());
        assertEquals(View.GONE, several.findViewById(R.id.no_text).getVisibility());

        ComPriceProducSearchtActivity none = search("推土机");
        // A search with no results shows no_text and leaves the list empty.
        idleUntil(() -> none.findViewById(R.id.no_text).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) none.findViewById(R.id.product_list_view)).getAdapter().getCount());

        ComPriceSearchActivity box = Robolectric.buildActivity(ComPriceSearchActivity.class).setup().get();
        ((TextView) box.findViewById(R.id.et_keyword)).setText("  ");
        ((TextView) box.findViewById(R.id.et_keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A blank key starts nothing.
        assertNull(shadowOf(box).getNextStartedActivity());
    }

    @Test
    public void productShowsItsHeaderIsRecordedAsSeenTogglesTheFavoriteAndShares() throws Exception {
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication());
        // A seen record for product 1 exists before the pages open.
        dao.add(1, "暖阳 婴儿配方奶粉1段", "", 0, 1);
        ComPriceProductActivity activity = product(1);
        product(2);
        // each product seen is in the hub's history once, newest first
        assertEquals("暖阳 幼儿配方奶粉3段|暖阳 婴儿配方奶粉1段", cells(Robolectric.setupActivity(ComPriceActivity.class)));
        JSONObject info = command("getPrice", "proid", "1").getJSONObject("data").getJSONObject("proInfo");
        assertEquals("暖阳 婴儿配方奶粉1段", ((TextView) activity.findViewById(R.id.name_text)).getText().toString());
        // The line is formatted from the server's buycount and its score with % appended.
        assertEquals(activity.getString(R.string.info_text, info.getInt("buycount"), info.getInt("score") + "%"),
                ((TextView) activity.findViewById(R.id.personal_info_text)).getText().toString());
        ImageView icon = (ImageView) activity.findViewById(R.id.avatar_view);
        // the image loader hands its answers on after a 100 ms delay
        idleUntil(() -> {
            // Each poll moves the main looper's clock 100 ms so the image loader's delayed answer
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return icon.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals("京东|¥128.00|查看全部2条报价|天猫|¥132.00|查看全部3条报价|苏宁易购|¥262.00",
                rows((ListView) activity.findViewById(R.id.product_list_view)));

        TextView favorite = (TextView) activity.findViewById(R.id.favorite_text);
        // Index 1 of the compound drawables is the top drawable.
        assertEquals(R.drawable.likeoff, resId(favorite.getCompoundDrawables()[1]));
        favorite.performClick();
        assertEquals(R.drawable.likeon, resId(favorite.getCompoundDrawables()[1]));
        assertEquals(1, dao.findAllFavorite().get(0).id);
        assertEquals("暖阳 婴儿配方奶粉1段", dao.findAllFavorite().get(0).name);
        ComPriceActivity hub = Robolectric.setupActivity(ComPriceActivity.class);
        // Once favored, product 1 moves ahead of the seen product 2 in the hub and gets the like
        // background.
        assertEquals("暖阳 婴儿配方奶粉1段|暖阳 幼儿配方奶粉3段", cells(hub));
        assertEquals(R.drawable.like, resId(grid(hub).getChildAt(0).findViewById(R.id.image).getBackground()));
        favorite.performClick();
        assertEquals(R.drawable.likeoff, resId(favorite.getCompoundDrawables()[1]));
        // A second tap removes the favorite from the store.
        assertEquals(0, dao.findAllFavorite().size());

        activity.findViewById(R.id.right_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void productKnowsAStoredFavoriteAndShowsNoHeaderForAnUnknownProduct() throws Exception {
        // A stored favorite, even with an empty name, is enough for the page to open with likeon.
        new RecordDao(RuntimeEnvironment.getApplication()).add(2, "", "", 1, 1);
        TextView favorite = (TextView) product(2).findViewById(R.id.favorite_text);
        assertEquals(R.drawable.likeon, resId(favorite.getCompoundDrawables()[1]));

        Intent intent = new Intent().putExtra(ComPriceProductActivity.PRODUCT_PROID, 999);
        ComPriceProductActivity unknown = Robolectric.buildActivity(ComPriceProductActivity.class, intent).setup().get();
        // For an id the server does not know, the test waits until loading ends, then expects the
        // header and the share button hidden.
        idleUntil(() -> !unknown.findViewById(R.id.loading_process).isShown());
        assertEquals(View.GONE, unknown.findViewById(R.id.ll_product).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.right_view).getVisibility());
    }

    /**
     * Goes through the search box so the results screen gets the intent the box builds.
     */
    private ComPriceProducSearchtActivity search(String key) {
        ComPriceSearchActivity box = Robolectric.buildActivity(ComPriceSearchActivity.class).setup().get();
        TextView keyword = (TextView) box.findViewById(R.id.et_keyword);
        keyword.setText(key);
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = shadowOf(box).getNextStartedActivity();
        return Robolectric.buildActivity(ComPriceProducSearchtActivity.class, intent).setup().get();
    }

    /**
     * Name and brand are passed empty, so the shown name must come from the server; the helper
     * returns once the header is visible.
     */
    private ComPriceProductActivity product(int id) throws Exception {
        Intent intent = new Intent().putExtra(ComPriceProductActivity.PRODUCT_PROID, id)
                .putExtra(ComPriceProductActivity.PRODUCT_NAME, "").putExtra(ComPriceProductActivity.PRODUCT_BRANDNAME, "");
        ComPriceProductActivity activity = Robolectric.buildActivity(ComPriceProductActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.ll_product).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ViewGroup grid(Activity hub) {
        // The grid is the first child of ll_con.
        return (ViewGroup) ((ViewGroup) hub.findViewById(R.id.ll_con)).getChildAt(0);
    }

    private static String cells(Activity hub) {
        StringBuilder s = new StringBuilder();
        ViewGroup grid = grid(hub);
        for (int i = 0; i < grid.getChildCount(); i++) {
            s.append(i == 0 ? "" : "|").append(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText());
        }
        return s.toString();
    }

    /** Each row as the list shows it: the company, the offer's price or the "more" text. */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes each row freshly, whether or not it is on screen.
            View row = adapter.getView(i, null, list);
            // A row that is itself a TextView is used as is; otherwise its tv_title is used, or
            // its product_price when it has no title.
            View text = row instanceof TextView ? row : row.findViewById(R.id.tv_title) != null
                    ? row.findViewById(R.id.tv_title) : row.findViewById(R.id.product_price);
            s.append(i == 0 ? "" : "|").append(((TextView) text).getText());
        }
        return s.toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric's shadow records the resource a drawable was created from, which identifies
        // icons with no other readable state.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
