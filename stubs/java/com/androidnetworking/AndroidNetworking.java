/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves:
 * the members the app calls, as a working HTTP client over the JDK's HttpURLConnection.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static void initialize(Context context) {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
