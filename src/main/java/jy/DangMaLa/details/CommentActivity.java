/*
 * Screen where the user writes a comment or reply and submits it. onCreate reads the target post
 * id and type plus comment and reply ids from the intent extras, then wires the commit button to
 * submit. submit checks the text, shows progress and posts an addComment command. The activity
 * itself is both success and error listener. The response handlers hide progress, then finish on a
 * result code of 0 or otherwise show a toast.
 */
package jy.DangMaLa.details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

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

public class CommentActivity extends BaseActivity implements Response.Listener<String>,
       Response.ErrorListener, View.OnClickListener {
    public static final int RESULT_REPLY = 18;

    private int mPostId;
    private String mPostType;
    private int commentId;
    private int replyId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_edit);
        setTitle(R.string.submit_comment);
        Bundle extras = getIntent().getExtras();
        // Missing int keys read as 0, and submit sends them as the string "0".
        mPostId = extras.getInt("feed_id");
        mPostType = extras.getString("feed_type");
        commentId = extras.getInt("commentid");
        replyId = extras.getInt("replyid");

        Button button = (Button) findViewById(R.id.btn_commit);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("发表回复");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void submit() {
        EditText editText = (EditText) findViewById(R.id.edit_text);
        String content = editText.getText().toString();
        // Empty text stops here with a hint toast and no request. Whitespace-only text is not
        // empty to isEmpty, so it is sent.
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(this, R.string.comment_content_tip);
        } else {
            // Progress is shown before the request and hidden by whichever listener fires, so each
            // path through the response handlers must reach hideProgress.
            showProgress();
            Map<String, String> params = new HashMap<String, String>();
            params.put("postid", String.valueOf(mPostId));
            params.put("type", mPostType);
            params.put("txt", content);
            params.put("commentid", String.valueOf(commentId));
            params.put("replyid", String.valueOf(replyId));
            params.put("usertoken", Config.getUserToken(this));

            // The parameters are wrapped in a Command named addComment, and Utils.getParams turns
            // that into the POST body.
            Command cmd = new Command("addComment", params);
            NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), this, this);
        }
    }

    @Override
    public void onClick(View v) {
        submit();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.comment_fail);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray results = json.getJSONArray("result");
                // Only the first element of the result array is read. Its code decides the
                // outcome, and it defaults to -1 when absent, so a missing code counts as failure.
                if (results != null && results.length() > 0) {
                    JSONObject result = results.getJSONObject(0);
                    int code = result.optInt("code", -1);
                    if (code == 0) {
                        Utils.showToast(this, R.string.comment_success);
                        finish();
                    } else {
                        // A non-zero code shows the server's msg text, which optString gives as an
                        // empty string when the key is missing.
                        Utils.showToast(this, result.optString("msg"));
                    }
                } else {
                    Utils.showToast(this, R.string.comment_fail);
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.comment_fail);
            }
        } else {
            Utils.showToast(this, R.string.comment_fail);
        }
    }
}
