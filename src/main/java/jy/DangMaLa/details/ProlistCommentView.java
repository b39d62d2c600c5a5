/*
 * Builds one of three white sections of a feed detail screen inside this vertical LinearLayout: a
 * product list, a horizontal row of liker avatars, or a comment list fetched from the server. Each
 * public setter adds a header, creates a new mContainer and appends one inflated row per item. The
 * comment path is asynchronous: setReplylist stores the post id and type, requestComment posts a
 * getComments call, and onResponse either builds the rows through setupView or hides the whole
 * view. Rows carry their data object as a view tag, and the shared onClick picks the screen to
 * open by the tag's type. Like and reply actions check login first and open the login screen when
 * needed.
 */
package jy.DangMaLa.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.product.ProductDetailsActivity;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * 心得清单组合控件
 */
public class ProlistCommentView extends LinearLayout implements OnClickListener, Response.Listener<CommentDoc>, Response.ErrorListener {
    /**
     * Inner layout that rows are appended to. Every setter and setupView replaces it with a fresh
     * one, so any append always goes into the most recently created container.
     */
    private LinearLayout mContainer;
    /**
     * Reassigned for every comment row in appendComment and used right away, so between calls it
     * only points at the last row's reply area.
     */
    private LinearLayout repliesText;
    private ImageLoader mImageLoader;
    /**
     * Set by setReplylist and read later by the reply click handlers, which send it as feed_type.
     */
    private String mPostType;
    private int mPostId;

    /**
     * Only fetches the shared image loader; no content exists until one of the setters is called.
     */
    public ProlistCommentView(Context context) {
        super(context);

        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    /**
     * Same setup as the code constructor, used when the view is inflated from XML.
     */
    public ProlistCommentView(Context context, AttributeSet attrs) { // XML生成对象时调用
        super(context, attrs);

        mImageLoader = NetworkRequest.getInstance().getImageLoader();
    }

    /**
     * 设置清单数据
     * @param proList
     */
    public void setProlist(ArrayList<FeedDetailProlistData> proList) {
        // Orientation and background are applied here rather than in the constructors, so each
        // setter lays the view out itself.
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));

        Context context = getContext();
        // Converts 10 dp to pixels for the current density, for example 20 px at a density of 2.
        int contentPadding = Utils.dp2px(context, 10);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 头view
        TextView headerView = Utils.generateTextView(context, R.string.prolist_label, getResources().getColor(R.color.weak_description_color), 12);
        headerView.setPadding(contentPadding, contentPadding, 0, 0);
        addView(headerView, lps);

        // 内容view
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(VERTICAL);
        addView(mContainer, lps);

