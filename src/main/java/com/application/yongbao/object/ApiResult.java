package com.application.yongbao.object;

import org.json.JSONObject;

/**
 * One raw network result: the request's method name, the HTTP code (-1 when no response came),
 * the requested url, the elapsed milliseconds and the body when it is a JSON object.
 */
public class ApiResult {
    private final String apiName;
    private final int responseCode;
    private final String domain;
    private final String responseTime;
    private final JSONObject jsonObj;

    public ApiResult(String apiName, int responseCode, String domain, String responseTime, JSONObject jsonObj) {
        this.apiName = apiName;
        this.responseCode = responseCode;
        this.domain = domain;
        this.responseTime = responseTime;
        this.jsonObj = jsonObj;
    }

    public String getApiName() {
        return apiName;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDomain() {
        return domain;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public JSONObject getJsonObj() {
        return jsonObj;
    }
}
