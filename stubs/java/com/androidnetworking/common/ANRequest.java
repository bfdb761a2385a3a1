/*
 * Stand-in for Fast Android Networking's request (see AndroidNetworking): fills the {name} path
 * parameters, sends the body parameters as a form, parses the answer as JSON on a worker thread
 * and calls back on the main thread; any failure goes to onError.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "an-request");
        thread.setDaemon(true);
        return thread;
    });

    private final Builder builder;

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final String method;
        private final String url;
        private final Map<String, String> pathParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addPathParameter(String key, String value) {
            pathParameters.put(key, value);
            return this;
        }

        public Builder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        /**
         * Priority is ignored in this stub, unlike the library, whose executor orders queued
         * requests by it; here every request starts at once on the shared cached pool.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        /**
         * The tag is dropped, so requests made here can't be cancelled by tag as they can in the
         * library.
         */
        public Builder setTag(Object tag) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        execute(body -> {
            JSONObject response = new JSONObject(body);
            return () -> listener.onResponse(response);
        }, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        execute(body -> {
            JSONArray response = new JSONArray(body);
            return () -> listener.onResponse(response);
        }, listener::onError);
    }

    private interface Parser {
        Runnable parse(String body) throws Exception;
    }

    private interface ErrorCallback {
        void onError(ANError error);
    }

    private void execute(Parser parser, ErrorCallback onError) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Runnable callback;
            try {
                callback = parser.parse(fetch());
            } catch (ANError error) {
                callback = () -> onError.onError(error);
            } catch (Exception e) {
                ANError error = new ANError(String.valueOf(e.getMessage()), e);
                callback = () -> onError.onError(error);
            }
            main.post(callback);
        });
    }

    private String fetch() throws Exception {
        String address = builder.url;
        for (Map.Entry<String, String> entry : builder.pathParameters.entrySet()) {
            address = address.replace("{" + entry.getKey() + "}", URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(builder.method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (builder.method.equals("POST")) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : builder.bodyParameters.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            String text = body.toString("UTF-8");
            // An error status becomes a plain ANError whose message holds the code and body,
            // whereas the library's ANError also exposes them as separate fields.
            if (status >= 400) throw new ANError("HTTP " + status + ": " + text, null);
            return text;
        } finally {
            connection.disconnect();
        }
    }
}
