/*
 * Shows a product's reviews as a paged list with pull-to-refresh. onCreate reads the product id,
 * builds a footer row and requests page 1. request() posts a getReviews command for mPage, and
 * onResponse appends the returned comments to the adapter and clears the loading flags. Scrolling
 * to the footer while idle advances mPage and requests again, onRefresh resets to page 1 and
 * empties the list, and onErrorResponse rolls back a failed later page. mIsDataLoading is the
 * shared guard that stops a second page request from starting while one is in flight, and tapping
 * a row opens that review's detail screen.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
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
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.details.CommentDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CommentListActivity extends BaseActivity implements Response.Listener<CommentDoc>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    public static final String PRODUCT_COMMENT = "product_comment";
    public static final String PRODUCT_ID = "product_id";

    /**
     * Number of reviews asked for per request; the scroll handler also uses it to tell a full page
     * from the last, short one.
     */
    private static final int PAGE_SIZE = 20;

    private CommentListAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mFootView;

    private int mProductId;
    /**
     * 1-based page to fetch next: scrolling increments it, a failed later page rolls it back and
     * refresh resets it to 1.
     */
    private int mPage = 1;

    /**
     * Adapter position of the last visible row, kept by onScroll; it equals the comment count when
     * the footer, which sits just after the last comment, is on screen.
     */
    private int mLastItemIndex;
    private boolean mIsDataLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_list);
        setTitle(R.string.comment_label);

        // Requires the launching intent to carry extras; a missing id key reads as 0.
        mProductId = getIntent().getExtras().getInt(PRODUCT_ID);

        mFootView = Utils.generateTextView(this,
                R.string.loading, 0xff999999, 12f);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mFootView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                dp2px(36)));
        // Stays hidden for the first load, which uses the full-screen loading view instead;
        // request() shows it only for later pages.
        mFootView.setVisibility(View.GONE);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        mListAdapter = new CommentListAdapter(this, PRODUCT_COMMENT);

        ListView listView = (ListView) findViewById(R.id.comment_list_view);
        // Added as a non-selectable footer, so taps on it never reach onItemClick and row
        // positions map straight to adapter positions.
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

        mTracker.setScreenName("商品点评列表");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void request() {
        mIsDataLoading = true;
        if (mPage > 1) {
            mFootView.setText(R.string.loading);
            mFootView.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", String.valueOf(mProductId));
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(mPage));
        params.put("type", "0");
        Command cmd = new Command("getReviews", params);
        NetworkRequest.getInstance().post(
                "https://api.example/NewApi",
                Utils.getParams(cmd),
                CommentDoc.class,
                this,
                this);

        // Posts the same command a second time with a listener that only writes the raw body to
        // the log; this request's failures also reach onErrorResponse.
        NetworkRequest.getInstance().post(
                "https://api.example/NewApi",
                Utils.getParams(cmd),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("test","#res "+response);
                    }
                },
                this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Comment comment = mListAdapter.getItem(i);

        Bundle args = new Bundle();
        args.putInt("feed_id", comment.id);
        args.putString("feed_title", "点评详情");
        args.putString("feed_type", "review");
        Intent intent = new Intent(this, FeedDetailsActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // 失败的这一页下次滚到底重新加载（只退一次：同一页的第二个请求失败时也会回到这里）
        if (mIsDataLoading && mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;

        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(CommentDoc response) {
        // The comments are expected at result[0].list; any missing level is handled like an empty
        // page.
        if (response != null && response.result != null && response.result.size() > 0) {
            CommentDoc.CommentData data = response.result.get(0);
            if (data != null) {
                List<Comment> comments = data.list;
                if (comments != null && comments.size() > 0) {
                    mListAdapter.addData(comments);
                    mFootView.setVisibility(View.GONE);

                } else if (mListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);

                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }

        } else if (mListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);

        } else {
            mFootView.setVisibility(View.GONE);
        }

        mIsDataLoading = false;

        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The list is cleared after the request is sent but before any response, because responses
        // are delivered later on the main thread, so page 1 lands in an empty adapter.
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        request();
        mListAdapter.clear();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // 有一页不满（已到最后一页）时不再请求
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()
                && !mIsDataLoading
                && mListAdapter.getCount() == mPage * PAGE_SIZE) {
            // Example: with 20 comments on page 1 the footer is position 20, so once it is visible
            // and scrolling stops, 20 == 1 * 20 holds and page 2 is requested; if page 2 brings
            // 15, the count of 35 never equals 40 and no further page is requested.
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Counts the footer as a row; with 10 rows visible starting at position 11 this gives 20.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }
}
