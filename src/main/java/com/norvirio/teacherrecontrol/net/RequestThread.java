/*
 * Sends one HTTP request per instance on its own thread and reports the outcome to a
 * RequestListener through a shared Handler. A caller builds the instance with a method name,
 * chooses a verb with setMethod, adds parameters and sets the listener, then calls execute.
 * execute appends the encoded query string and starts the thread. run posts a start message, then
 * takes one of four branches: Apache HttpClient for GET and POST, and HttpsURLConnection for
 * HTTPS_GET and HTTPS_POST. Each branch ends by posting either a success message carrying the body
 * text or a failure message, which the handler turns into listener calls.
 */
package com.norvirio.teacherrecontrol.net;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestThread  extends Thread {
    /**
     * Starts as the base URL from the nanny.baseUrl property, and setUrl and execute then grow
     * this same field, so an instance serves one request. A second execute would append the
     * parameters again, and Thread.start then throws IllegalThreadStateException.
     */
    private String url = System.getProperty("nanny.baseUrl", "https://app.example/nanny/");
    /**
     * run compares this case-insensitively against GET, HTTPS_GET, HTTPS_POST and POST, so the
     * default "post" takes the HttpClient POST branch. Any other value sends only the start
     * message and then ends.
     */
    private String httpMethod = "post";

    /**
     * Kept in insertion order. execute turns it into the query string, POST and HTTPS_POST also
     * send it as the form body, and GET copies it into request settings.
     */
    protected List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
    private String methodName;
    private HttpClient httpClient;
    private boolean debugEnabled;

    /**
     * Static, so all instances share it. The no-argument Handler binds to the Looper of the thread
     * that first initializes this class, and listener callbacks run there. msg.what picks the
     * callback: 0 for failure, 1 for start, 2 for success with responseObj from the bundle. A
     * message whose obj is null, because no listener was set, is dropped.
     */
    private static final Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RequestListener listener = (RequestListener) msg.obj;
            if (listener != null) {
                Bundle bundle = msg.getData();
                String method = (String) bundle.get("method");
                switch (msg.what) {
                    case 0:
                        listener.onFailure(method, null);
                        break;
                    case 1:
                        listener.onStart(method);
                        break;
                    case 2:
                        String responseObj = (String) bundle.get("responseObj");
                        listener.onSuccess(method, responseObj);
                        break;
                }
            }
        }
    };

    private RequestListener listener;
    /**
     * Filled only by execute for HTTPS_POST.
     */
    private String httpsPostUrl = "";

    /**
     * Leaves methodName, the URL suffix and httpClient unset. Only the one-argument constructor
     * fills them, through setUrl.
     */
    public RequestThread() {
    }

    public void setMethod(String method) {
        this.httpMethod = method;
    }

    public RequestThread(String methodName) {
        this.setUrl(methodName);
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * For "login" the URL becomes base + "login?", ready for execute to append "a=1&b=2". A null
     * or empty name keeps the bare base URL with no '?', but methodName still takes the given
     * value and the client is still fetched.
     */
    private void setUrl(String methodName) {
        this.methodName = methodName;
        StringBuffer urlSeed = new StringBuffer(url);

        if(methodName != null && methodName.length() > 0) {
            urlSeed.append(methodName);
            urlSeed.append("?");
        }

        url = urlSeed.toString();
        httpClient = HttpClientFactory.getClient();
    }

    public void addParam(String key, String value) {
        BasicNameValuePair basicNameValuePair = new BasicNameValuePair(key, value);
        params.add(basicNameValuePair);
    }

    public void addIntParam(String key, int value) {
        BasicNameValuePair basicNameValuePair = new BasicNameValuePair(key, String.valueOf(value));
        params.add(basicNameValuePair);
    }

    /**
     * Joins the parameters as name=value pairs separated by '&' and encodes only the values, with
     * Uri.encode. For example, a="x y" and b="1" give "a=x%20y&b=1", appended after the '?' from
     * setUrl. With no parameters the URL keeps its trailing '?'. Call setMethod, setListener,
     * setDebug and addParam before this, since run reads them on the new thread.
     */
    public void execute() {

        System.out.println("-----------开始异步请求-------------");
        StringBuilder p = new StringBuilder();
        for (int i=0;i<params.size();i++){
            if (i==params.size()-1){
                p.append(params.get(i).getName()+"="+ Uri.encode(params.get(i).getValue()));

            }else {
                p.append(params.get(i).getName() + "=" + Uri.encode(params.get(i).getValue()) + "&");

            }

        }
        // Taken before the query is appended, with every '?' removed, so base + "login?" becomes
        // base + "login". This way the HTTPS_POST branch sends its parameters only in the body.
        if (httpMethod.equalsIgnoreCase("HTTPS_POST"))
            httpsPostUrl=url.replace("?","");

        url=url+p;
        System.out.println("访问链接 ====url===: "+url);
        this.start();
    }

    /**
     * The start message is sent first, from this thread to the same handler, so onStart is
     * delivered before the success or failure message.
     */
    public void run() {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        msg.what = 1;
        msg.obj = listener;
        bundle.putString("method", methodName);
        msg.setData(bundle);

        callbackHandler.sendMessage(msg);
        if (this.debugEnabled) {
            logRequest();
        }
        if (httpMethod.equalsIgnoreCase("GET")) {
            HttpGet get = new HttpGet(url);

            if (params != null) {
                for (BasicNameValuePair param : params) {
                    // HttpParams set here are client settings for the request, not query
                    // arguments. The values reach the server through the query string that execute
                    // appended to url.
                    get.getParams().setParameter(param.getName(), param.getValue());
                }
            }
            try {
                HttpResponse response = httpClient.execute(get);
                handleResponse(response);
            } catch (ClientProtocolException e) {
                notifyFailure();
                e.printStackTrace();
            } catch (IOException e) {
                notifyFailure();
                e.printStackTrace();
            }
        } else if (httpMethod.equalsIgnoreCase("HTTPS_GET")) {
            System.out.println("-----------HTTPS_GET-------------");
            HttpsURLConnection conn = null;
            try {

                URL requestUrl = new URL(url);
                SSLContext sc = SSLContext.getInstance("TLS");

                // Certificate checks go to SslHelper.CertTrustManager and host-name checks to
                // SslHelper.HostVerifier, and both apply to this connection only.
                sc.init(null, new TrustManager[]{new SslHelper.CertTrustManager()}, new SecureRandom());
                conn = (HttpsURLConnection) requestUrl.openConnection();
                conn.setRequestProperty("Accept-Language", "zh-CN");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setSSLSocketFactory(sc.getSocketFactory());
                conn.setHostnameVerifier(new SslHelper.HostVerifier());
                conn.connect();

                int code = conn.getResponseCode();
                System.out.println("ResponseCode========"+code);
                // On this branch only status 200 counts as success. Other codes, including 3xx
                // that handleResponse accepts for HttpClient requests, lead to onFailure without
                // the body being read.
                if (code == HttpsURLConnection.HTTP_OK ||"200".equals(code) ){
                    InputStream is = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder strber = new StringBuilder("");
                    // Lines are joined without separators, so a multi-line body reaches the
                    // listener as one string with its line breaks removed.
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        strber.append(line);
                        line = bufferedReader.readLine();
                    }
                    String result = strber.toString();
                    System.out.println("--------result-----"+result);
                    is.close();
                    notifySuccess(result);
                }else {
                    notifyFailure();

                }
                conn.disconnect();

            }  catch (Exception e) {
                if (conn != null) {
                    conn.disconnect();
                }
                notifyFailure();
                e.printStackTrace();
            }
        } else if (httpMethod.equalsIgnoreCase("HTTPS_POST")) {
            HttpsURLConnection conn = null;
            System.out.println("------------------HTTPS_POST----------------");
            System.out.println("---------------------------https_post_url----------------"+httpsPostUrl);
            System.out.println("---------------------------params--------------"+params);

            try {
                // 创建SSLContext
                SSLContext sslContext = null;
                TrustManager[] tm = {new SslHelper.CertTrustManager()};

                // 请求参数
                StringBuilder bufferRes = new StringBuilder("");
                // Builds the body with URLEncoder, which turns spaces into '+'. For example, a="x
                // y" and b="1" give "a=x+y&b=1" once the trailing '&' is deleted. An empty list
                // leaves the body empty and skips the deletion, which would throw on an empty
                // builder.
                if (params != null && !params.isEmpty()) {
                    for (int i = 0; i < params.size(); i++) {
                        bufferRes.append(params.get(i).getName()).append('=');
                        bufferRes.append(URLEncoder.encode(params.get(i).getValue(), "utf-8"));
                        bufferRes.append('&');
                    }
                    bufferRes.deleteCharAt(bufferRes.length() - 1);
                }
                // Content-Length below is taken from this same array, so it matches the bytes
                // written.
                byte[] mydata = bufferRes.toString().getBytes();

                URL postUrl = new URL(httpsPostUrl);
                conn = (HttpsURLConnection) postUrl.openConnection();
                if(conn instanceof HttpsURLConnection) {
                    sslContext = SSLContext.getInstance("TLS");
                    // An empty KeyManager array offers no client certificate, and trust and host
                    // checks again go to SslHelper.
                    sslContext.init(new KeyManager[0],tm, new SecureRandom());

                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    conn.setHostnameVerifier(new SslHelper.HostVerifier());
                }

                // Only the connect step is limited, to 5 seconds; this connection has no read
                // timeout.
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                conn.setRequestProperty("Content-Length", String.valueOf(mydata.length));
                OutputStream outStream = conn.getOutputStream();
                outStream.write(mydata);
                outStream.flush();
                outStream.close();
                // 收到响应
                InputStream is = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder strber = new StringBuilder("");
                String line = bufferedReader.readLine();
                System.out.println("line========"+line);

                while (line != null) {
                    strber.append(line);
                    line = bufferedReader.readLine();
                }
                String result = strber.toString();

                System.out.println("-------------------result------------->"+result);
                is.close();
                if (conn != null) {
                    conn.disconnect();
                }
                notifySuccess(result);
            } catch (Exception e) {
                if (conn != null) {
                    conn.disconnect();
                }
                notifyFailure();
                Log.e("Error", "IOException:" + e.getMessage());
            }
        }else if (httpMethod.equalsIgnoreCase("POST")) {
            System.out.println("---------------------------POST---------POST------------------");
            // The parameters go out twice here: in the query string that execute added to url, and
            // in the form-encoded body.
            HttpPost post = new HttpPost(url);
            post.addHeader("content-type", "application/x-www-form-urlencoded");
            try {
                post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                HttpResponse response = httpClient.execute(post);
                System.out.println("-------------------response-------------"+response);

                handleResponse(response);
            } catch (UnsupportedEncodingException e) {
                notifyFailure();
                Log.e("Error", "UnsupportedEncodingException:" + e.getMessage());
            } catch (ClientProtocolException e) {
                notifyFailure();
                Log.e("Error", "ClientProtocolException:" + e.getMessage());
            } catch (IOException e) {
                notifyFailure();
                Log.e("Error", "IOException:" + e.getMessage());
            }
        }
    }

    private void handleResponse(HttpResponse response) {
        // isSuccessStatus decides: a passing status has its entity read as text and sent as a
        // code-2 message. A failing status, or an error while reading, gives onFailure.
        if (isSuccessStatus(response)) {
            System.out.println("===========ture============");
            try {
                String responseObj = EntityUtils.toString(response.getEntity());

                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("method", methodName);
                bundle.putString("responseObj", responseObj);

                // For server_info, the first Set-Cookie header is split at ';' and then at '=', so
                // "JSESSIONID=abc; Path=/" yields "abc".
                if (methodName.equalsIgnoreCase("server_info")) {
                    // 获取响应头
                    Header[] header=response.getAllHeaders();
                    for(int i=0;i<header.length;i++){
                        Header headerResult = header[i];
                        if (headerResult.getName().equalsIgnoreCase("Set-Cookie")) {
                            System.out.println("______2222____header.getValue()____" + headerResult.getValue());
                            String tempId[] = headerResult.getValue().split(";");
                            String JSESSIONID = tempId[0];
                            if (JSESSIONID.split("=").length > 1) {
                                JSESSIONID = JSESSIONID.split("=")[1];
                            }
                            break;
					}
				}

            }
                msg.what = 2;
                msg.obj = listener;
                msg.setData(bundle);
                callbackHandler.sendMessage(msg);
                if (this.debugEnabled) {
                    printJson(responseObj);
                }
            } catch (ParseException e) {
                notifyFailure();
                Log.e("Error", "ParseException:" + e.getMessage());
            } catch (IOException e) {
                notifyFailure();
                Log.e("Error", "IOException:" + e.getMessage());
            }
        } else {
            System.out.println("===========flase============");
            notifyFailure();
        }
    }

    /**
     * Sends the same success message as handleResponse; used by the HTTPS branches, which read the
     * body themselves.
     */
    private void notifySuccess(String result) {
        System.out.println("===========ture============");
        try {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("method", methodName);
            bundle.putString("responseObj", result);

            msg.what = 2;
            msg.obj = listener;
            msg.setData(bundle);
            callbackHandler.sendMessage(msg);
            if (this.debugEnabled) {
                printJson(result);
            }
        } catch (ParseException e) {
            notifyFailure();
            Log.e("Error", "ParseException:" + e.getMessage());
        }
    }

    /**
     * The listener's onFailure gets null as its second argument, because no body is put in the
     * bundle.
     */
    private void notifyFailure() {

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("method", methodName);

        msg.what = 0;
        msg.obj = listener;
        msg.setData(bundle);
        callbackHandler.sendMessage(msg);
    }

    /**
     * Prints the response to stderr with four-space indents, in debug mode only. Text that does
     * not parse as a JSON object, such as a JSON array, is skipped silently.
     */
    private void printJson(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
            System.err.println(json.toString(4));
        } catch (JSONException e) {

        }
    }

    /**
     * Accepts 200 through 399 inclusive: 204 and 302 count as success, while 199 and 404 do not.
     */
    public static boolean isSuccessStatus(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        return statusCode > 199 && statusCode < 400;
    }

    /**
     * Called on the handler's thread. From this class, onFailure's responseObj is always null.
     */
    public interface RequestListener {
        public void onStart(String methodName);

        public void onSuccess(String methodName, String responseObj);

        public void onFailure(String methodName, String responseObj);
    }

    /**
     * Called from run after execute has appended the encoded query to url. The logged line
     * therefore shows the parameters twice: encoded inside url, then unencoded and joined directly
     * onto it.
     */
    private void logRequest() {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        for (int i = 0; i < params.size(); i++) {
            BasicNameValuePair param = params.get(i);
            sb.append(param.getName());
            sb.append("=");
            sb.append(param.getValue());
            if (i < params.size() - 1) {
                sb.append("&");
            }
        }
        Log.d("HTTP:", sb.toString());
    }

    /**
     * Set this before execute. run and handleResponse read it on the worker thread to decide on
     * request logging and response printing.
     */
    public void setDebug(boolean enabled) {
        this.debugEnabled = enabled;
    }
}
