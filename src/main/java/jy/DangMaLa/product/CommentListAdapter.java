/*
 * Backs a ListView of review rows and keeps its own list of Comment objects, which callers fill
 * with addData and empty with clear; each call notifies the list of the change. getView reuses row
 * views through a ViewHolder, binds avatar, name, time, text, rating and counts, and rebuilds up
 * to three square network images per row. The type string passed to the constructor decides
 * whether the product-review extras are kept or hidden. Avatar taps open the poster's stock list,
 * using the comment stored on the avatar's tag.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.account.bought.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CommentListAdapter extends BaseAdapter {

    private ArrayList<Comment> mCommentList = new ArrayList<Comment>();
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Compared with CommentListActivity.PRODUCT_COMMENT in getView; any other value hides the
     * rating and counter views.
     */
    private String mType;
    private ImageLoader mImageLoader;
    /**
     * Ten dp converted to pixels; used as the gap between thumbnails.
     */
    private int mPadding;
    private int mImageWidth;

    private static final int MAX_IMAGE_COUNT = 3;

    public CommentListAdapter(Context context, String type) {
        mContext = context;
        mType = type;
        mInflater = LayoutInflater.from(mContext);

        float density = context.getResources().getDisplayMetrics().density;

        mImageLoader = NetworkRequest.getInstance().getImageLoader();

        int width = context.getResources().getDisplayMetrics().widthPixels;
        mPadding = (int) (density * 10);
        // Splits the screen width into three squares after reserving five paddings, two of which
        // are the gaps between images; e.g. width 720 at density 2 gives padding 20 and (720 -
        // 100) / 3 = 206 px.
        mImageWidth = (int) (((width - mPadding * (MAX_IMAGE_COUNT + 2)) * 1.0f) / MAX_IMAGE_COUNT);
    }

    public void clear() {
        mCommentList.clear();
        notifyDataSetChanged();
    }

    public void addData(List<Comment> dataList) {
        mCommentList.addAll(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCommentList.size();
    }

    @Override
    public Comment getItem(int position) {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not stay with the same comment across clear or
        // addData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_item_layout, viewGroup, false);
            holder = new ViewHolder();
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            holder.pictureLayout = (LinearLayout) convertView.findViewById(R.id.picture_layout);
            holder.commentsCount = (TextView) convertView.findViewById(R.id.comment_count);
            holder.viewsCount = (TextView) convertView.findViewById(R.id.view_count);

            convertView.setTag(holder);

        } else {
            // A recycled row keeps the texts, visibility and children left by its previous
            // binding, so every field below is set again.
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = getItem(position);

        Utils.setAvatarView(mContext, holder.imageView, 99, comment.userId);
        // The listener reads the comment from the tag at click time, so it follows whichever
        // comment the recycled row currently shows.
        holder.imageView.setTag(comment);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Comment data = (Comment) view.getTag();

                Intent intent = new Intent(mContext, ScanOtherStockActivity.class);
                Bundle args = new Bundle();
                args.putInt("user_id", data.userId);
                intent.putExtras(args);
                mContext.startActivity(intent);
            }
        });

        String name = comment.username;
        if (!TextUtils.isEmpty(name)) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText("");
        }

        String time = comment.time;
        if (!TextUtils.isEmpty(time)) {
            holder.timeText.setText(mContext.getResources().getString(R.string.time_at, time));
        } else {
            holder.timeText.setText("");
        }

        String content = comment.content;
        // Falls back to the say field when content is empty.
        if (TextUtils.isEmpty(content))
            content = comment.say;

        if (!TextUtils.isEmpty(content)) {
            holder.contentText.setText(content);
        } else {
            holder.contentText.setText("");
        }

        holder.ratingView.setRating(comment.isgood);

        if (CommentListActivity.PRODUCT_COMMENT.equals(mType)) {
            // Product reviews are cut to two lines of text.
            holder.contentText.setLines(2);

        } else {
            holder.ratingView.setVisibility(View.GONE);
            holder.commentsCount.setVisibility(View.GONE);
            holder.viewsCount.setVisibility(View.GONE);
            holder.pictureLayout.setVisibility(View.GONE);
        }

        List<String> pics = comment.pics;
        if (pics != null && pics.size() > 0) {
            // Drops the thumbnails from the row's previous binding before adding new ones.
            holder.pictureLayout.removeAllViews();

            int count = pics.size();
            // Only the first three picture URLs are shown; the rest are ignored.
            if (count > MAX_IMAGE_COUNT)
                count = MAX_IMAGE_COUNT;

            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mImageWidth, mImageWidth);
                // Every image except the last gets a right margin, giving count - 1 gaps.
                if (i < count - 1)
                    params.rightMargin = mPadding;

                NetworkImageView imageView = new NetworkImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageUrl(pics.get(i), mImageLoader);

                holder.pictureLayout.addView(imageView, params);
            }
            holder.pictureLayout.setVisibility(View.VISIBLE);

        } else {
            holder.pictureLayout.setVisibility(View.GONE);
        }

        // Both counts are printed as plain numbers, including 0.
        holder.commentsCount.setText(String.valueOf(comment.comments));
        holder.viewsCount.setText(String.valueOf(comment.reviews));

        return convertView;
    }

    private static class ViewHolder {
        public CircleImageView imageView;
        public TextView nameText;
        public TextView timeText;
        public RatingView ratingView;
        public TextView contentText;
        public TextView commentsCount;
        public TextView viewsCount;
        public LinearLayout pictureLayout;
    }
}
