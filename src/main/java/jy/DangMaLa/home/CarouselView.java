/*
 * Shows a swipeable banner strip and requests its banner list from the server once, when it is
 * built. The constructor sizes the pager and attaches an adapter that starts out empty. onResponse
 * parses the JSON into mBannerList and notifies the adapter, which builds one page per banner with
 * an image, a caption and a click handler. A tap on a page goes through open, which picks a web
 * page or a tip detail screen by the banner's type.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;

/**
 * The home screen's banner: a pager of pictures fetched with getBanners, keeping its height before
 * they arrive. A tap opens the banner's page ("url") or tip ("tip"), as a push message does.
 */
public class CarouselView extends FrameLayout implements Response.Listener<String>, Response.ErrorListener {

    private ViewPager mViewPager;
    private final List<Banner> mBannerList = new ArrayList<Banner>();

    public CarouselView(Context context) {
        super(context);
        mViewPager = new ViewPager(context);
        // The pager is created in code, so it gets an id here; views without one do not save or
        // restore their state.
        mViewPager.setId(R.id.carousel_view_pager);
        // The height is two fifths of the screen width, so 1080px gives 432px; it is fixed before
        // any banner arrives.
        int height = getResources().getDisplayMetrics().widthPixels * 2 / 5;
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        mViewPager.setAdapter(new BannerAdapter());
        // The request is sent from the constructor, so every new CarouselView fetches the banners
        // again.
        request();
    }

    private void request() {
        Command cmd = new Command("getBanners", new HashMap<String, String>());
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd), this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(String response) {
        // An empty body, an empty result array or a first element without data all return early
        // and keep the banners already shown.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            // A missing result key or a body that is not a JSON object throws JSONException, which
            // the catch below turns into a silent return.
            JSONArray jArray = new JSONObject(response).getJSONArray("result");
            if (jArray.length() == 0) {
                return;
            }
            // Only the first element of result is read; any further elements are ignored.
            JSONArray data = jArray.getJSONObject(0).optJSONArray("data");
            if (data == null) {
                return;
            }
            // The list is cleared only after a data array was found, so a failure before this
            // point keeps the old banners.
            mBannerList.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                Banner banner = new Banner();
                // optString gives an empty string, never null, for a missing key, so open and the
                // adapter can test each field with isEmpty.
                banner.pic = item.optString("pic");
                banner.type = item.optString("type");
                banner.data = item.optString("data");
                banner.title = item.optString("title");
                mBannerList.add(banner);
            }
        } catch (JSONException e) {
            return;
        }
        // Because the adapter returns POSITION_NONE, this notify rebuilds every page from the new
        // list.
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    private void open(Banner banner) {
        Context context = getContext();
        // A url banner opens the web screen with data as its address, and a tip banner parses data
        // as an integer tip id. Any other type, or empty data, does nothing.
        if ("url".equals(banner.type) && !TextUtils.isEmpty(banner.data)) {
            Intent intent = new Intent(context, MyWebActivity.class);
            intent.putExtra("url", banner.data);
            intent.putExtra("title", banner.title);
            context.startActivity(intent);
        } else if ("tip".equals(banner.type) && !TextUtils.isEmpty(banner.data)) {
            Bundle extras = new Bundle();
            extras.putInt(FeedDetailsActivity.KEY_FEED_ID, Integer.parseInt(banner.data));
            extras.putString(FeedDetailsActivity.KEY_FEED_TITLE, banner.title);
            // Tip banners open the detail screen with TYPE_COMMENT_ON as the feed type, together
            // with the id and title.
            extras.putString(FeedDetailsActivity.KEY_FEED_TYPE, FeedDetailsActivity.TYPE_COMMENT_ON);
            Intent intent = new Intent(context, FeedDetailsActivity.class);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    /**
     * One parsed banner: picture URL, type (open acts on url and tip), data whose meaning depends
     * on the type, and title.
     */
    private static class Banner {
        String pic;
        String type;
        String data;
        String title;
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mBannerList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, because each page view is bound to the banner it was built
            // from.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Declared final so the click listener built below captures this page's banner.
            final Banner banner = mBannerList.get(position);
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.carousel_item_view, container, false);
            NetworkImageView imageView = (NetworkImageView) itemView.findViewById(R.id.image_view);
            // The placeholder shows while the picture loads.
            imageView.setDefaultImageResId(R.drawable.ic_placeholder_big);
            imageView.setImageUrl(banner.pic, NetworkRequest.getImageLoader());
            TextView titleText = (TextView) itemView.findViewById(R.id.title);
            titleText.setText(banner.title);
            // An empty title hides the caption view entirely.
            titleText.setVisibility(TextUtils.isEmpty(banner.title) ? View.GONE : View.VISIBLE);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(banner);
                }
            });
            // The page must be added to the container here and returned as its own key, which
            // isViewFromObject compares by identity.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view object that instantiateItem returned as the key.
            container.removeView((View) object);
        }
    }
}
