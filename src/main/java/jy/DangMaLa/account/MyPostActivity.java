/*
 * Shows the signed-in user's own posts in a list: it requests page 1 of "getMyTips" with the
 * stored user token, feeds the first result entry's Feed list into a FeedAdapter, and opens
 * FeedDetailsActivity for a tapped item. Swipe-to-refresh reruns the same request, and the right
 * title-bar icon opens MyPostEditActivity.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.model.Feed;
import jy.DangMaLa.model.FeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MyPostActivity extends BaseActivity implements Response.Listener<FeedDoc>, Response.ErrorListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;
    private FeedAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tip);
        setTitle(R.string.my_post_title);
        setRightViewIcon(R.drawable.ic_add_item);
        mListAdapter = new FeedAdapter(this);
        ListView listView = (ListView) findViewById(R.id.feed_list_view);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mListAdapter);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        // The first load starts at once; the loading view stays up until onResponse or
        // onErrorResponse replaces it.
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("我的图文经验");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onRightViewClicked(View v) {
        startActivity(new Intent(this, MyPostEditActivity.class));
    }

    private void request() {
        showLoadingView();
        Map<String, String> params = new HashMap<>();
        // Only the first page is ever requested, so the list holds at most what the server returns
        // for page 1.
        params.put("page", "1");
        params.put("usertoken", Config.getUserToken(this));
        Command command = new Command("getMyTips", params);
        Map<String, String> requestParams = Utils.getParams(command);
        NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // setError replaces the loading view, and the refresh spinner is stopped so a failed pull
        // does not keep spinning.
        setError();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(FeedDoc response) {
        // A missing or empty result still hides the loading view, leaving an empty list rather
        // than the error state.
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDoc.FeedData feedData = response.result.get(0);
            List<Feed> feedList = feedData.data;
            if (feedList != null && feedList.size() > 0) {
                // addData appends, so onRefresh clears the adapter first to keep a refresh from
                // duplicating entries.
                mListAdapter.addData(feedList);
            }
        }
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feed feed = mListAdapter.getItem(position);
        Bundle extras = new Bundle();
        // The details screen receives the id, title and type of the tapped feed as extras.
        extras.putInt("feed_id", feed.id);
        extras.putString("feed_title", feed.title);
        extras.putString("feed_type", feed.type);
        Intent intent = new Intent(MyPostActivity.this, FeedDetailsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        request();
        // Clearing after request() is issued still happens before the reply is applied, because
        // Volley delivers the response later on the main thread.
        mListAdapter.clearData();
    }
}
