/*
 * Base page for the app. It wraps each layout in either a shared title bar or a bare frame, keeps
 * a loading/error overlay and one progress dialog, and gets the analytics tracker and a share
 * service in onCreate. Subclasses call setContentView after super.onCreate, then use the title,
 * right-button and loading helpers, which all act on views built there. Before that call, or when
 * hideTitle is true, the title helpers do nothing. The static showLoadingView is shared with
 * BaseFragment, so both place the overlay the same way.
 */
package jy.DangMaLa;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;

/**
 * 所有页面的基类：标题栏、加载中视图、进度框
 */
public class BaseActivity extends FragmentActivity {

    protected Tracker mTracker;
    public UMSocialService mController;

    private FrameLayout mContentFrame;
    private TextView mTitleText;
    private TextView mRightView;
    private View mLoadingView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((App) getApplication()).getDefaultTracker();
        mController = new UMSocialService();
    }

    /**
     * 页面内容放在标题栏下面
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(layoutResID, false);
    }

    /**
     * hideTitle 为 true 时不要标题栏
     */
    public void setContentView(int layoutResID, boolean hideTitle) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Without a title bar the bare frame is the root, so mTitleText and mRightView stay null
        // and the title helpers skip their work.
        if (hideTitle) {
            mContentFrame = new FrameLayout(this);
            super.setContentView(mContentFrame);
        } else {
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_title_layout, null);
            // The title layout's second child (index 1) is taken as the content FrameLayout; the
            // cast fails if the layout changes that order.
            mContentFrame = (FrameLayout) root.getChildAt(1);
            mTitleText = (TextView) root.findViewById(R.id.title_text);
            mTitleText.setText(getTitle());
            mRightView = (TextView) root.findViewById(R.id.right_view);
            mRightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightViewClicked(v);
                }
            });
            root.findViewById(R.id.left_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            super.setContentView(root);
        }
        // The page layout is attached into the content frame, so its views sit under the title bar
        // and findViewById still reaches them.
        inflater.inflate(layoutResID, mContentFrame, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Null before setContentView or when hideTitle is true; the activity's own title still
        // updates.
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
    }

    public void setRightViewIcon(int resId) {
        if (mRightView != null) {
            // The text is cleared so only the icon shows; setRightViewText does the reverse.
            mRightView.setText(null);
            mRightView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            mRightView.setVisibility(View.VISIBLE);
        }
    }

    public void setRightViewText(int resId) {
        if (mRightView != null) {
            mRightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mRightView.setText(resId);
            mRightView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 标题栏右边按钮被点击，子类按需处理
     */
    protected void onRightViewClicked(View v) {
    }

    public void showLoadingView() {
        mLoadingView = showLoadingView(mContentFrame, mLoadingView);
    }

    /** Shows the loading view over the content frame, adding it there the first time; also for BaseFragment. */
    static View showLoadingView(ViewGroup contentFrame, View loadingView) {
        // With no content frame yet, nothing is created and the caller's view (possibly null)
        // comes back unchanged.
        if (contentFrame == null) {
            return loadingView;
        }
        // The first call inflates the overlay and adds it last, so it draws over the page content;
        // later calls reuse the returned view, which callers must store.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(contentFrame.getContext()).inflate(R.layout.loading_view, contentFrame, false);
            contentFrame.addView(loadingView);
        }
        loadingView.findViewById(R.id.loading_process).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.error).setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }

    public void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载失败：不再转圈，显示出错文字
     */
    public void setError() {
        // Runs showLoadingView first so the overlay exists and is visible, then swaps the spinner
        // for the error text.
        showLoadingView();
        if (mLoadingView != null) {
            mLoadingView.findViewById(R.id.loading_process).setVisibility(View.GONE);
            mLoadingView.findViewById(R.id.error).setVisibility(View.VISIBLE);
        }
    }

    public void showProgress() {
        showProgress(getString(R.string.loading));
    }

    public void showProgress(String message) {
        // One dialog is kept per activity and reused. The user cannot cancel it, so hideProgress
        // must be called on every finish path.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public int dp2px(int dp) {
        return Utils.dp2px(this, dp);
    }

    /**
     * 登录或注册后上报设备信息
     */
    public void requestSendDeviceLog() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        params.put("model", Build.MODEL);
        params.put("os", "Android " + Build.VERSION.RELEASE);
        Command cmd = new Command("addDeviceLog", params);
        // No listeners are passed, so the result and any error are ignored.
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd), null, null);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before the window goes away.
        hideProgress();
        super.onDestroy();
    }
}
