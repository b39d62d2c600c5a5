/*
 * Drives the account screens end to end against the stub server: login, registration, profile
 * editing, settings with logout, and the user's own post list. Each test builds activities with
 * Robolectric, sets field texts, clicks views directly, then waits on the main looper for a toast,
 * an answer or the activity finishing. Expected values come from sending the server the same
 * commands rather than from fixed copies. The test registers itself on EventBus only around the
 * steps whose login or logout events it checks in mEvents.
 */
package jy.DangMaLa.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.*;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.model.Feed;
import jy.DangMaLa.utils.NetworkRequest;

public class AccountJobsTest extends ServerTest {
    /**
     * A user the stub server knows; the assertions below expect it to be user id 1.
     */
    private static final String TOKEN = "tk-demo-0001";
    /**
     * Filled by the two onEvent methods, which EventBus calls by name while the test is
     * registered.
     */
    private final List<Object> mEvents = new ArrayList<>();

    public void onEvent(LoginStatusEvent event) {
        mEvents.add(event);
    }

    public void onEvent(LogoutEvent event) {
        mEvents.add(event);
    }

    @Test
    public void logInChecksTheFieldsShowsTheServersMsgStoresTheUserAndPrefillsThePhone() throws Exception {
        List<Object> logs = new ArrayList<>(); // the device log is the one request sent without listeners
        // Records true only for a request finished without an error listener, the device log,
        // which marks the end of the login sequence.
        NetworkRequest.getRequestQueue().addRequestFinishedListener(r -> logs.add(r.getErrorListener() == null));
        EventBus.getDefault().register(this);
        LoginActivity login = start(LoginActivity.class, null);
        assertToast(login, R.id.btn_login, R.string.phone_empty_tip);
        type(login, R.id.edit_phone, "13800000000");
        assertToast(login, R.id.btn_login, R.string.password_empty_tip);
        type(login, R.id.edit_password, "000000");
        click(login, R.id.btn_login);
        // Sends the server the same wrong login, so the app's toast is compared with the server's
        // own msg rather than a fixed text.
        String refusal = command("login", "username", "13800000000", "password", "000000").getString("msg");
        idleUntil(() -> refusal.equals(getTextOfLatestToast()));
        type(login, R.id.edit_password, "123456");
        click(login, R.id.btn_login);
        // Waits for the device log, not the login answer, because it goes out after the login
        // completes.
        idleUntil(() -> logs.contains(true));
        EventBus.getDefault().unregister(this);
        assertTrue(login.isFinishing());
        assertEquals(TOKEN, Config.getUserToken(login));
        assertEquals(1, Config.getUserId(login));
        assertEquals("暖暖妈", Config.getUserInfo(login).username);
        assertEquals("暖暖妈", ((LoginStatusEvent) mEvents.get(0)).getUserInfo().username);
        // Each test starts a fresh server, so this answer of 2 means the app sent exactly one
        // device log.
        assertEquals(2, command("addDeviceLog", "usertoken", TOKEN).getInt("data")); // after the app's

        LoginActivity again = start(LoginActivity.class, null);
        // A second login screen comes up prefilled with the phone number used last.
        assertEquals("13800000000", text(again.findViewById(R.id.edit_phone)));
        click(again, R.id.btn_register);
        started(again, RegisterActivity.class);
    }

