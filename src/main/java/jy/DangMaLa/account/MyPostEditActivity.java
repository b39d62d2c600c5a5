/*
 * Edits a post as an ordered stack of blocks: text blocks, image blocks and inflated insert blocks
 * that offer add-text, add-image and delete buttons. list holds the block views, and listContent
 * holds the HTML fragment for each block at the same position. Every insert or removal must
 * therefore touch both lists at one index and then call traversalView, which rebuilds the
 * container and re-tags each clickable child with its position. indexTag carries the target
 * position from a click to the later result in onActivityResult, setPreview, onUploadSuccess or
 * onUploadFail. Saving and committing both join listContent into one string and post it with the
 * title and tag ids; they differ only in the action value and the messages shown.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.FitImageView;
import jy.DangMaLa.view.ImagePushUpDialog;
import jy.DangMaLa.view.TextPushUpDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the commit reply itself, and all clicks on the blocks built in code.
 */
public class MyPostEditActivity extends ImageUploadActivity implements
	Response.Listener<String>, Response.ErrorListener, OnTagSelectedListener, View.OnClickListener {

    /**
     * Keys of the intent extras read in onCreate.
     */
    public static final String INFO_TYPE = "infotype";
    public static final String SRCID = "srcid";
    public static final String SRCTXT = "srctxt";
    public static final String TITLE = "title";
    public static final String ID = "id";
    /**
     * Serves two purposes: the request code for inserting a new text block, and the type key
     * onTagSelected uses for the age dialog (the scene dialog uses this value plus one).
     */
    public static final int REQUEST_CODE_EDIT_TEXT = 233;
    /**
     * Request code whose result rewrites the text block at indexTag in place rather than inserting
     * one.
     */
    public static final int REQUEST_CODE_TEXT = 244;
    /**
     * Small ids assigned to views built in code. onClick switches on them next to the R.id values,
     * and traversalView finds children by them to write position tags.
     */
    private static final int LL_IMAGE_ID = 2;
    private static final int LL_TEXT_ID = 1;
    private static final int RE_IMAGE_ID = 3;
    private static final int RE_IMAGEADD_ID = 4;

    private LinearLayout mContainer;
    private int mSceneId;
    private int mAgeId;
    private String mSrctxt;
    public int type;
    public int srcid;
    private String title;
    public int id;
    /**
     * Shared by save and commit; it is cleared before each join so an earlier tap adds nothing.
     */
    private final StringBuilder mBuilder = new StringBuilder();

    /**
     * Block views in display order, ending with the insert block added in onCreate.
     */
    public List<View> list = new ArrayList<View>();
    /**
     * Holds, for each block at the same index as list, the HTML fragment it contributes. Insert
     * blocks contribute an empty string; text and image fragments end in the split marker that
     * onCreate parses back.
     */
    public List<String> listContent = new ArrayList<String>();

    /**
     * Position counter, reset and used only inside traversalView.
     */
    private int index = 0;
    /**
     * Position the next insert, replacement or text edit applies to; set on click and read when
     * the result arrives.
     */
    public int indexTag = 0;
    /**
     * When true, setPreview drops the block at indexTag before adding the new image, turning the
     * insert into a replacement; setPreview then resets it.
     */
    public boolean replaceImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_mypost_edit);
	setTitle(R.string.post_edit);
	mContainer = (LinearLayout) findViewById(R.id.container_view);

	Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    type = extras.getInt(INFO_TYPE);
	    srcid = extras.getInt(SRCID);
	    mSrctxt = extras.getString(SRCTXT);
	    title = extras.getString(TITLE);
	    id = extras.getInt(ID);
	    // Only type 1 with no source id shows the ll_top area; every other combination hides it.
	    if (type == 1 && srcid == 0) {
		findViewById(R.id.ll_top).setVisibility(View.VISIBLE);
	    } else
		findViewById(R.id.ll_top).setVisibility(View.GONE);
	}

	if (mSrctxt != null) {

	    // Line breaks are dropped, then the text is split on the marker that every listContent
	    // fragment ends with, so each segment becomes one block.
	    mSrctxt = mSrctxt.replace("<br>", "");
	    String[] str = mSrctxt.split("<split />");
	    for (String string : str) {

		// Segments shaped like an img tag become image blocks. For <img src="u" class="postimg"
		// />, the start is 5+5=10, just past src=", and the end is 13-2=11, just before the
		// closing quote, giving u.
		if (string.startsWith("<img") && string.endsWith("/>")) {
		    // Pull the image URL out of the src attribute
		    String imageUrl = string.substring(
			    string.indexOf("src=") + 5,
			    string.indexOf("class") - 2);
		    // The fragment is rebuilt in the same fixed form onUploadSuccess writes, with the
		    // split marker the join needs.
		    list.add(myImageView(imageUrl));
		    listContent.add(String.format(
			    "<img src=\"%s\" class=\"postimg\" /><split />",
			    imageUrl));
		} else {
		    // Any other segment, including an empty leading one, becomes a text block; the marker
		    // is added back because split removed it.
		    list.add(myTextView(string));
		    listContent.add(string + "<split />");
		}
	    }

	}

	if (title != null)
	    ((EditText) findViewById(R.id.edit_title)).setText(title);

	// Trailing insert block; its empty content leaves the joined text unchanged.
	list.add(myEditView());
	listContent.add("");

	traversalView();

    }

    /**
     * Re-adds every block in list order and stores each block's position as the tag of its
     * clickable children, so onClick can read the index. It must run after every change to list;
     * otherwise tags go stale and clicks act on the wrong block.
     */
    public void traversalView() {
	mContainer.removeAllViews();
	index = 0;
	for (View view : list) {
	    if (view instanceof LinearLayout) {
		view.findViewById(LL_IMAGE_ID).setTag(index);
		view.findViewById(LL_TEXT_ID).setTag(index);
	    }

	    // This branch matches the inflated insert blocks. The block at the last position has its
	    // delete button hidden so the trailing insert block cannot be removed, and the delete case
	    // in onClick relies on a block following the removed one.
	    if (view instanceof FrameLayout) {
		view.findViewById(R.id.iv_delete).setTag(index);
		view.findViewById(R.id.ll_tvtext).setTag(index);
		view.findViewById(R.id.ll_tvteimage).setTag(index);
		if ((Integer) view.findViewById(R.id.iv_delete).getTag() == list
			.size() - 1) {
		    view.findViewById(R.id.iv_delete)
			    .setVisibility(View.GONE);
		}
	    }
	    if (view instanceof RelativeLayout) {
		view.findViewById(RE_IMAGE_ID).setTag(index);
		view.findViewById(RE_IMAGEADD_ID).setTag(index);
	    }
	    mContainer.addView(view);
	    index++;
	}
    }

    /**
     * Inflates an insert block with no content of its own; its add-text, add-image and delete
     * buttons all route to onClick.
     */
    private View myEditView() {
	View mLlinsert = getLayoutInflater().inflate(
		R.layout.activity_post_edit_insert, mContainer, false);
	mLlinsert.findViewById(R.id.iv_delete).setOnClickListener(this);
	mLlinsert.findViewById(R.id.ll_tvtext).setOnClickListener(this);
	mLlinsert.findViewById(R.id.ll_tvteimage).setOnClickListener(this);
	return mLlinsert;
    }

    /**
     * Builds a text block: the text sits 20dp down inside a frame, and the add button is centred
     * at the top, over that gap. Clicking the text opens the push-up text dialog; the add button
     * puts an insert block above.
     */
    private View myTextView(String str) {

	LinearLayout ll = new LinearLayout(this);
	LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	FrameLayout frame = new FrameLayout(this);
	int padding = dp2px(10);
	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	lp.topMargin = dp2px(20);

	TextView textView = Utils.generateTextView(this, str,
		getResources().getColor(R.color.main_text_color), 15);
	textView.setBackgroundResource(R.drawable.rect_bkg);
	textView.setPadding(padding, padding, padding, padding);
	textView.setId(LL_TEXT_ID);
	textView.setOnClickListener(this);
	FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	lps.gravity = Gravity.CENTER_HORIZONTAL;

	ImageView imageView = new ImageView(this);
	imageView.setBackgroundResource(R.drawable.edit_add);
	imageView.setPadding(padding, padding, padding, padding);
	imageView.setId(LL_IMAGE_ID);
	imageView.setOnClickListener(this);
	frame.addView(textView, lp);
	frame.addView(imageView, lps);
	ll.addView(frame, lpll);

	return ll;

    }

    /**
     * Builds a preview block for a local image already sized by setPreview. The frame height is
     * the image height plus padding above and below, so a 510px image with 30px padding gives
     * 570px.
     */
    private View myImageView(int height, String filePath, int width) {
	RelativeLayout ll = new RelativeLayout(this);
	RelativeLayout.LayoutParams lpll = new RelativeLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	FrameLayout frame = new FrameLayout(this);
	int padding = dp2px(10);
	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, padding * 2 + height);
	lp.topMargin = padding;

	ImageView imageView = new ImageView(this);
	imageView.setBackgroundColor(Color.WHITE);
	imageView.setPadding(padding, padding, padding, padding);
	imageView.setId(RE_IMAGE_ID);
	imageView.setOnClickListener(this);
	FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	lps.gravity = Gravity.CENTER_HORIZONTAL;

	ImageView imageViewAdd = new ImageView(this);
	imageViewAdd.setBackgroundResource(R.drawable.edit_add);
	imageViewAdd.setPadding(padding, padding, padding, padding);
	imageViewAdd.setId(RE_IMAGEADD_ID);
	imageViewAdd.setOnClickListener(this);

	Utils.setPreview(filePath, imageView, width);
	frame.addView(imageView, lp);
	frame.addView(imageViewAdd, lps);

	ll.addView(frame, lpll);

	return ll;

    }

    /**
     * Builds an image block for an existing post image loaded from url through Volley's
     * ImageLoader, with no placeholder or error image (both resource ids 0).
     */
    private View myImageView(String url) {
	RelativeLayout ll = new RelativeLayout(this);
	RelativeLayout.LayoutParams lpll = new RelativeLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	FrameLayout frame = new FrameLayout(this);
	int padding = dp2px(10);
	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	lp.topMargin = padding;

	FitImageView imageView = new FitImageView(this);
	imageView.setBackgroundColor(Color.WHITE);
	imageView.setPadding(padding, padding, padding, padding);
	imageView.setId(RE_IMAGE_ID);
	imageView.setOnClickListener(this);
	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	// The params are set on the view itself because the later addView call passes none and so uses
	// these.
	imageView.setLayoutParams(lp);
	FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	lps.gravity = Gravity.CENTER_HORIZONTAL;

	ImageView imageViewAdd = new ImageView(this);
	imageViewAdd.setBackgroundResource(R.drawable.edit_add);
	imageViewAdd.setPadding(padding, padding, padding, padding);
	imageViewAdd.setId(RE_IMAGEADD_ID);
	imageViewAdd.setOnClickListener(this);

	ImageLoader imageloader = NetworkRequest.getInstance().getImageLoader();

	imageloader.get(url,
		ImageLoader.getImageListener(imageView, 0, 0));

	frame.addView(imageView);
	frame.addView(imageViewAdd, lps);

	ll.addView(frame, lpll);

	return ll;

    }

    public void onAgeTagClicked(View view) {
	TagEditDialog selectDialog = new TagEditDialog(this,
		REQUEST_CODE_EDIT_TEXT, this);
	selectDialog.showAsDropDown(findViewById(R.id.age_tag));
    }

    public void onSceneTagClicked(View view) {
	TagEditDialog selectDialog = new TagEditDialog(this,
		REQUEST_CODE_EDIT_TEXT + 1, this);
	selectDialog.showAsDropDown(findViewById(R.id.scene_tag));
    }

    /**
     * Any type other than REQUEST_CODE_EDIT_TEXT is treated as the scene dialog; the chosen ids
     * are sent as ageid and tagid on save or commit.
     */
    @Override
    public void onTagSelected(int type, int tagId, String tag) {
	if (type == REQUEST_CODE_EDIT_TEXT) {
	    mAgeId = tagId;
	    ((TextView) findViewById(R.id.age_text)).setText(tag);
	} else {
	    mSceneId = tagId;
	    ((TextView) findViewById(R.id.scene_text)).setText(tag);
	}
    }

    /**
     * Validates and joins the blocks, then posts them with action save. An inline listener handles
     * the reply, so its messages differ from commit's.
     */
    public void onSaveButtonClicked(View view) {
	String title = ((EditText) findViewById(R.id.edit_title)).getText()
		.toString();
	if (TextUtils.isEmpty(title)) {
	    Utils.showToast(this, R.string.title_input_tip);
	    return;
	}
	mBuilder.setLength(0);
	for (String str : listContent) {
	    mBuilder.append(str);
	}
	String content = mBuilder.toString();
	// Empty when only insert blocks remain, since each contributes an empty string.
	if (TextUtils.isEmpty(content)) {
	    Utils.showToast(this, R.string.content_empty_tip);
	    return;
	}
	showProgress(getString(R.string.loading));
	Map<String, String> params = new HashMap<String, String>();
	params.put("title", title);
	// An id of 0 is sent as an empty string.
	params.put("id", id == 0 ? "" : String.valueOf(id));
	params.put("tagid", String.valueOf(mSceneId));
	params.put("ageid", String.valueOf(mAgeId));
	params.put("txt", content);
	params.put("action", "save");
	params.put("proids", "");
	params.put("usertoken", Config.getUserToken(this));
	params.put("type", String.valueOf(type));
	params.put("srcid", String.valueOf(srcid));

	Command cmd = new Command("manageTip", params);
	Map<String, String> requestParams = Utils.getParams(cmd);

	NetworkRequest.getInstance().post("https://app.example/NewApi", requestParams,
		new Response.Listener<String>() {

		    @Override
		    public void onResponse(String result) {
			hideProgress();
			// Success needs a JSON object whose result array's first item has code 0. Any other
			// code shows the server's msg, falling back to the save-failure text; a reply that is
			// empty, malformed or has no items shows that text directly.
			if (!TextUtils.isEmpty(result)) {
			    JSONArray jArray;
			    try {
				jArray = new JSONObject(result)
					.getJSONArray("result");
				if (jArray != null && jArray.length() > 0) {
				    JSONObject data = jArray.getJSONObject(0);
				    int code = data.optInt("code", -1);
				    String msg = data.optString("msg",
					    getString(R.string.post_save_fail));
				    if (code == 0) {
					Utils.showToast(
						MyPostEditActivity.this,
						R.string.post_save_success);
					finish();
				    } else {
					Utils.showToast(
						MyPostEditActivity.this, msg);
				    }
				} else {
				    Utils.showToast(MyPostEditActivity.this,
					    R.string.post_save_fail);
				}
			    } catch (JSONException e) {
				Utils.showToast(MyPostEditActivity.this,
					R.string.post_save_fail);
			    }
			} else {
			    Utils.showToast(MyPostEditActivity.this,
				    R.string.post_save_fail);
			}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
			hideProgress();
			Utils.showToast(MyPostEditActivity.this,
				R.string.post_save_fail);
		    }
		});
    }

    /**
     * Same checks and fields as onSaveButtonClicked, but with action add; the activity's own
     * onResponse and onErrorResponse handle the reply.
     */
    public void onCommitButtonClicked(View view) {
	String title = ((EditText) findViewById(R.id.edit_title)).getText()
		.toString();
	if (TextUtils.isEmpty(title)) {
	    Utils.showToast(this, R.string.title_input_tip);
	    return;
	}
	mBuilder.setLength(0);
	for (String str : listContent) {
	    mBuilder.append(str);
	}
	String content = mBuilder.toString();
	if (TextUtils.isEmpty(content)) {
	    Utils.showToast(this, R.string.content_empty_tip);
	    return;
	}
	showProgress(getString(R.string.loading));
	Map<String, String> params = new HashMap<String, String>();
	params.put("title", title);
	params.put("id", id == 0 ? "" : String.valueOf(id));
	params.put("tagid", String.valueOf(mSceneId));
	params.put("ageid", String.valueOf(mAgeId));
	params.put("txt", content);
	params.put("action", "add");
	params.put("proids", "");
	params.put("usertoken", Config.getUserToken(this));
	params.put("type", String.valueOf(type));
	params.put("srcid", String.valueOf(srcid));
	Command cmd = new Command("manageTip", params);
	Map<String, String> requestParams = Utils.getParams(cmd);
	NetworkRequest.getInstance().post("https://app.example/NewApi", requestParams, this,
		this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
	// Closes the progress shown by onCommitButtonClicked before showing the failure message.
	hideProgress();
	Utils.showToast(this, R.string.post_commit_fail);
    }

    /**
     * Parses the commit reply the same way the save listener does, but with the commit messages.
     */
    @Override
    public void onResponse(String result) {
	hideProgress();
	if (!TextUtils.isEmpty(result)) {
	    JSONArray jArray;
	    try {
		jArray = new JSONObject(result).getJSONArray("result");
		if (jArray != null && jArray.length() > 0) {
		    JSONObject data = jArray.getJSONObject(0);
		    int code = data.optInt("code", -1);
		    String msg = data.optString("msg",
			    getString(R.string.post_commit_fail));
		    if (code == 0) {
			Utils.showToast(MyPostEditActivity.this,
				R.string.post_commit_success);
			finish();
		    } else {
			Utils.showToast(MyPostEditActivity.this, msg);
		    }
		} else {
		    Utils.showToast(MyPostEditActivity.this,
			    R.string.post_commit_fail);
		}
	    } catch (JSONException e) {
		Utils.showToast(MyPostEditActivity.this,
			R.string.post_commit_fail);
	    }
	} else {
	    Utils.showToast(MyPostEditActivity.this, R.string.post_commit_fail);
	}
    }

    @Override
    protected void setPreview(String filePath) {
	if (!TextUtils.isEmpty(filePath)) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    int width = getResources().getDisplayMetrics().widthPixels
		    - dp2px(10) * 2;
	    int height = (int) (options.outHeight * width * 1f / options.outWidth);

	    // For a replacement, the old block and its content go first, so the new preview lands at
	    // the same position.
	    if (replaceImage) {
		list.remove(indexTag);
		listContent.remove(indexTag);
		replaceImage = false;
	    }
	    // Only the view is added here; its content arrives in onUploadSuccess, so until then list
	    // is one longer than listContent.
	    list.add(indexTag, myImageView(height, filePath, width));
	    traversalView();

	}

    }

    /**
     * Uses whatever indexTag the last click left, so the new text goes to that position.
     */
    public void onTextButtonClicked(View view) {
	Intent intent = new Intent(this, InfoEditActivity.class);
	startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
    }

    public void onImageButtonClicked(View view) {
	pickImage();
    }

    /**
     * Fills the content slot that setPreview left open at indexTag, so the two lists match
     * one-to-one again.
     */
    @Override
    protected void onUploadSuccess(String url) {
	if (!TextUtils.isEmpty(url)) {
	    String imageUrl = Utils.getImageUrl(url, 2);
	    listContent.add(indexTag, String.format(
		    "<img src=\"%s\" class=\"postimg\" /><split />", imageUrl));

	}
    }

    @Override
    protected void onUploadFail() {
	// the preview setPreview put in has no content: take it out so list and listContent stay in step
	if (list.size() > listContent.size()) {
	    list.remove(indexTag);
	    traversalView();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// New text block from InfoEditActivity, inserted at indexTag ahead of the block that was
	// clicked.
	if (requestCode == REQUEST_CODE_EDIT_TEXT && resultCode == InfoEditActivity.RESULT_CODE_EDIT_TEXT) {
	    if (data == null) {
		return;
	    }
	    String text = data.getStringExtra("text");
	    if (!TextUtils.isEmpty(text)) {
		list.add(indexTag, myTextView(text));
		traversalView();
		listContent.add(indexTag, text + "<split />");

	    }
	}
	// In-place edit: the block at indexTag must be a text block, since its LL_TEXT_ID child is
	// cast to TextView.
	if (requestCode == REQUEST_CODE_TEXT && resultCode == InfoEditActivity.RESULT_CODE_EDIT_TEXT) {
	    if (data == null) {
		return;
	    }
	    String text = data.getStringExtra("text");
	    if (!TextUtils.isEmpty(text)) {
		TextView tv = (TextView) list.get(indexTag).findViewById(
			LL_TEXT_ID);
		tv.setText(text);
		// Content is replaced by a remove then an add at the same index, so the lists stay
		// aligned.
		listContent.remove(indexTag);
		listContent.add(indexTag, text + "<split />");
		traversalView();
	    }
	}

    }

    @Override
    public void onClick(View v) {
	// Each case reads its position from the tag traversalView wrote, so it is only correct if the
	// lists have not changed since the last traversal.
	switch (v.getId()) {
	case R.id.ll_tvtext:
	    indexTag = (Integer) v.getTag();
	    Intent intent = new Intent(this, InfoEditActivity.class);
	    startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
	    break;

	// replaceImage is cleared so the picked image is inserted rather than replacing a block.
	case R.id.ll_tvteimage:
	    indexTag = (Integer) v.getTag();
	    replaceImage = false;
	    pickImage();
	    break;
	case R.id.iv_delete:
	    indexTag = (Integer) v.getTag();
	    // After removal, the next block has moved into indexTag. Its add button, hidden when the
	    // insert block was placed above it, is shown again.
	    list.remove(indexTag);
	    listContent.remove(indexTag);
	    if (list.get(indexTag) instanceof LinearLayout)
		list.get(indexTag).findViewById(LL_IMAGE_ID)
			.setVisibility(View.VISIBLE);
	    else if (list.get(indexTag) instanceof RelativeLayout) {
		list.get(indexTag).findViewById(RE_IMAGEADD_ID)
			.setVisibility(View.VISIBLE);
	    }
	    traversalView();
	    break;

	// Puts an insert block at this text block's position, then hides the add button of the clicked
	// block, which now sits at position plus one, so it cannot stack a second insert block above
	// itself.
	case LL_IMAGE_ID:
	    list.add((Integer) v.getTag(), myEditView());
	    listContent.add((Integer) v.getTag(), "");
	    list.get((Integer) v.getTag() + 1).findViewById(LL_IMAGE_ID)
		    .setVisibility(View.GONE);
	    traversalView();
	    break;

	case LL_TEXT_ID:
	    // Records the position for whatever the dialog does next, and shows the block's current
	    // text in it.
	    indexTag = (Integer) v.getTag();
	    String str = (String) ((TextView) v).getText();
	    TextPushUpDialog dialog = new TextPushUpDialog(this, str);
	    dialog.show();
	    break;
	// Only records the position and opens the image dialog.
	case RE_IMAGE_ID:
	    indexTag = (Integer) v.getTag();
	    ImagePushUpDialog imdialog = new ImagePushUpDialog(this);
	    imdialog.show();
	    break;
	// Same as the text block's add button, but for image blocks.
	case RE_IMAGEADD_ID:
	    list.add((Integer) v.getTag(), myEditView());
	    listContent.add((Integer) v.getTag(), "");
	    list.get((Integer) v.getTag() + 1).findViewById(RE_IMAGEADD_ID)
		    .setVisibility(View.GONE);
	    traversalView();
	    break;

	default:
	    break;
	}

    }
}
