/*
 * Shows the home tab: a paged feed list with two carousel headers, pull-to-refresh and load-more
 * on scroll. Fragment setup in onCreate builds the adapter, footer and carousels; initView wires
 * them into the list; onActivityCreated fires the first request. Every request posts the "itime"
 * cursor, and onResponse appends the page, advances the cursor from the last feed and clears the
 * loading flag. onScroll and onScrollStateChanged start the next page once the footer row is on
 * screen, while onRefresh resets the cursor and the list before asking again.
 */
package jy.DangMaLa.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.model.Feed;
import jy.DangMaLa.model.FeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HomeFragment extends BaseFragment implements Response.Listener<FeedDoc>, Response.ErrorListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from getActivity() in onCreate and reused by the view setup, tracking and request code.
     */
    private Context context;
    private CarouselView mCarouselView;
    private CarouselView1 mCarouselView1;

    private ListView listView;

    private SwipeRefreshLayout mSwipeLayout;
    private FeedAdapter mFeedAdapter;
    private TextView mFootView;
    /**
     * Page counter; it is only used by request() to decide whether the loading footer should be
     * shown.
     */
    private int mPage = 1;
    /**
     * True while a request is in flight; it stops scroll events from starting a second page load
     * before the current one answers.
     */
    private boolean mIsDataLoading;
    private Request<FeedDoc> mRequest;
    /**
     * Adapter-relative index derived in onScroll; it equals the adapter count exactly when the
     * footer row is visible.
     */
    private int mLastItemIndex;
    /**
     * Paging cursor sent as "itime": empty for the first page, then the itime of the last feed
     * received.
     */
    private String mItime = "";
    private Tracker mTracker;
    private boolean isHome = true;
    private LinearLayout ll_con;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Field inherited from BaseFragment, set before the view is built so the base layout knows
        // not to show a title.
        mHideTitle = true;
        App application = (App) ((Activity) context).getApplication();
        mTracker = application.getDefaultTracker();
        mFeedAdapter = new FeedAdapter(context, isHome);
        // Footer shown only while a later page loads or when the end is reached; it starts GONE
        // but stays in the list as a row.
        mFootView = Utils.generateTextView(context, R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);
        mCarouselView = new CarouselView(context);
        mCarouselView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCarouselView1 = new CarouselView1(context);
        mCarouselView1.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ll_con = (LinearLayout) mContentView.findViewById(R.id.ll_con);
        CarouselView1 carouselView1 = new CarouselView1(context);
        carouselView1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ll_con.addView(carouselView1);

        listView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        // Headers take list positions 0 and 1, so adapter index = list position - 2 (used by
        // onItemClick and onScroll); passing false makes them and the footer unselectable.
        listView.addHeaderView(mCarouselView, null, false);
        listView.addHeaderView(mCarouselView1, null, false);
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mFeedAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First page load; request() leaves the footer hidden because mPage is 1.
        showLoadingView();
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reads the channel meta-data value and attaches it as custom dimension 1 of the
            // screen-view hit sent on every resume.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String msg = appInfo.metaData.getString("UMENG_CHANNEL");
            mTracker.setScreenName("首页Tab");
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, msg).build());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Reset order matters: the cursor and page go back to the start and the adapter is emptied
        // before the new first-page request is posted.
        mSwipeLayout.setRefreshing(true);
        mItime = "";
        mPage = 1;
        mRequest.cancel(); // 还在加载的下一页属于清空前的列表
        mFeedAdapter.clearData();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        if (mPage > 1) {
            mFootView.setText(R.string.loading);
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("itime", mItime);
        Command cmd = new Command("getIndexTimeLine", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        // The returned request is kept so onRefresh can cancel it; responses arrive on this
        // fragment's onResponse or onErrorResponse.
        mRequest = NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure only the loading state is undone; the cursor stays put, so the next scroll to
        // the bottom retries the same page.
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onResponse(FeedDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDoc.FeedData data = response.result.get(0);
            List<Feed> feeds = data.data;
            if (feeds != null && feeds.size() > 0) {
                // The last feed's itime becomes the cursor for the next page.
                mItime = feeds.get(feeds.size() - 1).itime;
                mFeedAdapter.addData(feeds);
            } else {
                // An empty page after earlier data means the end was reached, so the footer stays
                // visible with the no-more text; with no data at all it is hidden.
                if (mFeedAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mFeedAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }
        // Cleared on every outcome so later scrolls can trigger another load, even after the end
        // was reached.
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling has stopped, the footer row is visible and no
        // request is pending.
        if (scrollState == SCROLL_STATE_IDLE
                && mLastItemIndex == mFeedAdapter.getCount()
                && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Subtracts one to get the last visible position, then two for the headers. With 10 feeds
        // the footer sits at position 12; first=5, visible=8 gives 5+8-3 = 10 = count, so the
        // bottom is reached.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1 - 1;
        // Once the first header has scrolled off the top, the separate CarouselView1 in ll_con is
        // shown above the list; it is hidden again when the top is back in view.
        if (firstVisibleItem >= 1) {
            ll_con.setVisibility(View.VISIBLE);
        } else {
            ll_con.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getActivity();
        // Positions 0 and 1 are the two headers; other rows map to adapter index position - 2 and
        // open the feed details with its id, title and type.
        if (position != 0 && position != 1) {
            Feed feed = mFeedAdapter.getItem(position - 2);
            Bundle extras = new Bundle();
            extras.putInt("feed_id", feed.id);
            extras.putString("feed_title", feed.title);
            extras.putString("feed_type", feed.type);
            Intent intent = new Intent(context, FeedDetailsActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
