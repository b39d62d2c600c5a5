/*
 * Lets the user edit one piece of text: the starting value arrives in the "text" extra, and
 * pressing the right title-bar view returns the non-empty edited value to the caller under the
 * same key with result code 212.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * 修改个人文字信息
 */
public class InfoEditActivity extends BaseActivity {
    public static final int RESULT_CODE_EDIT_TEXT = 212;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_edit);
        setTitle(R.string.insert_text);
        setRightViewText(R.string.edit_finish);
        Bundle bundle = getIntent().getExtras();
        // With no extras the field keeps its layout default, so a caller must pass "text" to
        // pre-fill it.
        if (bundle != null) {
            String text = bundle.getString("text");
            EditText editText = (EditText) findViewById(R.id.edit_text);
            editText.setText(text);
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        EditText editText = (EditText) findViewById(R.id.edit_text);
        String text = editText.getText().toString();
        // Empty input only shows a toast and keeps the screen open; no result is set.
        if (TextUtils.isEmpty(text)) {
            Utils.showToast(this, R.string.text_input_tip);
        } else {
            Intent intent = new Intent();
            intent.putExtra("text", text);
            setResult(RESULT_CODE_EDIT_TEXT, intent);
            finish();
        }
    }
}
