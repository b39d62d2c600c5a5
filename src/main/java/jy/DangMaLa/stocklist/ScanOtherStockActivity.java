/*
 * Read-only screen for another user's hoard: an avatar and name at the top and a list of bought
 * products grouped by category. onCreate reads the user id from the intent and fires two
 * independent requests, one for the profile and one for the buy list. Either may finish first. The
 * buy list arrives in this activity's onResponse, which flattens the category groups into one list
 * with a header row before each group. It then hands the list to the shared BuyListAdapter.
 * onItemClick ignores header rows and opens product details for real items.
 */
package jy.DangMaLa.stocklist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.bought.BuyDoc;
import jy.DangMaLa.account.bought.BuyFragment.BuyListAdapter;
import jy.DangMaLa.account.bought.BuyInfo;
import jy.DangMaLa.account.bought.ProductInfo;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.product.ProductDetailsActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 看别人的囤货：头像、昵称和已买的东西
 */
public class ScanOtherStockActivity extends BaseActivity implements Response.Listener<BuyDoc>,
        Response.ErrorListener, AdapterView.OnItemClickListener {

    private int mUserId;
    private BuyListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanotherstock);
        setTitle(R.string.class_bought);
        // When no "user_id" extra is passed, the requests are made for user 0.
        mUserId = getIntent().getIntExtra("user_id", 0);
        mListAdapter = new BuyListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.class_list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        // The two requests share no state, so their order does not matter; only the buy list
        // drives the loading view.
        requestUserInfo();
        requestBuyList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, including returns from product details, not
        // only on first open.
        mTracker.setScreenName("TA的囤货");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void requestUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("userid", String.valueOf(mUserId));
        Command cmd = new Command("getUserInfo", params);
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply is an object whose "result" array holds one entry; a missing key
                    // or malformed text throws JSONException and leaves the header unchanged.
                    JSONObject result = new JSONObject(response).getJSONArray("result").getJSONObject(0);
                    String data = result.optString("data", "");
                    // "data" is itself a JSON string, decoded in a second pass. Both a non-zero
                    // code and an empty data string skip the update, as does a missing code, which
                    // defaults to -1.
                    if (result.optInt("code", -1) == 0 && !TextUtils.isEmpty(data)) {
                        // Utils.setAvatarView shows the default avatar first and only fetches the
                        // remote image when the avatar value is above 0.
                        UserInfo userInfo = new Gson().fromJson(data, UserInfo.class);
                        Utils.setAvatarView(ScanOtherStockActivity.this,
                                (CircleImageView) findViewById(R.id.avatar_view), userInfo.avatar, userInfo.id);
                        ((TextView) findViewById(R.id.name_text)).setText(userInfo.username);
                    }
                } catch (JSONException e) {
                }
            }
        }, null);
    }

    private void requestBuyList() {
        // The loading view shown here is hidden in onResponse, or replaced by setError on failure.
        showLoadingView();
        Map<String, String> params = new HashMap<>();
        params.put("userid", String.valueOf(mUserId));
        Command cmd = new Command("getBuyList", params);
        NetworkRequest.post("https://backend.example/NewApi", Utils.getParams(cmd), BuyDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A network or parse failure switches the screen to the error state that BaseActivity
        // provides.
        setError();
    }

    @Override
    public void onResponse(BuyDoc response) {
        // An empty or null reply adds nothing but still hides the loading view below.
        if (response != null && response.result != null && response.result.size() > 0) {
            List<BuyInfo> buyList = new ArrayList<>();
            // For example, category A with two products and B with one become five rows: A header,
            // two products, B header, one product.
            for (ProductInfo productInfo : response.result.get(0).data) {
                // id 为 -1 的是分类标题
                BuyInfo title = new BuyInfo();
                title.id = -1;
                title.classname = productInfo.classname;
                buyList.add(title);
                buyList.addAll(productInfo.products);
            }
            // addData appends to what the adapter already holds, so running this twice would list
            // every row twice.
            mListAdapter.addData(buyList);
        }
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BuyInfo buyInfo = mListAdapter.getItem(position);
        // Category header rows carry id -1 and are not items, so taps on them are ignored.
        if (buyInfo.id == -1) {
            return;
        }
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        // ProductDetailsActivity reads the product id, name and brand name from these extras.
        intent.putExtra("product_id", buyInfo.proid);
        intent.putExtra("product_name", buyInfo.proname);
        intent.putExtra("product_brandname", buyInfo.brandname);
        startActivity(intent);
    }
}
