/*
 * The "mine" tab fragment. It switches between a not-logged-in panel and a logged-in panel that
 * has a profile header and a three-page ViewPager: bought, bought by class, and liked. initView
 * picks the starting panel from Config. After that, EventBus login, profile-change and logout
 * events switch panels or refresh the header. The fragment subscribes in onCreate and unsubscribes
 * in onDestroy. Tab taps move the pager, and page changes recolour the tabs through
 * onPageSelected, so pager and tabs stay in step both ways.
 */
package jy.DangMaLa.stocklist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.BoughtClassFragment;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.LogoutEvent;
import jy.DangMaLa.account.MyPostActivity;
import jy.DangMaLa.account.SettingsActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import jy.DangMaLa.account.bought.BuyFragment;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import de.greenrobot.event.EventBus;

/**
 * 我的：个人信息，以及已买 / 待买 / 喜欢三个列表
 */
public class StorelistFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    private View mNotLoginView;
    private View mLoginView;
    private ViewPager mViewPager;
    private TextView[] mTabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the base class uses its fields, to ask BaseFragment to hide its title bar.
        mHideTitle = true;
        // Registering here rather than when the view is built means events can arrive before
        // initView runs; the handlers below guard against that.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bought_class;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNotLoginView = mContentView.findViewById(R.id.ll_notLogin);
        mLoginView = mContentView.findViewById(R.id.ll_container);
        mViewPager = (ViewPager) mContentView.findViewById(R.id.feed_view_pager);
        // A limit of 2 keeps all three pages alive while the user swipes between them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(this);
        mTabs = new TextView[]{
                (TextView) mContentView.findViewById(R.id.velocity_frag1_tab),
                (TextView) mContentView.findViewById(R.id.velocity_frag2_tab),
                (TextView) mContentView.findViewById(R.id.velocity_frag3_tab)};
        for (TextView tab : mTabs) {
            tab.setOnClickListener(this);
        }
        mContentView.findViewById(R.id.bton_login).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_settings).setOnClickListener(this);
        mContentView.findViewById(R.id.post_entry).setOnClickListener(this);

        // The starting panel comes from stored login state; later changes come only through the
        // EventBus handlers.
        if (Config.isLogin(getActivity())) {
            showUser(Config.getUserInfo(getActivity()));
        } else {
            showNotLogin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(LoginStatusEvent event) {
        // mContentView is null until initView has run, and event handlers must not touch the views
        // before then.
        if (mContentView != null) {
            showUser(event.getUserInfo());
        }
    }

    public void onEvent(UserInfoChangeEvent event) {
        if (mContentView != null) {
            setUserInfo(event.getUserInfo());
        }
    }

    public void onEvent(LogoutEvent event) {
        if (mContentView != null) {
            showNotLogin();
        }
    }

    private void showNotLogin() {
        // Removing the adapter drops the per-user list fragments, so a later login starts from
        // fresh pages.
        mViewPager.setAdapter(null);
        mLoginView.setVisibility(View.GONE);
        mNotLoginView.setVisibility(View.VISIBLE);
    }

    private void showUser(UserInfo userInfo) {
        mNotLoginView.setVisibility(View.GONE);
        mLoginView.setVisibility(View.VISIBLE);
        setUserInfo(userInfo);
        // 每次登录都重新建三个列表
        mViewPager.setAdapter(new StockPagerAdapter());
        // Highlights the first tab to match the page the new adapter starts on.
        onPageSelected(0);
    }

    private void setUserInfo(UserInfo userInfo) {
        // A null user leaves the header as it was.
        if (userInfo == null) {
            return;
        }
        Utils.setAvatarView(getActivity(), (CircleImageView) mContentView.findViewById(R.id.avatar_view),
                userInfo.avatar, userInfo.id);
        ((TextView) mContentView.findViewById(R.id.name_text)).setText(userInfo.username);
        ((TextView) mContentView.findViewById(R.id.personal_info_text)).setText(getAgeText(userInfo.borndate));
    }

    /**
     * 宝宝多大了，或者离预产期还有多少天
     */
    private String getAgeText(String borndate) {
        // Positive values are days until the given date and negative values are days since it;
        // 999999 means there was no date or it could not be parsed.
        int age = Utils.getDayLeft(borndate);
        if (age == 999999) {
            return "";
        } else if (age < 0) {
            age = -age;
            int year = age / 365;
            int month = (age - year * 365) / 30;
            String ageText = "宝宝";
            if (year > 0) {
                ageText += year + "岁";
            }
            if (month > 0) {
                ageText += month + "个月";
            }
            // The day count is shown only when there is no whole year and no whole month. For
            // example, -20 gives "宝宝20天", while -45 shows only "1个月".
            if (year == 0 && month == 0) {
                ageText += age + "天";
            }
            return ageText;
        } else {
            // Zero and positive values, including today, use the time_left string with the day
            // count.
            return getString(R.string.time_left, age);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bton_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.btn_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.post_entry:
                startActivity(new Intent(getActivity(), MyPostActivity.class));
                break;
            case R.id.velocity_frag1_tab:
                // setCurrentItem fires onPageSelected, which recolours the tabs, so the tab
                // handlers need no extra code.
                mViewPager.setCurrentItem(0);
                break;
            case R.id.velocity_frag2_tab:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.velocity_frag3_tab:
                mViewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The selected tab gets the main colour and the selected state; all others get the plain
        // text colour.
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == position);
            mTabs[i].setTextColor(getResources().getColor(i == position ? R.color.main_color : R.color.main_text_color));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class StockPagerAdapter extends FragmentStatePagerAdapter {

        StockPagerAdapter() {
            // The child fragment manager is used because the pages live inside this fragment.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Page 1 is the class view. Pages 0 and 2 are BuyFragment instances that differ only
            // in the type argument: bought for 0 and liked for 2.
            if (position == 1) {
                return new BoughtClassFragment();
            }
            Bundle args = new Bundle();
            args.putInt(BuyFragment.KEY_BUY_TYPE, position == 0 ? BuyFragment.TYPE_BOUGHT : BuyFragment.TYPE_LIKE);
            BuyFragment fragment = new BuyFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the length of mTabs, since onPageSelected indexes the tabs by
            // page position.
            return 3;
        }
    }
}
