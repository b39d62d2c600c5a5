/*
 * Shows one product's detail screen. onCreate reads the product id, name and brand from the intent
 * extras, labels the like and bought buttons from the saved user info, then posts a getProDetail
 * command; the parsed ProductDetailsDoc arrives in onResponse, which fills the image, name, brand,
 * score, recommendation lines and age tags, then appends the comment and related-product views.
 * The like and bought buttons need a login. Each server change that succeeds calls fetchUserInfo,
 * which saves the refreshed user info and posts a LoginStatusEvent. Because this activity stays
 * registered on EventBus from onCreate to onDestroy, that event comes back to onEvent, and
 * initBottom relabels the buttons and resets isLike and isMarkbought.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.AgeGridLayout;
import jy.DangMaLa.find.AgeTag;
import jy.DangMaLa.home.CircleProgressView;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends BaseActivity implements
		Response.Listener<ProductDetailsDoc>, Response.ErrorListener,
		View.OnClickListener {

	/**
	 * Extra keys that callers put in the starting intent; onCreate reads all three, and the id
	 * becomes the "id" parameter of the detail request.
	 */
	public final static String PRODUCT_ID = "product_id";
	public final static String PRODUCT_NAME = "product_name";
	public final static String PRODUCT_BRANDNAME = "product_brandname";

	private CircleProgressView mCircleProgressView;
	private AgeGridLayout mAgeTagsView;
	private int mProductId;
	private String mProductName;
	private String mProductBrandName;
	/**
	 * Stays null until the detail response arrives; addProduct returns without acting while it is
	 * null.
	 */
	private Product mProduct;
	private LinearLayout mContainer;
	private LinearLayout mLlcontainer;
	private TextView mCompareprice;
	private TextView mAddlike;
	private TextView mMarkbought;

	/**
	 * Set by initLoginBottom from the saved user info; onClick reads them to decide whether a tap
	 * adds or removes.
	 */
	private boolean isLike = false;
	private boolean isMarkbought = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);
		// The activity stays registered until onDestroy, so login and user-info events reach
		// onEvent only while it exists.
		EventBus.getDefault().register(this);

		Bundle bundle = getIntent().getExtras();
		mProductId = bundle.getInt(PRODUCT_ID);
		mProductName = bundle.getString(PRODUCT_NAME);
		mProductBrandName = bundle.getString(PRODUCT_BRANDNAME);
		setTitle(R.string.product_details);
		mContainer = (LinearLayout) findViewById(R.id.container_view);
		mLlcontainer = (LinearLayout) findViewById(R.id.ll_container);

		mAddlike = (TextView) findViewById(R.id.add_list);
		mAddlike.setOnClickListener(this);
		mMarkbought = (TextView) findViewById(R.id.mark_bought);
		mMarkbought.setOnClickListener(this);
		mCompareprice = (TextView) findViewById(R.id.compare_price);
		mCompareprice.setOnClickListener(this);
		// Runs before the request, so the buttons have labels while the details are still loading.
		initBottom();

		mCircleProgressView = (CircleProgressView) findViewById(R.id.circle_progress_view);
		// The score ring starts at zero until onResponse supplies the real score.
		mCircleProgressView.setPercent(0, "product");
		showLoadingView();
		request();

	}

	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("产品详情");
		// The dimension joins brand and name with no separator: id 42, brand "B" and name "N" give
		// "Pro_42_BN".
		mTracker.send(new HitBuilders.ScreenViewBuilder()
				.setCustomDimension(2,
						"Pro_" + mProductId + "_" + mProductBrandName
								+ mProductName).build());
	}

	/**
	 * Logged-out users always see the two "add" labels; only a login reads the stored lists.
	 */
	private void initBottom() {
		if (!Config.isLogin(this)) {
			mAddlike.setText(getResources().getString(R.string.like));
			mMarkbought.setText(getResources().getString(R.string.markbought));
		} else {
			initLoginBottom();
		}
	}

	private void initLoginBottom() {
		UserInfo userInfo = Config.getUserInfo(this);
		isLike = false;
		String liked = userInfo.liked;
		// Compares whole comma-separated entries rather than substrings: with liked "3,42,7", id
		// 42 matches the entry "42", while id 4 matches nothing.
		for (String like : liked.split("\\,")) {
			if (like.equals(mProductId + "")) {
				isLike = true;
				break;
			}
		}

		isMarkbought = false;
		String bought = userInfo.bought;
		for (String buy : bought.split("\\,")) {
			if (buy.equals(mProductId + "")) {
				isMarkbought = true;
				break;
			}
		}

		// Each button shows its "cancel" label exactly when its own flag is set; the three
		// branches cover like set, only bought set, and neither.
		if (isLike) {
			mAddlike.setText(getResources().getString(R.string.canclelike));
			mMarkbought.setText(getResources().getString(
					isMarkbought ? R.string.canclemarkbought : R.string.markbought));
		} else if (isMarkbought) {
			mAddlike.setText(getResources().getString(R.string.like));
			mMarkbought.setText(getResources().getString(
					R.string.canclemarkbought));
		} else {
			mAddlike.setText(getResources().getString(R.string.like));
			mMarkbought.setText(getResources().getString(R.string.markbought));
		}
	}

	/**
	 * Both events only relabel the buttons when they carry user info; an event without it leaves
	 * the labels unchanged.
	 */
	public void onEvent(LoginStatusEvent event) {
		UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			initBottom();
		}
	}

	public void onEvent(UserInfoChangeEvent event) {
		UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			initBottom();
		}
	}

	/**
	 * Utils.getParams turns the Command into the posted parameters; this activity is passed as
	 * both listeners, so the result lands in onResponse or onErrorResponse.
	 */
	private void request() {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("id", String.valueOf(mProductId));

		Command cmd = new Command("getProDetail", parmas);

		NetworkRequest.getInstance().post("https://shop.example/NewApi", Utils.getParams(cmd),
				ProductDetailsDoc.class, this, this);

	}

	@Override
	public void onResponse(ProductDetailsDoc response) {
		// Only the first result entry is used; a missing or empty result skips filling, but the
		// loading view is still hidden.
		if (response != null && response.result != null
				&& response.result.size() > 0) {
			ProductDetailsDoc.ProductDetailsData detailsData = response.result
					.get(0);
			if (detailsData != null) {
				mProduct = detailsData.product;

				String icon = mProduct.icon;
				if (!TextUtils.isEmpty(icon)) {
					NetworkImageView imageView = (NetworkImageView) findViewById(R.id.image_view);
					imageView.setImageUrl(icon, NetworkRequest.getInstance()
							.getImageLoader());
				}
				String name = mProduct.name;
				if (!TextUtils.isEmpty(name)) {
					((TextView) findViewById(R.id.product_name)).setText(name);
				}

				String brandEN = mProduct.brandEN;
				String brand = mProduct.brand;
				// With brand "X" and brandEN "Y" the label reads "X/Y"; an empty brandEN leaves
				// the brand alone.
				if (!TextUtils.isEmpty(brandEN)) {
					brand = String.format("%s/%s", brand, brandEN);
				}

				((TextView) findViewById(R.id.product_brand)).setText(brand);

				// The cast drops the fraction, so a score of 87.9 shows as 87 on both the ring and
				// the text.
				int score = (int) mProduct.score;
				mCircleProgressView.setPercent(score, "product");

				((TextView) findViewById(R.id.tv_comcount))
						.setText(String
								.format(getResources().getString(
										R.string.comcount),
										mProduct.reviewCount)
								+ "\r\n好评度" + score + "%");

				((TextView) findViewById(R.id.tv_comcount)).setText("好评度"
						+ score + "%");

				mAgeTagsView = (AgeGridLayout) findViewById(R.id.age_tags_view);

				// Each recommendation string becomes a full-width 14-size text line stacked in
				// mLlcontainer.
				for (int i = 0; i < mProduct.recommends.size(); i++) {
					TextView textView = Utils.generateTextView(this,
							mProduct.recommends.get(i),
							getResources().getColor(R.color.main_text_color),
							14);
					int padding = Utils.dp2px(this, 4);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// The 4dp value is split in half, giving 2dp above and below each line, so
					// neighbouring lines sit 4dp apart.
					p.setMargins(0, padding / 2, 0, padding / 2);
					mLlcontainer.addView(textView, p);

				}

				// The age tags are handed over only when the list is non-empty.
				@SuppressWarnings("unchecked")
				ArrayList<AgeTag> tagList = (ArrayList<AgeTag>) mProduct.ages;
				if (tagList != null && tagList.size() > 0) {
					mAgeTagsView.setTagList(tagList);
				}
				// The comment view is added only when the returned id is non-zero, while the
				// related view uses the id from the intent.
				appendCommentView(mProduct.id);
				appendRelateView();
			}

		}

		// Runs whether or not any data was parsed; a failed request goes to onErrorResponse and
		// setError instead.
		hideLoadingView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_list:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦")
					.setAction("喜欢按钮").build());
			// A tap removes the like when it is set and adds it otherwise; the label changes only
			// after the server call and the fetchUserInfo refresh.
			if (isLike) {
				removeLike();
			} else if (isMarkbought) {
				addLike();
			} else {
				addLike();
			}
			break;
		case R.id.mark_bought:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦")
					.setAction("已买按钮").build());
			// A tap removes the bought mark when it is set; otherwise addProduct opens
			// ProductAddActivity.
			if (isLike && !isMarkbought) {
				addProduct();
			} else if (isMarkbought) {
				removeProduct();
			} else {
				addProduct();
			}
			break;
		case R.id.compare_price:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦")
					.setAction("帮我比价按钮").build());
			// Passes the id, name and brand from the intent, not from the response, under
			// "product_proid", "product_name" and "product_brandname".
			Intent intent = new Intent(this, ComPriceProductActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("product_proid", mProductId);
			bundle.putString("product_name", mProductName);
			bundle.putString("product_brandname", mProductBrandName);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Logged-out users are sent to login and nothing is posted; otherwise the call posts removeBuy
	 * with the product id and user token while a progress indicator shows.
	 */
	private void removeProduct() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}
		showProgress();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("proid", String.valueOf(mProductId));
		parmas.put("usertoken", Config.getUserToken(this));

		Command cmd = new Command("removeBuy", parmas);

		Map<String, String> params = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("https://shop.example/NewApi", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						// A result counts as success only when the first object in the "result"
						// array has code 0, and a missing code reads as -1. A non-zero code shows
						// the server's msg. An empty body, an empty array, bad JSON or a network
						// error shows the fail message. Every path hides the progress indicator
						// first.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								JSONArray jArray = jsonObject
										.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject object = jArray.getJSONObject(0);
									int code = object.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(
												ProductDetailsActivity.this,
												R.string.buy_remove_success);
										// The buttons change only when this refresh comes back and
										// its event reaches onEvent.
										fetchUserInfo();
									} else {
										Utils.showToast(
												ProductDetailsActivity.this,
												object.optString("msg", ""));
									}
								} else {
									Utils.showToast(ProductDetailsActivity.this,
											R.string.buy_remove_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(ProductDetailsActivity.this,
										R.string.buy_remove_fail);
							}
						} else {
							Utils.showToast(ProductDetailsActivity.this,
									R.string.buy_remove_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductDetailsActivity.this,
								R.string.buy_remove_fail);
					}
				});

	}

	/**
	 * Same flow as removeProduct, with the removeLike command and the like-removal messages.
	 */
	private void removeLike() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}
		showProgress();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("proid", String.valueOf(mProductId));
		parmas.put("usertoken", Config.getUserToken(this));

		Command cmd = new Command("removeLike", parmas);

		Map<String, String> params = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("https://shop.example/NewApi", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								JSONArray jArray = jsonObject
										.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject object = jArray.getJSONObject(0);
									int code = object.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(
												ProductDetailsActivity.this,
												R.string.like_remove_success);
										fetchUserInfo();
									} else {
										Utils.showToast(
												ProductDetailsActivity.this,
												object.optString("msg", ""));
									}
								} else {
									Utils.showToast(ProductDetailsActivity.this,
											R.string.like_remove_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(ProductDetailsActivity.this,
										R.string.like_remove_fail);
							}
						} else {
							Utils.showToast(ProductDetailsActivity.this,
									R.string.like_remove_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductDetailsActivity.this,
								R.string.like_remove_fail);
					}
				});

	}

	/**
	 * Same flow as removeLike, with the addLike command and the like-add messages.
	 */
	private void addLike() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}

		showProgress();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("proid", String.valueOf(mProductId));
		parmas.put("usertoken", Config.getUserToken(this));

		Command cmd = new Command("addLike", parmas);

		Map<String, String> params = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("https://shop.example/NewApi", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								JSONArray jArray = jsonObject
										.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject object = jArray.getJSONObject(0);
									int code = object.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(
												ProductDetailsActivity.this,
												R.string.like_add_success);
										fetchUserInfo();
									} else {
										Utils.showToast(
												ProductDetailsActivity.this,
												object.optString("msg", ""));
									}
								} else {
									Utils.showToast(ProductDetailsActivity.this,
											R.string.like_add_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(ProductDetailsActivity.this,
										R.string.like_add_fail);
							}
						} else {
							Utils.showToast(ProductDetailsActivity.this,
									R.string.like_add_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductDetailsActivity.this,
								R.string.like_add_fail);
					}
				});
	}

	/**
	 * The caller returns right after this, so the user must tap the button again after logging in.
	 */
	private void goLogin() {
		Utils.showToast(ProductDetailsActivity.this, R.string.login_first);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
	}

	/**
	 * Sends no request; it needs a logged-in user and a loaded mProduct, and passes the product's
	 * id, icon, brand and name to ProductAddActivity.
	 */
	private void addProduct() {
		if (!Config.isLogin(this)) {
			goLogin();
			return;
		}
		if (mProduct == null) { // 商品详情还没返回
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("product_id", mProductId);
		bundle.putString("product_image", mProduct.icon);
		// Falls back to brandEN when brand is empty.
		String brand = mProduct.brand;
		if (TextUtils.isEmpty(brand)) {
			brand = mProduct.brandEN;
		}
		bundle.putString("product_brand", brand);
		bundle.putString("product_name", mProduct.name);
		Intent intent = new Intent(this, ProductAddActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * An id of 0 adds no comment view.
	 */
	private void appendCommentView(int productId) {
		if (productId == 0) {
			return;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ProductCommentView commentView = new ProductCommentView(this);
		commentView.setProductId(productId);
		mContainer.addView(commentView, params);
	}

	/**
	 * Adds the related-products view below the comment view, because onResponse calls this second.
	 */
	private void appendRelateView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ProductRelateView relateView = new ProductRelateView(this);
		relateView.setProductId(mProductId);
		mContainer.addView(relateView, params);
	}

	/**
	 * Handles only the detail request; each action request has its own anonymous error listener.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Does nothing when logged out; network and parse failures are ignored silently, so the
	 * buttons simply keep their old state.
	 */
	private void fetchUserInfo() {
		if (Config.isLogin(this)) {

			Map<String, String> params = new HashMap<String, String>();
			String userToken = Config.getUserToken(this);
			params.put("usertoken", userToken);
			Command command = new Command("getUserInfo", params);

			Map<String, String> data = Utils.getParams(command);

			NetworkRequest.getInstance().post("https://shop.example/NewApi", data,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jsonObject = new JSONObject(
											response);
									JSONArray jArray = jsonObject
											.getJSONArray("result");
									if (jArray != null && jArray.length() > 0) {
										JSONObject object = jArray
												.getJSONObject(0);
										int code = object.optInt("code", -1);
										if (code == 0) {
											String userinfo = object.optString(
													"data", "");
											if (!TextUtils.isEmpty(userinfo)) {
												Gson gson = new GsonBuilder()
														.create();
												UserInfo userInfo = gson
														.fromJson(userinfo,
																UserInfo.class);
												// A stored token overrides any token in the server
												// data, so saveToken writes back the same value.
												String token = Config
														.getUserToken(ProductDetailsActivity.this);
												if (!TextUtils.isEmpty(token)) {
													userInfo.usertoken = token;
												}
												Config.saveToken(
														ProductDetailsActivity.this,
														userInfo.usertoken);
												Config.saveUserId(
														ProductDetailsActivity.this,
														userInfo.id);
												Config.saveUserInfo(
														ProductDetailsActivity.this,
														userinfo);
												// Posted after saveUserInfo because onEvent runs
												// initBottom, which rereads the saved info through
												// Config.getUserInfo.
												LoginStatusEvent event = new LoginStatusEvent(
														userInfo);
												EventBus.getDefault().post(
														event);
											}
										}
									}
								} catch (JSONException e) {
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});

		}
	}

}
