/*
 * Shows a paged, searchable list of products for one category, loaded ten at a time through a
 * "getProducts" command ordered by buy count. onCreate builds a footer holding a loading text and
 * an end-of-list text. request() then posts the current page, category and search key. onResponse
 * appends rows and switches the footer, while onErrorResponse steps the page back. Scrolling to
 * the bottom while idle advances mPage and requests again; a new keyword resets to page one and
 * clears the list. Picking a row opens ProductAddActivity with its details, and tapping the footer
 * opens it with no extras.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ProductAddToBuyActivity extends BaseActivity implements Response.Listener<ProductDoc>, Response.ErrorListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    public static final String CATEGORY_ID = "category_id";
    private static final int PAGE_SIZE = 10;
    /**
     * One-based number of the last page requested; raised by scrolling, lowered again on error,
     * and reset to 1 by a new search.
     */
    private int mPage = 1;
    private ListView listView;
    private String mCategoryId;
    private TextView mFootView;
    private TextView tv;
    private LinearLayout ll;
    private ProductListAdapter mListAdapter;
    private EditText metkeyword;
    /**
     * Starts empty, so the first load sends an empty searchkey.
     */
    private String searchString = "";
    /**
     * True from request() until onResponse or onErrorResponse; onScrollStateChanged checks it so
     * that only one page is in flight at a time.
     */
    private boolean mIsDataLoading;
    /**
     * Holds the latest request so a new search can cancel it.
     */
    private Request<ProductDoc> mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_add_to_buy);
        setTitle(getResources().getString(R.string.search_product_title));
        final Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; CATEGORY_ID supplies the classid sent with every
        // request.
        mCategoryId = extras.getString(CATEGORY_ID);

        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(36)));
        // Footer wrapper holding the loading text and the end text tv; it stays hidden until a
        // later page loads or a load ends, and clicking it runs onClick.
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundResource(R.drawable.hightlight_bkg);
        ll.setOnClickListener(this);
        tv = Utils.generateTextView(this, R.string.search_product_fooder, 0xff999999, 15);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = Utils.dp2px(this, 30);
        lp.setMargins(0, margin, 0, margin);
        ll.addView(mFootView);
        ll.addView(tv, lp);
        ll.setVisibility(View.GONE);

        mListAdapter = new ProductListAdapter(this);

        listView = (ListView) findViewById(R.id.product_list_view);
        // Added before setAdapter with isSelectable false, so the footer never reaches onItemClick
        // and positions there always index the adapter.
        listView.addFooterView(ll, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        metkeyword = (EditText) findViewById(R.id.et_keyword);
        metkeyword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The same keyword as the last search only hides the keyboard and reloads
                    // nothing.
                    if (searchString.equals(metkeyword.getText().toString().trim())) {
                        InputMethodManager imm = (InputMethodManager) ProductAddToBuyActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0);
                    } else {
                        searchString = metkeyword.getText().toString().trim();
                        // Clearing the box stores the empty key but starts no reload; later scroll
                        // pages are then requested with the empty key.
                        if (!TextUtils.isEmpty(searchString)) {
                            InputMethodManager imm = (InputMethodManager) ProductAddToBuyActivity.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0);
                            mPage = 1;
                            mRequest.cancel(); // 上一次搜索还没返回的一页不加进新的列表
                            mListAdapter.clearList();
                            request();
                        }
                    }

                    // Consuming the Enter key-down keeps the EditText from handling it further.
                    return true;
                }
                return false;
            }
        });

        showLoadingView();
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("选择已买商品");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void request() {
        mIsDataLoading = true;
        // The first page relies on the activity's loading view, so the footer is shown only for
        // later pages.
        if (mPage > 1) {
            ll.setVisibility(View.VISIBLE);
        }
        mFootView.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<String, String>();
        // For example, page 3 with key "x" sends classid, order=buycount, pagesize=10, page=3 and
        // searchkey=x, wrapped in a getProducts Command.
        params.put("classid", String.valueOf(mCategoryId));
        params.put("order", "buycount");
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(mPage));
        params.put("searchkey", searchString);
        Command cmd = new Command("getProducts", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        mRequest = NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, ProductDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mIsDataLoading = false;
        // A failed first page leaves mPage at 1.
        if (mPage > 1) {
            mPage--; // 下次滚到底重新加载这一页
        }
        hideLoadingView();
        ll.setVisibility(View.VISIBLE);
        mFootView.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(ProductDoc response) {
        // Expects a result list whose first element carries the data list of products.
        if (response != null && response.result != null && response.result.size() > 0) {
            ProductDoc.ProductData productData = response.result.get(0);
            if (productData != null) {
                List<Product> productList = productData.data;
                if (productList != null && productList.size() > 0) {
                    mListAdapter.addData(productList);
                    int size = productList.size();
                    // A short page (say 7 rows) is taken as the last one and shows the end text; a
                    // full page hides the footer until the next scroll load.
                    if (size < PAGE_SIZE) {
                        ll.setVisibility(View.VISIBLE);
                        mFootView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        ll.setVisibility(View.GONE);
                    }
                } else {
                    // An empty or missing data list shows the end text whether or not rows are
                    // already listed.
                    if (mListAdapter.getCount() > 0) {
                        ll.setVisibility(View.VISIBLE);
                        mFootView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        ll.setVisibility(View.VISIBLE);
                        mFootView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (mListAdapter.getCount() > 0) {
                ll.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            } else {
                ll.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        }
        // Cleared only after the footer is updated, so a scroll can start the next page.
        mIsDataLoading = false;
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Product product = mListAdapter.getItem(position);
        Bundle extras = new Bundle();
        extras.putInt("product_id", product.id);
        extras.putString("product_image", product.icon);
        String brand = product.brand;
        // Falls back to brandEN when brand is empty.
        if (TextUtils.isEmpty(brand)) {
            brand = product.brandEN;
        }
        extras.putString("product_brand", brand);
        extras.putString("product_name", product.name);
        Intent intent = new Intent(this, ProductAddActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 加载中不再请求；有一页不满（已到最后一页）时也不再请求
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
                && !mIsDataLoading && mListAdapter.getCount() == mPage * PAGE_SIZE) {
            mPage++;
            request();
        }
    }

    // Tapping the footer opens the screen for adding a product manually
    @Override
    public void onClick(View v) {
        // Opened without extras, unlike the row click.
        Intent intent = new Intent(this, ProductAddActivity.class);
        startActivity(intent);
    }
}
