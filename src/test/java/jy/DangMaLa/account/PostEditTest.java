/*
 * Checks three things: an existing post opens in MyPostEditActivity split into blocks; backing out
 * saves it as a draft under the same id; and a feed's newEventTip link opens the editor for a new
 * post tied to that feed. Expected values come from the stub server's getMyTips, read through
 * myTip.
 */
package jy.DangMaLa.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;
import jy.DangMaLa.details.FeedDetailsActivity;

public class PostEditTest extends ServerTest {

    @Test
    public void editAPostKeepsItsIdAndAnEventLinkStartsAPostForIt() throws Exception {
        JSONObject tip = myTip(1);
        // The extras that open tip 1 for editing: infotype 1, no source, and the tip's title and
        // srctxt.
        Intent intent = new Intent().putExtra("infotype", 1).putExtra("srcid", 0).putExtra("id", 1)
                .putExtra("srctxt", tip.getString("srctxt")).putExtra("title", tip.getString("title"));
        logIn("tk-demo-0001");
        MyPostEditActivity a = PostWriteTest.editor(intent);
        EditText title = (EditText) a.findViewById(R.id.edit_title);
        assertEquals(tip.getString("title"), title.getText().toString());
        assertEquals(4, a.list.size()); // text, image, text, the insert bar
        assertEquals("暖暖出生后第一罐奶粉就踩了坑，后来总结了三点：看配方、看宝宝反应、看冲调。",
                ((TextView) a.list.get(0).findViewById(1)).getText().toString());
        // The blocks' saved strings, joined, equal the tip's srctxt with its <br> tags removed.
        assertEquals(tip.getString("srctxt").replace("<br>", ""), String.join("", a.listContent));

        title.setText("奶粉怎么选（修改）");
        // Back with changes saves the post as a hidden draft, and the server then shows isshow 0.
        a.findViewById(R.id.btn_back).performClick();
        idleUntil(a::isFinishing);
        assertEquals("草稿已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("奶粉怎么选（修改）", myTip(1).getString("title"));
        assertEquals(0, myTip(1).getInt("isshow"));

        // a feed's newEventTip link starts a post for that event
        Intent detail = new Intent().putExtra("feed_id", 3).putExtra("feed_type", "tip");
        FeedDetailsActivity details = Robolectric.buildActivity(FeedDetailsActivity.class, detail).setup().get();
        WebView web = (WebView) details.findViewById(R.id.feed_web_view);
        // The client is set only once the details page has loaded.
        idleUntil(() -> shadowOf(web).getWebViewClient() != null);
        // Calling the client directly stands for a tap on a link whose path ends in newEventTip.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://babyapp.example/newEventTip");
        Intent started = started(details, MyPostEditActivity.class);

        a = PostWriteTest.editor(started);
        // A post for an event hides ll_top.
        assertEquals(View.GONE, a.findViewById(R.id.ll_top).getVisibility());
        ((EditText) a.findViewById(R.id.edit_title)).setText("我家的推车");
        PostWriteTest.addText(a, 0, "轻便好推");
        a.findViewById(R.id.btn_commit).performClick();
        idleUntil(a::isFinishing);
        JSONObject mine = command("getMyTips", "usertoken", "tk-demo-0001").getJSONArray("data").getJSONObject(0);
        assertEquals("我家的推车", mine.getString("title"));
        // The new post is saved with infotype 2 and with srcid set to the feed's id, 3.
        assertEquals(2, mine.getInt("infotype"));
        assertEquals(3, mine.getInt("srcid"));
    }

    private JSONObject myTip(int id) throws Exception {
        JSONArray tips = command("getMyTips", "usertoken", "tk-demo-0001").getJSONArray("data");
        for (int i = 0; i < tips.length(); i++) {
            if (tips.getJSONObject(i).getInt("id") == id) {
                return tips.getJSONObject(i);
            }
        }
        // Fails the test when the server lists no tip with this id.
        throw new AssertionError("no tip " + id);
    }
}
