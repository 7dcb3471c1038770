package com.application.yongbao;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.Utility;

/**
 * The launcher: fetches the version data, which tests the API servers, and loads the first
 * reachable one, or the url of the push that opened it, into its WebView.
 */
public class MainActivity extends Activity implements CustomCallBack.ApiCallback {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        CustomCallBack callBack = new CustomCallBack();
        callBack.setApiCallback(this);
        ApiManager apiManager = new ApiManager(this, callBack);
        apiManager.setHandler(new Handler(Looper.getMainLooper()));
        apiManager.getVersion(true);
    }

    @Override
    public void onApiResult(boolean isSuccess, String apiName, String message) {
        // ApiManager reports only the first reachable domain of each round.
        if (isSuccess && apiName.equals("test_domain")) {
            Utility.setApiServer(this, Utility.getUrlInfoList().get(0).getDomain());
            String notificationUrl = getIntent().getStringExtra("notificationUrl");
            mWebView.loadUrl(notificationUrl == null || notificationUrl.isEmpty() ? Utility.getApiServer(this) : notificationUrl);
        }
    }
}
