/*
 * Shows a paged list of tips for one scene or age filter and opens a tip's details on tap.
 * onCreate reads the filters from the arguments, initView connects the list and the swipe layout
 * to this fragment, and onActivityCreated makes the first request only if the adapter is still
 * empty. request posts getTipList for mPage, and onResponse either appends the page or marks the
 * end. Both the success and error callbacks clear mIsDataLoading and the refresh spinner.
 * Pull-to-refresh resets the page and the list, and an idle scroll at the bottom raises mPage and
 * asks for the next page.
 */
package jy.DangMaLa.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.model.Feed;
import jy.DangMaLa.model.FeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;

/**
 * Tips filed under a scene tag (argument scene_id) or an age tag (argument age_id); the unused
 * filter is -1. Pulled down it reloads, scrolled to the end it fetches the next page.
 */
public class FeedListFragment extends BaseFragment implements Response.Listener<FeedDoc>, Response.ErrorListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeLayout;
    private FeedAdapter mFeedAdapter;
    /**
     * Both filters are sent on every request, so the unused one goes out as -1.
     */
    private int mSceneId = -1;
    private int mAgeId = -1;
    /**
     * One-based page number sent to the server; a refresh resets it to 1, and it is raised by one
     * before each next-page request.
     */
    private int mPage = 1;
    /**
     * Set while a request is out, so the scroll handler does not start a second one.
     */
    private boolean mIsDataLoading;
    /**
     * Cleared only when a page comes back empty. A short but non-empty page keeps it true, so one
     * more scroll asks for a page, and that empty page ends the list.
     */
    private boolean mHasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        Bundle args = getArguments();
        if (args != null) {
            mSceneId = args.getInt("scene_id", -1);
            mAgeId = args.getInt("age_id", -1);
        }
        mFeedAdapter = new FeedAdapter(getActivity(), true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tip;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        listView.setAdapter(mFeedAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        mSwipeLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built in onCreate, so if the view is recreated while items remain, they
        // are shown again without a new request.
        if (mFeedAdapter.getCount() == 0) {
            showLoadingView();
            request();
        }
    }

    private void request() {
        mIsDataLoading = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("tagid", String.valueOf(mSceneId));
        params.put("ageid", String.valueOf(mAgeId));
        params.put("page", String.valueOf(mPage));
        Command cmd = new Command("getTipList", params);
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd), FeedDoc.class, this, this);
    }

    @Override
    public void onRefresh() {
        mSwipeLayout.setRefreshing(true);
        mPage = 1;
        mHasMore = true;
        // The list is emptied before the page-1 reply arrives, so onResponse appends to an empty
        // adapter.
        mFeedAdapter.clearData();
        request();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onResponse(FeedDoc response) {
        List<Feed> feeds = null;
        // Only the first element of result carries the page; a missing or empty result is treated
        // like an empty page.
        if (response != null && response.result != null && response.result.size() > 0) {
            feeds = response.result.get(0).data;
        }
        if (feeds != null && feeds.size() > 0) {
            mFeedAdapter.addData(feeds);
        } else {
            mHasMore = false;
        }
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 10 items the last index is 9, so once the list stops with position 9 visible, the
        // next page is requested.
        if (scrollState == SCROLL_STATE_IDLE && mHasMore && !mIsDataLoading
                && view.getLastVisiblePosition() >= mFeedAdapter.getCount() - 1) {
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feed feed = mFeedAdapter.getItem(position);
        Bundle extras = new Bundle();
        extras.putInt(FeedDetailsActivity.KEY_FEED_ID, feed.id);
        extras.putString(FeedDetailsActivity.KEY_FEED_TITLE, feed.title);
        extras.putString(FeedDetailsActivity.KEY_FEED_TYPE, feed.type);
        Intent intent = new Intent(getActivity(), FeedDetailsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
