/*
 * Drives the older editor, PostEditActivity, against the test server through the shared
 * PostWriteTest helpers, then reads the published post back with the getMyTips command. The top
 * insert bar (ll_insert) appends blocks, while the bar above an existing block places new blocks
 * in front of it. The order of the container's children, and of the stored srctxt, therefore
 * follows where each block was inserted, not the order in which the test added them.
 */
package jy.DangMaLa.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;

public class PostOldEditorTest extends ServerTest {

    @Test
    public void theOlderEditorRefusesEmptyPostsAndPublishesTextAndImage() throws Exception {
        // Both tags are set before the first commit, so the first refusal is the missing title and
        // the second, once a title is typed, is the missing content.
        logIn("tk-demo-0001");
        PostEditActivity a = Robolectric.buildActivity(PostEditActivity.class).setup().get();
        PostWriteTest.pickTag(a, R.id.age_tag, 1);
        PostWriteTest.pickTag(a, R.id.scene_tag, 3);
        a.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_title)).setText("出门带什么");
        a.findViewById(R.id.btn_commit).performClick();
        assertEquals("请添加内容", ShadowToast.getTextOfLatestToast());

        LinearLayout insert = (LinearLayout) a.findViewById(R.id.ll_insert);
        insert.getChildAt(0).performClick();
        PostWriteTest.answerText(a, "尿布和水");
        // Child 0 of the insert bar asks for text and child 1 for a picture.
        PostWriteTest.pickGallery(a, insert.getChildAt(1), PostWriteTest.png(30, 30));
        LinearLayout container = (LinearLayout) a.findViewById(R.id.container_view);
        assertEquals("尿布和水", ((TextView) container.getChildAt(1)).getText().toString());
        // Child 0 is a bar, so the appended text and picture sit at indexes 1 and 2.
        assertEquals(ImageView.class, container.getChildAt(2).getClass());
        // the bar above 尿布和水 inserts there, in the view and in the content
        container.getChildAt(0).findViewById(R.id.ll_tvtext).performClick();
        PostWriteTest.answerText(a, "湿巾");
        // After 湿巾 is placed at index 1, child 2 is a bar, and its image button puts the second
        // picture directly after 湿巾.
        PostWriteTest.pickGallery(a, container.getChildAt(2).findViewById(R.id.ll_tvteimage), PostWriteTest.png(20, 20));
        assertEquals("湿巾", ((TextView) container.getChildAt(1)).getText().toString());
        assertEquals(ImageView.class, container.getChildAt(2).getClass());
        // 尿布和水 has moved from index 1 to index 4, pushed down by the blocks inserted above it.
        assertEquals("尿布和水", ((TextView) container.getChildAt(4)).getText().toString());
        // a picture that could not be uploaded is not shown as part of the post
        online(false);
        PostWriteTest.pickGallery(a, insert.getChildAt(1), PostWriteTest.png(20, 20));
        online(true);
        // Six children, the same count as before the offline pick.
        assertEquals(6, container.getChildCount());
        a.findViewById(R.id.btn_commit).performClick();
        // Publishing is asynchronous, and the activity only finishes once it is done.
        idleUntil(a::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JSONObject mine = command("getMyTips", "usertoken", "tk-demo-0001").getJSONArray("data").getJSONObject(0);
        assertEquals("出门带什么", mine.getString("title"));
        // Scene position 3 is stored as the tag 出门.
        assertEquals("出门", mine.getString("tag"));
        // Image URLs vary by upload, so srctxt is matched against a pattern instead of compared
        // exactly.
        String image = "<img src=\"[^\"]+\" class=\"postimg\" />";
        // This editor stores each block followed by <split /><br>, in on-screen order: 湿巾 and its
        // picture first, then 尿布和水 and its picture.
        assertTrue(mine.getString("srctxt").matches("湿巾<split /><br>" + image + "尿布和水<split /><br>" + image));
    }
}
