/*
 * Static helpers over one private preferences file that holds the login token, user id, cached
 * user JSON and phone, plus parsers that re-read config.json from assets on every call. Login
 * state depends only on whether a non-empty token is stored, so saving a token is what logs a user
 * in.
 */
package jy.DangMaLa;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.find.CategoryGroup;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.utils.Utils;

/**
 * 本地保存的登录信息，以及 assets/config.json 里的分类、购买渠道等应用数据
 */
public class Config {

    private static final String PREFS_NAME = "config";
    private static final String KEY_TOKEN = "usertoken";
    private static final String KEY_USER_ID = "userid";
    private static final String KEY_USER_INFO = "userinfo";
    private static final String KEY_TEL_PHONE = "telphone";
    private static final String CONFIG_FILE = "config.json";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLogin(Context context) {
        // An absent token reads as empty, so a fresh install counts as logged out.
        return !TextUtils.isEmpty(getUserToken(context));
    }

    public static String getUserToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, "");
    }

    public static void saveToken(Context context, String token) {
        // apply() writes in the background; reads in the same process see the new value at once.
        getPrefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static int getUserId(Context context) {
        // Returns -1 when no id was ever saved.
        return getPrefs(context).getInt(KEY_USER_ID, -1);
    }

    public static void saveUserId(Context context, int userId) {
        getPrefs(context).edit().putInt(KEY_USER_ID, userId).apply();
    }

    public static void saveUserInfo(Context context, String json) {
        getPrefs(context).edit().putString(KEY_USER_INFO, json).apply();
    }

    public static UserInfo getUserInfo(Context context) {
        String json = getPrefs(context).getString(KEY_USER_INFO, "");
        // With no cached profile this returns null, which callers must handle.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, UserInfo.class);
    }

    public static String getTelPhone(Context context) {
        return getPrefs(context).getString(KEY_TEL_PHONE, null);
    }

    public static void saveTelPhone(Context context, String phone) {
        getPrefs(context).edit().putString(KEY_TEL_PHONE, phone).apply();
    }

    /**
     * 全部分类（分组及其下的分类），每次返回一个新的列表
     */
    public static ArrayList<CategoryGroup> getCategoryList(Context context) {
        try {
            // Reads and parses the whole asset file each time, so callers get a fresh list they
            // may change.
            JSONObject config = new JSONObject(Utils.readFromAssets(context, CONFIG_FILE));
            String categories = config.getJSONArray("categories").toString();
            return new Gson().fromJson(categories, new TypeToken<ArrayList<CategoryGroup>>() {
            }.getType());
        } catch (JSONException e) {
            // A malformed file or a missing categories array gives an empty list rather than an
            // exception.
            return new ArrayList<CategoryGroup>();
        }
    }

    /**
     * 购买渠道等配置
     */
    public static ConfigInfo getBuySource(Context context) {
        // Maps the whole config file onto ConfigInfo; unlike getCategoryList, JSON errors are not
        // caught here.
        return new Gson().fromJson(Utils.readFromAssets(context, CONFIG_FILE), ConfigInfo.class);
    }
}
