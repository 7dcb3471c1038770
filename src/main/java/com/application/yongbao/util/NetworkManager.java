/*
 * Every public call funnels into request, which does its work on a new thread: open the
 * connection, optionally attach the stored cookie and a UTF-8 body, read the status, save a new
 * session cookie and parse the body. After an IOException or JSONException an ApiResult is still
 * built from whatever was reached, so the NetworkCallback on the shared CustomCallBack hears once
 * per request. That callback must be set before the response is posted, because it is looked up
 * only at delivery time.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.application.yongbao.object.ApiResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each request on a background thread and hands its ApiResult to the NetworkCallback on the
 * main looper. Redirects are not followed. The calls given a context send the saved session
 * cookie and save the one the server sets.
 */
public class NetworkManager {
    /**
     * The preference key under which the cookie's name=value pair is kept between requests and app
     * runs.
     */
    private static final String COOKIE = "cookie";
    /**
     * Used for both connect and read, so an unreachable host reports after about ten seconds
     * instead of hanging.
     */
    private static final int TIMEOUT = 10000;
    private final CustomCallBack mCustomCallBack;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public NetworkManager(CustomCallBack callback) {
        mCustomCallBack = callback;
    }

    /**
     * With no context, no cookie is sent or saved.
     */
    public void getRestful(String method, URL url) {
        request(method, url, "GET", false, null, null);
    }

    public void postRestfulWithHeader(String method, URL url, Context context) {
        request(method, url, "POST", false, null, context);
    }

    /**
     * isJson only sets the Content-Type header; a null data sends no body whatever isJson says.
     */
    public void postRestfulWithDataHeader(String method, URL url, boolean isJson, String data, Context context) {
        request(method, url, "POST", isJson, data, context);
    }

    private void request(String method, URL url, String requestMethod, boolean isJson, String data, Context context) {
        new Thread(() -> {
            // Taken before opening the connection, so the elapsed time covers connecting and
            // failures too; a connect timeout reports about "10000".
            long start = System.currentTimeMillis();
            // Stays -1 when no status line arrives, which tells callers that nothing answered.
            int responseCode = -1;
            JSONObject jsonObj = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod(requestMethod);
                SharedPreferences preferences = context == null ? null : Utility.getPreferences(context);
                if (preferences != null && preferences.contains(COOKIE)) {
                    connection.setRequestProperty("Cookie", preferences.getString(COOKIE, ""));
                }
                if (isJson) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                if (data != null) {
                    // doOutput has to be set before getOutputStream, and the body has to be
                    // written before getResponseCode sends the request.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
                }
                responseCode = connection.getResponseCode();
                // HttpURLConnection returns only the last Set-Cookie header here, so one cookie is
                // kept per response.
                String cookie = connection.getHeaderField("Set-Cookie");
                if (preferences != null && cookie != null) {
                    // Keeps only the name=value part, e.g. "session=1; Path=/" becomes
                    // "session=1". It is saved before the body is read, so it survives a body that
                    // fails to parse.
                    preferences.edit().putString(COOKIE, cookie.split(";")[0]).apply();
                }
                // For a status of 400 or more getInputStream throws, so responseCode keeps e.g.
                // 500 while jsonObj stays null; an empty body, as with a 302, fails the JSON parse
                // instead.
                jsonObj = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // No response, an error code or a body that is not a JSON object: jsonObj stays null.
            }
            // The full requested url goes into the domain field, and the time is converted to a
            // string of milliseconds.
            ApiResult result = new ApiResult(method, responseCode, url.toString(), String.valueOf(System.currentTimeMillis() - start), jsonObj);
            mHandler.post(() -> mCustomCallBack.getNetworkCallback().onNetworkResult(result));
        }).start();
    }
}
