/*
 * Shows a tip or review detail page. setFeedInfo posts a request for the feed id, and this view
 * gets the parsed result as its own Volley listener. A successful response stores the first
 * result's data, fills an HTML template from assets into the inflated WebView, then appends list
 * sections below it in the container. A failure only shows a network toast. setFeedInfo must run
 * first, because the response handler reads the feed type it stores.
 */
package jy.DangMaLa.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.R;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PostContentView extends LinearLayout implements Response.Listener<FeedDetailDoc>, Response.ErrorListener {

    private WebView mWebView;
    private Context context;
    private String mFeedType;
    private LinearLayout mContainer;
    /**
     * Set only from a successful response; renderPage and renderproList read it and assume it is
     * non-null.
     */
    public FeedDetail mFeedData;

    public PostContentView(Context context) {
        super(context);
        init(context);
        this.context = context;
    }

    public PostContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.context = context;
    }

    private void init(Context context) {
        // This view is passed as the parent, so the layout's views become its children and are
        // found through the returned root.
        View header = LayoutInflater.from(context).inflate(R.layout.feed_content_layout, this);
        mWebView = (WebView) header.findViewById(R.id.feed_web_view);
        mContainer = (LinearLayout) header.findViewById(R.id.ll_container);
        mWebView.getSettings().setJavaScriptEnabled(false);
    }

    public void setFeedInfo(int feedId, String feedType) {
        mFeedType = feedType;
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(feedId));
        // Feed type "tip", in any letter case, requests tip detail and every other value requests
        // review detail; feedType must be non-null.
        Command cmd = new Command(mFeedType.equalsIgnoreCase("tip") ? "getTipDetail" : "getReviewDetail", param);
        // The same object handles both the success and the error callback.
        NetworkRequest.post("https://app.example/NewApi", Utils.getParams(cmd), FeedDetailDoc.class, this, this);
    }

    private void renderPage() {
        String dataContent;
        // Every {CONTENT} placeholder in the template is replaced with the body text: content for
        // tips, say for all other types.
        String content = Utils.readFromAssets(getContext(), "model.html");
        if (mFeedType.equalsIgnoreCase("tip")) {
            dataContent = content.replace("{CONTENT}", mFeedData.content);
        } else {
            dataContent = content.replace("{CONTENT}", mFeedData.say);
        }

        // The page is loaded as UTF-8 HTML before the list sections are added below it.
        mWebView.loadDataWithBaseURL(null, dataContent, "text/html", "UTF-8", null);
        renderproList();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.showToast(getContext(), R.string.network_invalid);
    }

    @Override
    public void onResponse(FeedDetailDoc response) {
        // A null or empty result is ignored silently, leaving the view unchanged; only the first
        // entry is used.
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDetailDoc.FeedDetailData data = response.result.get(0);
            if (data != null) {
                mFeedData = data.data;
                renderPage();
            }
        }
    }

    /**
     * Adds up to three sections in fixed order: prolist, then the agree list with the likes count,
     * then a comment header. Each is skipped when its list is null or empty, or when the comment
     * count is zero or less.
     */
    private void renderproList(){
        if(mFeedData.prolist != null&& mFeedData.prolist.size()>0){
            LinearLayout.LayoutParams pa = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each section is a separate ProlistCommentView that fills the container's width.
            ProlistCommentView prolistView=new ProlistCommentView(context);
            prolistView.setProlist(mFeedData.prolist);
            mContainer.addView(prolistView,pa);
        }
        if(mFeedData.agreelist !=null&& mFeedData.agreelist.size()>0){
            LinearLayout.LayoutParams pa = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ProlistCommentView agreeView=new ProlistCommentView(context);
            agreeView.setAgreelist(mFeedData.agreelist, mFeedData.likes);
            mContainer.addView(agreeView,pa);
        }
        if(mFeedData.comments>0){
            LinearLayout.LayoutParams pa = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ProlistCommentView commentView=new ProlistCommentView(context);
            commentView.setComTitle(mFeedData.comments);
            mContainer.addView(commentView,pa);
        }
    }
}
