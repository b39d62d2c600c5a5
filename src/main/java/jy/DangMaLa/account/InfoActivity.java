/*
 * Edits the user's profile. It fills the form from the cached user JSON, lets the user choose
 * pregnant or baby born, a date and a baby sex, then sends updateUserInfo when the right button in
 * the title bar is tapped. A successful reply replaces the cached profile, posts a change event on
 * EventBus and closes the page. An error or a non-zero code shows a toast and keeps the form open.
 * When the page is opened right after registration, it also posts a login event.
 */
package jy.DangMaLa.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人资料：昵称、怀孕中 / 宝宝已出生、预产期或宝宝生日、宝宝性别
 */
public class InfoActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener<String>, Response.ErrorListener {

    private EditText mNicknameEdit;
    private RadioButton mPregnantButton;
    private RadioButton mBabyButton;
    private TextView mBornTimeLabel;
    private TextView mBornTimeText;
    private TextView mBabySexText;
    /**
     * 0 means not chosen; otherwise the value is one more than the index into R.array.sexbaby, so
     * the first entry is stored as 1.
     */
    private int mBabySex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(R.string.edit_info);
        setRightViewText(R.string.edit_finish);
        mNicknameEdit = (EditText) findViewById(R.id.edit_nickname);
        mPregnantButton = (RadioButton) findViewById(R.id.btn_pregnant);
        mBabyButton = (RadioButton) findViewById(R.id.btn_baby);
        mBornTimeLabel = (TextView) findViewById(R.id.tv_born_time_label);
        mBornTimeText = (TextView) findViewById(R.id.born_time_text);
        mBabySexText = (TextView) findViewById(R.id.baby_sex_text);
        mPregnantButton.setOnClickListener(this);
        mBabyButton.setOnClickListener(this);
        mBornTimeText.setOnClickListener(this);
        mBabySexText.setOnClickListener(this);

        UserInfo userInfo = Config.getUserInfo(this);
        if (userInfo != null) {
            mNicknameEdit.setText(userInfo.username);
            mBornTimeText.setText(userInfo.borndate);
            // A stored babysex of 0 leaves the sex text empty; for 2 the text is sexbaby[1].
            if (userInfo.babysex > 0) {
                mBabySex = userInfo.babysex;
                mBabySexText.setText(getResources().getStringArray(R.array.sexbaby)[mBabySex - 1]);
            }
            // babystate 1 means the baby is born; any other value selects the pregnant option.
            if (userInfo.babystate == 1) {
                mBabyButton.setChecked(true);
            } else {
                mPregnantButton.setChecked(true);
            }
            // 刚注册完就已登录
            if (getIntent().hasExtra("from_register")) {
                // The event carries the cached profile so listeners can update at once; it fires
                // only when a cached profile exists.
                EventBus.getDefault().post(new LoginStatusEvent(userInfo));
            }
        } else {
            mPregnantButton.setChecked(true);
        }
        // Runs after a radio button is checked, so the label matches it.
        updateBornTimeLabel();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("个人资料");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void updateBornTimeLabel() {
        // Called on open and on each radio click, so the label always follows the checked button.
        mBornTimeLabel.setText(mBabyButton.isChecked() ? R.string.born_time_labelbaby : R.string.born_time_label);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pregnant:
            case R.id.btn_baby:
                updateBornTimeLabel();
                break;
            case R.id.born_time_text:
                showDatePicker();
                break;
            case R.id.baby_sex_text:
                final String[] sexArray = getResources().getStringArray(R.array.sexbaby);
                new AlertDialog.Builder(this).setTitle(R.string.baby_sex_tip)
                        .setItems(sexArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is zero-based, so picking the first entry stores 1 and 0
                                // stays free for unset.
                                mBabySex = which + 1;
                                mBabySexText.setText(sexArray[which]);
                            }
                        }).show();
                break;
        }
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        String date = mBornTimeText.getText().toString();
        if (!TextUtils.isEmpty(date)) {
            // The text is year-month-day with a one-based month, as written by onDateSet, so the
            // month is lowered by one for Calendar; month text 03 becomes Calendar month 2.
            String[] parts = date.split("-");
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, so 1 is added back, and month and day are
                // padded to two digits; Locale.US keeps the digits ASCII.
                mBornTimeText.setText(String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onRightViewClicked(View v) {
        String nickname = mNicknameEdit.getText().toString();
        String borndate = mBornTimeText.getText().toString();
        // The nickname is checked before the date, so only the first missing field is reported.
        if (TextUtils.isEmpty(nickname)) {
            Utils.showToast(this, R.string.nickname_tip);
        } else if (TextUtils.isEmpty(borndate)) {
            Utils.showToast(this, R.string.borndate_empty);
        } else {
            showProgress();
            Map<String, String> params = new HashMap<>();
            params.put("usertoken", Config.getUserToken(this));
            params.put("username", nickname);
            // Sent as 1 for baby born and 0 for pregnant, matching how babystate is read on open.
            params.put("babystate", mBabyButton.isChecked() ? "1" : "0");
            params.put("borndate", borndate);
            // A sex that was never chosen is sent as 0.
            params.put("babysex", String.valueOf(mBabySex));
            Command cmd = new Command("updateUserInfo", params);
            NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd), this, this);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.info_change_fail);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        try {
            JSONArray jArray = new JSONObject(response).getJSONArray("result");
            JSONObject result = jArray.getJSONObject(0);
            // Only code 0 in result[0] counts as success; other codes show the server's msg, or a
            // default message when it is absent.
            if (result.optInt("code", -1) == 0) {
                String data = result.optString("data", "");
                // The raw data JSON is cached as is, so getUserInfo later parses the same text.
                Config.saveUserInfo(this, data);
                UserInfo userInfo = new Gson().fromJson(data, UserInfo.class);
                EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
                Utils.showToast(this, R.string.info_change_success);
                finish();
            } else {
                Utils.showToast(this, result.optString("msg", getString(R.string.info_change_fail)));
            }
        } catch (JSONException e) {
            Utils.showToast(this, R.string.info_change_fail);
        }
    }
}
