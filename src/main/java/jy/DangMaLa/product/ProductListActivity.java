/*
 * Lists the products of one category, ordered by buy count, twenty per page, with a footer that
 * shows either loading or end of list. onCreate reads the category from the intent extras, sets up
 * the list and makes the first request. onResponse appends each page and decides from its size
 * whether more pages exist. An idle scroll that reaches the last row asks for the next page,
 * guarded by mIsDataLoading and mHasMore. A tap opens the product's details.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 一个分类下的产品列表, 滚到底部加载下一页, 点一项进入产品详情.
 */
public class ProductListActivity extends BaseActivity implements Response.Listener<ProductDoc>,
        Response.ErrorListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_NAME = "category_name";

    /**
     * Sent as pagesize, and also used to judge whether another page exists.
     */
    private static final int PAGE_SIZE = 20;

    private ProductListAdapter mListAdapter;
    private TextView mFootView;

    private int mCategoryId;
    private int mPage = 1;
    private boolean mIsDataLoading;
    private boolean mHasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        Bundle extras = getIntent().getExtras();
        mCategoryId = extras.getInt(CATEGORY_ID);
        setTitle(extras.getString(CATEGORY_NAME));

        // The footer starts hidden. request shows it with the loading text only for pages after
        // the first, because the first load uses the full-screen loading view.
        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12f);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);

        mListAdapter = new ProductListAdapter(this);

        ListView listView = (ListView) findViewById(R.id.product_list_view);
        // The footer is added before setAdapter and marked not selectable, so taps on it never
        // reach onItemClick.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        showLoadingView();
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the analytics tracker each time it comes to the front.
        mTracker.setScreenName("产品列表");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void request() {
        mIsDataLoading = true;
        if (mPage > 1) {
            mFootView.setText(R.string.loading);
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("classid", String.valueOf(mCategoryId));
        params.put("order", "buycount");
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(mPage));
        Command cmd = new Command("getProducts", params);
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd),
                ProductDoc.class, this, this);
    }

    @Override
    public void onResponse(ProductDoc response) {
        List<Product> productList = null;
        if (response != null && response.result != null && response.result.size() > 0) {
            productList = response.result.get(0).data;
        }

        if (productList != null && productList.size() > 0) {
            mListAdapter.addData(productList);
            // A full page suggests there is more: 20 items keep mHasMore true, while 13 items end
            // the list.
            mHasMore = productList.size() >= PAGE_SIZE;
        } else {
            mHasMore = false;
        }

        // The footer stays hidden while more may come. It shows no more content once the end is
        // reached with items listed, and stays hidden when the list is empty.
        if (mHasMore) {
            mFootView.setVisibility(View.GONE);
        } else if (mListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
            mFootView.setVisibility(View.VISIBLE);
        } else {
            mFootView.setVisibility(View.GONE);
        }

        mIsDataLoading = false;
        hideLoadingView();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mIsDataLoading = false;
        mFootView.setVisibility(View.GONE);
        // With nothing listed, the screen shows the error state. Otherwise the items already shown
        // stay, and only the loading view is removed.
        if (mListAdapter.getCount() == 0) {
            setError();
        } else {
            hideLoadingView();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header is added, so the position indexes the adapter directly.
        Product product = mListAdapter.getItem(position);
        Bundle extras = new Bundle();
        extras.putInt(ProductDetailsActivity.PRODUCT_ID, product.id);
        extras.putString(ProductDetailsActivity.PRODUCT_NAME, product.name);
        extras.putString(ProductDetailsActivity.PRODUCT_BRANDNAME, product.brand);
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Here getCount includes the footer, so the check fires when the footer, the last row, is
        // visible after scrolling stops.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1
                && mHasMore && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
