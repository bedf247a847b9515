package com.connectsdk.etc.helper;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Small replacement for the Connect SDK (not served): one HTTP request to a device, made with
 * OkHttp. Headers are sent as given (a null value as empty, other text unchecked), the payload
 * is the body of a POST, and the answer's status and text are kept.
 */
public class HttpConnection {
    public enum Method {
        GET, POST
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Method method = Method.GET;
    private String payload;
    private int responseCode;
    private String responseString;

    private HttpConnection(URI uri) {
        this.uri = uri;
    }

    public static HttpConnection newInstance(URI uri) {
        return new HttpConnection(uri);
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void execute() throws IOException {
        Headers.Builder headerBuilder = new Headers.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            headerBuilder.addUnsafeNonAscii(header.getKey(), header.getValue() == null ? "" : header.getValue());
        }
        Request.Builder request = new Request.Builder().url(uri.toString()).headers(headerBuilder.build());
        if (method == Method.POST) {
            // No media type here: a Content-Type header set by the caller goes out as it is.
            request.post(RequestBody.create(null, payload == null ? "" : payload));
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            responseCode = response.code();
            responseString = body == null ? null : body.string();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }
}
