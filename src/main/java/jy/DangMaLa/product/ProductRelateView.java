/*
 * Shows a product's related experience posts as a vertical list of tappable titles under a grey
 * gap and a small header. setProductId sends a "getProTips" request with this view as both success
 * and error listener, so the view stays empty until onResponse arrives. onResponse takes the first
 * result block's feeds and hides the whole view on error or when there are none. Otherwise
 * setupView rebuilds all child views, and each row opens FeedDetailsActivity for its feed.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.model.Feed;
import jy.DangMaLa.model.FeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 产品详情页的相关经验: 每条一行标题, 点击进入经验详情.
 */
public class ProductRelateView extends LinearLayout implements Response.Listener<FeedDoc>,
        Response.ErrorListener {

    /**
     * Orientation is set here because the view is only built in code, with no layout attributes.
     */
    public ProductRelateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Every call starts a new request and nothing cancels earlier ones, so the rows come from
     * whichever response arrives and is accepted last.
     */
    public void setProductId(int productId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", String.valueOf(productId));
        Command cmd = new Command("getProTips", params);
        // Utils.getParams wraps the single command into the form field "data", and the JSON reply
        // is parsed by Gson into FeedDoc.
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd),
                FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request hides the section rather than leaving an empty white block in the
        // product page.
        setVisibility(View.GONE);
    }

    @Override
    public void onResponse(FeedDoc response) {
        List<Feed> feeds = null;
        // Only the first element of result is read; a null response, a null list or an empty list
        // all fall through to the hide branch below.
        if (response != null && response.result != null && response.result.size() > 0) {
            feeds = response.result.get(0).data;
        }
        // Both a missing data list and an empty one count as nothing to show.
        if (feeds == null || feeds.size() == 0) {
            setVisibility(View.GONE);
            return;
        }
        setupView(feeds);
    }

    private void setupView(List<Feed> feeds) {
        Context context = getContext();
        // Clearing first keeps a second response from appending a duplicate divider, header and
        // rows.
        removeAllViews();
        setBackgroundColor(getResources().getColor(R.color.white));
        int padding = Utils.dp2px(context, 10);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 灰色间隔
        View divider = new View(context);
        divider.setBackgroundColor(0xfff5f5f5);
        // The grey gap is one padding unit tall, which is 10dp converted to pixels above.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, padding));

        TextView headerView = Utils.generateTextView(context, R.string.relation_tip,
                getResources().getColor(R.color.weak_description_color), 12);
        headerView.setPadding(padding, padding, 0, 0);
        addView(headerView, lps);

        // Each feed becomes one row. The loop variable is final so the click listener can capture
        // that row's own feed.
        for (final Feed feed : feeds) {
            TextView itemView = Utils.generateTextView(context, feed.title,
                    getResources().getColor(R.color.main_text_color), 15);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setBackgroundResource(R.drawable.hightlight_bkg);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    // FeedDetailsActivity receives the id, title and type under these keys, so
                    // renaming them breaks the details screen.
                    extras.putInt("feed_id", feed.id);
                    extras.putString("feed_title", feed.title);
                    extras.putString("feed_type", feed.type);
                    Intent intent = new Intent(getContext(), FeedDetailsActivity.class);
                    intent.putExtras(extras);
                    getContext().startActivity(intent);
                }
            });
            addView(itemView, lps);
        }
    }
}
