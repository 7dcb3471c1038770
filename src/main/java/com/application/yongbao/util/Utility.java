package com.application.yongbao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.UrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: the stored API server, the version data's domains and ips, and the
 * reachable and failed results of testing them.
 */
public class Utility {
    private static final String API_SERVER = "api_server";
    private static final List<UrlInfo> urlInfoList = new ArrayList<>();
    private static final List<UrlInfo> failUrlList = new ArrayList<>();
    private static List<String> domainList = new ArrayList<>();
    private static List<String> ipList = new ArrayList<>();

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getApiServer(Context context) {
        return getPreferences(context).getString(API_SERVER, BuildConfig.API_SERVER_1);
    }

    public static void setApiServer(Context context, String url) {
        getPreferences(context).edit().putString(API_SERVER, url).apply();
    }

    public static void addUrlList(UrlInfo urlInfo) {
        urlInfoList.add(urlInfo);
    }

    public static void addFailUrlList(UrlInfo urlInfo) {
        failUrlList.add(urlInfo);
    }

    public static List<UrlInfo> getUrlInfoList() {
        return urlInfoList;
    }

    public static List<UrlInfo> getFailUrlList() {
        return failUrlList;
    }

    public static List<String> getDomainList() {
        return domainList;
    }

    public static void setDomainList(List<String> domains) {
        domainList = domains;
    }

    public static List<String> getIpList() {
        return ipList;
    }

    public static void setIpList(List<String> ips) {
        ipList = ips;
    }

    /**
     * Tests every domain, then every ip. isClear empties both result lists first, so that the new
     * round reports its first reachable domain.
     */
    public static void testApiServer(ApiManager apiManager, boolean isClear) {
        if (isClear) {
            urlInfoList.clear();
            failUrlList.clear();
        }
        for (String url : domainList) {
            apiManager.testDomain(url);
        }
        for (String url : ipList) {
            apiManager.testDomain(url);
        }
    }
}
