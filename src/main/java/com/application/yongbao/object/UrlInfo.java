package com.application.yongbao.object;

/**
 * A tested domain and its response time in milliseconds (empty when it failed).
 */
public class UrlInfo {
    private final String domain;
    private final String responseTime;

    public UrlInfo(String domain, String responseTime) {
        this.domain = domain;
        this.responseTime = responseTime;
    }

    public String getDomain() {
        return domain;
    }
}
