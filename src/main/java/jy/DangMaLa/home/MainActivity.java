/*
 * Hosts the two bottom tabs (home feed and store list) as fragments that are added once and then
 * only hidden or shown. onCreate registers itself with App through a weak reference that onDestroy
 * clears, opens any push target passed in the intent, builds the tab bar and puts up the home
 * fragment. For logged-in users it fetches user info; onResponse saves it and may show a dialog
 * whose choice is posted back by upDateUserInfo. onAttachFragment picks up fragments the system
 * restores so they are reused instead of added twice.
 */
package jy.DangMaLa.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.stocklist.StorelistFragment;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnTabClickedListener, Response.Listener<String>, Response.ErrorListener {
    /**
     * Zero only until the first back press; after that exit depends only on lastBackPressTime.
     */
    private int backPressCount = 0;
    private long lastBackPressTime;
    private FragmentManager mFragmentManager;
    public NavigationTabBar mNavigationBar;
    private Fragment mHomeFragment;
    private Fragment mStorelistFragment;
    private ViewTab mTabView;
    private ImageView childView;
    private App myapp;
    private static final int TAB_HOME = 0;
    private static final int TAB_USER = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have restored fragments, and onAttachFragment then fills
        // mHomeFragment or mStorelistFragment before the checks below run.
        setContentView(R.layout.main, true);
        myapp = (App) getApplication();
        myapp.setIndexContext(new WeakReference<Context>(MainActivity.this));
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            String type = b.getString("type");
            String data = b.getString("data");
            String title = b.getString("title");
            // Push extras carry type, data and title; PushOpen decides which screen, if any, to
            // open.
            PushOpen(type, data, title);
        }
        mNavigationBar = (NavigationTabBar) findViewById(R.id.navigator_tab_bar);
        mNavigationBar.setOnTabSelectListener(this);
        mTabView = (ViewTab) findViewById(R.id.tab_group_view);
        childView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams
                = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        // Fills the view with the red color resource; with width 0 and weight 1 it takes one equal
        // share of the tab row.
        childView.setImageResource(R.color.text_red); // 设置该ImageView显示红色
        childView.setLayoutParams(layoutParams);// 为该子view指定布局参数
        mTabView.addView(childView);
        mFragmentManager = getSupportFragmentManager();
        // Hides any restored fragments first so only the home tab ends up visible.
        hideAllFragments();
        // Null on a fresh start, so the home fragment is created and added; non-null after a
        // restore, so the existing one is shown.
        if (mHomeFragment == null) {
            mHomeFragment = Fragment.instantiate(this, HomeFragment.class.getName());
            addFragment(mHomeFragment);
        } else {
            showFragment(mHomeFragment);
        }
        refreshUserInfo();
    }

    /**
     * Opens the page a push message points to and reports the click.
     */
    public void PushOpen(String type, String data, String title) {
        Intent intent;
        // A "url" push opens the web page and a "tip" push opens feed details with data parsed as
        // the feed id; any other type, or empty data, opens nothing.
        if (("url".equals(type)) && (data != null && !data.equals(""))) {
            intent = new Intent();
            intent.setClass(MainActivity.this, MyWebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", data);
            startActivity(intent);
        } else if (("tip".equals(type)) && (data != null && !data.equals(""))) {
            Bundle extras = new Bundle();
            intent = new Intent(MainActivity.this, FeedDetailsActivity.class);
            extras.putInt("feed_id", Integer.parseInt(data));
            extras.putString("feed_title", title);
            extras.putString("feed_type", "tip");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            startActivity(intent);
        }
        // The click event is sent for every push, whether or not a screen was opened, with type
        // and data joined as custom dimension 2.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("点击推送消息").setCustomDimension(2,("Push_" + type + "_" + data)).build());
    }

    private void refreshUserInfo() {
        if (Config.isLogin(this)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("getUserInfo", params);
            // Only runs when logged in; the String response goes to this activity's onResponse,
            // which saves the data and may show the prompt dialog.
            NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), this, this);
        }
    }

    /**
     * Errors are ignored, so a failed request shows no dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                // Expects {"result":[{"data":...}]}; only a non-empty data string of the first
                // element is saved.
                JSONArray jArray = new JSONObject(response).getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    String data = jArray.getJSONObject(0).optString("data", "");
                    if (!TextUtils.isEmpty(data)) {
                        Config.saveUserInfo(this, data);
                    }
                }
            } catch (JSONException e) {

            }
        }
        // Runs even if the response was empty or unparsable, using whatever user info is already
        // stored.
        showPromptDialog();
    }

    private void showPromptDialog() {
        UserInfo userInfo = Config.getUserInfo(this);
        // The dialog appears only when the stored changestate is 1; it cannot be dismissed without
        // pressing a button, so one of the two update requests is always sent.
        if (userInfo != null && userInfo.changestate == 1) {
            new AlertDialog.Builder(this).setTitle("小提示")
                    .setMessage(getResources().getString(R.string.dialog_message))
                    .setPositiveButton("现在切换", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            upDateUserInfo(1);
                        }
                    }).setNegativeButton("继续保留囤货进度", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    upDateUserInfo(2);
                }
            }).show().setCancelable(false);
        }
    }

    /**
     * i == 1 sends babystate 1 with changestate 2; any other value sends only changestate 3.
     */
    protected void upDateUserInfo(final int i) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        if (i == 1) {
            params.put("babystate", "1");
            params.put("changestate", "2");
        } else {
            params.put("changestate", "3");
        }
        Command cmd = new Command("updateUserInfo", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONArray jArray = new JSONObject(response).getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject result = jArray.getJSONObject(0);
                            int code = result.optInt("code", -1);
                            // The returned user data is saved only when the result code is 0; any
                            // other code, a missing result or a parse error leaves stored info
                            // unchanged.
                            if (code == 0) {
                                String data = result.optString("data", "");
                                if (!TextUtils.isEmpty(data)) {
                                    Config.saveUserInfo(MainActivity.this, data);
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

    @Override
    public void onTabSelected(int index) {
        hideAllFragments();
        switch (index) {
            case TAB_HOME:
                showFragment(mHomeFragment);
                mTracker.setScreenName("首页Tab");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mTabView.setSelectedTab(index);
                break;
            case TAB_USER:
                if (mStorelistFragment == null) {
                    mStorelistFragment = Fragment.instantiate(this, StorelistFragment.class.getName());
                    addFragment(mStorelistFragment);
                } else {
                    showFragment(mStorelistFragment);
                }
                mTracker.setScreenName("我的Tab");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mTabView.setSelectedTab(index);
                break;
            default:
                break;
        }
    }

    /**
     * Each hide, show or add commits its own transaction, so hideAllFragments followed by
     * showFragment is several separate commits.
     */
    private void hideFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.hide(fragment);
        fragmentTransaction.commit();
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
    }

    public void addFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    private void hideAllFragments() {
        if (mHomeFragment != null) {
            hideFragment(mHomeFragment);
        }
        if (mStorelistFragment != null) {
            hideFragment(mStorelistFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows the exit tip. A later press within 1000 ms of the last tip
        // finishes; otherwise it shows the tip again and restarts the timer. Example: tip at 0 ms,
        // press at 600 ms exits; a press at 1500 ms shows the tip again instead.
        if (backPressCount == 0) {
            Utils.showToast(this, R.string.exit_tips);
            backPressCount++;
            lastBackPressTime = System.currentTimeMillis();
        } else {
            if ((System.currentTimeMillis() - lastBackPressTime) >= 1000) {
                Utils.showToast(this, R.string.exit_tips);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reference set in onCreate so App keeps no handle to this destroyed
        // activity.
        myapp.clearIndexContext();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only fills fields that are still null, so fragments restored by the system are reused
        // and the null checks in onCreate and onTabSelected skip adding duplicates.
        if (mHomeFragment == null && fragment instanceof HomeFragment) {
            mHomeFragment = fragment;
        } else if (mStorelistFragment == null && fragment instanceof StorelistFragment) {
            mStorelistFragment = fragment;
        }
    }
}
