/*
 * Search screen for price comparison: the editor action on the keyword field opens the search
 * results screen with the trimmed keyword.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;

/**
 * 比价搜索: 输入关键字后按回车(或输入法的搜索键)进入搜索比价页.
 */
public class ComPriceSearchActivity extends BaseActivity implements TextView.OnEditorActionListener {

	private EditText mKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comprice_search);
		setTitle(R.string.comprice_search_title);

		mKeyword = (EditText) findViewById(R.id.et_keyword);
		mKeyword.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// 实体回车键按下和抬起都会回调, 只处理按下.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return true;
		}
		// This is reached for an IME action, where event is null, or for the key-down of a
		// hardware Enter. A blank or all-space entry starts nothing.
		String key = mKeyword.getText().toString().trim();
		if (!TextUtils.isEmpty(key)) {
			Intent intent = new Intent(this, ComPriceProducSearchtActivity.class);
			intent.putExtra(ComPriceProducSearchtActivity.SEARCH_KEY, key);
			startActivity(intent);
		}
		// Returning true consumes the action in every case, so the field never handles it itself.
		return true;
	}
}
