/*
 * Posts form fields and an optional file as one multipart request off the UI thread, then reports
 * percent progress and the outcome to a callback. upload builds a fresh client, adds each String
 * param as a UTF-8 part plus one "upload" part, stores the body length for the progress listener,
 * and sends the request. Bytes written through ProgressMultipartEntity become percent values
 * published to the UI thread. The response text, or an empty string on failure, reaches
 * onPostExecute, where only a non-empty result counts as success. As an AsyncTask, each instance
 * runs once, so each upload needs a new task.
 */
package com.norvirio.teacherrecontrol.net;

import android.os.AsyncTask;

import com.norvirio.teacherrecontrol.net.ProgressMultipartEntity.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UploadTask extends AsyncTask<UploadTask.UploadRequest, Integer, String>
{
    private UploadCallback callback;
    /**
     * Replaced by the length of the whole request body before it is sent.
     */
    private long contentLength = 1l;
    
    /**
     * All three methods run on the UI thread, since they are reached only from onPostExecute and
     * onProgressUpdate.
     */
    public interface UploadCallback
    {
        void onSuccess(String result);
        void onError();
        void onProgress(int percent);
    }
    
    /**
     * Non-static inner class, so an instance is made through a task. params must hold only String
     * keys and values.
     */
    public class UploadRequest
    {
        public String url;
        public String filePath;
        public HashMap params;
    }
    
    /**
     * Runs on the writing thread; publishProgress hands the percent to onProgressUpdate on the UI
     * thread. Example: 50000 bytes written of a 200000-byte body gives 25.
     */
    private ProgressListener progressListener = new ProgressListener()
    {

        @Override
        public void onProgress(long progress)
        {
            // Skipping a length of 0 avoids division by zero.
            if(contentLength != 0)
                publishProgress((int) ((100 * progress) / contentLength));

        }
    };
    
    /**
     * The callback may be null, in which case results and progress are dropped.
     */
    public UploadTask(UploadCallback cb)
    {
        this.callback = cb;
    }

    @Override
    protected String doInBackground(UploadRequest... params)
    {
        return upload(params);
    }

    @Override
    protected void onPostExecute(String result)
    {
        notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        notifyProgress(values);
    }

    /**
     * Only the first request is used, and any further ones passed to execute are ignored. Returns
     * "" when the client can't be built or the request fails, and notifyResult treats that as an
     * error.
     */
    protected String upload(UploadRequest ... requests)
    {
        UploadRequest request = requests[0];
        HttpClient httpClient = createHttpClient();
        String responseBody = "";
        if(httpClient != null)
        {
            HttpContext httpContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(request.url);
            ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(progressListener);
            // Iterates the raw map. A key or value that is not a String throws ClassCastException
            // on the background thread.
            Set<Map.Entry> set = request.params.entrySet();
            Iterator it = set.iterator();
            while(it.hasNext())
            {
                Map.Entry me = (Map.Entry) it.next();
                String name = (String) me.getKey();
                String val = (String) me.getValue();
                try
                {
                    // Each field is encoded as UTF-8, so non-ASCII text in names and other values
                    // is sent intact.
                    multipartEntity.addPart(name, new StringBody(val, Charset.forName("UTF-8")));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            // The part is always named "upload". It holds a real file when a path is given,
            // otherwise a one-space text body, so the request always carries an upload part.
            if(request.filePath != null && request.filePath.length() > 0)
            {
                File file = new File(request.filePath);
                FileBody contentFile = new FileBody(file);
                multipartEntity.addPart("upload", contentFile);
            }
            else
            {
                try
                {
                    multipartEntity.addPart("upload", new StringBody(" "));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            // Read after all parts are added and before execute, because the progress listener
            // divides by this value while the body is written.
            contentLength = multipartEntity.getContentLength();
            httpPost.setEntity(multipartEntity);
            try
            {
                HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
                // The whole response is read into a string. An IOException leaves responseBody
                // empty, which later becomes onError.
                responseBody = EntityUtils.toString(httpResponse.getEntity());
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Each upload has its own client; its connections are closed once it is done.
            httpClient.getConnectionManager().shutdown();
        }
        return responseBody;
    }
    
    protected void notifyResult(String result)
    {
        // Called from onPostExecute, so this runs on the UI thread. result is never null here,
        // because upload returns "" rather than null.
        super.onPostExecute(result);
        if(callback != null)
        {
            // The response status is not checked: any non-empty body goes to onSuccess, and
            // judging its content is up to the callback.
            if(result.length() > 0)
                callback.onSuccess(result);
            else
                callback.onError();
        }
    }
    
    protected void notifyProgress(Integer ... progress)
    {
        super.onProgressUpdate(progress);
        if(callback != null)
        {
            // Only the first value is forwarded, since each publishProgress call sends one.
            callback.onProgress(progress[0]);
        }
    }

    /**
     * Builds a separate client for each upload instead of using HttpClientFactory's shared one. It
     * has the same schemes and ports but sets only the version and charset parameters. Any
     * exception leaves client null, so upload returns "" without sending.
     */
    private HttpClient createHttpClient()
    {
        DefaultHttpClient client = null;
        try
        {
            SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(ccm, params);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return client;
    }

}
