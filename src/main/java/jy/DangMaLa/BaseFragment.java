/*
 * Base fragment that builds its view as either a bare frame or the shared title bar with the back
 * button hidden, places getLayoutId() inside it, then calls initView for subclasses. The loading
 * overlay goes into the same content frame through BaseActivity's static helper.
 */
package jy.DangMaLa;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jy.DangMaLa.utils.Utils;

/**
 * 所有 Fragment 的基类：填充 getLayoutId() 的布局，提供加载中视图
 */
public abstract class BaseFragment extends Fragment {

    protected View mContentView;
    /** 为 false 时内容上方带一条标题栏 */
    protected boolean mHideTitle;

    private FrameLayout mContentFrame;
    private View mLoadingView;

    protected abstract int getLayoutId();

    /**
     * 布局填充后调用，子类在这里找控件
     */
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // mHideTitle is read here, so it must be set before the view is created.
        if (mHideTitle) {
            mContentFrame = new FrameLayout(getActivity());
            root = mContentFrame;
        } else {
            ViewGroup titleRoot = (ViewGroup) inflater.inflate(R.layout.base_title_layout, container, false);
            titleRoot.findViewById(R.id.left_view).setVisibility(View.GONE);
            ((TextView) titleRoot.findViewById(R.id.title_text)).setText(getActivity().getTitle());
            mContentFrame = (FrameLayout) titleRoot.getChildAt(1);
            root = titleRoot;
        }
        mContentView = inflater.inflate(getLayoutId(), mContentFrame, false);
        mContentFrame.addView(mContentView);
        // A new view tree means any old overlay belongs to the discarded frame, so it is dropped
        // and rebuilt on the next show.
        mLoadingView = null;
        // Runs after mContentView is attached, so subclasses can find their views in it.
        initView(inflater, container, savedInstanceState);
        return root;
    }

    public void showLoadingView() {
        mLoadingView = BaseActivity.showLoadingView(mContentFrame, mLoadingView);
    }

    public void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public int dp2px(int dp) {
        return Utils.dp2px(getActivity(), dp);
    }
}
