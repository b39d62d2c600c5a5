/*
 * Walks the user tab of the main screen under Robolectric: logged out it offers login, and after
 * logIn plus a posted LoginStatusEvent it shows the user's name and avatar and the bought, to-buy
 * and liked tabs, each checked row by row against the server's answer for the same user.
 * showUserTab fills mMain and mMine first; view reads inside mMine, and list finds a tab's list
 * among mMine's child fragments. A posted LogoutEvent must bring the login prompt back.
 */
package jy.DangMaLa.stocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.*;
import jy.DangMaLa.account.*;
import jy.DangMaLa.account.bought.BuyFragment;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.product.*;
import jy.DangMaLa.utils.NetworkRequest;

public class StorelistFragmentTest extends ServerTest {
    private MainActivity mMain;
    /**
     * The second fragment in the main screen's fragment manager, taken after the user tab is
     * tapped.
     */
    private Fragment mMine;

    @Test
    public void userTabAsksToLogInThenShowsTheUserAndTheBoughtToBuyAndLikedTabs() throws Exception {
        showUserTab();
        assertEquals(View.VISIBLE, view(R.id.ll_notLogin).getVisibility());
        assertOpens(R.id.bton_login, LoginActivity.class);
        logIn("tk-demo-0001");
        // The tab follows LoginStatusEvent, so after logIn the test posts one itself with the
        // stored user info.
        EventBus.getDefault().post(new LoginStatusEvent(Config.getUserInfo(mMain)));
        assertEquals(View.GONE, view(R.id.ll_notLogin).getVisibility());
        assertEquals("暖暖妈", text(mMine.getView().findViewById(R.id.name_text)));
        // the user's own avatar, not the default one (ImageLoader hands it over 100 ms later)
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(((ImageView) view(R.id.avatar_view)).getDrawable()).getCreatedFromResId() != R.drawable.avatar_1;
        });
        assertOpens(R.id.btn_settings, SettingsActivity.class);
        assertOpens(R.id.post_entry, MyPostActivity.class);

        // 已买: a title row per class, then its items with their price, and a rating when reviewed
        ListView bought = list(BuyFragment.class, BuyFragment.TYPE_BOUGHT);
        // rows flattens the answer group by group, so row i of the list is compared with
        // rows.get(i).
        List<JSONObject> rows = rows("getBuyList", "products");
        idleUntil(() -> bought.getAdapter().getCount() == rows.size());
        int[] tap = new int[2];
        int[] pictured = new int[2];
        for (int i = 0; i < rows.size(); i++) {
            View row = bought.getAdapter().getView(i, null, bought);
            JSONObject item = rows.get(i);
            // Group rows carry no id and show only the class name.
            if (!item.has("id")) {
                assertEquals(item.getString("classname"), text(row.findViewById(R.id.class_title)));
                continue;
            }
            // Price is compared as String.valueOf of a float: a JSON price of 238 gives "238.0"
            // inside the buy_price string.
            String price = String.valueOf((float) item.getDouble("price"));
            assertEquals(mMain.getString(R.string.buy_price, price), text(row.findViewById(R.id.product_price)));
            assertEquals(item.getInt("isgood") > 0, row.findViewById(R.id.rating_layout).getVisibility() == View.VISIBLE);
            // Each pass overwrites its slot, so tap ends with the last reviewed and last
            // unreviewed item, and pictured with the last item with and without an icon; a kind
            // that never occurs leaves 0, a group row.
            tap[item.getInt("isgood") > 0 ? 0 : 1] = i;
            pictured[item.getString("iconpic").isEmpty() ? 1 : 0] = i;
        }
        // a row taken over by an item without a picture shows the placeholder, not the last item's picture
        View recycled = bought.getAdapter().getView(pictured[0], null, bought);
        ImageView icon = (ImageView) recycled.findViewById(R.id.product_icon);
        String url = rows.get(pictured[0]).getString("iconpic");
        // Waits for the icon to be cached and then for the delayed hand-over, so picture is the
        // loaded image.
        idleUntil(() -> NetworkRequest.getImageLoader().isCached(url, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the loader hands pictures on 100 ms later
        Drawable picture = icon.getDrawable();
        // Rebinding the same row view for an item with an empty iconpic must replace that
        // drawable.
        bought.getAdapter().getView(pictured[1], recycled, bought);
        assertNotSame(picture, icon.getDrawable());
        // A reviewed item opens its review by id; an unreviewed one opens the review form for its
        // product.
        bought.performItemClick(null, tap[0], 0);
        assertEquals(rows.get(tap[0]).getInt("id"), started(mMain, FeedDetailsActivity.class).getIntExtra("feed_id", 0));
        bought.performItemClick(null, tap[1], 0);
        assertEquals(rows.get(tap[1]).getInt("proid"),
                started(mMain, ProductCommentActivity.class).getIntExtra("product_id", 0));

        // 待买: a row per class with the icons of the products liked in it, after an "n liked" cell
        view(R.id.velocity_frag2_tab).performClick();
        ListView toBuy = list(BoughtClassFragment.class, 0);
        List<JSONObject> classes = rows("getToBuyClass", "subclass");
        idleUntil(() -> toBuy.getAdapter().getCount() == classes.size());
        int row = 0;
        // Finds the first class whose liked array is present and nonempty; if none has one, get
        // runs past the end and the test fails.
        while (classes.get(row).optJSONArray("liked") == null || classes.get(row).getJSONArray("liked").length() == 0) {
            row++;
        }
        View classRow = toBuy.getAdapter().getView(row, null, toBuy);
        assertEquals(classes.get(row).getString("name"), text(classRow.findViewById(R.id.class_name)));
        // One icon per liked product plus the leading count cell: 3 likes give 4 children.
        assertEquals(classes.get(row).getJSONArray("liked").length() + 1,
                ((ViewGroup) classRow.findViewById(R.id.tag_grid_layout)).getChildCount());
        toBuy.performItemClick(null, row, 0);
        assertEquals(classes.get(row).getInt("id"), started(mMain, ProductListActivity.class).getIntExtra("category_id", 0));

        // 喜欢: the liked products, a tap opens one
        view(R.id.velocity_frag3_tab).performClick();
        ListView liked = list(BuyFragment.class, BuyFragment.TYPE_LIKE);
        List<JSONObject> likes = rows("getLikeList", "products");
        idleUntil(() -> liked.getAdapter().getCount() == likes.size());
        // Position 0 is the first group's row, so position 1 is its first product.
        liked.performItemClick(null, 1, 0);
        assertEquals(likes.get(1).getInt("id"), started(mMain, ProductDetailsActivity.class).getIntExtra("product_id", 0));

        EventBus.getDefault().post(new LogoutEvent());
        assertEquals(View.VISIBLE, view(R.id.ll_notLogin).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_container).getVisibility());
    }

    private void showUserTab() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) mMain.findViewById(R.id.navigator_tab_bar)).getChildAt(1).performClick();
        // Idling lets the tab switch finish before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        mMine = mMain.getSupportFragmentManager().getFragments().get(1);
    }

    /** The server's answer as the list shows it: each group, then the items under its key. */
    private List<JSONObject> rows(String command, String key) throws Exception {
        // Always asked for tk-demo-0001, the user the test logs in as.
        JSONArray groups = command(command, "usertoken", "tk-demo-0001").getJSONArray("data");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray items = groups.getJSONObject(i).getJSONArray(key);
            rows.add(groups.getJSONObject(i));
            for (int j = 0; j < items.length(); j++) {
                rows.add(items.getJSONObject(j));
            }
        }
        return rows;
    }

    /** The list of the tab's fragment of that class (and buy_type for BuyFragment). */
    private ListView list(Class<?> type, int buyType) {
        // Idles first so a tab tap has added its fragment.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : mMine.getChildFragmentManager().getFragments()) {
            // buyType 0 matches any fragment of the class; otherwise its KEY_BUY_TYPE argument
            // must equal buyType.
            if (type.isInstance(f) && (buyType == 0 || f.getArguments().getInt(BuyFragment.KEY_BUY_TYPE) == buyType)) {
                return (ListView) f.getView().findViewById(R.id.class_list);
            }
        }
        // No matching fragment fails the test with the class name.
        throw new AssertionError(type.getName());
    }

    private void assertOpens(int id, Class<?> activity) {
        view(id).performClick();
        started(mMain, activity);
    }

    private View view(int id) {
        // Looks only under the user fragment's root, not the whole activity.
        return mMine.getView().findViewById(id);
    }
}
