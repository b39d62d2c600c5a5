/*
 * Shows the settings menu and sends each button to its screen; when no user is logged in,
 * favorite, edit-info and logout are hidden, leaving only feedback. Logout clears the stored
 * token, user id and user info, posts a LogoutEvent on the default EventBus so subscribers can
 * react, and then finishes the screen.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.MyWebActivity;
import de.greenrobot.event.EventBus;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("设置");
        findViewById(R.id.btn_favorite).setOnClickListener(this);
        findViewById(R.id.btn_edit_info).setOnClickListener(this);
        findViewById(R.id.btn_feedback).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        if (!Config.isLogin(this)) {
            findViewById(R.id.btn_favorite).setVisibility(View.GONE);
            findViewById(R.id.btn_edit_info).setVisibility(View.GONE);
            findViewById(R.id.btn_logout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent serves every branch; only the class and extras set in the matching case
        // apply.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_favorite:
                intent.setClass(this, FavoriteListActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_edit_info:
                intent.setClass(this, InfoActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_feedback:
                intent.setClass(this, MyWebActivity.class);
                intent.putExtra("url", "http://shop.example/Wap/feedback?action=add");
                startActivity(intent);
                break;
            case R.id.btn_logout:
                // Token, id and user info are reset together, with -1 as the id, before the event
                // is posted.
                Config.saveToken(this, "");
                Config.saveUserId(this, -1);
                Config.saveUserInfo(this, "");
                EventBus.getDefault().post(new LogoutEvent());
                finish();
                break;
        }
    }
}