        // 增加多条数据
        for (FeedDetailProlistData pro : proList) {
            appendPro(context, pro);
        }
    }

    /**
     * 增加清单条目
     * @param pro
     */
    private void appendPro(Context context, FeedDetailProlistData pro) {
        int contentPadding = Utils.dp2px(context, 10);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Inflated with no parent, so the size comes from the layout params passed when the row is
        // added below.
        View contentView = LayoutInflater.from(context).inflate(R.layout.feeddetail_product_item_layout, null);
        contentView.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
        // The tag is what onClick reads back to open the product details screen.
        contentView.setTag(pro);
        contentView.setOnClickListener(this);
        CircleImageView iconView = (CircleImageView) contentView.findViewById(R.id.product_icon);
        TextView proNameView = (TextView) contentView.findViewById(R.id.product_name);
        TextView infoView = (TextView) contentView.findViewById(R.id.sales_count);

        // icon
        if (!TextUtils.isEmpty(pro.iconpic)) {
            mImageLoader.get(pro.iconpic, ImageLoader.getImageListener(iconView, android.R.color.transparent,
                    android.R.color.transparent));
        }

        // 品牌 产品名
        String proName = String.format("%s %s", pro.brandname, pro.proname);

        // 多少人鸟 口碑分
        String score = pro.score + "%";
        String buyCount = context.getString(R.string.buy_count, pro.infocount, score);

        proNameView.setText(proName);
        infoView.setText(buyCount);

        mContainer.addView(contentView, lps);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();

        // 产品
        if (v.getTag() != null && v.getTag() instanceof FeedDetailProlistData) {
            FeedDetailProlistData pro = (FeedDetailProlistData) v.getTag();
            Bundle bundle = new Bundle();
            // The product id, name and brand travel as extras to ProductDetailsActivity.
            bundle.putInt("product_id", pro.id);
            bundle.putString("product_name", pro.proname);
            bundle.putString("product_brandname", pro.brandname);
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }

        // 点赞
        if (v.getTag() != null && v.getTag() instanceof FeedDetailAgreelistData) {
            FeedDetailAgreelistData agree = (FeedDetailAgreelistData) v.getTag();
            Intent intent = new Intent(getContext(), ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", agree.id);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
        //评论头像
        if (v.getTag() != null && v.getTag() instanceof Comment) {
            Comment comment = (Comment) v.getTag();
            Intent intent = new Intent(getContext(), ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", comment.userId);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }

    }

    /**
     * 初始化赞列表
     * @param likeList
     * @param countsLike
     */
    public void setAgreelist(ArrayList<FeedDetailAgreelistData> likeList, int countsLike) {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));

        Context context = getContext();

        // 灰色部分
        View divider = new View(context);
        // A 10 dp light grey strip separates this section from the one above it.
        divider.setBackgroundColor(0xfff5f5f5);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 10)));

        int contentPadding = Utils.dp2px(context, 10);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 赞头
        TextView headerView = Utils.generateTextView(context, R.string.like_count, getResources().getColor(R.color.weak_description_color), 12);
        // The header is created from the resource and then its text is replaced with the formatted
        // count, for example countsLike 3 filling the like_count format.
        headerView.setText(String.format(getResources().getString(R.string.like_count), countsLike));
        headerView.setPadding(contentPadding, contentPadding, 0, 0);
        addView(headerView, lps);

        // 赞内容
        mContainer = new LinearLayout(context);
        // Horizontal so all avatars sit in a single row, each sized to its own content.
        mContainer.setOrientation(HORIZONTAL);
        addView(mContainer, lps);

        // 多条数据
        for (FeedDetailAgreelistData like : likeList) {
            appendAgree(context, like);
        }
    }

    /**
     * 增加一条点赞
     * @param like
     */
    private void appendAgree(Context context, FeedDetailAgreelistData like) {
        LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        View contentView = LayoutInflater.from(context).inflate(R.layout.agree_layout, null);
        CircleImageView iconView = (CircleImageView) contentView.findViewById(R.id.product_icon);
        // The avatar is filled from the liker's avatar value and id by Utils.setAvatarView.
        Utils.setAvatarView(context, iconView, like.avatar, like.id);
        // The tag and listener go on the icon, not the whole inflated row, so only a tap on the
        // avatar opens the user page.
        iconView.setTag(like);
        iconView.setOnClickListener(this);

        mContainer.addView(contentView, lps);
    }

    /**
     * 初始化评论列表
     */
    public void setReplylist(int feedId, String feedType, int replyCount, int page) {
        // Stored before the request because the reply and comment click handlers send these values
        // later.
        mPostId = feedId;
        mPostType = feedType;
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));

        Context context = getContext();

        // 灰色部分
        View greyView = new View(context);
        greyView.setBackgroundColor(0xfff5f5f5);
        addView(greyView, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 10)));

        int contentPadding = Utils.dp2px(context, 10);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 评论头
        TextView headerView = Utils.generateTextView(context, R.string.comment_count, getResources().getColor(R.color.weak_description_color), 12);
        headerView.setText(String.format(getResources().getString(R.string.comment_count), replyCount));
        headerView.setPadding(contentPadding, contentPadding, 0, 0);
        addView(headerView, lps);

        // 评论内容
        requestComment(feedId, feedType, page);
    }

    /**
     * 请求评论数据
     */
    public void requestComment(int feedId, String feedType, int page) {
        // Sends id, type and page under the getComments command; the reply is parsed as CommentDoc
        // and delivered to this view's onResponse or onErrorResponse. Calling it again appends
        // another container of rows below the existing ones.
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(feedId));
        params.put("type", feedType);
        params.put("page", String.valueOf(page));
        Command cmd = new Command("getComments", params);
        NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), CommentDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On any network or parse error the whole section, header included, disappears.
        setVisibility(View.GONE);
    }

    @Override
    public void onResponse(CommentDoc response) {
        // A null response, a null result or an empty result hides the section; only the first
        // element of result is used.
        if (response == null || response.result == null || response.result.size() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        CommentDoc.CommentData result = response.result.get(0);
        if (result == null) {
            setVisibility(View.GONE);
            return;
        }
        List<Comment> replyList = result.list;
        // An empty or null comment list also hides the section, so a header with a count is never
        // shown without rows.
        if (replyList != null && replyList.size() > 0) {
            setupView(replyList);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the response, so the new container is appended after the header added by
     * setReplylist.
     */
    private void setupView(List<Comment> replyList) {
        Context context = getContext();

        // 评论内容
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(VERTICAL);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mContainer, lps);

        // 多条数据
        for (Comment comment : replyList) {
            appendComment(context, comment);
        }
    }

    /**
     * 增加一条评论
     * @param item
     */
    private void appendComment(Context context, final Comment item) {
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        View contentView = LayoutInflater.from(context).inflate(R.layout.feeddetail_comment_item_layout, null);
        final CircleImageView iconView = (CircleImageView) contentView.findViewById(R.id.avatar_view);
        TextView userNameView = (TextView) contentView.findViewById(R.id.name_text);
        TextView timeView = (TextView) contentView.findViewById(R.id.time_text);

        //icon
        Utils.setAvatarView(context, iconView, 99, item.userId);
        // Tagged with the Comment so the shared onClick opens the commenter's page.
        iconView.setTag(item);
        iconView.setOnClickListener(this);
        TextView contentTextView = (TextView) contentView.findViewById(R.id.content_text);
        ImageView replyImg = (ImageView) contentView.findViewById(R.id.iv_reply);
        // Tapping the reply icon opens CommentActivity with the feed id, feed type and this
        // comment's id, or sends a user who is not logged in to the login screen.
        replyImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Config.isLogin(getContext())) {
                    login();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("feed_id", mPostId);
                    bundle.putString("feed_type", mPostType);
                    bundle.putInt("commentid", item.id);
                    Intent intent = new Intent(getContext(), CommentActivity.class);
                    intent.putExtras(bundle);
                    getContext().startActivity(intent);
                }
            }
        });
        final TextView likeTextView = (TextView) contentView.findViewById(R.id.like_count_text);
        // Shows the server's like count as text, for example 4 becomes "4".
        likeTextView.setText(item.agrees + "");
        final ImageView likeView = (ImageView) contentView.findViewById(R.id.iv_like);
        Boolean isLiked = false;
        // agreeids is a comma-separated list of user ids; for "3,7,12" and a current user id of 7
        // the match on "7" marks the comment as liked.
        for (String uid : item.agreeids.split("\\,")) {
            if (uid.equals(Config.getUserId(getContext()) + "")) {
                isLiked = true;
            }
        }
        // An already liked comment gets the liked icon and no listener, so it cannot be liked
        // again from here.
        if (isLiked) {
            likeView.setBackgroundResource(R.drawable.comment_isagreed);
        } else {
            likeView.setBackgroundResource(R.drawable.comment_agree);
            // When logged in, the icon and the count (agrees plus one) change at once and the
            // listener is removed so repeated taps send nothing more; onAgreeClicked then sends
            // the request or opens login. On failure it only shows a toast and leaves the local
            // change in place.
            likeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Config.isLogin(getContext())) {
                        likeView.setBackgroundResource(R.drawable.comment_isagreed);
                        likeTextView.setText((item.agrees + 1) + "");
                        likeView.setOnClickListener(null);
                    }
                    onAgreeClicked(item);
                }
            });
        }
        // This row's reply area, passed into appendReply when the comment has replies.
        repliesText = (LinearLayout) contentView.findViewById(R.id.ll_comment);
        //userName
        String userName = item.username;
        if (!TextUtils.isEmpty(userName)) {
            userNameView.setText(userName);
        }

        //time
        String time = item.time;
        if (!TextUtils.isEmpty(time)) {
            timeView.setText(context.getResources().getString(R.string.time_at, time));
        }

        //内容
        String contentShow = item.content;
        // Falls back to say when content is empty; if both are empty the content view keeps its
        // layout text.
        if (TextUtils.isEmpty(contentShow)) {
            contentShow = item.say;
        }
        if (!TextUtils.isEmpty(contentShow)) {
            contentTextView.setText(contentShow);
        }

        List<Reply> reply = item.replies;
        // Reply lines are built only for a non-empty list; appendReply makes the reply area
        // visible, so rows without replies keep the layout's default visibility.
        if (reply != null && reply.size() > 0) {
            appendReply(context, item, lps, repliesText, reply);

        }

        // The row is added to the container only after all of its views are filled.
        mContainer.addView(contentView, lps);
    }

    /**
     * 增加回复列表
     *
     * @param item
     * @param lps
     * @param repliesText
     * @param reply
     */
    private void appendReply(Context context, final Comment item, LayoutParams lps, LinearLayout repliesText,
            final List<Reply> reply) {
        // Shown only once there is at least one reply to put in it.
        repliesText.setVisibility(View.VISIBLE);
        for (int m = 0; m < reply.size(); m++) {
            // Copied into a final local so the click handler below can read this loop position.
            final int index = m;
            LinearLayout llreply = new LinearLayout(context);
            // Tapping a reply line outside the name links opens CommentActivity with the comment
            // id and this reply's id as well, or the login screen when logged out.
            llreply.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Config.isLogin(getContext())) {
                        login();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("feed_id", mPostId);
                        bundle.putString("feed_type", mPostType);
                        bundle.putInt("commentid", item.id);
                        bundle.putInt("replyid", reply.get(index).id);
                        Intent intent = new Intent(getContext(), CommentActivity.class);
                        intent.putExtras(bundle);
                        getContext().startActivity(intent);
                    }
                }
            });
            TextViewFixTouchConsume tv = new TextViewFixTouchConsume(getContext());
            llreply.addView(tv);
            tv.setTextColor(getResources().getColor(R.color.second_content_color));
            // With no target user the line is "name:text", for example "Li:hi" with a link span
            // over characters 0 to 2.
            if (reply.get(m).touserName == null || reply.get(m).touserId == 0) {
                String content = reply.get(m).userName + ":" + reply.get(m).txt;
                SpannableStringBuilder style = new SpannableStringBuilder(content);
                TextViewURLSpan myURLSpan = new TextViewURLSpan(reply.get(m).userId, getContext());
                style.setSpan(myURLSpan, 0, reply.get(m).userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(style);
            } else {
                // With a target user the line is "name回复target:text". The second span starts at
                // userName.length() + 2 because 回复 is two characters; "Li回复Wang:ok" gets spans 0
                // to 2 and 4 to 8.
                String content = reply.get(m).userName + "回复" + reply.get(m).touserName + ":" + reply.get(m).txt;
                SpannableStringBuilder style = new SpannableStringBuilder(content);
                TextViewURLSpan myURLSpan = new TextViewURLSpan(reply.get(m).userId, getContext());
                style.setSpan(myURLSpan, 0, reply.get(m).userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                myURLSpan = new TextViewURLSpan(reply.get(m).touserId, getContext());
                style.setSpan(myURLSpan, reply.get(m).userName.length() + 2, reply.get(m).userName.length() + 2
                        + reply.get(m).touserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(style);
            }

            // This movement method makes the name spans in the text respond to taps.
            tv.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            repliesText.addView(llreply, lps);
        }
    }

    /**
     * Clickable text span holding a user id; a tap opens ScanOtherStockActivity for that user.
     */
    private class TextViewURLSpan extends ClickableSpan {
        int userId = 0;
        Context context;

        public TextViewURLSpan(int userId, Context context) {
            super();
            this.userId = userId;
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.accent_color));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(context, ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", userId);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }

    }

    /**
     * Shows the login_first toast and then opens LoginActivity.
     */
    private void login() {
        Utils.showToast(getContext(), R.string.login_first);
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Public entry for liking a comment. A user who is not logged in is sent to login; otherwise
     * addAgree is posted with the comment id, type "comment" and the user's token.
     */
    public void onAgreeClicked(Comment item) {
        if (!Config.isLogin(getContext())) {
            login();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("postid", String.valueOf(item.id));
            params.put("type", "comment");
            params.put("usertoken", Config.getUserToken(getContext()));
            Command cmd = new Command("addAgree", params);
            // The success body is ignored, since the icon and count were already updated by the
            // click handler; only an error has a visible effect, the agree_fail toast.
            NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showToast(getContext(), R.string.agree_fail);
                }
            });
        }
    }
}
