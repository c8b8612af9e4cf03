/*
 * Sends form POSTs through one shared AsyncHttpClient, set up once in the static block with a
 * 25-second response timeout and error-only logging.
 */
package com.norvirio.teacherrecontrol.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.LogInterface;
import com.loopj.android.http.RequestParams;

public class ApiClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    static
    {
        client.setResponseTimeout(25000);
        client.setLoggingLevel(LogInterface.ERROR);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(resolveUrl(url), params, responseHandler);
    }

    private static String resolveUrl(String relativeUrl) {
        String baseUrl = System.getProperty("nanny.baseUrl", "https://app.example/nanny/");
        if (!relativeUrl.toLowerCase().startsWith("http")) {
            return baseUrl + relativeUrl;
        }
        return relativeUrl;
    }
}
