/*
 * Shows the full detail page for one tip (经验) or one review (点评), chosen by the feed id and feed
 * type passed in the launching Intent. onCreate binds the views and posts a getTipDetail or
 * getReviewDetail request. The server's reply arrives in onResponse, which keeps the first result
 * in mFeedData and calls renderPage. renderPage fills the header, loads the body HTML into a
 * WebView whose site links open other screens, and then appends product, like and reply sections.
 * The share, like, favorite, reply and avatar handlers all read mFeedData and mFeedId, so they
 * expect the detail to have loaded first.
 */
package jy.DangMaLa.details;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.details.FeedDetailDoc.FeedDetailData;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.share.ShareDialog;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Volley listener for the detail request, and as the click listener for the
 * avatar and the collapsed header bar.
 */
public class FeedDetailsActivity extends BaseActivity implements
		Response.Listener<FeedDetailDoc>, ErrorListener, View.OnClickListener {

	/**
	 * Extras keys read in onCreate; the WebView link handler also uses them to open another detail
	 * page inside this same activity.
	 */
	public static final String KEY_FEED_ID = "feed_id";
	public static final String KEY_FEED_TITLE = "feed_title";
	public static final String KEY_FEED_TYPE = "feed_type";

	/**
	 * Feed type values; the same string is also sent as the "type" parameter for likes and
	 * favorites and passed on to CommentActivity.
	 */
	public static final String TYPE_COMMENT_ON = "tip";
	public static final String TYPE_REVIEW = "review";

	private TextView mName, mTime, mReplyReviewCount,mName2, mInfo;
	private CircleImageView mAvatarView, mAvatarView2;

	public static final int REQUEST_REPLY = 9;

	private String mFeedType;
	private int mFeedId;

	/**
	 * Null until onResponse stores the first result; renderPage, the link handler, sharing and the
	 * avatar clicks all read it.
	 */
	public  FeedDetail mFeedData;
	private WebView mWebView;
	private int mPage = 1;
	private RelativeLayout mReTop, mReTop2;
	private LinearLayout mContainer;

	private TextView mTitle;
	/**
	 * Reused as the share title and inside the analytics dimension for tips.
	 */
	private String title;

	/**
	 * Kept between clicks so postShare can show the same dialog again.
	 */
	private ShareDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		// Without extras the method returns before any view is bound or any request is sent.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			mFeedId = bundle.getInt(KEY_FEED_ID);
			title = bundle.getString(KEY_FEED_TITLE);
			// Title falls back to the review caption when the caller did not supply one.
			if(title==null){
				title = "点评详情";
			}
			mFeedType = bundle.getString(KEY_FEED_TYPE);

			// 区分经验和点评
			if (mFeedType.equals(TYPE_COMMENT_ON)) {
				setTitle("经验详情");
			} else {
				setTitle("点评详情");
			}

		} else {
			return;
		}
		mContainer = (LinearLayout) findViewById(R.id.container_view);

		mWebView = (WebView) findViewById(R.id.feed_web_view);
		mWebView.getSettings().setJavaScriptEnabled(false);
		ScrollView sv = (ScrollView) findViewById(R.id.sv);
		// The listener reads mReTop and mReTop2 when a touch arrives, so assigning them after this
		// point still works. For tips it shows the full header at scroll position 0 and swaps in
		// the compact bar once the view is scrolled.
		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (v.getScrollY() == 0) { // 滚到最顶部
						if (mFeedType.equals(TYPE_COMMENT_ON)) {
							mReTop.setVisibility(View.VISIBLE);
							mReTop2.setVisibility(View.GONE);
						}
					} else {
						if (mFeedType.equals(TYPE_COMMENT_ON)) {

							mReTop.setVisibility(View.GONE);
							mReTop2.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the ScrollView still scrolls
				// normally.
				return false;
			}
		};
		sv.setOnTouchListener(touchListener);
		mReTop2 = (RelativeLayout) findViewById(R.id.rl_top2);
		mReTop2.setOnClickListener(this);

		mName2 = (TextView) findViewById(R.id.name_text2);
		mAvatarView2 = (CircleImageView) findViewById(R.id.avatar_view2);
		mInfo = (TextView) findViewById(R.id.tv_info);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mName = (TextView) findViewById(R.id.name_text);
		mTime = (TextView) findViewById(R.id.time_text);
		mReplyReviewCount = (TextView) findViewById(R.id.reply_review_count_text);
		mAvatarView = (CircleImageView) findViewById(R.id.avatar_view);
		mAvatarView.setOnClickListener(this);
		mReTop = (RelativeLayout) findViewById(R.id.rl_top);

		// The loading view stays up until onResponse hides it; onErrorResponse calls setError
		// instead.
		showLoadingView();
		requestDetail();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends a screen view on every resume. Custom dimension 2 carries "Tip_<id>_<title>" for
		// tips and "Review_<id>" for reviews; any other type sends nothing.
		if(mFeedType.equals(TYPE_COMMENT_ON)){
			mTracker.setScreenName("图文经验");
			mTracker.send(new HitBuilders.ScreenViewBuilder()
					.setCustomDimension(2, "Tip_" + mFeedId+"_"+title)
					.build());
		}else if(mFeedType.equals(TYPE_REVIEW)){
			mTracker.setScreenName("商品点评");
			mTracker.send(new HitBuilders.ScreenViewBuilder()
					.setCustomDimension(2, "Review_" + mFeedId)
					.build());
		}
	}

	/**
	 * Posts a Command to the API and parses the reply as FeedDetailDoc. This activity gets both
	 * the success and the error callback.
	 */
	private void requestDetail() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(mFeedId));

		Command cmd = new Command(
				mFeedType.equalsIgnoreCase(TYPE_COMMENT_ON) ? "getTipDetail"
						: "getReviewDetail", params);
		NetworkRequest.getInstance().post("https://babyapp.example/NewApi",
				Utils.getParams(cmd), FeedDetailDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		setError();
	}

	@Override
	public void onResponse(FeedDetailDoc response) {

		hideLoadingView();

		// A missing or empty result hides the spinner but renders nothing, so the page stays
		// blank.
		if (response == null || response.result == null
				|| response.result.size() <= 0) {
			return;
		}

		// Only the first element of the result list is used.
		FeedDetailData jsonData = response.result.get(0);

		if (jsonData != null) {

			mFeedData = jsonData.data;
			renderPage();
		}
	}

	/**
	 * 内容
	 */
	private void renderPage() {

		setRightViewIcon(R.drawable.share);
		// Reviews hide the large header and the title, so for that type only the compact bar and
		// the web content are left.
		if (mFeedType.equalsIgnoreCase(TYPE_REVIEW)) {
			mReTop.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);
		}
		// getDayLeft's sign selects the label. The 999999 sentinel shows the bare name, a negative
		// value is treated as an age, and zero or a positive value goes to the time_left string.
		int age = Utils.getDayLeft(mFeedData.borndate);
		if (age == 999999) { // null
			mName.setText(mFeedData.userName);
			mName2.setText(mFeedData.userName);
		} else if (age<0) {
			age = 0-age;
			// Integer division: for age -400 the value becomes 400, year = 1 and month =
			// (400-365)/30 = 1, giving "宝宝1岁1个月".
			int year = (int) Math.floor(age/365);
			int month = (int) Math.floor((age - year*365)/30);
			String ageTemp = "宝宝";
			if (year > 0) {
				ageTemp += (year+"岁");
			}
			if (month > 0) {
				ageTemp += (month+"个月");
			}
			// The reference still equals the literal only when nothing was appended, that is under
			// 30 days. Age -20 gives "宝宝20天".
			if (ageTemp == "宝宝") {
				ageTemp += (age+"天");
			}
			mName.setText(mFeedData.userName + "(" + ageTemp + ")");
			mName2.setText(mFeedData.userName + "(" + ageTemp + ")");
		} else {
			mName.setText(mFeedData.userName + "("
					+ getString(R.string.time_left, age) + ")");
			mName2.setText(mFeedData.userName + "("
					+ getString(R.string.time_left, age) + ")");
		}

		// The compact bar starts hidden; later only the touch listener shows it, and only for
		// tips.
		mReTop2.setVisibility(View.GONE);
		Utils.setAvatarView(this, mAvatarView2, mFeedData.avatar, mFeedData.userId);
		// Renders as "<buy>已买/<review>点评/<tip>经验".
		String buyCount = mFeedData.buycount + "已买";
		String reviewCount = mFeedData.reviewcount + "点评";
		String tipCount = mFeedData.tipcount + "经验";
		mInfo.setText(buyCount + "/" + reviewCount + "/" + tipCount);
		mTitle.setText(mFeedData.title);
		mTime.setText(mFeedData.time);
		// The format string takes the review count, then the comment count.
		mReplyReviewCount
				.setText(String.format(
						getString(R.string.home_reply_review_count),
						String.valueOf(mFeedData.reviews),
						String.valueOf(mFeedData.comments)));

		Utils.setAvatarView(this, mAvatarView, mFeedData.avatar, mFeedData.userId);

		// The asset HTML must contain the {CONTENT} placeholder. Tips fill it with content and
		// reviews with say.
		String template = Utils.readFromAssets(this, "model.html");
		if (mFeedType.equalsIgnoreCase(TYPE_COMMENT_ON)) {
			template = template.replace("{CONTENT}", mFeedData.content);
		} else {
			template = template.replace("{CONTENT}", mFeedData.say);
		}

		// A null base URL and JavaScript turned off in onCreate mean the body is shown as static
		// HTML only.
		mWebView.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null);
		mWebView.setWebViewClient(new WebViewClient() {
			// Returns true for every URL, so the WebView never navigates on its own. Matched site
			// links open native screens, and links outside the site are simply dropped.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("http://babyapp.example/tip")) {
					String feedId;
					String tempTitle;
					if (url.contains("?")) {
						feedId = url.substring(url.indexOf("tip") + 4,
								url.indexOf("?"));
						tempTitle = url.substring(url.indexOf("title=") + 6,
								url.length());
					} else {
						feedId = url.substring(url.indexOf("tip") + 4,
								url.length());
						tempTitle = "经验详情";
					}
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_FEED_ID, Integer.parseInt(feedId));
					bundle.putString(KEY_FEED_TITLE, URLDecoder.decode(tempTitle));
					bundle.putString(KEY_FEED_TYPE, TYPE_COMMENT_ON);
					Intent intent = new Intent(FeedDetailsActivity.this,
							FeedDetailsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (url.contains("http://babyapp.example/say")) {
					String feedId;
					feedId = url.substring(url.indexOf("say") + 4, url.length());
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_FEED_ID, Integer.parseInt(feedId));
					bundle.putString(KEY_FEED_TYPE, TYPE_REVIEW);
					Intent intent = new Intent(FeedDetailsActivity.this,
							FeedDetailsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);

				} else if(url.contains("http://babyapp.example/newTip")){
					if(Config.isLogin(FeedDetailsActivity.this)){
						Intent intent = new Intent(FeedDetailsActivity.this, MyPostEditActivity.class);
						startActivity(intent);
					}else{
						login();
					}
				}else if(url.contains("http://babyapp.example/newEventTip")){
					if(Config.isLogin(FeedDetailsActivity.this)){
						Bundle bundle = new Bundle();
						bundle.putInt("infotype", mFeedData.infotype);
						bundle.putInt("srcid", mFeedData.id);
						Intent intent = new Intent(FeedDetailsActivity.this, MyPostEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						login();
					}
				}else if(url.contains("http://babyapp.example/price")){
					String feedId, tempTitle;
					if (url.contains("?")) {
						feedId = url.substring(url.indexOf("price") + 6,
								url.indexOf("?"));
						tempTitle = url.substring(url.indexOf("title=") + 6,
								url.length());
					} else {
						feedId = url.substring(url.indexOf("price") + 6, url.length());
						tempTitle = "";
					}
					Bundle bundle = new Bundle();
					bundle.putInt("product_proid", Integer.parseInt(feedId));
					bundle.putString("product_name", URLDecoder.decode(tempTitle));
					bundle.putString("product_brandname", "");
					Intent intent = new Intent(FeedDetailsActivity.this, ComPriceProductActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else if (url.contains("http://babyapp.example")){
					Intent intent = new Intent(FeedDetailsActivity.this, MyWebActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
				return true;
			}

		});

		// Runs once per successful response; each call appends new views to mContainer.
		renderproList();
	}

	private void renderproList() {

		LayoutParams lp;
		// Each section is added only when its list is non-empty, in the order products, likes,
		// replies.
		if (mFeedData.prolist!= null && mFeedData.prolist.size() > 0) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			ProlistCommentView commentView = new ProlistCommentView(this);
			commentView.setProlist(mFeedData.prolist);

			mContainer.addView(commentView, lp);
		}
		if (mFeedData.agreelist!= null && mFeedData.agreelist.size() > 0) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			ProlistCommentView commentView = new ProlistCommentView(this);
			commentView.setAgreelist(mFeedData.agreelist, mFeedData.likes);

			mContainer.addView(commentView, lp);
		}
		// Replies are loaded by the view itself from the feed id, type and count, starting at
		// mPage.
		if (mFeedData.comments> 0) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			ProlistCommentView commentView = new ProlistCommentView(this);
			commentView.setReplylist(mFeedId, mFeedType, mFeedData.comments, mPage);
			mContainer.addView(commentView, lp);
		}
		// A blank 70dp view tagged true always closes the list, even when no section was added.
		View view = new View(this);
		view.setTag(true);
		mContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(this, 70)));
	}

	@Override
	public void onRightViewClicked(View v) {

		postShare();
		//分享
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("当妈啦")
		.setAction("点击分享菜单")
		.build());
	}

	private void postShare() {

		// A new dialog is built when none exists yet or when the current one is already showing.
		// Tips and reviews differ only in the caption suffix and the share URL prefix.
		if (dialog!=null && !dialog.isShowing()) {
			dialog.show();
		} else {
			boolean tip = mFeedType.equals(TYPE_COMMENT_ON);
			dialog = new ShareDialog(this, mFeedData.userName + (tip ? "的经验分享" : "的点评分享"), title,
					tip ? "http://babyapp.example/tip/" : "http://babyapp.example/say/", mFeedId, mFeedData.pic);
			dialog.show();
		}
	}
	/**
	 * Logs the tap, then requires login before posting addAgree with the feed id, type and user
	 * token.
	 */
	public void onAgreeClicked(View view){
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("当妈啦")
		.setAction("点赞按钮")
		.build());
		if (!Config.isLogin(this)) {
			login();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("postid", String.valueOf(mFeedId));
			params.put("type", mFeedType);
			params.put("usertoken", Config.getUserToken(this));
			Command cmd = new Command("addAgree", params);
			NetworkRequest.getInstance().post("https://babyapp.example/NewApi",
					Utils.getParams(cmd), new Listener<String>() {

						@Override
						public void onResponse(String response) {

							// Only code 0 counts as success; any other code shows the server's
							// msg. An empty body, an empty result array, a parse failure or a
							// network error all show agree_fail.
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jObj = new JSONObject(response);
									JSONArray jArray = jObj
											.getJSONArray("result");
									if (jArray != null && jArray.length() > 0) {
										JSONObject data = jArray
												.getJSONObject(0);
										int code = data
												.optInt("code", -1);
										if (code == 0) {
											Utils.showToast(
													FeedDetailsActivity.this,
													R.string.agree_success);
										} else {
											Utils.showToast(
													FeedDetailsActivity.this,
													data.optString("msg", ""));
										}
									} else {
										Utils.showToast(
												FeedDetailsActivity.this,
												R.string.agree_fail);
									}
								} catch (JSONException e) {
									Utils.showToast(FeedDetailsActivity.this,
											R.string.agree_fail);
								}
							} else {
								Utils.showToast(FeedDetailsActivity.this,
										R.string.agree_fail);
							}
						}

					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Utils.showToast(FeedDetailsActivity.this,
									R.string.agree_fail);
						}
					});
		}
	}

	/**
	 * Unlike agree and reply, a logged-out user only gets a toast here and is not taken to the
	 * login screen.
	 */
	public void onFavoriteClicked(View view) {
		if (!Config.isLogin(this)) {
			Utils.showToast(this, R.string.login_first);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("postid", String.valueOf(mFeedId));
			params.put("type", mFeedType);
			params.put("usertoken", Config.getUserToken(this));
			Command cmd = new Command("addFavorite", params);
			NetworkRequest.getInstance().post("https://babyapp.example/NewApi",
					Utils.getParams(cmd), new Listener<String>() {

						@Override
						public void onResponse(String response) {

							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jObj = new JSONObject(response);
									JSONArray jArray = jObj
											.getJSONArray("result");
									if (jArray != null && jArray.length() > 0) {
										JSONObject data = jArray
												.getJSONObject(0);
										int code = data
												.optInt("code", -1);
										// The handling matches the agree reply, but with the
										// favorite_success and favorite_fail strings.
										if (code == 0) {
											Utils.showToast(
													FeedDetailsActivity.this,
													R.string.favorite_success);
										} else {
											Utils.showToast(
													FeedDetailsActivity.this,
													data.optString("msg", ""));
										}
									} else {
										Utils.showToast(
												FeedDetailsActivity.this,
												R.string.favorite_fail);
									}
								} catch (JSONException e) {
									Utils.showToast(FeedDetailsActivity.this,
											R.string.favorite_fail);
								}
							} else {
								Utils.showToast(FeedDetailsActivity.this,
										R.string.favorite_fail);
							}
						}

					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Utils.showToast(FeedDetailsActivity.this,
									R.string.favorite_fail);
						}
					});
		}
	}
//评论
	public void onCommentClicked(View view) {
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("当妈啦")
		.setAction("回复按钮")
		.build());
		if (!Config.isLogin(this)) {
			login();
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_FEED_ID, mFeedId);
			bundle.putString(KEY_FEED_TYPE, mFeedType);
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Shows the login prompt and opens LoginActivity; the caller does not wait for a result.
	 */
	private void login() {

		Utils.showToast(this, R.string.login_first);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar_view://个人中心
			Intent intent = new Intent(this, ScanOtherStockActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("user_id", mFeedData.userId);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_top2://向上滑动后，显示的信息。点击后，进入个人中心
			Intent intent2 = new Intent(this, ScanOtherStockActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putInt("user_id", mFeedData.userId);
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
		default:
			break;
		}

	}
}
