/*
 * Shows up to three reviews of a product, followed by a link to all of them. setProductId stores
 * the id and posts getReviews for the first page. The reply either hides the view or builds its
 * rows in setupView. Review rows are made by the same adapter as the review list screen, and taps
 * open the review details or the full review list.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.R;
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.details.CommentDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 产品详情页的点评区: 前几条点评和"查看全部点评".
 */
public class ProductCommentView extends LinearLayout implements Response.Listener<CommentDoc>, Response.ErrorListener {

    /**
     * Used both as the requested page size and as the cap on rows built, so the view never shows
     * more than three reviews.
     */
    private static final int PAGE_SIZE = 3;

    private int mProductId;

    public ProductCommentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Each call sends a new request. mProductId is set here so that the all-reviews link can pass
     * it on later.
     */
    public void setProductId(int productId) {
        mProductId = productId;

        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", String.valueOf(productId));
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("page", "1");
        params.put("type", "0");
        Command cmd = new Command("getReviews", params);
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd),
                CommentDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request hides the whole section rather than showing an error.
        setVisibility(View.GONE);
    }

    @Override
    public void onResponse(CommentDoc response) {
        List<Comment> comments = null;
        if (response != null && response.result != null && response.result.size() > 0) {
            // Only the first result element's list holds the reviews.
            comments = response.result.get(0).list;
        }
        if (comments == null || comments.size() == 0) {
            setVisibility(View.GONE);
            return;
        }
        setupView(comments);
    }

    private void setupView(List<Comment> comments) {
        Context context = getContext();
        // Old rows are removed first, so a second reply replaces the section instead of stacking
        // under it.
        removeAllViews();
        setBackgroundColor(getResources().getColor(R.color.white));
        int padding = Utils.dp2px(context, 10);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 灰色间隔
        View divider = new View(context);
        divider.setBackgroundColor(0xfff5f5f5);
        // The grey divider's height reuses the 10 dp padding value.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, padding));

        TextView headerView = Utils.generateTextView(context, R.string.comment_label,
                getResources().getColor(R.color.weak_description_color), 12);
        headerView.setPadding(padding, padding, 0, 0);
        addView(headerView, lps);

        // 点评条目与点评列表页一样
        CommentListAdapter adapter = new CommentListAdapter(context, CommentListActivity.PRODUCT_COMMENT);
        adapter.addData(comments);
        int count = Math.min(comments.size(), PAGE_SIZE);
        for (int i = 0; i < count; i++) {
            final Comment comment = adapter.getItem(i);
            // Passing null makes the adapter inflate a fresh row each time, since each row is
            // added as its own child.
            View itemView = adapter.getView(i, null, this);
            itemView.setBackgroundResource(R.drawable.hightlight_bkg);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own review, because comment is a new final
                    // variable on every pass of the loop.
                    openComment(comment);
                }
            });
            addView(itemView, lps);
        }

        TextView moreView = Utils.generateTextView(context, R.string.view_all_comments,
                getResources().getColor(R.color.accent_color), 14);
        moreView.setGravity(Gravity.CENTER);
        moreView.setPadding(padding, padding, padding, padding);
        moreView.setBackgroundResource(R.drawable.hightlight_bkg);
        moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt(CommentListActivity.PRODUCT_ID, mProductId);
                Intent intent = new Intent(getContext(), CommentListActivity.class);
                intent.putExtras(args);
                getContext().startActivity(intent);
            }
        });
        addView(moreView, lps);
    }

    private void openComment(Comment comment) {
        Bundle args = new Bundle();
        // The review id, a fixed title and the type review are passed as the details screen's
        // arguments.
        args.putInt("feed_id", comment.id);
        args.putString("feed_title", "点评详情");
        args.putString("feed_type", "review");
        Intent intent = new Intent(getContext(), FeedDetailsActivity.class);
        intent.putExtras(args);
        getContext().startActivity(intent);
    }
}
