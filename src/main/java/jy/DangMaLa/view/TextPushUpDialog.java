/*
 * Bottom sheet for one text block of MyPostEditActivity. Edit opens InfoEditActivity prefilled
 * with the block's text, and the answer comes back to the activity under REQUEST_CODE_TEXT. Delete
 * removes the block at the activity's indexTag from both lists and redraws. The activity must set
 * indexTag before it shows the sheet.
 */
package jy.DangMaLa.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jy.DangMaLa.R;
import jy.DangMaLa.account.InfoEditActivity;
import jy.DangMaLa.account.MyPostEditActivity;

/**
 * 从底部弹出：编辑 / 删除一段文字
 */
public class TextPushUpDialog extends Dialog implements View.OnClickListener {

    private final MyPostEditActivity mActivity;
    /**
     * The tapped block's text, handed to the editor so that it opens prefilled.
     */
    private final String mText;

    public TextPushUpDialog(MyPostEditActivity activity, String text) {
        super(activity);
        mActivity = activity;
        mText = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.textpopup_dialog_layout);
        Window window = getWindow();
        // A transparent background lets the layout's shape show, and the window spans the full
        // width at the bottom.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.tv_edit_text).setOnClickListener(this);
        findViewById(R.id.tv_delete_text).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_edit_text:
                Intent intent = new Intent(mActivity, InfoEditActivity.class);
                intent.putExtra("text", mText);
                // Started from the activity rather than the dialog, so the result returns to
                // MyPostEditActivity even though the sheet is dismissed right away.
                mActivity.startActivityForResult(intent, MyPostEditActivity.REQUEST_CODE_TEXT);
                break;
            case R.id.tv_delete_text:
                // The same index is removed from both lists so that views and saved strings stay
                // paired, then traversalView redraws the blocks.
                mActivity.list.remove(mActivity.indexTag);
                mActivity.listContent.remove(mActivity.indexTag);
                mActivity.traversalView();
                break;
        }
        // Runs for every button, including cancel, which has no case of its own.
        dismiss();
    }
}
