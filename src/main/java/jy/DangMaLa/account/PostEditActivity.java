/*
 * Builds a post from text blocks and uploaded images stacked in mContainer, while mBuilder holds
 * the matching HTML in the same order. Every content view carries its HTML fragment as its tag and
 * every insert bar carries an Integer tag, so contentOffset can turn a view position into a
 * character offset by summing the String tags above it. Clicking a bar stores its tag in index.
 * Text comes back through onActivityResult from InfoEditActivity, and images arrive through
 * setPreview and then onUploadSuccess or onUploadFail. onCommitButtonClicked sends the title, the
 * tag ids and mBuilder as the manageTip command.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostEditActivity extends ImageUploadActivity implements Response.Listener<String>, Response.ErrorListener, OnTagSelectedListener {
    /**
     * Request code for InfoEditActivity and also the dialog type for the age tag; the scene dialog
     * uses this value plus one, which onTagSelected tells apart.
     */
    private static final int REQUEST_CODE_EDIT_TEXT = 233;

    private LinearLayout mContainer;
    /**
     * Most recently inflated insert bar; each one is placed directly above the text block it was
     * created with.
     */
    private View mLlinsert;
    /**
     * Bottom insert bar; its tag 0 matches no bar made in onActivityResult, whose tags start at 1.
     */
    private LinearLayout ll_insert;
    /**
     * Both ids stay 0 and are sent as "0" when the user never picks a tag.
     */
    private int mSceneId;
    private int mAgeId;

    // 编辑内容
    private final StringBuilder mBuilder = new StringBuilder();
    /**
     * Tag of the insert bar last clicked; insertPosition reads it when the text or image arrives,
     * so it must be set before the editor or picker opens.
     */
    private int index = 0;
    /**
     * Newest image preview; the upload callbacks act on this view only, and its tag stays null
     * until its upload succeeds.
     */
    private ImageView mPreview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit);
        setTitle(R.string.post_edit);
        mContainer = (LinearLayout) findViewById(R.id.container_view);
        ll_insert = (LinearLayout) findViewById(R.id.ll_insert);
        // Gives the bottom bar tag 0, so the button handlers read 0 from it and insertPosition can
        // resolve it.
        ll_insert.setTag(0);
    }

    public void onAgeTagClicked(View v) {
        TagEditDialog selectDialog = new TagEditDialog(this, REQUEST_CODE_EDIT_TEXT, this);
        selectDialog.showAsDropDown(findViewById(R.id.age_tag));
    }

    public void onSceneTagClicked(View v) {
        TagEditDialog selectDialog = new TagEditDialog(this, REQUEST_CODE_EDIT_TEXT + 1, this);
        selectDialog.showAsDropDown(findViewById(R.id.scene_tag));
    }

    @Override
    public void onTagSelected(int type, int id, String name) {
        // Any type other than the age code, including 234 from the scene dialog, is treated as the
        // scene tag.
        if (type == REQUEST_CODE_EDIT_TEXT) {
            mAgeId = id;
            ((TextView) findViewById(R.id.age_text)).setText(name);
        } else {
            mSceneId = id;
            ((TextView) findViewById(R.id.scene_text)).setText(name);
        }
    }

    public void onCommitButtonClicked(View v) {
        String title = ((EditText) findViewById(R.id.edit_title)).getText().toString();
        if (TextUtils.isEmpty(title)) {
            Utils.showToast(this, R.string.title_input_tip);
        } else {
            String content = mBuilder.toString();
            // mBuilder only gains text from edited blocks or successful uploads, so a post with
            // only pending or failed images is still rejected here.
            if (TextUtils.isEmpty(content)) {
                Utils.showToast(this, R.string.content_empty_tip);
            } else {
                showProgress(getString(R.string.loading));
                Map<String, String> params = new HashMap<>();
                params.put("title", title);
                params.put("tagid", String.valueOf(mSceneId));
                params.put("ageid", String.valueOf(mAgeId));
                params.put("txt", content);
                params.put("action","add");
                params.put("proids","");
                params.put("usertoken", Config.getUserToken(this));
                Command cmd = new Command("manageTip", params);
                Map<String, String> requestParams = Utils.getParams(cmd);
                NetworkRequest.getInstance().post("https://shop.example/NewApi", requestParams, this, this);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.post_commit_fail);
    }

    @Override
    public void onResponse(String response) {
        // Progress is hidden before parsing so every branch below leaves it closed; the reply is
        // read as {"result":[{"code":...,"msg":...}]}, where a missing code reads as -1 and a
        // missing msg falls back to the generic failure text.
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONArray jArray = new JSONObject(response).getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    JSONObject data = jArray.getJSONObject(0);
                    int code = data.optInt("code", -1);
                    String msg = data.optString("msg", getString(R.string.post_commit_fail));
                    if (code == 0) {
                        Utils.showToast(this, R.string.post_commit_success);
                        // Only code 0 closes the screen; any other code keeps the draft so the
                        // user can retry.
                        finish();
                    } else {
                        Utils.showToast(this, msg);
                    }
                } else {
                    Utils.showToast(this, R.string.post_commit_fail);
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.post_commit_fail);
            }
        } else {
            Utils.showToast(this, R.string.post_commit_fail);
        }
    }

    @Override
    protected void setPreview(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reading only the bounds gives the image size without decoding its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // Scales the image to the screen width less 10dp on each side, keeping its aspect
            // ratio: on a 1080px screen at 3x density the width is 1080 - 60 = 1020, and a
            // 2000x1000 image gets height 510 and a row height of 510 + 60 = 570 with padding.
            int width = getResources().getDisplayMetrics().widthPixels - dp2px(10) * 2;
            int height = (int)(options.outHeight * width * 1.f / options.outWidth);

            int padding = dp2px(10);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height + padding * 2);
            lp.topMargin = padding;
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setPadding(padding, padding, padding, padding);
            Utils.setPreview(filePath, imageView, width);
            // The preview has no tag yet, so it adds nothing to contentOffset until
            // onUploadSuccess stores its HTML.
            mContainer.addView(imageView, insertPosition(), lp);
            mPreview = imageView;
        }
    }

    public void onTextButtonClicked(View v) {
        Intent intent = new Intent(this, InfoEditActivity.class);
        // The clicked button's parent is the insert bar, whose Integer tag marks where the new
        // block goes.
        index = (int) ((View) v.getParent()).getTag();
        startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
    }

    public void onImageButtonClicked(View v) {
        index = (int) ((View) v.getParent()).getTag();
        pickImage();
    }

    /** 所点插入条在容器中的位置；底部的插入条（0）插在最后 */
    private int insertPosition() {
        View bar = mContainer.findViewWithTag(index);
        return bar == null ? mContainer.getChildCount() : mContainer.indexOfChild(bar);
    }

    /** 容器中 position 之前的各块在 mBuilder 中所占的长度（每块的内容记在它的 tag 上） */
    private int contentOffset(int position) {
        // Insert bars and previews not yet uploaded carry non-String tags and count as 0; for a
        // single text "hi" the block's tag is "hi<split /><br>", so the next position starts at
        // offset 15.
        int offset = 0;
        for (int i = 0; i < position; i++) {
            Object content = mContainer.getChildAt(i).getTag();
            offset += content instanceof String ? ((String) content).length() : 0;
        }
        return offset;
    }

    @Override
    protected void onUploadSuccess(String url) {
        if (!TextUtils.isEmpty(url)) {
            String imageUrl = Utils.getImageUrl(url, 2);
            String image = String.format("<img src=\"%s\" class=\"postimg\" />", imageUrl);
            // The preview's own tag is still null here, so the offset covers only the blocks above
            // it; setting the tag afterwards makes later offsets include this image.
            mBuilder.insert(contentOffset(mContainer.indexOfChild(mPreview)), image);
            mPreview.setTag(image);
        }
    }

    @Override
    protected void onUploadFail() {
        // 没传上去的图片不在内容里，预览也拿掉
        if (mPreview != null && mPreview.getTag() == null) {
            mContainer.removeView(mPreview);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT_TEXT && resultCode == InfoEditActivity.RESULT_CODE_EDIT_TEXT && data != null) {
            String text = data.getStringExtra("text");
            if (!TextUtils.isEmpty(text)) {
                int padding = dp2px(10);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp2px(10);
                TextView textView = Utils.generateTextView(this, text, getResources().getColor(R.color.main_text_color), 15.0f);
                textView.setBackgroundResource(R.drawable.rect_bkg);
                textView.setPadding(padding, padding, padding, padding);

                mLlinsert = getLayoutInflater().inflate(R.layout.activity_post_edit_insert, mContainer, false);
                // The tag comes from the child count: an empty container gives 0/2+1 = 1, and once
                // that bar and its text are added the count is 2, so the next bar gets 2.
                mLlinsert.setTag(mContainer.getChildCount()/2+1);
                // The position and offset are taken before any view is added, so the new bar lands
                // where the clicked bar was and pushes it down, with the text right after the new
                // bar.
                int position = insertPosition();
                String content = text + "<split /><br>";
                textView.setTag(content);
                // The HTML goes in at the clicked bar's offset, keeping mBuilder in the same order
                // as the views.
                mBuilder.insert(contentOffset(position), content);
                mContainer.addView(mLlinsert, position);
                mContainer.addView(textView, position + 1, lp);
            }
        }
    }
}
