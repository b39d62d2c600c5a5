/*
 * Signs the user in either with a phone number and password or through a third-party SSO account,
 * and on success stores the returned user token, user id and raw user JSON through Config.
 * Password login posts a single "login" command and is answered by this activity's own onResponse.
 * Third-party login runs OAuth verification, then fetches the platform profile into a LoginInfo,
 * then posts "openLogin" together with "getQiniuToken" and handles the reply in an inline
 * listener. Existing accounts are announced with a LoginStatusEvent on the default EventBus before
 * the screen closes, while a third-party account the server marks as just registered is sent on to
 * InfoActivity instead.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener<String>, Response.ErrorListener {
    /**
     * Request code for RegisterActivity; onActivityResult closes this screen when registration
     * answers with RegisterActivity.RESULT_CODE_REGISTER.
     */
    public static final int REQUEST_CODE_REGISTER = 221;
    /**
     * Phone number read in login() and kept until the reply arrives, because onResponse saves it
     * with Config.saveTelPhone only after a successful login.
     */
    private String phone;
    /**
     * Filled in steps across callbacks: the OAuth result sets openid, token and exptime, the
     * profile callback adds platform, sex, headpic and username, and requestOpenLogin then sends
     * all seven fields.
     */
    private LoginInfo loginInfo;
    /**
     * Set only by the openLogin reply; the listener checks it after scanning the whole result
     * array to decide whether to navigate.
     */
    private UserInfo userInfo;
    /**
     * Upload token taken from the getQiniuToken entry of the openLogin reply and handed to
     * InfoActivity as "openlogin_token" for newly registered accounts.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Pre-fills the phone field with the number saved after the last successful password
        // login; with none saved the field is left untouched.
        String telPhone = Config.getTelPhone(this);
        if (telPhone != null) {
            EditText editText = (EditText) findViewById(R.id.edit_phone);
            editText.setText(telPhone);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("登录");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * 注册
     */
    public void onRegisterClicked(View v) {
        // The outcome comes back in onActivityResult under REQUEST_CODE_REGISTER.
        startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
    }

    /**
     * 登录
     */
    public void onSubmitButtonClicked(View v) {
        login();
    }

    /**
     * Starts third-party sign-in for the given platform; the chain continues in getUserInfo and
     * then requestOpenLogin.
     */
    private void logins(SHARE_MEDIA platform) {
        mController.doOauthVerify(LoginActivity.this, platform,
                new SocializeListeners.UMAuthListener() {

                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        // An empty uid counts as a failed authorization and stops the flow before
                        // any profile request.
                        String uid = value.getString("uid");
                        if (!TextUtils.isEmpty(uid)) {
                            // 这里获取到uid，
                            loginInfo = new LoginInfo();
                            // Credential keys differ by platform: for "sina" the openid is the uid
                            // itself and the token is read from "access_key", for "qq" openid and
                            // "access_token" are read separately; any other platform leaves these
                            // three fields null.
                            if (platform.toString().equals("sina")) {
                                loginInfo.openid = uid;
                                loginInfo.token = value.getString("access_key");
                                loginInfo.exptime = value.getString("expires_in");
                            }
                            if (platform.toString().equals("qq")) {
                                loginInfo.openid = value.getString("openid");
                                loginInfo.token = value.getString("access_token");
                                loginInfo.exptime = value.getString("expires_in");
                            }
                            // loginInfo must already exist here, since the profile callback writes
                            // further fields into the same object.
                            getUserInfo(platform);
                        } else {
                            Toast.makeText(LoginActivity.this, "授权失败...", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                    }
                });
    }

    private void getUserInfo(SHARE_MEDIA platform) {
        mController.getPlatformInfo(LoginActivity.this, platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                // Only status 200 with a non-null map proceeds to the server login; any other
                // outcome is only logged, with no message to the user.
                if (status == 200 && info != null) {
                    if (platform.toString().equals("sina")) {
                        loginInfo.platform = "sina";
                        // Sina reports gender as an Integer: 1 maps to sex "2", any other value to
                        // "1".
                        if ((Integer) info.get("gender") == 1) {
                            loginInfo.sex = "2";
                        } else {
                            loginInfo.sex = "1";
                        }
                    }
                    if (platform.toString().equals("qq")) {
                        loginInfo.platform = "qq";
                        // QQ reports gender as a string; one fixed value maps to sex "2" and
                        // anything else to "1", so both platforms end up in the same "1"/"2"
                        // encoding sent to the server.
                        if (((String) info.get("gender")).equals("男")) {
                            loginInfo.sex = "2";
                        } else {
                            loginInfo.sex = "1";
                        }
                    }
                    loginInfo.headpic = (String) info.get("profile_image_url");
                    loginInfo.username = (String) info.get("screen_name");
                    // For sina and qq every field that requestOpenLogin reads has now been set.
                    requestOpenLogin();
                } else {
                    Log.d("TestData", "发生错误：" + status);
                }
            }
        });
    }

    /**
     * 第三方登录的网络请求
     */
    protected void requestOpenLogin() {
        // The progress indicator is hidden again in both the success and the error listener below.
        showProgress();
        Map<String, String> params = new HashMap<>();
        params.put("openid", loginInfo.openid);
        params.put("token", loginInfo.token);
        params.put("exptime", loginInfo.exptime);
        params.put("username", loginInfo.username);
        params.put("headpic", loginInfo.headpic);
        params.put("sex", loginInfo.sex);
        params.put("platform", loginInfo.platform);

        Command command = new Command("openLogin", params);
        Map<String, String> param = new HashMap<>();
        // A second command with no parameters is bundled with openLogin so one request returns
        // both the login result and the upload token.
        Command tokenCommand = new Command("getQiniuToken", param);

        Map<String, String> requestParams = Utils.getParams(command, tokenCommand);
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonRoot = new JSONObject(response);
                        JSONArray jArray = jsonRoot.getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject dataObj = jArray.getJSONObject(i);
                                // Each result entry names its command under "commond"; entries are
                                // matched case-insensitively inside the loop, so the token and the
                                // login data can come back in either order.
                                String command = dataObj.optString("commond", "");

                                if (command.equalsIgnoreCase("getQiniuToken")) {
                                    token = dataObj.getString("data");
                                }

                                if (command.equalsIgnoreCase("openLogin")) {
                                    int code = dataObj.optInt("code", -1);
                                    // A non-zero or missing code (optInt falls back to -1) shows
                                    // the server's "msg" and leaves userInfo unset by this entry.
                                    if (code == 0) {
                                        String data = dataObj.optString("data", "");
                                        if (!TextUtils.isEmpty(data)) {
                                            Gson gson = new GsonBuilder().create();
                                            userInfo = gson.fromJson(data, UserInfo.class);
                                            Config.saveToken(LoginActivity.this, userInfo.usertoken);
                                            Config.saveUserId(LoginActivity.this, userInfo.id);
                                            Config.saveUserInfo(LoginActivity.this, data);
                                            // Credentials are saved before navigating, so the
                                            // token and user id are already stored when
                                            // InfoActivity or the EventBus subscribers run.
                                            requestSendDeviceLog();
                                        }
                                    } else {
                                        Utils.showToast(LoginActivity.this, dataObj.optString("msg"));
                                    }
                                }
                            }
                            // userInfo is null here when openLogin failed or returned empty data,
                            // and the screen then stays open for another attempt.
                            if (userInfo == null) {
                                return;
                            }
                            // 注册成功
                            if (userInfo.reg == 1) {
                                // A reg value of 1 sends the user to InfoActivity with
                                // "from_register" 222 plus the platform avatar URL and the upload
                                // token, instead of posting a login event.
                                mTracker.setScreenName("注册成功(第三方)");
                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                                Intent intent = new Intent(LoginActivity.this, InfoActivity.class);
                                intent.putExtra("from_register", 222);
                                intent.putExtra("openlogin_headpic", loginInfo.headpic);
                                intent.putExtra("openlogin_token", token);
                                startActivity(intent);
                                finish();
                            } else {
                                // Existing third-party accounts end like a password login:
                                // subscribers receive the user through the event and this screen
                                // closes.
                                LoginStatusEvent event = new LoginStatusEvent(userInfo);
                                EventBus.getDefault().post(event);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        Utils.showToast(LoginActivity.this, R.string.login_fail_error);
                    }

                } else {
                    Utils.showToast(LoginActivity.this, R.string.login_fail_error);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Utils.showToast(LoginActivity.this, R.string.login_fail_error);
            }
        };
        // Replies go to the inline listeners above, not to this activity's own onResponse, which
        // serves only the password login.
        NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, listener, errorListener);
    }

    /**
     * Checks the phone first, then the password; each empty field shows its own toast and returns
     * before any progress indicator or request.
     */
    private void login() {
        EditText editPhone = (EditText) findViewById(R.id.edit_phone);
        phone = editPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(this, R.string.phone_empty_tip);
        } else {
            EditText editPassword = (EditText) findViewById(R.id.edit_password);
            String password = editPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Utils.showToast(this, R.string.password_empty_tip);
            } else {
                showProgress();
                Map<String, String> params = new HashMap<>();
                params.put("username", phone);
                params.put("password", password);

                Command command = new Command("login", params);
                Map<String, String> requestParams = Utils.getParams(command);
                // Passing this as both listeners routes the reply to onResponse and
                // onErrorResponse below.
                NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, this, this);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.login_fail_error);
    }

    @Override
    public void onResponse(String response) {
        // Hidden first so every outcome, including malformed JSON, clears the progress indicator.
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonRoot = new JSONObject(response);
                JSONArray jArray = jsonRoot.getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    // Only the first result entry is read, since this request carried only the
                    // "login" command.
                    JSONObject dataObj = jArray.getJSONObject(0);
                    int code = dataObj.optInt("code", -1);
                    if (code == 0) {
                        String data = dataObj.optString("data", "");
                        if (!TextUtils.isEmpty(data)) {
                            Gson gson = new GsonBuilder().create();
                            UserInfo userInfo = gson.fromJson(data, UserInfo.class);
                            Config.saveToken(this, userInfo.usertoken);
                            Config.saveUserId(this, userInfo.id);
                            Config.saveUserInfo(this, data);
                            // Storing the phone here lets onCreate pre-fill it the next time the
                            // screen opens.
                            Config.saveTelPhone(this, phone);
                            LoginStatusEvent event = new LoginStatusEvent(userInfo);
                            EventBus.getDefault().post(event);
                            finish();
                            requestSendDeviceLog();
                        }
                    } else {
                        Utils.showToast(this, dataObj.optString("msg"));
                    }
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.login_fail_error);
            }

        } else {
            Utils.showToast(this, R.string.login_fail_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed registration also ends the login screen, so the user does not land back on
        // it.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RegisterActivity.RESULT_CODE_REGISTER) {
            finish();
        }

        /** 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // Every result is also offered to the SSO handler registered for its request code, which
        // lets the OAuth flow started in logins receive the authorization outcome.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        super.onRightViewClicked(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Mutable holder for the third-party credentials and profile fields that requestOpenLogin
     * sends; as a non-static inner class each instance is tied to this activity.
     */
    public class LoginInfo {
        public String openid;
        public String token;
        public String exptime;
        public String username;
        public String headpic;
        public String sex;
        public String platform;
    }
}
