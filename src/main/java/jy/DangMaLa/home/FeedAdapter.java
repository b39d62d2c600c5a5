/*
 * Supplies list rows for Feed items. addData appends a page and clearData empties the list, and
 * both refresh the list view. getView reuses rows through a ViewHolder kept in the row's tag and
 * rebinds every field on each call, so nothing from a recycled row survives. The title and the
 * text fall back to other fields of the item when their own field is empty.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.model.Feed;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;

/**
 * Rows of tips and reviews: author, title, text, picture and the view / like / comment counts.
 * On the home screen (isHome) a row also shows its coloured tag, telling tips and reviews apart.
 */
public class FeedAdapter extends BaseAdapter {

    private ArrayList<Feed> mFeedList = new ArrayList<Feed>();
    private LayoutInflater mInflater;
    private Context mContext;
    private boolean mIsHome;

    /**
     * Defaults to the non-home mode, where tag labels stay hidden.
     */
    public FeedAdapter(Context context) {
        this(context, false);
    }

    public FeedAdapter(Context context, boolean isHome) {
        mContext = context;
        mIsHome = isHome;
        mInflater = LayoutInflater.from(context);
    }

    public void addData(List<Feed> feedList) {
        // Appends, so pages pile up until clearData; duplicate items are kept.
        mFeedList.addAll(feedList);
        notifyDataSetChanged();
    }

    public void clearData() {
        mFeedList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFeedList.size();
    }

    @Override
    public Feed getItem(int position) {
        return mFeedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change after clearData or when the items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates its layout and looks up its views once; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.feed_item_layout, parent, false);
            holder = new ViewHolder();
            holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.tagText = (TextView) convertView.findViewById(R.id.tag_text);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_view);
            holder.viewCount = (TextView) convertView.findViewById(R.id.view_count);
            holder.likeCount = (TextView) convertView.findViewById(R.id.like_count_text);
            holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Feed feed = getItem(position);

        Utils.setAvatarView(mContext, holder.avatarView, feed.avatar, feed.userId);
        holder.nameText.setText(feed.username);
        holder.timeText.setText(feed.itime);

        // Both branches set the visibility, so a recycled row never keeps a tag label from another
        // item.
        if (mIsHome && !TextUtils.isEmpty(feed.tag)) {
            holder.tagText.setVisibility(View.VISIBLE);
            holder.tagText.setText(feed.tag);
            int color = mContext.getResources().getColor(R.color.accent_color);
            if (!TextUtils.isEmpty(feed.tagcolor)) {
                try {
                    // A colour string without a leading # gets one, so ff6600 becomes #ff6600. A
                    // value that cannot be parsed leaves the accent colour in place.
                    color = Color.parseColor(feed.tagcolor.startsWith("#") ? feed.tagcolor : "#" + feed.tagcolor);
                } catch (IllegalArgumentException e) {
                    // keeps the accent colour
                }
            }
            ((GradientDrawable) holder.tagText.getBackground().mutate()).setColor(color);
        } else {
            holder.tagText.setVisibility(View.GONE);
        }

        // A review has no title of its own: it names the product it reviews.
        String title = feed.title;
        if (TextUtils.isEmpty(title)) {
            // For example, brand X and name Y give "X Y"; without a brand, only the name shows.
            title = TextUtils.isEmpty(feed.brandName) ? feed.name : feed.brandName + " " + feed.name;
        }
        holder.titleText.setText(title);

        // say wins over srctxt when both are set; when neither is set, the text view is hidden.
        String content = TextUtils.isEmpty(feed.say) ? feed.srctxt : feed.say;
        holder.contentText.setText(content);
        holder.contentText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);

        if (TextUtils.isEmpty(feed.pic)) {
            holder.imageView.setVisibility(View.GONE);
            // Clearing the URL stops a recycled row from showing or still loading the previous
            // item's picture.
            holder.imageView.setImageUrl(null, NetworkRequest.getImageLoader());
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageUrl(feed.pic, NetworkRequest.getImageLoader());
        }

        // The counts are ints, so they go through String.valueOf; setText with a bare int would be
        // read as a string resource id.
        holder.viewCount.setText(String.valueOf(feed.reviews));
        holder.likeCount.setText(String.valueOf(feed.likes));
        holder.commentCount.setText(String.valueOf(feed.comments));

        return convertView;
    }

    /**
     * Caches the row's child views so that getView avoids repeating findViewById for every bind.
     */
    private static class ViewHolder {
        CircleImageView avatarView;
        TextView nameText;
        TextView timeText;
        TextView tagText;
        TextView titleText;
        TextView contentText;
        NetworkImageView imageView;
        TextView viewCount;
        TextView likeCount;
        TextView commentCount;
    }
}
