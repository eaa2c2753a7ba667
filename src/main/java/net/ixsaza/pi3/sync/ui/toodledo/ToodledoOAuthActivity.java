/*
 * Shows the authorization page in a WebView and waits for the browser to be redirected to
 * REDIRECT_URL. The start URL carries the client id, the requested scopes and a random state
 * value; the redirect's state must match it before a result is set. On a match the code and any
 * cookie extra passed in are returned with RESULT_OK; on a mismatch the activity finishes without
 * setting a result.
 */
package net.ixsaza.pi3.sync.ui.toodledo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ixsaza.pi3.shared.SessionIdentifierGenerator;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoURL;

/**
 * Display Toodledo web page for user to log in and authorize access.
 */
public class ToodledoOAuthActivity extends Activity {
    /**
     * Extra key for a cookie the caller passes in; it is copied back unchanged into the result
     * intent.
     */
    public static final String KEY_COOKIE = "cookie";
    /**
     * Result extra holding the authorization code.
     */
    public static final String KEY_CODE = "code";
    private static final String REDIRECT_URL = "http://pim.example/authorize";
    private static final String AUTH_URL = "https://api.toodledo.com/3/account/authorize.php";
    /**
     * Random value generated per activity instance; it is sent in the start URL and the redirect
     * must carry it back unchanged.
     */
    private String mState = SessionIdentifierGenerator.nextSessionId();
    WebView mWebView;
    String mCookie;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // web browser
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);

        mCookie = getIntent().getStringExtra(KEY_COOKIE);

        // Swaps the fixed base in AUTH_URL for the configured base, so authorization hits the same
        // server that ToodledoAuth later asks for tokens.
        String startPage = AUTH_URL.replace(ToodledoURL.BASE_URL, ToodledoNetUtils.getBaseUrl(this));
        startPage += "?response_type=code";
        startPage += "&client_id=YOUR_CLIENT_ID";
        startPage += "&state=" + mState;
        startPage += "&scope=basic tasks notes write";

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // catch the redirect carrying the authorization code
                if (url.startsWith(REDIRECT_URL)) {
                    // The WebView is hidden so the redirect page never shows while the activity
                    // finishes.
                    mWebView.setVisibility(View.GONE);
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");
                    String state = uri.getQueryParameter("state");
                    // On a state mismatch no result is set, so the caller receives the default
                    // RESULT_CANCELED.
                    if (state.equals(mState)) {
                        Intent i = new Intent();
                        // An empty or absent code still yields RESULT_OK but without KEY_CODE, so
                        // the caller has to check for the extra.
                        if (!TextUtils.isEmpty(code)) {
                            i.putExtra(KEY_CODE, code);
                        }
                        if (mCookie != null) {
                            i.putExtra(KEY_COOKIE, mCookie);
                        }
                        setResult(RESULT_OK, i);
                    }
                    ToodledoOAuthActivity.this.finish();
                    // Returning true stops the WebView from loading the redirect URL.
                    return true;
                }
                // Every other URL, such as the login pages, loads in the WebView as usual.
                return false;
            }
        });
        mWebView.loadUrl(startPage);
    }
}