    @Test
    public void registerSendsTheCodeChecksItCreatesTheAccountOpensInfoAndClosesLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btn_register);
        // Kept so that the register screen's result can be handed back to login at the end.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = start(RegisterActivity.class, toRegister);
        assertToast(register, R.id.btn_retrieve_code, R.string.phone_empty_tip);
        type(register, R.id.edit_phone, "13512345678");
        click(register, R.id.btn_retrieve_code);
        idleUntil(() -> register.getString(R.string.validate_code_success).equals(getTextOfLatestToast()));
        // Reads the code the server issued for this phone.
        String code = mServer.getRegCode("13512345678");
        type(register, R.id.edit_password, "abcdef");
        // A wrong code chosen so that it can never equal the real one.
        type(register, R.id.edit_validate, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.btn_confirm);
        idleUntil(() -> "验证码错误".equals(getTextOfLatestToast()));
        type(register, R.id.edit_validate, code);
        click(register, R.id.btn_confirm);
        idleUntil(register::isFinishing);
        JSONObject user = command("login", "username", "13512345678", "password", "abcdef").getJSONObject("data");
        assertEquals(user.getString("usertoken"), Config.getUserToken(register));
        assertEquals(user.getInt("id"), Config.getUserInfo(register).id);
        assertTrue(started(register, InfoActivity.class).hasExtra("from_register"));
        // The two activities were built separately, so the result is delivered by hand, and login
        // closes on it.
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void infoShowsTheStoredInfoSavesWhatWasEnteredAndTheUserTabShowsTheNewName() throws Exception {
        logIn(TOKEN);
        MainActivity main = start(MainActivity.class, null);
        ((ViewGroup) main.findViewById(R.id.navigator_tab_bar)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Captured before the edit, to check that the open user tab shows the new name without a
        // restart.
        View mine = main.getSupportFragmentManager().getFragments().get(1).getView();
        InfoActivity info = start(InfoActivity.class, null);
        assertEquals("暖暖妈", text(info.findViewById(R.id.edit_nickname)));
        assertEquals("2024-12-15", text(info.findViewById(R.id.born_time_text)));
        assertTrue(((RadioButton) info.findViewById(R.id.btn_baby)).isChecked());
        type(info, R.id.edit_nickname, "新名字");
        click(info, R.id.btn_pregnant);
        click(info, R.id.right_view);
        idleUntil(info::isFinishing);
        JSONObject user = command("getUserInfo", "usertoken", TOKEN).getJSONObject("data");
        assertEquals("新名字", user.getString("username"));
        // Choosing btn_pregnant is saved on the server as babystate 0.
        assertEquals(0, user.getInt("babystate"));
        assertEquals("新名字", Config.getUserInfo(info).username);
        assertEquals("新名字", ((TextView) mine.findViewById(R.id.name_text)).getText().toString());
    }

    @Test
    public void settingsOpenFavoritesInfoAndFeedbackAndLogOut() throws Exception {
        SettingsActivity loggedOut = start(SettingsActivity.class, null);
        for (int id : new int[]{R.id.btn_favorite, R.id.btn_edit_info, R.id.btn_feedback, R.id.btn_logout}) {
            // Logged out, only the feedback entry is visible.
            assertEquals(id == R.id.btn_feedback, loggedOut.findViewById(id).getVisibility() == View.VISIBLE);
        }
        logIn(TOKEN);
        SettingsActivity settings = start(SettingsActivity.class, null);
        click(settings, R.id.btn_favorite);
        // started() takes the intent off the queue, so the next check sees the following screen.
        Activity favorites = start(FavoriteListActivity.class, started(settings, FavoriteListActivity.class));
        assertFeeds(favorites, "getFavoriteList", 0);
        click(settings, R.id.btn_edit_info);
        started(settings, InfoActivity.class);
        click(settings, R.id.btn_feedback);
        assertTrue(started(settings, MyWebActivity.class).getStringExtra("url").contains("feedback"));
        EventBus.getDefault().register(this);
        click(settings, R.id.btn_logout);
        EventBus.getDefault().unregister(this);
        assertTrue(mEvents.get(0) instanceof LogoutEvent);
        // Logout clears everything: not logged in, an id of -1, and no stored info.
        assertFalse(Config.isLogin(settings));
        assertEquals(-1, Config.getUserId(settings));
        assertNull(Config.getUserInfo(settings));
    }

    @Test
    public void myPostsListTheUsersTipsRefreshOpenOneAndThePlusOpensTheEditor() throws Exception {
        logIn(TOKEN);
        MyPostActivity posts = start(MyPostActivity.class, null);
        assertFeeds(posts, "getMyTips", 0);
        command("manageTip", "usertoken", TOKEN, "action", "add", "title", "新的经验", "txt", "内容");
        ((SwipeRefreshLayout.OnRefreshListener) posts).onRefresh();
        // Tapping index 1 needs at least two tips, which holds after the added one.
        assertFeeds(posts, "getMyTips", 1);
        click(posts, R.id.right_view);
        started(posts, MyPostEditActivity.class);
    }

    @Test
    public void formsShowTheServersRefusalsAndStayOpen() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.edit_phone, "13800000000");
        click(register, R.id.btn_retrieve_code);
        // A phone the server already has is refused with its message.
        idleUntil(() -> "该手机号已注册".equals(getTextOfLatestToast()));
        logIn(TOKEN);
        InfoActivity info = start(InfoActivity.class, null);
        type(info, R.id.edit_nickname, "");
        assertToast(info, R.id.right_view, R.string.nickname_tip);
        type(info, R.id.edit_nickname, "新名字");
        Config.saveToken(info, "tk-gone"); // a token the server no longer knows
        click(info, R.id.right_view);
        // The refused save keeps the form open and leaves the stored name as it was.
        idleUntil(() -> "请先登录".equals(getTextOfLatestToast()));
        assertFalse(info.isFinishing());
        assertEquals("暖暖妈", Config.getUserInfo(info).username);
    }

    /** The list shows the user's feeds the command gives; a tap on the one at tap opens its details. */
    private void assertFeeds(Activity activity, String command, int tap) throws Exception {
        // Expected feeds come from the server in the order the list must show them. tap must index
        // into them; an empty list fails at getJSONObject.
        JSONArray expected = command(command, "usertoken", TOKEN).getJSONArray("data");
        ListView list = (ListView) activity.findViewById(R.id.feed_list_view);
        idleUntil(() -> list.getAdapter().getCount() == expected.length());
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getString("title"), ((Feed) list.getAdapter().getItem(i)).title);
        }
        // A tap on position tap must open details carrying that feed's id as feed_id.
        list.performItemClick(null, tap, 0);
        assertEquals(expected.getJSONObject(tap).getInt("id"),
                started(activity, FeedDetailsActivity.class).getIntExtra("feed_id", 0));
    }

    private static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist and its
        // first requests are queued.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void assertToast(Activity activity, int button, int text) {
        click(activity, button);
        assertEquals(activity.getString(text), getTextOfLatestToast());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
