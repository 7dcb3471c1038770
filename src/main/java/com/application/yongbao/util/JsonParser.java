/*
 * Copies the domains and ips arrays into new string lists and replaces Utility's lists with them,
 * in that order; jsonObj is not read.
 */
package com.application.yongbao.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the version data's arrays into the lists that Utility keeps.
 */
public class JsonParser {
    public static void setVersionData(JSONObject jsonObj, JSONArray domains, JSONArray ips) throws JSONException {
        // Any JSONException passes to the caller; if it comes from the ips array, the domain list
        // has already been replaced.
        Utility.setDomainList(toList(domains));
        Utility.setIpList(toList(ips));
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
