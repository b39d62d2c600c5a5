/*
 * Bottom-sheet share panel with four buttons, each mapped to an Umeng SHARE_MEDIA platform. The
 * constructor stores the title, text, link and picture, then fixes the window to full width at the
 * bottom of the screen. onClick picks the platform, posts the share through the hosting activity's
 * UMSocialService, and closes the panel at once. The result arrives later as a toast.
 */
package jy.DangMaLa.share;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * 分享面板: 新浪微博 / 朋友圈 / 微信 / QQ空间
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    private String mTitle;
    private String mText;
    private String mUrl;
    private String mPic;

    public ShareDialog(Activity activity, String title, String text, String baseUrl, int id, String pic) {
        super(activity);
        mActivity = activity;
        mTitle = title;
        mText = text;
        // The link is the base URL with the numeric id appended directly. An id of 42 adds "42"
        // with no separator, so baseUrl must already end where the id belongs.
        mUrl = baseUrl + id;
        mPic = pic;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_board);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // The layout is set after setContentView so the window spans the screen width and wraps
        // the board's height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.sina).setOnClickListener(this);
        findViewById(R.id.wechat_circle).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.qzone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SHARE_MEDIA platform;
        switch (v.getId()) {
        case R.id.sina:
            platform = SHARE_MEDIA.SINA;
            break;
        case R.id.wechat_circle:
            platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            break;
        case R.id.wechat:
            platform = SHARE_MEDIA.WEIXIN;
            break;
        case R.id.qzone:
            platform = SHARE_MEDIA.QZONE;
            break;
        // Clicks from any other view return early, so the panel stays open.
        default:
            return;
        }

        // The cast requires the dialog to be created with a BaseActivity; its mController field
        // supplies the shared Umeng service.
        UMSocialService controller = ((BaseActivity) mActivity).mController;
        controller.postShare(mActivity, platform, mTitle, mText, mUrl, mPic, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int status) {
                // Only status 200 counts as success; every other code shows the failure toast.
                if (status == 200) {
                    Utils.showToast(mActivity, "分享成功");
                } else {
                    Utils.showToast(mActivity, "分享失败");
                }
            }
        });
        // The panel closes right after the share is posted, without waiting for onComplete. The
        // toast uses mActivity, not this dialog.
        dismiss();
    }
}
