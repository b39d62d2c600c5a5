/*
 * Bottom sheet for one image block of MyPostEditActivity. Delete removes the block at the
 * activity's indexTag from both of its lists and redraws them. Replace sets the activity's
 * replaceImage flag and opens its picker. The activity must set indexTag before it shows the
 * dialog, because both actions read it.
 */
package jy.DangMaLa.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jy.DangMaLa.R;
import jy.DangMaLa.account.MyPostEditActivity;

/**
 * 从底部弹出：换一张 / 删除图片
 */
public class ImagePushUpDialog extends Dialog implements View.OnClickListener {

    /**
     * The editor whose public lists and methods the buttons change directly.
     */
    private final MyPostEditActivity mActivity;

    public ImagePushUpDialog(MyPostEditActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imagepopup_dialog_layout);
        Window window = getWindow();
        // A transparent window lets the layout's own background show, and the window sits full
        // width at the bottom.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.tv_edit_image).setOnClickListener(this);
        findViewById(R.id.tv_delete_image).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete_image:
                // Removing the same index from list and listContent keeps each view paired with
                // its saved string, and traversalView then rebuilds the blocks from them.
                mActivity.list.remove(mActivity.indexTag);
                mActivity.listContent.remove(mActivity.indexTag);
                mActivity.traversalView();
                break;
            case R.id.tv_edit_image:
                // 换一张：原图留到选好新图，新图放在原图的位置
                mActivity.replaceImage = true;
                mActivity.pickImage();
                break;
        }
        // Every button closes the sheet. Cancel has no case, so it only closes.
        dismiss();
    }
}
