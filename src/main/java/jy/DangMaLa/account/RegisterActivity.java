/*
 * Registers an account with a mobile number, a password and an SMS code. sendValidateCode posts
 * the sendRegCode command with its own inline listeners, while register posts the reg command with
 * the activity itself as listener, so onResponse and onErrorResponse here serve only registration.
 * On success the returned user JSON is stored through Config, InfoActivity opens with a
 * from_register extra, and the caller receives RESULT_CODE_REGISTER. mTracker records a screen
 * view on resume and another after a successful registration.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements Response.ErrorListener, View.OnClickListener, Response.Listener<String> {

    /**
     * Result code handed back to the launching activity after a successful registration.
     */
    public static final int RESULT_CODE_REGISTER = 122;
    /**
     * Number from the last register call, kept because onResponse saves it once the server accepts
     * the account; sendValidateCode uses its own local copy and never sets it.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViewById(R.id.btn_retrieve_code).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("注册");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retrieve_code:
                sendValidateCode();
                break;
            case R.id.btn_confirm:
                register();
                break;
        }
    }

    /**
     * Checks phone, password and code in that order and shows the tip for the first empty one; the
     * request is sent only when all three are filled.
     */
    private void register() {
        phone = ((EditText) findViewById(R.id.edit_phone)).getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(this, R.string.phone_empty_tip);
        } else {
            String password = ((EditText) findViewById(R.id.edit_password)).getText().toString();
            if (TextUtils.isEmpty(password)) {
                Utils.showToast(this, R.string.password_empty_tip);
            } else {
                String validateCode = ((EditText) findViewById(R.id.edit_validate)).getText().toString();
                if (TextUtils.isEmpty(validateCode)) {
                    Utils.showToast(this, R.string.validate_empty_tip);
                } else {
                    // Every path of onResponse and onErrorResponse hides this progress again.
                    showProgress();
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", phone);
                    params.put("password", password);
                    params.put("regcode", validateCode);
                    Command cmd = new Command("reg", params);
                    NetworkRequest.getInstance().post("https://shop.example/NewApi", Utils.getParams(cmd), this, this);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.network_invalid);
    }

    @Override
    public void onResponse(String response) {
        // hideProgress sits after the whole block so it also runs when the response is empty, the
        // result array is empty, or code 0 comes with no data, cases that show no message.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONArray jArray = new JSONObject(response).getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    JSONObject data = jArray.getJSONObject(0);
                    int code = data.optInt("code", -1);
                    if (code == 0) {
                        // The data string is kept as raw text: Gson reads the token and id from
                        // it, and the same text is saved whole as the user info.
                        String json = data.optString("data", "");
                        if (!TextUtils.isEmpty(json)) {
                            mTracker.setScreenName("注册成功(手机)");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            Gson gson = new GsonBuilder().create();
                            UserInfo userInfo = gson.fromJson(json, UserInfo.class);
                            Config.saveToken(this, userInfo.usertoken);
                            Config.saveUserId(this, userInfo.id);
                            Config.saveUserInfo(this, json);
                            Config.saveTelPhone(this, phone);
                            Intent intent = new Intent(this, InfoActivity.class);
                            intent.putExtra("from_register", 233);
                            startActivity(intent);
                            // setResult is called before finish so the launching activity receives
                            // the code; finish only schedules the close, so requestSendDeviceLog
                            // still runs.
                            setResult(RESULT_CODE_REGISTER);
                            finish();
                            requestSendDeviceLog();
                        }
                    } else {
                        // Refusals from the server show the server's msg text instead of a fixed
                        // string.
                        Utils.showToast(this, data.optString("msg"));
                    }
                }
            } catch (JSONException e) {
                // A malformed body is reported with the same message as a network failure.
                Utils.showToast(this, R.string.network_invalid);
            }
        }
        hideProgress();
    }

    private void sendValidateCode() {
        // This local phone shadows the field, so asking for a code leaves the number saved for
        // registration untouched.
        String phone = ((EditText) findViewById(R.id.edit_phone)).getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(this, R.string.phone_empty_tip);
        } else {
            showProgress();
            Map<String, String> params = new HashMap<>();
            params.put("mobile", phone);
            Command cmd = new Command("sendRegCode", params);
            // Inline listeners keep the code-request reply apart from the registration reply
            // handled by onResponse.
            NetworkRequest.getInstance().post("https://shop.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONArray jArray = new JSONObject(response).getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject dataObj = jArray.getJSONObject(0);
                                int code = dataObj.optInt("code", -1);
                                if (code == 0) {
                                    Utils.showToast(RegisterActivity.this, R.string.validate_code_success);
                                } else {
                                    Utils.showToast(RegisterActivity.this, dataObj.optString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            Utils.showToast(RegisterActivity.this, R.string.validate_code_fail);
                        }
                    }
                    // Runs on every path of this listener, as hideProgress does at the end of
                    // onResponse.
                    hideProgress();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showToast(RegisterActivity.this, R.string.validate_code_fail);
                    hideProgress();
                }
            });
        }
    }
}
