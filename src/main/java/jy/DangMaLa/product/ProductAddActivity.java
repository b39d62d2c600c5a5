/*
 * Records that the user bought a product and then offers to review it. Launched with extras, it
 * shows the known product's image and name; launched without extras, it shows a free-text name
 * field instead. Picking a shop source through SourceSelectDialog and pressing commit runs
 * submit(), which checks the inputs and posts an addBuy command. On success, onResponse keeps the
 * returned record id, swaps the add form for the review prompt and refreshes the stored user info.
 * The review button then opens ProductCommentActivity for a result, and a success result from it
 * closes this screen as well.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.OnMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAddActivity extends BaseActivity implements View.OnClickListener,
        OnMenuItemSelectListener, Response.Listener<String>, Response.ErrorListener {

    /**
     * Extra keys read in onCreate; startComment passes the same literal strings on to
     * ProductCommentActivity.
     */
    public static final String PRODUCT_IMAGE = "product_image";
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_BRAND = "product_brand";

    /**
     * Request code matched in onActivityResult; it evaluates to 2202.
     */
    public static final int REQUEST_CODE_COMMENT = 2200 + 2;

    private int mProductId;
    private String mProductName;
    private String mImageUrl;
    private String mBrand;
    private TextView mShopFromText;

    /**
     * Shop source chosen in the dialog; submit will not send while it is empty.
     */
    private String mShopSource;

    /**
     * Record id returned by a successful addBuy; startComment will not open the review screen
     * without it.
     */
    private String mRecordId;

    /**
     * Choices shown by the source dialog, indexed by the position the dialog reports back.
     */
    private String[] mSourceArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_add);
        setTitle(R.string.add_product);

        Bundle args = getIntent().getExtras();

        CircleImageView imageView = (CircleImageView) findViewById(R.id.image_view);

        // Without extras the product is unknown: mProductId stays 0 and the user types the name.
        if (args != null) {
            mImageUrl = args.getString(PRODUCT_IMAGE);
            if (!TextUtils.isEmpty(mImageUrl)) {
                ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                        R.drawable.ic_placeholder, R.drawable.ic_placeholder);
                imageLoader.get(mImageUrl, listener);
            }
            mProductId = args.getInt(PRODUCT_ID);
            mProductName = args.getString(PRODUCT_NAME);
            mBrand = args.getString(PRODUCT_BRAND);

            String nameText = mProductName;
            // The brand is put in front only when a name exists; an empty or missing name is shown
            // as it is.
            if (!TextUtils.isEmpty(nameText)) {
                nameText = mBrand + " " + nameText;
            }
            ((TextView) findViewById(R.id.name_text)).setText(nameText);

            // Fills the still-hidden review prompt with the passed image and name; a successful
            // submit later rewrites its text.
            setupReviewLayout();
        } else {
            findViewById(R.id.et_keyword).setVisibility(View.VISIBLE);
            findViewById(R.id.productname).setVisibility(View.GONE);
        }

        mShopFromText = (TextView) findViewById(R.id.bought_from_text);
        mShopFromText.setOnClickListener(this);

        findViewById(R.id.btn_commit).setOnClickListener(this);
        findViewById(R.id.btn_comment).setOnClickListener(this);
        findViewById(R.id.comment_later).setOnClickListener(this);

        ConfigInfo config = Config.getBuySource(this);
        // Copies the configured source list into an array; with no config or an empty list, the
        // bundled shop_from array is used.
        if (config != null && config.buyfrom != null && config.buyfrom.size() > 0) {
            List<String> from = config.buyfrom;
            int size = from.size();
            mSourceArray = new String[size];
            for (int i = 0; i < size; i++) {
                mSourceArray[i] = from.get(i);
            }
        } else {
            mSourceArray = getResources().getStringArray(R.array.shop_from);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("标记已买");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Any network failure of addBuy shows the generic failure toast and removes the progress
     * indicator.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Utils.showToast(this, R.string.add_product_fail);
        hideProgress();
    }

    @Override
    public void onResponse(String response) {
        // The progress indicator is removed first, so every outcome below leaves the screen
        // usable, including an empty body, which shows no message.
        hideProgress();

        if (!TextUtils.isEmpty(response)) {
            try {
                // The reply is expected as {result:[{code,msg,data}]}; a missing result array
                // throws JSONException and ends in the failure toast.
                JSONArray jArray = new JSONObject(response).getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    JSONObject jo = jArray.getJSONObject(0);

                    // A missing code reads as -1 and is handled like a server rejection, showing
                    // msg, which may be empty.
                    int code = jo.optInt("code", -1);
                    String msg = jo.optString("msg", "");
                    if (code == 0) {
                        Utils.showToast(this, R.string.add_product_success);
                        mRecordId = jo.optString("data", "");
                        // setupLayout replaces the prompt text with the name alone and puts the
                        // large placeholder behind the image.
                        setupLayout();

                        findViewById(R.id.add_product_layout).setVisibility(View.GONE);
                        findViewById(R.id.add_comment_layout).setVisibility(View.VISIBLE);

                        // Refreshes the cached user info once a purchase is recorded; this only
                        // happens for a logged-in user.
                        fetchUserInfo();

                    } else {
                        Utils.showToast(this, msg);
                    }

                } else {
                    Utils.showToast(this, R.string.add_product_fail);
                }

            } catch (JSONException e) {
                Utils.showToast(this, R.string.add_product_fail);
            }
        }
    }

    private void fetchUserInfo() {
        // Without a login there is no token to send, so nothing is fetched.
        if (Config.isLogin(this)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("getUserInfo", params);
            Map<String, String> newParams = Utils.getParams(cmd);
            NetworkRequest.getInstance().post(
                    "https://api.example/NewApi",
                    newParams,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONArray jArray = new JSONObject(response).getJSONArray("result");
                                    if (jArray != null && jArray.length() > 0) {
                                        JSONObject jo = jArray.getJSONObject(0);

                                        int code = jo.optInt("code", -1);
                                        if (code == 0) {
                                            String userInfo = jo.optString("data", "");
                                            if (!TextUtils.isEmpty(userInfo)) {
                                                GsonBuilder builder = new GsonBuilder();
                                                Gson gson = builder.create();
                                                UserInfo info = gson.fromJson(userInfo, UserInfo.class);
                                                // A token already stored locally wins over the one
                                                // in the reply, so the saved token changes only when
                                                // none was stored before.
                                                String oldToken = Config.getUserToken(ProductAddActivity.this);
                                                if (!TextUtils.isEmpty(oldToken)) {
                                                    info.usertoken = oldToken;
                                                }
                                                Config.saveToken(ProductAddActivity.this, info.usertoken);
                                                Config.saveUserId(ProductAddActivity.this, info.id);
                                                // Stores the raw JSON string as received, alongside
                                                // the parsed token and id.
                                                Config.saveUserInfo(ProductAddActivity.this, userInfo);

                                                LoginStatusEvent event = new LoginStatusEvent(info);
                                                // Tells subscribers that the user info changed.
                                                EventBus.getDefault().post(event);
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    // do nothing
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // A failed refresh leaves the previously saved user info in place.
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //do nothing
                        }
                    });

        }
    }

    private void startComment() {
        // Only a successful addBuy reply sets the record id, so pressing review before that shows
        // the failure toast.
        if (TextUtils.isEmpty(mRecordId)) {
            Utils.showToast(this, R.string.add_product_fail);
        } else {
            Bundle args = new Bundle();
            args.putInt("product_id", mProductId);
            args.putString("product_image", mImageUrl);
            args.putString("product_brand", mBrand);
            args.putString("product_name", mProductName);
            args.putString("record_id", mRecordId);

            Intent intent = new Intent(this, ProductCommentActivity.class);
            intent.putExtras(args);
            // Started for a result so that onActivityResult can close this screen once the review
            // is posted.
            startActivityForResult(intent, REQUEST_CODE_COMMENT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bought_from_text:
                showSourceDialog();
                break;
            case R.id.btn_commit:
                submit();
                break;
            case R.id.btn_comment:
                startComment();
                break;
            case R.id.comment_later:
                finish();
                break;
        }
    }

    private void submit() {
        String number = ((EditText) findViewById(R.id.edit_count)).getText().toString().trim();

        // In free-text mode the typed name replaces any name taken from extras.
        if (findViewById(R.id.et_keyword).getVisibility() == View.VISIBLE) {
            mProductName = ((EditText) findViewById(R.id.et_keyword)).getText().toString().trim();
        }

        // Checks run in a fixed order: name (free-text mode only), then count, price and source;
        // the first empty one shows its tip and stops the submit.
        if (((EditText) findViewById(R.id.et_keyword)).getVisibility() == View.VISIBLE && TextUtils.isEmpty(mProductName)) {
            Utils.showToast(this, R.string.bought_name);
        } else if (TextUtils.isEmpty(number)) {
            Utils.showToast(this, R.string.bought_count_tip);

        } else {
            String price = ((EditText) findViewById(R.id.edit_price)).getText().toString().trim();
            if (TextUtils.isEmpty(price)) {
                Utils.showToast(this, R.string.bought_price_tip);

            } else if (TextUtils.isEmpty(mShopSource)) {
                Utils.showToast(this, R.string.bought_from_tip);

            } else {
                showProgress();

                Map<String, String> params = new HashMap<String, String>();
                // Count and price are sent as the trimmed strings the user typed, without being
                // parsed as numbers; proid is 0 when no product was passed in.
                params.put("proid", String.valueOf(mProductId));
                params.put("protitle", mProductName);
                params.put("totalprice", price);
                params.put("num", number);
                params.put("buyfrom",mShopSource);
                params.put("usertoken", Config.getUserToken(this));
                Command cmd = new Command("addBuy", params);
                Map<String, String> newParams = Utils.getParams(cmd);
                // This activity is both listener and error listener, so the reply arrives at
                // onResponse or onErrorResponse.
                NetworkRequest.getInstance().post(
                        "https://api.example/NewApi",
                        newParams,
                        this,
                        this);
            }
        }
    }

    @Override
    public void onMenuItemSelected(int selectIndex) {
        // selectIndex must lie within mSourceArray, the array handed to the dialog.
        mShopSource = mSourceArray[selectIndex];
        // Switches from the hint colour to the normal text colour to show that a choice was made.
        mShopFromText.setTextColor(getResources().getColor(R.color.main_text_color));
        mShopFromText.setText(mShopSource);
    }

    private void showSourceDialog() {
        SourceSelectDialog dialog = new SourceSelectDialog(this, mSourceArray,this);
        dialog.show();
    }

    private void setupReviewLayout() {
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.product_image_view);
        imageView.setImageUrl(mImageUrl, NetworkRequest.getInstance().getImageLoader());

        // Brand and name are joined without a separator here, unlike the space used in onCreate.
        String productName = mBrand + mProductName;
        ((TextView) findViewById(R.id.product_name_tip)).setText(getString(R.string.product_added, productName));
    }

    private void setupLayout() {
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.product_image_view);
        imageView.setBackgroundResource(R.drawable.ic_placeholder_big);

        ((TextView) findViewById(R.id.product_name_tip)).setText(getString(R.string.product_added, mProductName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the success result code closes this screen; any other result returns here with the
        // review prompt still shown.
        if (requestCode == REQUEST_CODE_COMMENT && resultCode == ProductCommentActivity.PRODUCT_COMMENT_SUCCESS) {
            finish();
        }
    }
}
