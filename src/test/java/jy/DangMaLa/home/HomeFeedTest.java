/*
 * Checks the home timeline in MainActivity: the first page matches the server's getIndexTimeLine
 * with an empty itime, and scrolling to the end appends the page older than the last item's itime.
 * Pull-to-refresh replaces the list with the first page again, and a tap opens FeedDetailsActivity
 * with the item's id, title and type. Positions used on the ListView count its header views, while
 * FeedAdapter indexes do not.
 */
package jy.DangMaLa.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;
import jy.DangMaLa.details.FeedDetailsActivity;

public class HomeFeedTest extends ServerTest {

    @Test
    public void homeShowsTheFeedRefreshesPagesByItimeAndOpensAFeed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.feed_list_view);
        // The list wraps FeedAdapter in a HeaderViewListAdapter because it has header views.
        FeedAdapter feeds = (FeedAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        idleUntil(() -> feeds.getCount() > 0);
        JSONArray first = command("getIndexTimeLine", "itime", "").getJSONArray("data");
        assertTitles(first, feeds, 0);
        assertEquals(first.length(), feeds.getCount());

        // scrolling to the end asks for the feeds older than the last one shown
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // rows includes the headers; reporting every row as visible and then going idle makes the
        // last row count as reached.
        int rows = list.getAdapter().getCount();
        scroll.onScroll(list, 0, rows, rows);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> feeds.getCount() > first.length());
        // The expected second page is the server's answer for the itime of the last item on the
        // first page.
        JSONArray second = command("getIndexTimeLine", "itime", feeds.getItem(first.length() - 1).itime)
                .getJSONArray("data");
        assertEquals(first.length() + second.length(), feeds.getCount());
        assertTitles(second, feeds, first.length());

        // pulling to refresh reloads the first page
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        // After a refresh the count drops back to the first page's length, so the appended page is
        // dropped, not kept.
        idleUntil(() -> feeds.getCount() == first.length());
        assertTitles(first, feeds, 0);

        // a tap on a feed opens its details
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Intent intent = started(activity, FeedDetailsActivity.class);
        assertEquals(first.getJSONObject(1).getInt("id"), intent.getIntExtra("feed_id", 0));
        assertEquals(first.getJSONObject(1).getString("title"), intent.getStringExtra("feed_title"));
        assertEquals(first.getJSONObject(1).getString("type"), intent.getStringExtra("feed_type"));
    }

    private static void assertTitles(JSONArray expected, FeedAdapter feeds, int from) throws Exception {
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).optString("title"), feeds.getItem(from + i).title);
        }
    }
}
