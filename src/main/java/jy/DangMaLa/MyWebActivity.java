/*
 * Shows a web page from the url and title extras in a WebView. A progress bar tracks loading, and
 * back, forward and refresh buttons sit under the page. Links open in the same WebView, and the
 * WebView is destroyed with the activity.
 */
package jy.DangMaLa;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jy.DangMaLa.utils.Utils;

/**
 * 网页：extras url、title，底部有后退、前进、刷新
 */
public class MyWebActivity extends BaseActivity implements View.OnClickListener {

    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_web_activity);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // Without a title extra, the activity's own title stays in the title bar.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mWebView = (WebView) findViewById(R.id.myweb_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of an outside browser.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // The bar is hidden once progress reaches 100 and shown again when a new load
                // reports less.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.forward).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);

        // With no url extra the page stays blank, but the buttons still work.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // When there is no history, a toast explains why nothing happened.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    Utils.showToast(this, R.string.webview_noBack);
                }
                break;
            case R.id.forward:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                } else {
                    Utils.showToast(this, R.string.webview_noWindow);
                }
                break;
            case R.id.refresh:
                mWebView.reload();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
