/*
 * Sends the app's REST requests (version lookup, domain probing, session keep-alive and public IP
 * lookup) through NetworkManager, tagging each with a method name. Responses come back to
 * onNetworkResult because the constructor registers this object as the CustomCallBack's network
 * callback. onNetworkResult branches on the HTTP code and that method name, then reports to
 * whichever ApiCallback CustomCallBack holds at that moment. Two flags carry state between calls:
 * isCreate decides whether a successful version lookup starts domain testing, and isLoginAgain
 * gives a failed version lookup one retry. setHandler must be called before testDomain.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.os.Handler;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.ApiResult;
import com.application.yongbao.object.UrlInfo;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements CustomCallBack.NetworkCallback {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private Handler mHandler;
    private CustomCallBack mCustomCallBack;
    private NetworkManager mNetworkManager;
    private final String API_URL_PATH = "/app/api";
    private final String GET_APP_VERSION = "/getAppVersion";
    private final String KEEP_SESSION = "/keepSession";
    private final String IP_URL = "https://api.myip.com/";

    /**
     * True while the single retry of a failed version lookup is pending. It is cleared by a
     * successful version lookup, by the second failure, or by any successful test_domain result.
     */
    private boolean isLoginAgain;
    /**
     * Remembered from the last getVersion call and read in onNetworkResult to decide whether a
     * successful lookup starts domain testing.
     */
    private boolean isCreate;

    public ApiManager(Context context, CustomCallBack callback) {
        isLoginAgain = false;
        isCreate = false;
        mContext = context;
        mCustomCallBack = callback;
        // Registering on the same CustomCallBack that NetworkManager receives is what routes every
        // request's result back into onNetworkResult.
        callback.setNetworkCallback(this);
        mNetworkManager = new NetworkManager(mCustomCallBack);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /*
     * 獲取版本資料
     */
    public void getVersion(boolean isCreate) {
        // Stored rather than passed along, because the response is handled later in
        // onNetworkResult.
        this.isCreate = isCreate;
        String method = "get_app_version";
        try {
            JSONObject paramObj = new JSONObject();
            String marketingGroup;
            // Maps the build flavor to a marketing group. With FLAVOR "v7" neither named flavor
            // matches, so "v7" is sent.
            if (BuildConfig.FLAVOR.equals("agila")) {
                marketingGroup = "ab";
            } else if (BuildConfig.FLAVOR.equals("cambo7")) {
                marketingGroup = "c7";
            } else {
                marketingGroup = "v7";
            }
            paramObj.put("webSiteType", BuildConfig.WEBSITE_TYPE);
            paramObj.put("marketingGroup", marketingGroup);
            paramObj.put("deviceType", "2");
            // The version lookup always uses the fixed API_SERVER_1, unlike keepSession, which
            // uses the server chosen through Utility.getApiServer.
            URL url = new URL(BuildConfig.API_SERVER_1 + API_URL_PATH + GET_APP_VERSION);
            // The method string comes back as the result's apiName, which onNetworkResult
            // dispatches on.
            mNetworkManager.postRestfulWithDataHeader(method, url, true, paramObj.toString(), mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 測試網域是否可以使用
     */
    public void testDomain(String url) {
        String method = "test_domain";
        // Message 2 is sent before the URL is parsed, so it goes out even when the URL turns out
        // malformed. mHandler must already be set, or this throws a NullPointerException.
        mHandler.sendEmptyMessage(2);
        try {
            // An empty string means probing the currently selected API server.
            if (url.equals("")) {
                url = Utility.getApiServer(mContext);
            }
            URL domain = new URL(url);
            mNetworkManager.getRestful(method, domain);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /*
     * 保持cookie活性
     */
    public void keepSession() {
        String method = "keep_session";
        try {
            URL url = new URL(Utility.getApiServer(mContext) + API_URL_PATH + KEEP_SESSION);
            mNetworkManager.postRestfulWithHeader(method, url, mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /*
     * 獲取IP資訊
     */
    public void getIpInfo() {
        String method = "get_ip_info";
        try {
            // The reply comes back tagged get_ip_info and only passes through the generic handling
            // in onNetworkResult.
            URL url = new URL(IP_URL);
            mNetworkManager.getRestful(method, url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkResult(ApiResult result) {
        // The callback is read per result, so results are delivered to whichever listener is
        // current. When it is null, the whole result is dropped, including any retry or domain
        // bookkeeping.
        CustomCallBack.ApiCallback callback = mCustomCallBack.getApiCallback();
        if (callback != null) {
            int responseCode = result.getResponseCode();
            String apiName = result.getApiName();
            String domain = result.getDomain();
            String responseTime = result.getResponseTime();
            JSONObject jsonObj = result.getJsonObj();

            try {
                switch (responseCode) {
                    // Success
                    case 200: {
                        if (jsonObj != null) {
                            if (jsonObj.has("status")) {
                                // 服務器有狀態
                                String status = jsonObj.getString("status");
                                // getString also converts a numeric status to text, so both 200
                                // and "200" count as success.
                                if (status.equals("200")) {
                                    if (apiName.equals("get_app_version")) {
                                        // If domains or ips is missing, a JSONException jumps to
                                        // the catch at the end and no callback is made.
                                        JSONArray domains = jsonObj.getJSONArray("domains");
                                        JSONArray ips = jsonObj.getJSONArray("ips");
                                        JsonParser.setVersionData(jsonObj, domains, ips);

                                        // The argument true is passed to Utility.testApiServer
                                        // along with this manager, which starts domain testing
                                        // after a create-time lookup.
                                        if (isCreate) {
                                            Utility.testApiServer(this, true);
                                        }

                                        if (isLoginAgain) {
                                            isLoginAgain = false;
                                        }
                                    }
                                    // Every status of "200" is reported as success, whatever the
                                    // API.
                                    callback.onApiResult(true, apiName, "");
                                } else {
                                    if (apiName.equals("get_app_version")) {
                                        if (isLoginAgain) {
                                            // 第二次再次請求更新失敗，直接結束
                                            isLoginAgain = false;
                                            callback.onApiResult(false, apiName, status);
                                        } else {
                                            // 第一次請求更新失敗，多測試一次
                                            isLoginAgain = true;
                                            // The retry always passes true, so a successful retry
                                            // starts domain testing even if the first call had
                                            // isCreate false.
                                            getVersion(true);
                                        }
                                    } else {
                                        callback.onApiResult(false, apiName, status);
                                    }
                                }
                            } else {
                                // 服務器沒有狀態，視為成功
                                callback.onApiResult(true, apiName, "");
                            }
                        } else {
                            // A 200 with no JSON body only matters for test_domain. Other APIs get
                            // no callback in this case.
                            if (apiName.equals("test_domain")) {
                                if (isLoginAgain) {
                                    isLoginAgain = false;
                                }
                                UrlInfo urlInfo = new UrlInfo(domain, responseTime);
                                Utility.addUrlList(urlInfo);
                                // 測試domain用，只取第一個成功的網址
                                if (Utility.getUrlInfoList().size() == 1) {
                                    callback.onApiResult(true, apiName, "");
                                }
                            }
                        }
                        break;
                    }
                    // 301 moved permanently
                    case 301:
                    // 302 found
                    case 302: {
                        // For domain probing, a redirect counts as reachable and is recorded the
                        // same way as a 200.
                        if (apiName.equals("test_domain")) {
                            if (isLoginAgain) {
                                isLoginAgain = false;
                            }
                            UrlInfo urlInfo = new UrlInfo(domain, responseTime);
                            Utility.addUrlList(urlInfo);
                            // 測試domain用，只取第一個成功的網址
                            if (Utility.getUrlInfoList().size() == 1) {
                                callback.onApiResult(true, apiName, "");
                            }
                        }
                        break;
                    }
                    // 其他錯誤碼
                    default: {
                        // Any other code, e.g. 404 or 500, lands here. A version lookup retries
                        // once before reporting the code as the error text.
                        if (apiName.equals("get_app_version")) {
                            if (isLoginAgain) {
                                // 第二次再次請求更新失敗，直接結束
                                isLoginAgain = false;
                                callback.onApiResult(false, apiName, String.valueOf(responseCode));
                            } else {
                                // 第一次請求更新失敗，多測試一次
                                isLoginAgain = true;
                                getVersion(true);
                            }
                        } else if (apiName.equals("keep_session")) {

                        } else if (apiName.equals("test_domain")) {
                            // Failed domains are stored with an empty response time. Unlike
                            // successes, each failure is reported.
                            UrlInfo urlInfo = new UrlInfo(domain, "");
                            Utility.addFailUrlList(urlInfo);
                            callback.onApiResult(false, apiName, String.valueOf(responseCode));
                        } else {
                            callback.onApiResult(false, apiName, String.valueOf(responseCode));
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                // A parse error ends handling without notifying the callback.
                e.printStackTrace();
            }
        }
    }

}
