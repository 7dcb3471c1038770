package com.application.yongbao.util;

import com.application.yongbao.object.ApiResult;

/**
 * Holds the two listeners: NetworkManager hands raw results to the NetworkCallback, ApiManager
 * hands its verdicts to the ApiCallback.
 */
public class CustomCallBack {
    private NetworkCallback mNetworkCallback;
    private ApiCallback mApiCallback;

    public interface NetworkCallback {
        void onNetworkResult(ApiResult result);
    }

    public interface ApiCallback {
        void onApiResult(boolean isSuccess, String apiName, String message);
    }

    public NetworkCallback getNetworkCallback() {
        return mNetworkCallback;
    }

    public void setNetworkCallback(NetworkCallback callback) {
        mNetworkCallback = callback;
    }

    public ApiCallback getApiCallback() {
        return mApiCallback;
    }

    public void setApiCallback(ApiCallback callback) {
        mApiCallback = callback;
    }
}
