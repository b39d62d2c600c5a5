/*
 * Lets the user rate a bought product, write text and attach photos, then posts everything as an
 * "addReview" command for the record id passed in. Each picked image is previewed by setPreview
 * into the current photo slot, and a new row with a photo button and a caption field is appended.
 * onUploadSuccess stores the uploaded image URL on its slot under R.id.photo_view_tag.
 * mPhotoViewIndex links the two: slot 0 is the fixed button, and slots 1 and up are rows in
 * mContainer tagged photo_N and edit_N. submit() walks the slots in order, joining text and img
 * tags, and a reply code of 0 finishes the activity with PRODUCT_COMMENT_SUCCESS.
 */
package jy.DangMaLa.product;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCommentActivity extends ImageUploadActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener,
        Response.Listener<String>, Response.ErrorListener {

    public static final String COMMENT_RECORD_ID = "record_id";
    /**
     * Formatted with a slot index; findViewWithTag uses the resulting tags to locate a row's
     * button and caption field.
     */
    private static final String PHOTO_VIEW_TAG = "photo_%d";
    private static final String EDIT_VIEW_TAG = "edit_%d";

    /**
     * Result code set just before finishing after a successful post.
     */
    static final int PRODUCT_COMMENT_SUCCESS = 2201;

    private TextView mRatingText;
    private String[] mRatings;
    /**
     * Whole stars from the rating bar, 0 until it changes; sent as isgood.
     */
    private int mRating;
    private LinearLayout mContainer;
    private ImageButton mImageButton;
    private String mRecordId;
    /**
     * Count of previews shown so far, which is also the index of the slot that receives the next
     * pick.
     */
    private int mPhotoViewIndex;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_comment);
        setTitle(R.string.comment_product);
        final Bundle b = getIntent().getExtras();
        // The launching intent must carry extras; COMMENT_RECORD_ID becomes the id sent with the
        // review.
        mRecordId = b.getString(COMMENT_RECORD_ID);

        CircleImageView imageView = (CircleImageView) findViewById(R.id.image_view);
        String imageUrl = b.getString("product_image");
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
            imageLoader.get(imageUrl,
                    ImageLoader.getImageListener(imageView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
        }

        String brand = b.getString("product_brand");
        String name = b.getString("product_name");
        // Shows "brand name" only when both are non-empty, otherwise the name alone.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(brand)) {
            name = brand + " " + name;
        }
        ((TextView) findViewById(R.id.name_text)).setText(name);

        mImageButton = (ImageButton) findViewById(R.id.btn_photo);
        mImageButton.setTag(String.format(PHOTO_VIEW_TAG, mPhotoViewIndex));
        mImageButton.setOnClickListener(mOnImageClickedListener);

        findViewById(R.id.btn_commit).setOnClickListener(this);

        mRatingText = (TextView) findViewById(R.id.rating_text);
        mRatings = getResources().getStringArray(R.array.ratings);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);

        mContainer = (LinearLayout) findViewById(R.id.more_photo_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("已买点评");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn_commit:
            submit();
            break;
        }
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        Utils.showToast(this, R.string.product_comment_fail);
        hideProgress();
    }

    @Override
    public void onResponse(final String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONArray jResult = new JSONObject(response).getJSONArray("result");
                // Expected reply shape is an object whose result array holds a status object with
                // code and msg.
                if (jResult == null || jResult.length() <= 0)
                    return;

                JSONObject jObject = jResult.getJSONObject(0);
                // A missing code reads as -1 and is handled as a failure showing msg.
                int code = jObject.optInt("code", -1);
                if (code == 0) {
                    Utils.showToast(this, R.string.product_comment_success);
                    setResult(PRODUCT_COMMENT_SUCCESS);
                    finish();
                } else {
                    String msg = jObject.optString("msg");
                    Utils.showToast(this, msg);
                }
            } catch (final JSONException e) {
                // Malformed JSON shows the failure toast; an empty reply only hides the progress.
                Utils.showToast(this, R.string.product_comment_fail);
            }
        }
    }

    private void submit() {
        StringBuilder sb = new StringBuilder();
        String productComment = ((EditText) findViewById(R.id.edit_comment)).getText().toString();
        if (!TextUtils.isEmpty(productComment)) {
            // For example, the comment "good", one uploaded URL u and the caption "c" produce
            // good<split /><br><img src="u" class="postimg" />c<split /><br>.
            sb.append(productComment).append("<split /><br>");
        }

        // The URL tag is set only by onUploadSuccess, so a photo that was previewed but never
        // uploaded adds nothing.
        if (mImageButton.getTag(R.id.photo_view_tag) != null) {
            String value = (String) mImageButton.getTag(R.id.photo_view_tag);
            if (!TextUtils.isEmpty(value)) {
                sb.append(String.format("<img src=\"%s\" class=\"postimg\" />", value));
            }
        }

        // This caption belongs to the fixed photo button.
        String editPhotoText = ((EditText) findViewById(R.id.edit_photo_text)).getText().toString();
        if (!TextUtils.isEmpty(editPhotoText)) {
            sb.append(editPhotoText).append("<split /><br>");
        }

        // Children are rows 1 to size. After two picks, rows 1 and 2 exist, and row 2 is still
        // empty, so it adds nothing.
        int size = mContainer.getChildCount();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                ImageButton imageButton = (ImageButton) mContainer.findViewWithTag(String.format(PHOTO_VIEW_TAG,
                        (i + 1)));
                if (imageButton != null && imageButton.getTag(R.id.photo_view_tag) != null) {
                    String value = (String) imageButton.getTag(R.id.photo_view_tag);
                    if (!TextUtils.isEmpty(value)) {
                        sb.append(String.format("<img src=\"%s\" class=\"postimg\" />", value));
                    }
                }

                EditText editText = (EditText) mContainer.findViewWithTag(String.format(EDIT_VIEW_TAG, (i + 1)));
                if (editText != null) {
                    String photoText = editText.getText().toString();
                    if (!TextUtils.isEmpty(photoText)) {
                        sb.append(photoText).append("<split /><br>");
                    }
                }
            }
        }

        String comment = sb.toString();
        // With no text and no uploaded photo, a tip is shown and nothing is sent; a rating alone
        // is not enough.
        if (TextUtils.isEmpty(comment)) {
            Utils.showToast(this, R.string.comment_content_tip);
        } else {
            showProgress();
            final Map<String, String> params = new HashMap<String, String>();
            params.put("id", mRecordId);
            params.put("isgood", String.valueOf(mRating));
            params.put("say", comment);
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("addReview", params);
            Map<String, String> requestParams = Utils.getParams(cmd);
            // The reply arrives as a raw string and is parsed in onResponse.
            NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, this, this);
        }
    }

    /**
     * Builds one row: a 72dp photo button on the left and a caption field filling the rest, with a
     * 16dp top margin. Both views are tagged with viewIndex so submit, setPreview and
     * onUploadSuccess can find them.
     */
    private void appendPhotoTextView(final int viewIndex) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp2px(72));
        params.topMargin = dp2px(16);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundResource(R.drawable.rect_bkg);
        final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp2px(72), LayoutParams.MATCH_PARENT);

        final ImageButton imageButton = new ImageButton(this);
        imageButton.setBackgroundColor(0xffffdde1);
        imageButton.setTag(String.format(PHOTO_VIEW_TAG, viewIndex));
        imageButton.setImageResource(R.drawable.ic_add_photo);
        imageButton.setOnClickListener(mOnImageClickedListener);
        linearLayout.addView(imageButton, imageParams);

        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        final int padding = dp2px(12);
        final EditText editText = new EditText(this);
        editText.setTag(String.format(EDIT_VIEW_TAG, viewIndex));
        editText.setBackgroundColor(0x00);
        editText.setPadding(padding, padding, padding, padding);
        editText.setGravity(Gravity.TOP);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setTextColor(getResources().getColor(R.color.main_text_color));
        editText.setHintTextColor(getResources().getColor(R.color.light_text_color));
        editText.setHint(getString(R.string.photo_description));
        linearLayout.addView(editText, textParams);

        mContainer.addView(linearLayout, params);
    }

    @Override
    public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
        // The cast truncates, so 3.5 stars gives 3 and the text mRatings[2]; 0 or a value past the
        // array's length blanks the text.
        mRating = (int) rating;
        if (mRating > 0 && mRating <= mRatings.length) {
            mRatingText.setText(mRatings[mRating - 1]);
        } else {
            mRatingText.setText("");
        }
    }

    /**
     * Every slot's button shares this listener, so the picked image lands in the slot chosen by
     * mPhotoViewIndex, not in the button that was tapped.
     */
    private final View.OnClickListener mOnImageClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            pickImage();
        }
    };

    @Override
    protected void setPreview(final String filePath) {
        // An empty path is ignored and the index is left unchanged.
        if (!TextUtils.isEmpty(filePath)) {
            ImageButton imageButton;
            if (mPhotoViewIndex == 0) {
                imageButton = mImageButton;
            } else {
                imageButton = (ImageButton) mContainer.findViewWithTag(String.format(PHOTO_VIEW_TAG, mPhotoViewIndex));
            }
            Utils.setPreview(filePath, imageButton, dp2px(72));
            // Advancing and then appending keeps exactly one empty slot at the end, ready for the
            // next pick.
            mPhotoViewIndex += 1;
            appendPhotoTextView(mPhotoViewIndex);
        }
    }

    @Override
    protected void onUploadFail() {

    }

    @Override
    protected void onUploadSuccess(final String filePath) {
        String url = Utils.getImageUrl(filePath, 2);
        ImageButton imageButton;
        // setPreview has already advanced the index for this image, so index 1 means the fixed
        // button and index N means row N-1.
        if (mPhotoViewIndex == 1) {
            imageButton = mImageButton;
        } else {
            imageButton = (ImageButton) mContainer.findViewWithTag(String.format(PHOTO_VIEW_TAG, mPhotoViewIndex - 1));
        }
        imageButton.setTag(R.id.photo_view_tag, url);
    }
}
