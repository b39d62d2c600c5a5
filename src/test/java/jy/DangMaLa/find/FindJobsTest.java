/*
 * Checks CategoryActivity's group tabs and tag grid, and SceneListActivity's tip list for one age
 * tag, against server data. Views are compared as their texts joined by newlines, and clicks are
 * checked through the activities they start.
 */
package jy.DangMaLa.find;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.product.ProductListActivity;

public class FindJobsTest extends ServerTest {

    @Test
    public void categoriesHotTabFirstThenGroups() throws Exception {
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.category_group_layout)).getChildAt(0);
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.tag_grid_layout);
        // The hot tab comes first and its grid is shown when the screen opens.
        assertEquals("热门分类\n吃喝喂养\n日常护理\n玩乐出行", text(tabs));
        assertEquals("奶粉\n喂养\n纸尿裤\n出行", text(grid)); // no 热 badge
        tabs.getChildAt(3).performClick();
        // Cells can carry extra text, so four cells give six lines here: 出行 has a 热 badge and 母婴好物
        // has 逛.
        assertEquals("玩具\n服饰\n出行\n热\n母婴好物\n逛", text(grid));
        grid.getChildAt(0).performClick();
        // Cell 0 (玩具) opens the product list for category 5, and cell 3 (母婴好物) opens a web page
        // with its title.
        assertEquals(5, started(activity, ProductListActivity.class).getIntExtra("category_id", 0));
        grid.getChildAt(3).performClick();
        assertEquals("母婴好物", started(activity, MyWebActivity.class).getStringExtra("title"));
    }

    @Test
    public void tipsOfAnAge() throws Exception {
        Intent start = new Intent().putExtra("type", SceneListActivity.TYPE_AGE_TAG).putExtra("tag_id", 3)
                .putExtra("tag_title", "0-6个月");
        SceneListActivity activity = Robolectric.buildActivity(SceneListActivity.class, start).setup().get();
        assertEquals("0-6个月", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // The expected tips are the server's list for the same age id.
        JSONArray tips = command("getTipList", "ageid", "3", "tagid", "-1").getJSONArray("data");
        // The activity holds two fragments, and the first one's view holds the feed list.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        View page = activity.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = (ListView) page.findViewById(R.id.feed_list_view);
        FeedAdapter feeds = (FeedAdapter) list.getAdapter();
        // Loading is asynchronous, so the test waits until the adapter holds every server tip.
        idleUntil(() -> feeds.getCount() == tips.length());
        for (int i = 0; i < tips.length(); i++) {
            assertEquals(tips.getJSONObject(i).getString("title"), feeds.getItem(i).title);
        }
        // This list has no header, so position 1 is tips[1].
        list.performItemClick(null, 1, 0);
        assertEquals(tips.getJSONObject(1).getInt("id"), started(activity, FeedDetailsActivity.class).getIntExtra("feed_id", 0));
    }
}
