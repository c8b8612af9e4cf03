/*
 * Builds one Apache HttpClient on the first request and hands back that same instance afterwards,
 * so every caller shares its thread-safe connection pool. The client speaks HTTP/1.1 with UTF-8
 * content and registers plain http on port 80 and https on port 443. Each wait is bounded by a
 * fixed timeout. Both entry points are synchronized on the class, so two threads can't build the
 * client twice.
 */
package com.norvirio.teacherrecontrol.net;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientFactory
{
    private static DefaultHttpClient client = null;
    /**
     * Same as getClient(null, null, null), so no credentials are set.
     */
    public static synchronized DefaultHttpClient getClient()
    {
            return getClient(null, null, null);
    }
    
    /**
     * host, username and password take effect only on the call that creates the client. Once the
     * client exists, every call returns it unchanged and ignores these arguments.
     */
    public static synchronized DefaultHttpClient getClient(String host, String username, String password)
    {
        if (client == null)
        {
            try
            {
                // A failure here lands in one of the catch blocks below before client is assigned.
                // In that case null is returned and the next call starts over.
                SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
                HttpProtocolParams.setUseExpectContinue(params, true);
                HttpProtocolParams.setUserAgent(params, "Mozil1a/4.0 (compatible; MS1E 7.0; Windows NT 6.1; WOW64; )");
                // Times are in milliseconds: it waits up to 10 s for a pooled connection, 14 s to
                // connect and 14 s between reads.
                ConnManagerParams.setTimeout(params, 10000);
                HttpConnectionParams.setConnectionTimeout(params, 14000);
                HttpConnectionParams.setSoTimeout(params, 14000);
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                SocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
                Scheme httpScheme = new Scheme("http", plainSocketFactory, 80);
                Scheme httpsScheme = new Scheme("https", sf, 443);
                schemeRegistry.register(httpScheme);
                schemeRegistry.register(httpsScheme);

                // The thread-safe manager lets one client serve requests from several threads at
                // once.
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
                client = new DefaultHttpClient(ccm, params);
                // Credentials need both username and password. They are scoped to host on port 80,
                // so they are offered only for that host and port.
                if(username != null && password != null)
                {
                    HttpHost targetHost = new HttpHost(host, 80, "http");
                    AuthScope scope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                    UsernamePasswordCredentials cred = new UsernamePasswordCredentials(username, password);
                    client.getCredentialsProvider().setCredentials(scope, cred);
                }
            }
            catch (KeyStoreException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (KeyManagementException e)
            {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e)
            {
                e.printStackTrace();
            }
        }
        return client;
    }

    
}
