/*
 * Exercises the block editor of MyPostEditActivity. The order is: the empty title and content
 * checks, editing a text block, inserting a gallery image, replacing it through the camera,
 * cancelling a replacement, a failed upload, and deleting a text block. Blocks live in the
 * activity's parallel lists, list for views and listContent for saved strings, and the steps check
 * that the two stay matched. The editor, addText, answerText and png helpers come from
 * PostWriteTest.
 */
package jy.DangMaLa.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;

public class PostBlocksTest extends ServerTest {

    @Test
    public void blocksAreEditedChangedAndDeletedAndAFailedUploadLeavesNoImage() throws Exception {
        logIn("tk-demo-0001");
        MyPostEditActivity a = PostWriteTest.editor(null);
        a.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_title)).setText("标题");
        a.findViewById(R.id.btn_commit).performClick();
        assertEquals("请添加内容", ShadowToast.getTextOfLatestToast());
        PostWriteTest.addText(a, 0, "");
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        PostWriteTest.addText(a, 0, "甲");

        // a tap on a text block: edit it
        a.list.get(0).findViewById(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_text).performClick();
        // Hands back the edited text as InfoEditActivity's result.
        PostWriteTest.answerText(a, "乙");
        assertEquals("乙", ((TextView) a.list.get(0).findViewById(1)).getText().toString());

        // a gallery pick handed over as content://, then changed through the camera
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = Files.readAllBytes(PostWriteTest.png(20, 20).toPath());
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        // Index 1, after the one text block, is the insert bar, which opens the source chooser.
        a.list.get(1).findViewById(R.id.ll_tvteimage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        // Three entries: the text, the new image and the insert bar.
        idleUntil(() -> a.listContent.size() == 3);
        String first = a.listContent.get(1);
        // Child id 3 of an image block is its picture; a tap opens the image sheet.
        a.list.get(1).findViewById(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_image).performClick();
        camera(a, png);
        idleUntil(() -> a.listContent.size() == 3);
        assertEquals(3, a.list.size());
        // The count stays 3 while the string differs, so the new image took the old one's place
        // rather than being added.
        assertNotEquals(first, a.listContent.get(1));

        // 编辑图片, then 取消: the picture stays (and the next insertion replaces nothing)
        View image = a.list.get(1);
        String second = a.listContent.get(1);
        image.findViewById(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertSame(image, a.list.get(1));
        assertEquals(second, a.listContent.get(1));

        // the upload of an empty photo fails: no block for it, and the blocks stay in step
        a.list.get(2).findViewById(R.id.ll_tvteimage).performClick();
        // A zero-byte photo makes the upload fail, and the count of 3 shows no block was added for
        // it.
        camera(a, new byte[0]);
        idleUntil(() -> "图片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, a.list.size());

        // a tap on a text block: delete it
        a.list.get(0).findViewById(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_text).performClick();
        PostWriteTest.addText(a, 1, "丙");
        // After the text is deleted, the blocks are the image and the bar. 丙 added at index 1
        // follows the image, and its saved string ends in <split />.
        assertEquals(a.listContent.get(0) + "丙<split />", String.join("", a.listContent));
        assertEquals(3, a.list.size());
    }

    private static void camera(Activity a, byte[] photo) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        // The capture intent names its output file in EXTRA_OUTPUT. The test writes the photo
        // there as a camera would, then answers RESULT_OK with no data.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), photo);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
