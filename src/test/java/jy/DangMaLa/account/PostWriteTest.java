/*
 * Tests the newer editor, MyPostEditActivity, and supplies static helpers that PostOldEditorTest
 * also uses. The helpers act like a user through Robolectric shadows: they pick a tag from the
 * popup list, answer the InfoEditActivity started for a result, choose a gallery file through the
 * picture dialog, and write a blank PNG to a temp file. After publishing, the test checks the
 * stored post through server commands, and expects it first in the user's own list, in the list
 * for the chosen age and on the home timeline.
 */
package jy.DangMaLa.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;
import jy.DangMaLa.utils.Utils;

public class PostWriteTest extends ServerTest {

    @Test
    public void writeAPostWithTagsTextAndImageAndPublishIt() throws Exception {
        logIn("tk-demo-0001");
        // A null intent opens the editor with no extras, as for a new post.
        MyPostEditActivity a = editor(null);
        pickTag(a, R.id.age_tag, 2);
        pickTag(a, R.id.scene_tag, 0);
        // Age position 2 shows 0-6个月 and scene position 0 shows 喂奶.
        assertEquals("0-6个月", ((TextView) a.findViewById(R.id.age_text)).getText().toString());
        assertEquals("喂奶", ((TextView) a.findViewById(R.id.scene_text)).getText().toString());
        ((EditText) a.findViewById(R.id.edit_title)).setText("我的第一篇");
        addText(a, 0, "第一段");
        // After the first paragraph is added, a.list.get(1) is the bar that follows it, and its
        // image button places the picture after that paragraph.
        pickGallery(a, a.list.get(1).findViewById(R.id.ll_tvteimage), png(40, 20));
        assertNotNull(((ImageView) a.list.get(1).findViewById(3)).getDrawable()); // the preview
        a.findViewById(R.id.btn_commit).performClick();
        idleUntil(a::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JSONObject mine = command("getMyTips", "usertoken", "tk-demo-0001").getJSONArray("data").getJSONObject(0);
        String key = mine.getString("pic").replaceAll(".*/|\\?.*", "");
        assertEquals("我的第一篇", mine.getString("title"));
        // This editor separates blocks with a bare <split /> and writes the picture through
        // Utils.getImageUrl(key, 2), unlike the older editor's <split /><br>.
        assertEquals("第一段<split /><img src=\"" + Utils.getImageUrl(key, 2) + "\" class=\"postimg\" /><split />",
                mine.getString("srctxt"));
        assertEquals("喂奶", mine.getString("tag"));
        // The new post comes first in the ageid 3 list and on the timeline read with an empty
        // itime, so it is the newest in both.
        assertEquals(mine.getInt("id"), command("getTipList", "ageid", "3").getJSONArray("data").getJSONObject(0).getInt("id"));
        assertEquals(mine.getInt("id"), command("getIndexTimeLine", "itime", "").getJSONArray("data").getJSONObject(0).getInt("id"));
    }

    static MyPostEditActivity editor(Intent intent) {
        return Robolectric.buildActivity(MyPostEditActivity.class, intent).setup().get();
    }

    /**
     * The click must show the popup at once, because the latest popup window is read straight away
     * and its list row is then clicked by position.
     */
    static void pickTag(Activity a, int tagView, int position) {
        a.findViewById(tagView).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) popup.getContentView().findViewById(R.id.listView)).performItemClick(position);
    }

    /** Answers the InfoEditActivity the editor started, as the user types text and taps 完成. */
    static void answerText(Activity a, String text) {
        // Consumes the next started-for-result intent, so every answerText call has to follow
        // exactly one click that starts InfoEditActivity.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        InfoEditActivity info = Robolectric.buildActivity(InfoEditActivity.class, started).setup().get();
        ((EditText) info.findViewById(R.id.edit_text)).setText(text);
        info.findViewById(R.id.right_view).performClick();
        // If the screen stays open after 完成, no result is delivered and the editor is left
        // unchanged.
        if (info.isFinishing()) {
            shadowOf(a).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        }
    }

    static void addText(MyPostEditActivity a, int bar, String text) {
        a.list.get(bar).findViewById(R.id.ll_tvtext).performClick();
        answerText(a, text);
    }

    /** Picks a file from the gallery through the editor's bar and waits until its upload ends. */
    static void pickGallery(Activity a, View imageButton, File file) throws Exception {
        imageButton.performClick();
        // The picture button shows a dialog, and its gallery button starts the picker for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the picker with RESULT_OK and the file's URI, as the gallery would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A missing or hidden latest dialog counts as the end of the upload, whether it succeeded
        // or failed, so offline picks return too.
        idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG; PNG is lossless, so the quality
     * value of 100 has no effect.
     */
    static File png(int w, int h) throws Exception {
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
